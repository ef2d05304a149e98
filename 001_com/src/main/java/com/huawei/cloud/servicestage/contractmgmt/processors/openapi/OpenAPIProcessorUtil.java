/*
 * Reads OpenAPI 3 contracts from files with the swagger parser and reshapes them. It normalises a
 * parsed contract, pulls base paths out of server URLs, and turns path templates into flat names.
 * It also merges base paths and operations into a target OpenAPI object. All methods are static
 * and keep no state. The merge methods change the given contract in place, and neither replaces a
 * server URL or path operation that is already there.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.openapi;

import com.huawei.cloud.servicestage.contractmgmt.common.Util;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class OpenAPIProcessorUtil {
    private static Logger logger = Logger.getLogger(OpenAPIProcessorUtil.class.getName());

    public static OpenAPI parseContract(File file) {
        OpenAPIV3Parser parser = new OpenAPIV3Parser();
        // File.length() is 0 both for an empty file and for a missing one, so either case logs a
        // warning and returns null without calling the parser.
        if (file.length() <= 0) {
            logger.warning("Swagger file " + file.getAbsolutePath() + " is empty.");
            return null;
        }
        // Any exception from reading is logged and turned into null, so callers check for null
        // rather than catch.
        try {
            return parser.read(file.getAbsolutePath());
        } catch (Exception e) {
            logger.warning("Error in parsing " + file.getAbsolutePath() + " " + e.toString());
            return null;
        }
    }

    /**
     * Find the basePath defined at OpenAPI server section.
     *
     * @return set of basePaths
     */
    public static Set<String> getBasePaths(OpenAPI contract) {
        // With no servers the result is null, not an empty set.
        if (Util.isEmpty(contract.getServers())) {
            return null;
        }
        Set<String> basePaths = new HashSet<>();
        String basePath;
        for (Server server : contract.getServers()) {
            // remove the "//" after the scheme
            basePath = server.getUrl();
            basePath = basePath.replace("//", "");
            // remove scheme and host name
            if (basePath.indexOf("/") > 0) {
                basePath = basePath.substring(basePath.indexOf("/"));
            } else if (server.getUrl().contains("://")) {
                basePath = "/";
            }
            basePaths.add(basePath);
        }
        return basePaths;
    }

    /**
     * Removes the "{}" symbols and replaces "/" with "_".
     */
    public static String convertPath(String path) {
        // Example: "/pets/{petId}" becomes "_pets_petId".
        return path.replaceAll("[{}]", "").replace("/", "_");
    }

    public static Set<String> getContentType(Content content) {
        if (!Util.isEmpty(content)) {
            // Returns the media type keys of the content, such as "application/json", or null when
            // there are none.
            return content.keySet();
        }
        return null;
    }

    /**
     * Perform initial processing to make the swagger file consistent.
     */
    public static OpenAPI cleanseOpenAPI(File swagger, OpenAPI contract) {
        // The title is the file name up to its first ".", so "petstore.yaml" gives "petstore
        // Generated Swagger". With no file it is "API Generated Swagger".
        String title = swagger == null ? "API" : swagger.getName().substring(0, swagger.getName().indexOf("."));
        if (contract.getInfo() == null) {
            Info info = new Info();
            info.setTitle(String.join(" ", title, "Generated Swagger"));
            info.setVersion("1.0");
            contract.setInfo(info);
        }
        // A lone server whose URL is just "/" carries no base path and is removed.
        if (contract.getServers() != null && contract.getServers().size() == 1 && contract.getServers().get(0).getUrl().equals("/")) {
            contract.setServers(null);
        }

        if (!Util.isEmpty(contract.getPaths()) && !Util.isEmpty(contract.getPaths().values())) {
            contract.getPaths().values().forEach(pathItem -> {
                if (!Util.isEmpty(pathItem.readOperations())) {
                    pathItem.readOperations().forEach(ops -> {
                        if (!Util.isEmpty(ops.getParameters())) {
                            // Style and explode are reset to null on each operation parameter of
                            // every path.
                            ops.getParameters().forEach(param -> {
                                param.setStyle(null);
                                param.setExplode(null);
                            });
                        }
                    });
                }
            });
        }

        if (contract.getComponents() != null) {
            contract.getComponents().setExtensions(null);
        }
        // The same contract object is returned, changed in place.
        return contract;
    }

    /**
     * Add basePath to OpenAPI.server section.
     */
    public static void mergeBasePath(String basePath, OpenAPI openAPI) {
        if (Util.isEmpty(basePath) || openAPI == null) {
            return;
        }
        List<Server> servers = openAPI.getServers();
        // A contract with no server list gets a new one, which is set back on the contract at the
        // end.
        if (servers == null) {
            servers = new LinkedList<>();
        }
        // consolidate base path at server level
        boolean foundBasePath = false;
        for (Server server : servers) {
            // Matching is exact string equality on the URL, so "/api" and "/api/" count as
            // different base paths.
            if (server.getUrl().equals(basePath)) {
                foundBasePath = true;
                break;
            }
        }
        if (!foundBasePath) {
            servers.add(new Server().url(basePath));
        }
        openAPI.setServers(servers);
    }

    public static void mergePath(String path, PathItem.HttpMethod httpMethod, Operation operation, OpenAPI openAPI) {
        if (path == null || httpMethod == null || operation == null || openAPI == null) {
            return;
        }
        if (openAPI.getPaths() == null) {
            openAPI.paths(new Paths());
        }
        // An existing path keeps the operation it already has for this HTTP method; only a missing
        // method is added. The first operation merged for a given path and method wins.
        if (openAPI.getPaths().containsKey(path)) {
            PathItem pathItem = openAPI.getPaths().get(path);
            if (!pathItem.readOperationsMap().containsKey(httpMethod)) {
                pathItem.operation(httpMethod, operation);
            }
        } else {
            PathItem pathItem = new PathItem();
            pathItem.operation(httpMethod, operation);
            openAPI.getPaths().addPathItem(path, pathItem);
        }
    }
}
