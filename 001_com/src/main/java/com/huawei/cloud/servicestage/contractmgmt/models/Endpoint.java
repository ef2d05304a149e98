/*
 * Models one HTTP operation of an API contract: base path and path, method, parameter and response
 * sets, consumed and produced media types, plus the File and source text it is tied to. Two kinds
 * of sameness exist side by side. equals and hashCode demand exact equality of the seven contract
 * fields and ignore file and source. compareTo is looser: it matches paths across a "/" base,
 * parameters through Parameter.compareTo and responses through Response.compareTo, and skips media
 * types. The response lookups (null-coded, success, default, error) feed compareResponses, and
 * clone deep-copies parameters and responses so a copy can be edited apart from the original.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

import com.github.jknack.handlebars.Handlebars;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class Endpoint implements Cloneable {
    private String basePath;

    private String path;

    private HttpMethod httpMethod;

    private Set<Parameter> parameters;

    private Set<Response> responses;

    private Set<String> consumes;

    private Set<String> produces;

    private File file;

    /**
     * Raw source text; toString shows at most its first 15 characters, and equals, hashCode and
     * compareTo ignore it, as they do file.
     */
    private String source;

    /**
     * param parameters The request parameters
     */
    public Endpoint(String basePath, String path, HttpMethod httpMethod,
            Set<Parameter> parameters, Set<Response> responses, Set<String> consumes,
            Set<String> produces) {
        // Every argument is stored as given through the setters, with no copying or null checks,
        // so replaceParameter and replaceResponse change the caller's sets too, and later edits to
        // those sets change this Endpoint's hashCode.
        this.setBasePath(basePath);
        this.setPath(path);
        this.setHttpMethod(httpMethod);
        this.setParameters(parameters);
        this.setResponses(responses);
        this.setConsumes(consumes);
        this.setProduces(produces);
    }

    public Set<Parameter> getParameters() {
        return this.parameters;
    }

    public void setParameters(Set<Parameter> requestParams) {
        this.parameters = requestParams;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public Set<Response> getResponses() {
        return this.responses;
    }

    public void setResponses(Set<Response> responses) {
        this.responses = responses;
    }

    public Set<String> getConsumes() {
        return this.consumes;
    }

    public void setConsumes(Set<String> consumes) {
        this.consumes = consumes;
    }

    public Set<String> getProduces() {
        return this.produces;
    }

    public void setProduces(Set<String> produces) {
        this.produces = produces;
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Swaps one element for another. When originalParameter is absent nothing changes, so
     * newParameter is not added either. When newParameter equals a parameter already present, the
     * set keeps a single copy and ends up one smaller.
     */
    public void replaceParameter(Parameter originalParameter, Parameter newParameter) {
        if (! this.parameters.contains(originalParameter)) {
            return;
        }

        this.parameters.remove(originalParameter);

        this.parameters.add(newParameter);
    }

    /**
     * Same rule as replaceParameter, applied to the response set.
     */
    public void replaceResponse(Response originalResponse, Response newResponse) {
        if (! this.responses.contains(originalResponse)) {
            return;
        }

        this.responses.remove(originalResponse);

        this.responses.add(newResponse);
    }

    /**
     * Substitutes "/" only when basePath is null; an empty basePath is returned as the empty
     * string.
     */
    public String getGroupByBasePath() {
        return (basePath == null ? "/" : basePath);
    }

    // /a + /b => /a/b
    // /a/ + /b => /a/b
    // /a/ + b/c/ => /a/b/c
    public String getAbsolutePath() {
        String aBasePath = "/";
        if (!Util.isEmpty(this.basePath)) {
            aBasePath = this.basePath;
        }

        String aPath = "";
        if (!Util.isEmpty(this.path)) {
            aPath = this.path;
        }

        // One pass rewrites each "//" pair into "/". Without slashes at the join, basePath "a" and
        // path "b" give "ab", which the next step turns into "/ab".
        String fullPath = (aBasePath + aPath).replace("//", "/");

        if (! fullPath.startsWith("/")) {
            fullPath = "/" + fullPath;
        }

        // When both parts are empty the join is "/", and this trim turns it into "", so the root
        // comes back as an empty string rather than "/".
        if (fullPath.endsWith("/")) {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }

        return fullPath;
    }

    /**
     * A response whose code is null wins outright. Otherwise the result is the first response met
     * in set iteration order whose numeric code lies in 200..299, so with both 200 and 201 present
     * the choice depends on the set's order.
     */
    public Response getSuccessResponse() {
        if(Util.isEmpty(this.responses)) {
            return null;
        }

        Response successResp = getNullResponse();
        if(successResp != null) {
            return successResp;
        }

        for (Response resp : this.responses) {
            int respCode = resp.getCodeAsNumber();
            if(respCode >= 200 && respCode < 300) {
                return resp;
            }
        }

        return null;
    }

    /**
     * Returns the first response whose code is null, or null when there is none.
     */
    public Response getNullResponse() {
        if(Util.isEmpty(this.responses)) {
            return null;
        }

        for (Response resp : this.responses) {
            if(resp.getCode() == null) {
                return resp;
            }
        }

        return null;
    }

    /**
     * Matches only the literal code string "default".
     */
    public Response getDefaultResponse() {
        if(Util.isEmpty(this.responses)) {
            return null;
        }

        for (Response resp : this.responses) {
            if("default".equals(resp.getCode())) {
                return resp;
            }
        }

        return null;
    }

    /**
     * Returns a new set of every response that is neither the success nor the default one, or null
     * when responses is empty. Example: codes 200, 404 and default give {404}, while codes null,
     * 200 and 404 give {200, 404}, because the null-coded response takes the success slot.
     */
    public Set<Response> getErrorResponses() {
        if(Util.isEmpty(this.responses)) {
            return null;
        }

        Response successResp = getSuccessResponse();
        Response defaultResp = getDefaultResponse();

        Set<Response> resps = this.responses.stream()
                .filter(resp -> !resp.equals(successResp) && !resp.equals(defaultResp)).collect(Collectors.toSet());

        return resps;
    }

    /**
     * Hashes the same seven fields that equals compares and leaves out file and source, so equal
     * endpoints hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((this.basePath == null) ? 0 : this.basePath.hashCode());
        result = (prime * result) + ((this.consumes == null) ? 0 : this.consumes.hashCode());
        result = (prime * result) + ((this.httpMethod == null) ? 0 : this.httpMethod.hashCode());
        result = (prime * result) + ((this.parameters == null) ? 0 : this.parameters.hashCode());
        result = (prime * result) + ((this.path == null) ? 0 : this.path.hashCode());
        result = (prime * result) + ((this.produces == null) ? 0 : this.produces.hashCode());
        result = (prime * result) + ((this.responses == null) ? 0 : this.responses.hashCode());
        return result;
    }

    @Override
    public String toString() {
        String source = this.source==null?this.source:this.source.length()>=15?this.source.substring(0,15):this.source;
        return "Endpoint [basePath=" + this.basePath + ", path=" + this.path + ", httpMethod=" + this.httpMethod
                + ", parameters=" + this.parameters + ", responses=" + this.responses + ", consumes=" + this.consumes
                + ", produces=" + this.produces + ", file=" + this.file
                + ", source=" + source + "]";
    }

    /**
     * Exact equality: basePath and path are compared as stored, not through getAbsolutePath, so
     * "/a/" + "b" and "/a" + "/b" differ even though both resolve to "/a/b". The method,
     * parameter, media-type and response sets must also match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        Endpoint other = (Endpoint) obj;

        if (!this.equalsPath(other.basePath, other.path)) {
            return false;
        }

        if (this.httpMethod != other.httpMethod) {
            return false;
        }

        if (!this.equalsParam(other.parameters)) {
            return false;
        }

        if (!this.equalsProduceConsume(other.consumes, other.produces)) {
            return false;
        }

        if (!this.equalsResponse(other.responses)) {
            return false;
        }

        return true;
    }

    /**
     * Null-safe set equality: null equals only null, so a null set and an empty set differ.
     */
    private boolean equalsParam(Set<Parameter> other) {
        if (this.parameters == null) {
            if (other != null) {
                return false;
            }
        } else if (!this.parameters.equals(other)) {
            return false;
        }
        return true;
    }

    /**
     * Null-safe string equality, first on basePath and then on path, with no slash normalisation.
     */
    private boolean equalsPath(String basePath, String path) {
        if (this.basePath == null) {
            if (basePath != null) {
                return false;
            }
        } else if (!this.basePath.equals(basePath)) {
            return false;
        }
        if (this.path == null) {
            if (path != null) {
                return false;
            }
        } else if (!this.path.equals(path)) {
            return false;
        }

        return true;
    }

    private boolean equalsProduceConsume(Set<String> consumes, Set<String> produces) {
        if (this.consumes == null) {
            if (consumes != null) {
                return false;
            }
        } else if (!this.consumes.equals(consumes)) {
            return false;
        }
        if (this.produces == null) {
            if (produces != null) {
                return false;
            }
        } else if (!this.produces.equals(produces)) {
            return false;
        }

        return true;
    }

    private boolean equalsResponse(Set<Response> responses) {
        if (this.responses == null) {
            if (responses != null) {
                return false;
            }
        } else if (!this.responses.equals(responses)) {
            return false;
        }

        return true;
    }

    /**
     * Builds an independent copy. Each parameter and response is cloned into a new HashSet, and
     * consumes and produces are copied into new sets, while file and source are shared. Null
     * parameter, consumes or produces sets stay null in the copy, but the response set is always
     * rebuilt as a new HashSet.
     */
    @Override
    public Endpoint clone() {
        String basePath = this.getBasePath();
        String path = this.getPath();
        HttpMethod httpMethod = this.getHttpMethod();
        Set<Parameter> requestParams = null;
        if (this.getParameters() != null) {
            requestParams = new HashSet<>();
            for (Parameter param : getParameters()) {
                requestParams.add(param.clone());
            }
        }
        Set<Response> responses = new HashSet<>();
        this.getResponses().forEach(e->responses.add(e.clone()));

        Set<String> consumes = null;
        if (this.getConsumes() != null) {
            consumes = new HashSet<>(this.getConsumes());
        }

        Set<String> produces = null;
        if (this.getProduces() != null) {
            produces = new HashSet<>(this.getProduces());
        }

        String source = this.getSource();
        File file = this.getFile();

        Endpoint newEndpoint = new Endpoint(basePath, path, httpMethod, requestParams,
                responses, consumes, produces);
        newEndpoint.setSource(source);
        newEndpoint.setFile(file);
        return newEndpoint;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Loose contract match: path via comparePath, identical method, then compareParameters and
     * compareResponses. Consumes, produces, file and source play no part, and a null other gives
     * false.
     */
    public boolean compareTo(Endpoint other) {
        if (other == null) {
            return false;
        }

        if (! this.comparePath(other)) {
            return false;
        }

        if (httpMethod == null) {
            if (other.httpMethod != null) {
                return false;
            }
        } else if (!httpMethod.equals(other.httpMethod)) {
            return false;
        }

        if (! this.compareParameters(other.parameters)) {
            return false;
        }

        if (! this.compareResponses(other)) {
            return false;
        }

        return true;
    }

    /**
     * If either basePath is empty per Util.isEmpty, only the raw path strings are compared. If
     * neither basePath is "/", the normalised absolute paths must match. Otherwise one side sits
     * under "/", and each side's path (or its basePath when path is null) is compared raw. So "/"
     * + "/users" matches "/api" + "/users", because the base paths are ignored.
     */
    public boolean comparePath(Endpoint other) {
        //only consider absolute path
        if (getAbsolutePath() == null) {
            if (other.getAbsolutePath() != null) {
                return false;
            }

            return true;
        }

        if (Util.isEmpty(basePath) || Util.isEmpty(other.basePath)) {
            return path.equals(other.path);
        }

        if(! "/".equals(basePath) && ! "/".equals(other.basePath)) {
            return getAbsolutePath().equals(other.getAbsolutePath());
        }

        //have "/" case
        String path1 = path==null?basePath:path;
        String path2 = other.path==null?other.basePath:other.path;

        return path1.equals(path2);
    }


    /**
     * Two empty sets match. Otherwise both must be non-empty and the same size, and compareParam
     * must find a partner for each parameter here.
     */
    private boolean compareParameters(Set<Parameter> other) {
        // compare parameters
        if (Util.isEmpty(this.parameters)) {
            if (!Util.isEmpty(other)) {
                return false;
            }
        } else {
            if (Util.isEmpty(other))
{
                return false;
            }

            if (this.parameters.size() != other.size()) {
                return false;
            }

            if (! this.compareParam(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each parameter here needs at least one Parameter.compareTo match in other. Partners are not
     * used up, so one parameter there can satisfy several here.
     */
    private boolean compareParam(Set<Parameter> other) {
        for (Parameter param : this.parameters) {
            Set<Parameter> foundParams = other.stream().filter(otherParam -> param.compareTo(otherParam))
                    .collect(Collectors.toSet());

            if (Util.isEmpty(foundParams)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Empty against empty matches; empty against non-empty fails. Error responses are checked only
     * when both sides have some, and each error response here needs a Response.compareTo partner
     * there. The success responses decide the rest: if either side lacks one the result is true,
     * otherwise it is this side's success response compared with the other's.
     */
    private boolean compareResponses(Endpoint other) {
        if(Util.isEmpty(this.responses)) {
            if(!Util.isEmpty(other.getResponses())) {
                return false;
            }

            return true;
        }

        if(Util.isEmpty(other.getResponses())) {
            return false;
        }

        Set<Response> errorResponses = this.getErrorResponses();
        Set<Response> otherErrorResponses = other.getErrorResponses();
        // Handlebars.Utils.isEmpty checks this side and Util.isEmpty the other; if either side has
        // no error responses, this check is skipped.
        if(!Handlebars.Utils.isEmpty(errorResponses) && !Util.isEmpty(otherErrorResponses)
                && !compareResp(errorResponses, otherErrorResponses)) {
            return false;
        }

        Response successResponse = this.getSuccessResponse();
        Response otherSuccessResponse = other.getSuccessResponse();
        if(successResponse == null) {
            return true;
        }

        if(successResponse != null && otherSuccessResponse == null) {
            return true;
        }

        return successResponse.compareTo(otherSuccessResponse);
    }

    /**
     * When exactly one set is null the result is true. Otherwise each response in the first set
     * must match some response in the second through Response.compareTo.
     */
    private boolean compareResp(Set<Response> responses, Set<Response> other) {
        if (responses == null && other != null) {
            return true;
        }

        if (responses != null && other == null) {
            return true;
        }

        for (Response resp : responses) {
            Set<Response> foundResp = other.stream().filter(otherResp -> resp.compareTo(otherResp))
                    .collect(Collectors.toSet());

            if (Util.isEmpty(foundResp)) {
                return false;
            }
        }

        return true;
    }
}
