/*
 * Converts Spring request-mapping annotations on JavaParser syntax trees into Endpoint models, and
 * writes Endpoint changes back into that source. On the reading side, parseBaseEndpoint turns a
 * class-level mapping into base endpoints carrying the base path, HTTP method, produces and
 * consumes. parseMethod turns a method-level mapping into one endpoint per path and HTTP method,
 * with parameters classified by their binding annotations. On the writing side, updateMethod first
 * rewrites the method's mapping annotation into name=value form, then updates the path, media
 * types, HTTP method, argument annotations, return type and Swagger responses. getRESTAnnotation
 * is the shared lookup that decides which annotation counts as the mapping.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.DataTypeUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.JavaProcessorUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.SwaggerAnnotationUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements the JavaAPIProcessor hooks for Spring; the private helpers below are reached only
 * through these overrides and isUsingProcessor.
 */
public final class SpringAPIProcessor extends JavaAPIProcessor {
    /**
     * The order of these names matters: getMethodParameterName uses the first one present, and
     * createParamAnnotation strips every one of them before adding a new one. RequestBody is not
     * listed, so it is never consulted for names and never stripped.
     */
    private String[] annotationNames = {"PathVariable", "RequestParam", "RequestHeader", "CookieValue", "RequestPart"};

    @Override
    protected void updateClassBasePath(ClassOrInterfaceDeclaration clazz, String basePath) {
        // A class that already has any supported mapping keeps it, and basePath is ignored in that
        // case.
        AnnotationExpr annoExpr = this.getRESTAnnotation(clazz);
        if (annoExpr == null) {
            clazz.addAnnotation(new SingleMemberAnnotationExpr(new Name("RequestMapping"), new StringLiteralExpr(basePath)));
        }
    }

    @Override
    protected void removeMethod(MethodDeclaration method) {
        AnnotationExpr restAnnotation = getRESTAnnotation(method);
        if (restAnnotation == null) {
            return;
        }

        // The mapping annotation is removed and its source text is kept as a line comment, so the
        // method stays in the class but getRESTAnnotation no longer finds it. setComment replaces
        // any comment the method already had.
        method.remove(restAnnotation);
        method.setComment(new LineComment(restAnnotation.toString()));
    }

    @Override
    protected Set<Endpoint> parseMethod(MethodDeclaration method, File file) {
        // A method without a supported mapping yields an empty set rather than null.
        AnnotationExpr methodRestAnnotation = getRESTAnnotation(method);
        Map<String, Set<String>> methodAnnMap = new HashMap<>();
        if (methodRestAnnotation != null) {
            methodAnnMap = JavaProcessorUtil.parseAnnotation(methodRestAnnotation);
            // With neither value nor path in the map, the method maps the class base path itself.
            Set<String> paths = this.parsePath(methodAnnMap);
            if (paths.isEmpty()) {
                paths.add("");
            }
            // The annotation is parsed again inside getHttpMethods; for example, @GetMapping("/a")
            // has the lowercased name "getmapping", which contains "get", so it gives {GET} and
            // one endpoint with path "/a".
            Set<HttpMethod> httpMethods = this.getHttpMethods(methodRestAnnotation);

            // Either value may be null when the attribute is absent, and it is passed as is to
            // every endpoint built below.
            Set<String> produces = methodAnnMap.get("produces");
            Set<String> consumes = methodAnnMap.get("consumes");

            return this.createEndpoints(method, paths, httpMethods, consumes, produces, file);
        }

        return Collections.emptySet();
    }

    /**
     * Builds the cross product of paths and HTTP methods: two paths and two methods give four
     * endpoints, and an empty method set gives none. The base path is left null here; it comes
     * from parseBaseEndpoint.
     */
    private Set<Endpoint> createEndpoints(MethodDeclaration method, Set<String> paths, Set<HttpMethod> httpMethods, Set<String> consumes, Set<String> produces, File file) {
        Set<Endpoint> endpoints = new HashSet<>();
        for (String path : paths) {
            for (HttpMethod httpMethod : httpMethods) {
                // Called once per endpoint, so each endpoint gets its own freshly built Parameter
                // objects instead of sharing them.
                Set<Parameter> parameters = this.getParameters(method);
                Set<Response> responses = this.getResponses(method);
                Endpoint newEndpoint = new Endpoint(null, path, httpMethod, parameters, responses, consumes, produces);
                SwaggerAnnotationUtil.processSwaggerApiOperation(method, newEndpoint);
                // The full method text, including annotations and body, is stored as the
                // endpoint's source.
                newEndpoint.setSource(method.toString());
                newEndpoint.setFile(file);
                endpoints.add(newEndpoint);
            }
        }
        return endpoints;
    }

    private Set<Parameter> getParameters(MethodDeclaration method) {
        Set<Parameter> parameters = new HashSet<>();
        for (com.github.javaparser.ast.body.Parameter astParameter : method.getParameters()) {
            // The model type comes only from the declared type string; the annotations then set
            // the location and name.
            Parameter parameter = DataTypeUtil.parseDataType(astParameter.getTypeAsString());
            this.updateParameterWithAnnotations(astParameter, parameter);
            parameters.add(parameter);
        }

        // Returns null rather than an empty set when nothing was collected, for example for a
        // no-argument method; updateParameters treats null as "leave the arguments alone".
        if (Util.isEmpty(parameters)) {
            return null;
        } else {
            return parameters;
        }
    }

    /**
     * Merges the path and value attributes into one set after cleanseBasePath. A null map or a map
     * without these keys gives an empty set.
     */
    private Set<String> parseBasePath(Map<String, Set<String>> clazzAnnMap) {
        Set<String> basePaths = new HashSet<>();
        Set<String> tmpBasePaths;

        if (clazzAnnMap != null && clazzAnnMap.containsKey("path")) {
            tmpBasePaths = clazzAnnMap.get("path").stream().map(basePath -> JavaProcessorUtil.cleanseBasePath(basePath)).
                    collect(Collectors.toSet());
            basePaths.addAll(tmpBasePaths);
        }
        if (clazzAnnMap != null && clazzAnnMap.containsKey("value")) {
            tmpBasePaths = clazzAnnMap.get("value").stream().map(basePath -> JavaProcessorUtil.cleanseBasePath(basePath)).
                    collect(Collectors.toSet());
            basePaths.addAll(tmpBasePaths);
        }

        return basePaths;
    }

    /**
     * Method-level paths are merged from value and path without cleansing, unlike class base
     * paths. The result is empty when neither attribute is present.
     */
    private Set<String> parsePath(Map<String, Set<String>> methodAnnMap) {
        Set<String> paths = new HashSet<>();
        if (!Util.isEmpty(methodAnnMap.get("value"))) {
            paths.addAll(methodAnnMap.get("value"));
        }
        if (!Util.isEmpty(methodAnnMap.get("path"))) {
            paths.addAll(methodAnnMap.get("path"));
        }

        return paths;
    }

    /**
     * An explicit method attribute takes precedence. A RequestMapping without one defaults to GET.
     * Shortcut annotations such as PostMapping leave requestMethods empty and rely on their name,
     * which is matched in createHttpMethods.
     */
    private Set<HttpMethod> getHttpMethods(AnnotationExpr methodAnnotation) {
        String methodAnnoName = "";
        Set<String> requestMethods = new HashSet<>();
        if (methodAnnotation != null) {
            methodAnnoName = methodAnnotation.getNameAsString().toLowerCase();
            Map<String, Set<String>> annotationMap = JavaProcessorUtil.parseAnnotation(methodAnnotation);
            if (annotationMap.containsKey("method")) {
                // The set from the annotation map is used directly, not copied.
                requestMethods = annotationMap.get("method");
            } else if (methodAnnoName.toLowerCase().equals("requestmapping")) {
                requestMethods.add("RequestMethod.GET");
            }
        }

        return this.createHttpMethods(methodAnnoName, requestMethods);
    }

    /**
     * Combines two sources: a substring match on the lowercased annotation name, and exact string
     * matches on the method attribute values. Values count only when written exactly as
     * "RequestMethod.X"; for example, {"RequestMethod.POST","RequestMethod.PUT"} gives POST and
     * PUT.
     */
    private Set<HttpMethod> createHttpMethods(String methodAnnoName, Set<String> requestMethods) {
        Set<HttpMethod> httpMethods = new HashSet<>();
        // parseBaseEndpoint passes a null name, so class-level methods come only from the method
        // attribute.
        if (methodAnnoName == null) {
            methodAnnoName = "";
        }
        if(requestMethods == null) {
            requestMethods = Collections.emptySet();
        }
        if (methodAnnoName.contains("get") || requestMethods.contains("RequestMethod.GET")) {
            httpMethods.add(HttpMethod.GET);
        }
        if (methodAnnoName.contains("post") || requestMethods.contains("RequestMethod.POST")) {
            httpMethods.add(HttpMethod.POST);
        }
        if (methodAnnoName.contains("put") || requestMethods.contains("RequestMethod.PUT")) {
            httpMethods.add(HttpMethod.PUT);
        }
        if (methodAnnoName.contains("delete") || requestMethods.contains("RequestMethod.DELETE")) {
            httpMethods.add(HttpMethod.DELETE);
        }
        // HEAD, OPTIONS, PATCH and TRACE have no name check, so they come only from the method
        // attribute.
        if (requestMethods.contains("RequestMethod.HEAD")) {
            httpMethods.add(HttpMethod.HEAD);
        }
        if (requestMethods.contains("RequestMethod.OPTIONS")) {
            httpMethods.add(HttpMethod.OPTIONS);
        }
        if (requestMethods.contains("RequestMethod.PATCH")) {
            httpMethods.add(HttpMethod.PATCH);
        }
        if (requestMethods.contains("RequestMethod.TRACE")) {
            httpMethods.add(HttpMethod.TRACE);
        }

        return httpMethods;
    }

    private AnnotationExpr getRESTAnnotation(BodyDeclaration<?> bodyDeclaration) {
        if (bodyDeclaration == null) {
            return null;
        }

        // The first match in this order wins, so RequestMapping takes precedence over a shortcut
        // annotation on the same declaration. Annotations not listed here, such as PatchMapping,
        // are not recognised.
        String[] supportedAnnotations = {"RequestMapping", "GetMapping", "PutMapping", "PostMapping", "DeleteMapping"};
        for (String annotationName : supportedAnnotations) {
            Optional<AnnotationExpr> annoExpr = bodyDeclaration.getAnnotationByName(annotationName);
            if (annoExpr.isPresent()) {
                return annoExpr.get();
            }
        }

        return null;
    }

    private void updateParameterWithAnnotations(com.github.javaparser.ast.body.Parameter astParameter, Parameter parameter) {
        AnnotationExpr restAnnotation = null;

        //default type
        parameter.setParamType(ParameterType.QUERY);

        // Only the first annotation found in this chain is used, even if the argument carries
        // several.
        if (astParameter.getAnnotationByName("PathVariable").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("PathVariable").get();
            parameter.setParamType(ParameterType.PATH);
        } else if (astParameter.getAnnotationByName("RequestParam").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("RequestParam").get();
            parameter.setParamType(ParameterType.QUERY);
        } else if (astParameter.getAnnotationByName("RequestPart").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("RequestPart").get();
            parameter.setParamType(ParameterType.QUERY);
        } else if (astParameter.getAnnotationByName("RequestHeader").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("RequestHeader").get();
            parameter.setParamType(ParameterType.HEADER);
        } else if (astParameter.getAnnotationByName("CookieValue").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("CookieValue").get();
            parameter.setParamType(ParameterType.COOKIE);
        } else if (astParameter.getAnnotationByName("RequestBody").isPresent()) {
            restAnnotation = astParameter.getAnnotationByName("RequestBody").get();
            parameter.setParamType(ParameterType.REQUEST_BODY);
        }

        // The Java identifier is the fallback name. The annotation's name attribute overrides it,
        // and value is applied after name, so value wins when both are given.
        parameter.setName(astParameter.getNameAsString());

        if (restAnnotation != null) {
            Map<String, Set<String>> annMap = JavaProcessorUtil.parseAnnotation(restAnnotation);
            if (annMap.containsKey("name")) {
                parameter.setName(annMap.get("name").iterator().next());
            }

            if (annMap.containsKey("value")) {
                parameter.setName(annMap.get("value").iterator().next());
            }

            if (annMap.containsKey("required")) {
                // The Boolean string constructor gives true only for "true" in any letter case;
                // any other text gives false.
                parameter.setRequired(new Boolean(annMap.get("required").iterator().next()));
            }

        }

        // Swagger annotations are applied after the Spring ones.
        SwaggerAnnotationUtil.updateParameterWithSwaggerAnnotations(astParameter, parameter);
    }

    @Override
    protected void updateMethod(MethodDeclaration method, Endpoint endpoint) {
        // A method without a mapping gets a bare RequestMapping, which the marker branch below
        // then turns into value = "".
        AnnotationExpr requestMappingAnn = this.getRESTAnnotation(method);
        if (requestMappingAnn == null) {
            requestMappingAnn = method.addAndGetAnnotation("RequestMapping");
        }

        // updateAnnotation works on NormalAnnotationExpr, so both short forms are rewritten; for
        // example, @GetMapping("/a") becomes @GetMapping(value = "/a") and replaces the original
        // node on the method.
        if (requestMappingAnn instanceof SingleMemberAnnotationExpr) {
            SingleMemberAnnotationExpr singleAnn = (SingleMemberAnnotationExpr) requestMappingAnn;
            Expression exp = singleAnn.getMemberValue();
            NodeList<MemberValuePair> pairs = new NodeList<>();
            pairs.add(new MemberValuePair("value", exp));
            NormalAnnotationExpr normalAnn = new NormalAnnotationExpr(singleAnn.getName(), pairs);
            method.replace(requestMappingAnn, normalAnn);
            requestMappingAnn = normalAnn;
        } else if (requestMappingAnn instanceof MarkerAnnotationExpr) {
            NodeList<MemberValuePair> pairs = new NodeList<>();
            pairs.add(new MemberValuePair("value", new StringLiteralExpr("")));
            NormalAnnotationExpr normalAnn = new NormalAnnotationExpr(requestMappingAnn.getName(), pairs);
            method.replace(requestMappingAnn, normalAnn);
            requestMappingAnn = normalAnn;
        }

        // The cast holds because the two branches above convert the only other annotation forms.
        NormalAnnotationExpr normalRequestMappingAnn = (NormalAnnotationExpr) requestMappingAnn;
        // The map is parsed after normalisation, so a short-form path now shows up under the value
        // key, which updateOrAddPath checks.
        Map<String, Set<String>> annoValueMap = JavaProcessorUtil.parseAnnotation(normalRequestMappingAnn);

        this.updateOrAddPath(endpoint, normalRequestMappingAnn, annoValueMap);

        // Media types are written only when the endpoint has them, so empty endpoint values never
        // clear existing attributes.
        if (!Util.isEmpty(endpoint.getProduces())) {
            JavaProcessorUtil.updateAnnotation(normalRequestMappingAnn, "produces", endpoint.getProduces(), true);
        }

        if (!Util.isEmpty(endpoint.getConsumes())) {
            JavaProcessorUtil.updateAnnotation(normalRequestMappingAnn, "consumes", endpoint.getConsumes(), true);
        }

        this.updateOrAddHttpMethod(endpoint, normalRequestMappingAnn);

        Set<Parameter> parameters = endpoint.getParameters();
        this.updateParameters(parameters, method);

        // Without a success response the method's return type is left unchanged.
        Response successResp = endpoint.getSuccessResponse();
        if (successResp != null) {
            this.updateReturnType(successResp, method);
        }

        SwaggerAnnotationUtil.updateSwaggerResponseAnnotations(method, endpoint.getResponses());
    }

    @Override
    protected String getMethodParameterName(com.github.javaparser.ast.body.Parameter astParameter) {
        Map<String, Set<String>> annoMap = new HashMap<>();
        // Uses the first binding annotation in annotationNames order. A RequestBody-only argument
        // finds none and falls back to its identifier.
        for (String annotationName : annotationNames) {
            if (astParameter.getAnnotationByName(annotationName).isPresent()) {
                AnnotationExpr annotationExpr = astParameter.getAnnotationByName(annotationName).get();
                annoMap = JavaProcessorUtil.parseAnnotation(annotationExpr);
                break;
            }
        }
        // Here name takes precedence over value, which is the reverse of
        // updateParameterWithAnnotations, where value overrides name.
        if (!Util.isEmpty(annoMap.get("name"))) {
            return annoMap.get("name").iterator().next();
        } else if(!Util.isEmpty(annoMap.get("value"))) {
            return annoMap.get("value").iterator().next();
        } else {
            return astParameter.getNameAsString();
        }
    }

    private void updateOrAddPath(Endpoint endpoint, NormalAnnotationExpr normalRequestMappingAnn, Map<String, Set<String>> annoValueMap) {
        // An empty endpoint path leaves the annotation unchanged. Otherwise the path is written to
        // the path attribute only if that attribute already exists, and to value otherwise, so the
        // annotation never ends up with both.
        if (!Util.isEmpty(endpoint.getPath())) {
            if (annoValueMap.containsKey("path")) {
                JavaProcessorUtil.updateAnnotation(normalRequestMappingAnn, "path", new HashSet<>(Arrays.asList(endpoint.getPath())), true);
            } else {
                JavaProcessorUtil.updateAnnotation(normalRequestMappingAnn, "value", new HashSet<>(Arrays.asList(endpoint.getPath())), true);
            }
        }
    }

    private void updateOrAddHttpMethod(Endpoint endpoint, NormalAnnotationExpr normalRequestMappingAnn) {
        // The HTTP method is written only for RequestMapping, because shortcut names already fix
        // it. It uses the "RequestMethod.X" form that createHttpMethods reads back.
        if (endpoint.getHttpMethod() != null && normalRequestMappingAnn.getNameAsString().equalsIgnoreCase("RequestMapping")) {
            JavaProcessorUtil.updateAnnotation(normalRequestMappingAnn, "method",
                    new HashSet<>(Arrays.asList("RequestMethod." + endpoint.getHttpMethod().name())), false);
        }
    }

    private void updateParameters(Set<Parameter> parameters, MethodDeclaration method) {
        // A null set, which getParameters produces for argument-less methods, leaves the method's
        // arguments untouched.
        if (parameters == null) {
            return;
        }

        // Surplus arguments are pruned before each model parameter is matched to, or created as,
        // an argument.
        this.removeExtraParam(method, parameters);
        for (Parameter parameter : parameters) {
            com.github.javaparser.ast.body.Parameter astParam = this.getOrCreateParameter(method, parameter);
            switch (parameter.getParamType()) {
                case PATH:
                    this.createParamAnnotation(astParam, parameter, "PathVariable");
                    break;
                case QUERY:
                    // Either RequestParam or RequestPart counts as already correct for a query
                    // parameter; a new annotation uses RequestParam.
                    this.createParamAnnotation(astParam, parameter, "RequestParam", "RequestPart");
                    break;
                case REQUEST_BODY:
                    this.createRequestBodyAnnotation(astParam, parameter);
                    break;
                case HEADER:
                    this.createParamAnnotation(astParam, parameter, "RequestHeader");
                    break;
                case COOKIE:
                    this.createParamAnnotation(astParam, parameter, "CookieValue");
                    break;
                default:
                    break;
            }

            //update data type
            this.updateParamDataType(astParam, parameter);
            SwaggerAnnotationUtil.updateSwaggerParameterAnnotations(method, astParam, parameter);
        }
    }

    private void createParamAnnotation(com.github.javaparser.ast.body.Parameter astParam, Parameter parameter, String... paramAnnotationNames) {
        // If an accepted annotation is already present, the argument is left untouched, including
        // its name and required attributes.
        for (String annoName : paramAnnotationNames) {
            if (astParam.getAnnotationByName(annoName).isPresent()) {
                return;
            }
        }

        // All other binding annotations are stripped first, so that a parameter moved, for
        // example, from PATH to HEADER does not keep PathVariable.
        for (String annotationName : annotationNames) {
            if (astParam.getAnnotationByName(annotationName).isPresent()) {
                AnnotationExpr annoExpr = astParam.getAnnotationByName(annotationName).get();
                astParam.remove(annoExpr);
            }
        }

        // For a QUERY parameter "page" with required false, this produces @RequestParam(name =
        // "page", required = false). When required is null, the attribute is omitted.
        NormalAnnotationExpr annotation = new NormalAnnotationExpr();
        annotation.setName(paramAnnotationNames[0]);
        annotation.addPair("name", new StringLiteralExpr(parameter.getName()));
        if (parameter.isRequired() != null) {
            annotation.addPair("required", Boolean.toString(parameter.isRequired()));
        }

        astParam.addAnnotation(annotation);
    }

    private void createRequestBodyAnnotation(com.github.javaparser.ast.body.Parameter astParam, Parameter parameter) {
        // An existing RequestBody is kept as is. Unlike createParamAnnotation, other binding
        // annotations on the argument are not removed here.
        if (!astParam.getAnnotationByName("RequestBody").isPresent()) {
            NormalAnnotationExpr annotation = new NormalAnnotationExpr();
            annotation.setName("RequestBody");
            if (parameter.isRequired() != null) {
                annotation.addPair("required", Boolean.toString(parameter.isRequired()));
            }
            astParam.addAnnotation(annotation);
        }
    }

    @Override
    protected Set<Endpoint> parseBaseEndpoint(ClassOrInterfaceDeclaration clazz, File file) {
        // Returns null, not an empty set, when there is no class, no supported mapping, or an
        // empty attribute map.
        if (clazz == null) {
            return null;
        }
        Map<String, Set<String>> clazzAnnMap = null;
        AnnotationExpr clazzRestAnnotaion = this.getRESTAnnotation(clazz);
        if (clazzRestAnnotaion != null) {
            clazzAnnMap = JavaProcessorUtil.parseAnnotation(clazzRestAnnotaion);
        }
        if (Util.isEmpty(clazzAnnMap)) {
            return null;
        }

        Set<Endpoint> baseEndpoints = new HashSet<>();
        Set<String> basePaths = this.parseBasePath(clazzAnnMap);
        Set<String> strHttpMethods = clazzAnnMap.get("method");
        // A null annotation name means only the method attribute counts, so a class-level
        // RequestMapping does not default to GET.
        Set<HttpMethod> httpMethods = this.createHttpMethods(null, strHttpMethods);
        Set<String> produces = clazzAnnMap.get("produces");
        Set<String> consumes = clazzAnnMap.get("consumes");


        // Null stands in for a missing base path or HTTP method, so every class with a non-empty
        // map yields at least one base endpoint. For example, path = {"/a","/b"} with method =
        // RequestMethod.GET yields two endpoints, one per base path.
        if (Util.isEmpty(basePaths)) {
            if (Util.isEmpty(httpMethods)) {
                Endpoint newEP = new Endpoint(null, null, null, null, null, consumes, produces);
                newEP.setFile(file);
                baseEndpoints.add(newEP);
            } else {
                for (HttpMethod method : httpMethods) {
                    Endpoint newEP = new Endpoint(null, null, method, null, null, consumes, produces);
                    newEP.setFile(file);
                    baseEndpoints.add(newEP);
                }
            }
        } else {
            for (String basePath : basePaths) {
                if (Util.isEmpty(httpMethods)) {
                    Endpoint newEP = new Endpoint(basePath, null, null, null, null, consumes, produces);
                    newEP.setFile(file);
                    baseEndpoints.add(newEP);
                } else {
                    for (HttpMethod method : httpMethods) {
                        Endpoint newEP = new Endpoint(basePath, null, method, null, null, consumes, produces);
                        newEP.setFile(file);
                        baseEndpoints.add(newEP);
                    }
                }
            }
        }

        return baseEndpoints;
    }

    @Override
    public boolean isUsingProcessor(File sourceFile) {
        // An unparseable file, where cu is null, is reported as not using this processor.
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(sourceFile);
        if (cu == null) return false;
        // findAll also reaches nested and inner types. The method loop checks only the methods
        // each type declares directly, and the scan returns true at the first match.
        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            if (this.getRESTAnnotation(clazz) != null) {
                return true;
            }

            for (MethodDeclaration method : clazz.getMethods()) {
                if (this.getRESTAnnotation(method) != null) {
                    return true;
                }
            }
        }

        return false;
    }
}
