/*
 * Keeps a cache, per project directory, of the enums declared in the project's Java files, keyed
 * by fully qualified name. getEnumsFromProject fills it. updateEndpointEnumType and
 * updateSchemaEnumType read it and return without change when the directory has no cache, so the
 * scan must come first. They replace OBJECT-typed parameters and responses whose resolved name is
 * a cached enum with ENUM-typed clones that carry the constant names joined by '&'. createEnum and
 * addEnumIfMissing go the other way and build an enum declaration from such a joined list.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnumDeclarationUtil {

    private static Logger logger = Logger.getLogger(EnumDeclarationUtil.class.getName());

    /**
     * Shared static state: the outer map is concurrent, but each inner map is a plain HashMap
     * filled by one scan. Nothing in this class removes entries, so a rescan adds to the earlier
     * results and overwrites any entry with the same name.
     */
    private static Map<File, Map<String, EnumDeclaration>> enumProjectMap = new ConcurrentHashMap<>();

    /**
     * An empty map is added only when the directory has none, so an existing cache keeps its
     * entries.
     */
    private static void createEnumMap(File projectDir) {
        if (!enumProjectMap.containsKey(projectDir)) {
            enumProjectMap.put(projectDir, new HashMap<String, EnumDeclaration>());
        }
    }

    /**
     * Parses each file from Util.getJavaFiles and skips any whose parse returns null. On an
     * IOException the error is logged and the entries collected so far stay in the map. The stream
     * is closed in finally whether or not the walk fails.
     */
    public static void getEnumsFromProject(File projectDir) {
        if (!enumProjectMap.containsKey(projectDir)) {
            createEnumMap(projectDir);
        }

        Stream<File> fileStream = null;
        Map<String, EnumDeclaration> enumMap = EnumDeclarationUtil.enumProjectMap.get(projectDir);

        try {
            fileStream = Util.getJavaFiles(projectDir);
            fileStream.forEach(f -> {
                CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
                if (cu == null) {
                    return;
                }
                // findAll walks the whole tree, so nested enums are cached too, each under its own
                // fully qualified name.
                cu.findAll(EnumDeclaration.class).forEach(enumType -> {
                    enumMap.put(JavaProcessorUtil.getFQCNOfType(enumType, cu), enumType);
                });
            });
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error in processing directory " + projectDir.toString());
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }

    /**
     * Endpoint parameters and responses are each converted through the cached enums, and each name
     * is resolved against the compilation unit cached for the endpoint's file.
     */
    public static void updateEndpointEnumType(Set<Endpoint> endpoints, Map<File, CompilationUnit> fileToCUCache,
            File projectDir) {
        Map<String, EnumDeclaration> mapEnums = enumProjectMap.get(projectDir);
        if (mapEnums == null) {
            return;
        }

        endpoints.forEach(endpoint -> {
            if (endpoint.getParameters() != null) {
                // The set is copied to an array first because updateParameterEnumType removes from
                // and adds to that same set, which would break a loop over the set itself.
                Parameter[] arrayParameters = endpoint.getParameters().stream().toArray(Parameter[]::new);
                for (Parameter param : arrayParameters) {
                    if (DataType.OBJECT == param.getDataType()) {
                        String dataTypeName = param.getDataTypeName();
                        CompilationUnit cu = fileToCUCache.get(endpoint.getFile());
                        String fqcn = JavaProcessorUtil.getFQCNOfDataTypeName(dataTypeName, cu);
                        updateParameterEnumType(fqcn, param, endpoint.getParameters(), mapEnums);
                    }
                }
            }

            if (endpoint.getResponses() != null) {
                Response[] arrayResponses = endpoint.getResponses().stream().toArray(Response[]::new);
                for (Response resp : arrayResponses) {
                    if (DataType.OBJECT == resp.getDataType()) {
                        String dataTypeName = resp.getDataTypeName();
                        CompilationUnit cu = fileToCUCache.get(endpoint.getFile());
                        String fqcn = JavaProcessorUtil.getFQCNOfDataTypeName(dataTypeName, cu);
                        updateResponseEnumType(fqcn, resp, endpoint.getResponses(), mapEnums);
                    }
                }
            }
        });

    }

    /**
     * Works like the parameter half of updateEndpointEnumType, using each schema's own file to
     * resolve names.
     */
    public static void updateSchemaEnumType(Set<Schema> schemas, Map<File, CompilationUnit> fileToCUCache,
            File projectDir) {
        Map<String, EnumDeclaration> mapEnums = enumProjectMap.get(projectDir);
        if (mapEnums == null) {
            return;
        }

        schemas.forEach(schema -> {
            if (schema.getParameters() != null) {
                Parameter[] arrayParams = schema.getParameters().stream().toArray(Parameter[]::new);
                for (Parameter param : arrayParams) {
                    if (DataType.OBJECT == param.getDataType()) {
                        String dataTypeName = param.getDataTypeName();
                        CompilationUnit cu = fileToCUCache.get(schema.getFile());
                        String fqcn = JavaProcessorUtil.getFQCNOfDataTypeName(dataTypeName, cu);
                        updateParameterEnumType(fqcn, param, schema.getParameters(), mapEnums);
                    }
                }
            }
        });

    }

    /**
     * A name with no cached enum leaves the set unchanged. Otherwise the set ends up holding an
     * ENUM-typed clone in place of the original; e.g. enum Color { RED, GREEN } gives paramData
     * "RED&GREEN".
     */
    private static void updateParameterEnumType(String enumName, Parameter parameter, Set<Parameter> parameters,
            Map<String, EnumDeclaration> mapEnum) {
        if (!mapEnum.containsKey(enumName)) {
            return;
        }

        EnumDeclaration enumDeclaration = mapEnum.get(enumName);
        Parameter clonedParam = parameter.clone();
        clonedParam.setDataType(DataType.ENUM);
        clonedParam.setParamData(getEnumData(enumDeclaration));
        parameters.remove(parameter);
        parameters.add(clonedParam);
    }

    private static void updateResponseEnumType(String enumName, Response response, Set<Response> responses,
            Map<String, EnumDeclaration> mapEnum) {
        if (!mapEnum.containsKey(enumName)) {
            return;
        }

        EnumDeclaration enumDeclaration = mapEnum.get(enumName);
        Response clonedResp = response.clone();
        clonedResp.setDataType(DataType.ENUM);
        clonedResp.setParamData(getEnumData(enumDeclaration));
        responses.remove(response);
        responses.add(clonedResp);
    }

    /**
     * An enum without constants gives null rather than an empty string, and createEnum turns a
     * null paramData into an enum with no constants.
     */
    private static String getEnumData(EnumDeclaration enumDeclaration) {
        if (Util.isEmpty(enumDeclaration.getEntries())) {
            return null;
        }
        String str = enumDeclaration.getEntries().stream().map(enumConstant -> enumConstant.getNameAsString())
                .collect(Collectors.joining("&"));
        return str;
    }

    /**
     * Non-ENUM parameters are ignored. Enums are matched by their simple name against the cleansed
     * type name anywhere under the class, and one is added only when none matches, so repeated
     * calls do not add duplicates.
     */
    public static void addEnumIfMissing(ClassOrInterfaceDeclaration clazz, Parameter enumParameter) {
        if (!DataType.ENUM.equals(enumParameter.getDataType())) {
            return;
        }

        EnumDeclaration foundEnumDeclaration = null;
        for (EnumDeclaration enumType : clazz.findAll(EnumDeclaration.class)) {
            String dataTypeName = DataTypeUtil.cleanseTypeName(enumParameter.getDataTypeName());
            if (enumType.getNameAsString().equals(dataTypeName)) {
                foundEnumDeclaration = enumType;
                break;
            }
        }

        if (foundEnumDeclaration == null) {
            // Add new enum
            EnumDeclaration enumDeclaration = createEnum(enumParameter);
            clazz.addMember(enumDeclaration);
        }
    }

    /**
     * Each '&'-separated value goes through cleanseVariableName; e.g. "dark_green" becomes the
     * decapitalized form of "DarkGreen", and a value that turns into a Java keyword gets "1"
     * appended.
     */
    public static EnumDeclaration createEnum(Parameter parameter) {
        EnumDeclaration enumDeclaration = new EnumDeclaration();
        String dataTypeName = DataTypeUtil.cleanseTypeName(parameter.getDataTypeName());
        enumDeclaration.setName(dataTypeName);
        String[] arrayEnums = parameter.getParamData() == null ? new String[0] : parameter.getParamData().split("&");
        Arrays.asList(arrayEnums).stream().map(strEnum -> DataTypeUtil.cleanseVariableName(strEnum))
                .map(EnumConstantDeclaration::new)
                .forEach(enumConst -> enumDeclaration.addEntry(enumConst));

        return enumDeclaration;
    }

}
