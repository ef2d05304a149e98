/*
 * Converts JAX-RS annotated classes and methods, held as JavaParser syntax trees, into Endpoint
 * models and writes Endpoint changes back onto those trees. On the parse side, parseMethod reads
 * @Path, the HTTP verb annotations, @Consumes/@Produces and each parameter's annotation, and makes
 * one Endpoint per verb found; parseBaseEndpoint reads the class-level path and media types. On
 * the update side, updateMethod rewrites the path, adds a missing verb, replaces media types,
 * reconciles parameters through the inherited parameter helpers, and sets the return type and
 * swagger annotations. removeMethod strips the REST annotations and keeps their text as a line
 * comment, and isUsingProcessor reports whether a file carries any of those annotations.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.Name;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * (1) Parse Jaxrs class/method to Endpoint (2)Update class/interface methods according to Endpoint
 */

public final class JaxrsAPIProcessor extends JavaAPIProcessor {
    /**
     * Parameter annotations this processor recognizes. createParamAnnotation strips all of them
     * before adding a new one, and getMethodParameterName takes the first one found in this order.
     */
    private String[] annotationNames = {"PathParam", "QueryParam", "HeaderParam", "CookieParam", "FormParam", "Multipart"};

    @Override
    protected Set<Endpoint> parseMethod(MethodDeclaration method, File file) {
        if (method == null) {
            return Collections.emptySet();
        }

        // Null when the method has no @Path with a value.
        String path = getPath(method);
        Set<HttpMethod> httpMethods = getHttpMethods(method);
        Set<String> consumes = parseConsumesProduces(method, "Consumes");
        Set<String> produces = parseConsumesProduces(method, "Produces");

        // Stays null rather than empty when the method has no parameters.
        Set<Parameter> parameters = null;
        if (!Util.isEmpty(method.getParameters())) {
            parameters = new HashSet<>();
            for (com.github.javaparser.ast.body.Parameter astParameter : method.getParameters()) {
                // parseDataType supplies the type information; the call below then sets the
                // parameter's location and name.
                Parameter parameter = DataTypeUtil.parseDataType(astParameter.getTypeAsString());
                processParameterAnnotations(astParameter, parameter);
                parameters.add(parameter);
            }
        }

        // parse responses
        Set<Response> responses = getResponses(method);

        Set<Endpoint> endpoints = new HashSet<>();
        for (HttpMethod httpMethod : httpMethods) {
            // Base path is left null here; the class-level path is reported separately by
            // parseBaseEndpoint.
            Endpoint newEndpoint = new Endpoint(null, path, httpMethod, parameters, responses, consumes, produces);

            //process swagger annotations
            SwaggerAnnotationUtil.processSwaggerApiOperation(method, newEndpoint);
            // The endpoint keeps the method's printed text as its source.
            newEndpoint.setSource(method.toString());
            newEndpoint.setFile(file);

            endpoints.add(newEndpoint);
        }

        return endpoints;
    }

    private String getPath(BodyDeclaration<?> body) {
        Optional<AnnotationExpr> optAnnotationExpr = body.getAnnotationByName("Path");
        Map<String, Set<String>> annotationValues = null;
        if (optAnnotationExpr.isPresent()) {
            annotationValues = JavaProcessorUtil.parseAnnotation(optAnnotationExpr.get());
        }

        if (!Util.isEmpty(annotationValues) && !Util.isEmpty(annotationValues.get("value"))) {
            return annotationValues.get("value").iterator().next();
        }
        return null;
    }

    /**
     * Only these five verb annotations are checked. The result can be empty, and both parseMethod
     * and updateMethod depend on it.
     */
    private Set<HttpMethod> getHttpMethods(MethodDeclaration method) {
        Set<HttpMethod> httpMethods = new HashSet<>();

        if (method.getAnnotationByName("GET").isPresent()) {
            httpMethods.add(HttpMethod.GET);
        }
        if (method.getAnnotationByName("POST").isPresent()) {
            httpMethods.add(HttpMethod.POST);
        }
        if (method.getAnnotationByName("PUT").isPresent()) {
            httpMethods.add(HttpMethod.PUT);
        }
        if (method.getAnnotationByName("DELETE").isPresent()) {
            httpMethods.add(HttpMethod.DELETE);
        }
        if (method.getAnnotationByName("HEAD").isPresent()) {
            httpMethods.add(HttpMethod.HEAD);
        }
        return httpMethods;
    }

    /**
     * Returns the "value" set of the named annotation, or null when the body is null, the
     * annotation is absent or it has no value. Used with "Consumes" and "Produces" on methods and
     * classes.
     */
    private Set<String> parseConsumesProduces(BodyDeclaration<?> body, String annotationName) {
        AnnotationExpr consumesExpr = null;

        if (body != null && body.getAnnotationByName(annotationName).isPresent()) {
            consumesExpr = body.getAnnotationByName(annotationName).get();
        }

        if (consumesExpr != null) {
            Map<String, Set<String>> annotationValues = JavaProcessorUtil.parseAnnotation(consumesExpr);
            if (!Util.isEmpty(annotationValues) && !Util.isEmpty(annotationValues.get("value"))) {
                return annotationValues.get("value");
            }
        }
        return null;
    }

    /**
     * The first matching annotation in the order PathParam, QueryParam, Multipart, HeaderParam,
     * CookieParam, FormParam decides the location. Multipart and FormParam both map to QUERY, and
     * a parameter with none of them becomes REQUEST_BODY.
     */
    private void processParameterAnnotations(com.github.javaparser.ast.body.Parameter astParameter, Parameter parameter) {
        AnnotationExpr restAnnotation = null;
        parameter.setParamType(ParameterType.QUERY);
        if (astParameter.getAnnotationByName("PathParam").isPresent()) {
            parameter.setParamType(ParameterType.PATH);
            restAnnotation = astParameter.getAnnotationByName("PathParam").get();
        } else if (astParameter.getAnnotationByName("QueryParam").isPresent()) {
            parameter.setParamType(ParameterType.QUERY);
            restAnnotation = astParameter.getAnnotationByName("QueryParam").get();
        } else if (astParameter.getAnnotationByName("Multipart").isPresent()) {
            parameter.setParamType(ParameterType.QUERY);
            restAnnotation = astParameter.getAnnotationByName("Multipart").get();
        } else if (astParameter.getAnnotationByName("HeaderParam").isPresent()) {
            parameter.setParamType(ParameterType.HEADER);
            restAnnotation = astParameter.getAnnotationByName("HeaderParam").get();
        } else if (astParameter.getAnnotationByName("CookieParam").isPresent()) {
            parameter.setParamType(ParameterType.COOKIE);
            restAnnotation = astParameter.getAnnotationByName("CookieParam").get();
        } else if (astParameter.getAnnotationByName("FormParam").isPresent()) {
            parameter.setParamType(ParameterType.QUERY);
            restAnnotation = astParameter.getAnnotationByName("FormParam").get();
        } else {
            parameter.setParamType(ParameterType.REQUEST_BODY);
        }

        // The Java name is the default and is replaced by the annotation's value when it has one.
        // Example: @QueryParam("page_size") int pageSize gives name "page_size" with type QUERY,
        // while a Multipart annotation without a value keeps "pageSize".
        parameter.setName(astParameter.getNameAsString());
        if (restAnnotation != null) {
            Map<String, Set<String>> annMap = JavaProcessorUtil.parseAnnotation(restAnnotation);
            if (annMap.containsKey("value")) {
                parameter.setName(annMap.get("value").iterator().next());
            }
        }

        // Swagger annotations run last, so anything they set on the parameter comes after the
        // JAX-RS values.
        SwaggerAnnotationUtil.updateParameterWithSwaggerAnnotations(astParameter, parameter);
    }

    @Override
    protected void updateMethod(MethodDeclaration method, Endpoint endpoint) {
        // update method path
        updateMethodPath(method, endpoint.getPath());

        // update http method
        if (endpoint.getHttpMethod() != null) {
            HttpMethod httpMethod = endpoint.getHttpMethod();
            // Compared against the verbs already present so that an existing annotation is not
            // duplicated.
            Set<HttpMethod> originalHttpMethods = getHttpMethods(method);
            //If the method doesn't carry the endpoint's http method yet, add its annotation
            if (!originalHttpMethods.contains(httpMethod)) {
                // update annotation
                method.addAnnotation(new MarkerAnnotationExpr(httpMethod.name().toUpperCase()));
            }
        }

        // update consumes/produces
        updateConsumesProduces(method, "Consumes", endpoint.getConsumes());
        // A null or empty set leaves the existing annotation as it is; see updateConsumesProduces.
        updateConsumesProduces(method, "Produces", endpoint.getProduces());

        // update parameters
        Set<Parameter> parameters = endpoint.getParameters();
        // A null parameter set means no parameter changes at all.
        updateParameters(parameters, method);

        // update response
        Response successResp = endpoint.getSuccessResponse();
        if (successResp != null) {
            // Only the success response changes the Java return type; the other responses are
            // handled by the swagger call below.
            updateReturnType(successResp, method);
        }

        //update swagger annotations
        SwaggerAnnotationUtil.updateSwaggerResponseAnnotations(method, endpoint.getResponses());

    }

    private void updateMethodPath(MethodDeclaration method, String path) {
        if (Util.isEmpty(path)) {
            return;
        }

        Optional<AnnotationExpr> annoExpr = method.getAnnotationByName("Path");

        if (!annoExpr.isPresent()) {
            //original code didn't have Path Annotation, add it to the method
            AnnotationExpr pathAnnotation = new SingleMemberAnnotationExpr(new Name("Path"), new StringLiteralExpr(path));

            method.addAnnotation(pathAnnotation);
        } else {
            SingleMemberAnnotationExpr originalAnnotationExpr = (SingleMemberAnnotationExpr) annoExpr.get();
            if (!originalAnnotationExpr.getMemberValue().toString().equals(path)) {
                //original code already had Path Annotation, replace its value
                Expression memberValue = originalAnnotationExpr.getMemberValue();
                // Replacing only the member value keeps the annotation node and its position among
                // the method's other annotations.
                originalAnnotationExpr.replace(memberValue, new StringLiteralExpr(path));
            }
        }
    }

    /**
     * Builds an array initializer of string literals, for example {"application/json",
     * "text/plain"}, in the set's iteration order. It adds a new single-member annotation, or
     * replaces the whole member value of the existing one, which is expected in single-member
     * form. Null or empty values change nothing.
     */
    private void updateConsumesProduces(MethodDeclaration method, String name, Set<String> values) {
        if (Util.isEmpty(values)) {
            return;
        }

        Optional<AnnotationExpr> optionalAnnoExpr = method.getAnnotationByName(name);
        ArrayInitializerExpr arrayExpr = new ArrayInitializerExpr();
        values.stream().forEach(val -> arrayExpr.getValues().add(new StringLiteralExpr(val)));

        if (!optionalAnnoExpr.isPresent()) {
            AnnotationExpr newAnnotation = new SingleMemberAnnotationExpr(new Name(name), arrayExpr);
            method.addAnnotation(newAnnotation);
        } else {
            SingleMemberAnnotationExpr annotationExpr = (SingleMemberAnnotationExpr) optionalAnnoExpr.get();
            annotationExpr.replace(annotationExpr.getMemberValue(), arrayExpr);
        }
    }

    /**
     * Reconciles the AST parameters with the endpoint's set. Each parameter is obtained or created
     * by name, gets its location annotation corrected, then gets its data type and swagger
     * annotations updated.
     */
    private void updateParameters(Set<Parameter> parameters, MethodDeclaration method) {
        if (parameters == null) {
            // No parameter changes, do nothing
            return;
        }

        // remove methodParam of method that are not in endpoint parameters
        removeExtraParam(method, parameters);

        // add methodParam that are not in method but exists in endpoint
        for (Parameter parameter : parameters) {
            // Every endpoint parameter ends up with an AST counterpart, which is created when
            // missing.
            com.github.javaparser.ast.body.Parameter astParam = getOrCreateParameter(method, parameter);

            // Clean up existing annotation(also add annotation if there is none).
            // Note that request body parameters are left untouched
            switch (parameter.getParamType()) {
                case PATH:
                    createParamAnnotation(astParam, parameter, "PathParam");
                    break;
                case QUERY:
                    // All three names are accepted for QUERY, mirroring
                    // processParameterAnnotations. A FormParam or Multipart parameter therefore
                    // keeps its annotation instead of being turned into QueryParam.
                    createParamAnnotation(astParam, parameter, "QueryParam", "FormParam", "Multipart");
                    break;
                case HEADER:
                    createParamAnnotation(astParam, parameter, "HeaderParam");
                    break;
                case COOKIE:
                    createParamAnnotation(astParam, parameter, "CookieParam");
                    break;
                default:
                    break;
            }

            // Update data type
            updateParamDataType(astParam, parameter);

            // Update swagger annotation
            SwaggerAnnotationUtil.updateSwaggerParameterAnnotations(method, astParam, parameter);
        }
    }

    private void createParamAnnotation(com.github.javaparser.ast.body.Parameter astParam, Parameter parameter, String... paramAnnotationNames) {
        // if astParam.getAnnotationByName matches paramAnnotationName, simply return
        for (String annoName : paramAnnotationNames) {
            if (astParam.getAnnotationByName(annoName).isPresent()) {
                return;
            }
        }

        //remove old Annotation before creating new Annotation
        for (String annotationName : annotationNames) {
            if (astParam.getAnnotationByName(annotationName).isPresent()) {
                AnnotationExpr annoExpr = astParam.getAnnotationByName(annotationName).get();
                astParam.remove(annoExpr);
            }
        }

        SingleMemberAnnotationExpr annotation = new SingleMemberAnnotationExpr();
        annotation.setName(paramAnnotationNames[0]);
        annotation.setMemberValue(new StringLiteralExpr(parameter.getName()));
        astParam.addAnnotation(annotation);
    }

    @Override
    protected void removeMethod(MethodDeclaration method) {
        String strRemovedAnnotation = "";
        for (AnnotationExpr annotation : getRESTAnnotation(method)) {
            method.remove(annotation);
            strRemovedAnnotation += annotation.toString() + " ";
        }

        if (!Util.isEmpty(strRemovedAnnotation)) {
            method.setComment(new LineComment(strRemovedAnnotation));
        }
    }

    /**
     * Collects at most one annotation for each of the eight names. It serves detection in
     * isUsingProcessor and removal in removeMethod.
     */
    private Set<AnnotationExpr> getRESTAnnotation(BodyDeclaration<?> bodyDeclaration) {
        String[] annoNames = {"GET", "PUT", "POST", "DELETE", "HEAD", "Path", "Produces", "Consumes"};
        Set<AnnotationExpr> annotations = new HashSet<>();
        for (String annotationName : annoNames) {
            Optional<AnnotationExpr> annoExpr = bodyDeclaration.getAnnotationByName(annotationName);
            if (annoExpr.isPresent()) {
                annotations.add(annoExpr.get());
            }
        }
        return annotations;
    }

    @Override
    protected void updateClassBasePath(ClassOrInterfaceDeclaration clazz, String basePath) {
        if (clazz == null || Util.isEmpty(basePath)) {
            return;
        }

        Optional<AnnotationExpr> optAnnotationExpr = clazz.getAnnotationByName("Path");
        if (!optAnnotationExpr.isPresent()) {
            //original code didn't have Path Annotation, add it to the class
            clazz.addAnnotation(new SingleMemberAnnotationExpr(new Name("Path"), new StringLiteralExpr(basePath)));
            return;
        }
    }

    @Override
    protected Set<Endpoint> parseBaseEndpoint(ClassOrInterfaceDeclaration clazz, File file) {
        if (clazz == null) {
            return null;
        }

        Set<Endpoint> baseEndpoints = new HashSet<>();
        String basePath = getPath(clazz);
        basePath = JavaProcessorUtil.cleanseBasePath(basePath);

        Set<String> consumes = parseConsumesProduces(clazz, "Consumes");
        Set<String> produces = parseConsumesProduces(clazz, "Produces");

        if (!Util.isEmpty(basePath) || !Util.isEmpty(consumes) || !Util.isEmpty(produces)) {
            Endpoint baseEP = new Endpoint(basePath, null, null, null, null, consumes, produces);
            baseEP.setFile(file);
            baseEndpoints.add(baseEP);
        }
        return baseEndpoints;
    }

    @Override
    protected String getMethodParameterName(com.github.javaparser.ast.body.Parameter astParameter) {
        Map<String, Set<String>> annoMap = new HashMap<>();
        for (String annotationName : annotationNames) {
            if (astParameter.getAnnotationByName(annotationName).isPresent()) {
                AnnotationExpr annotationExpr = astParameter.getAnnotationByName(annotationName).get();
                annoMap = JavaProcessorUtil.parseAnnotation(annotationExpr);
                break;
            }
        }

        if (!Util.isEmpty(annoMap.get("name"))) {
            return annoMap.get("name").iterator().next();
        } else if (!Util.isEmpty(annoMap.get("value"))) {
            return annoMap.get("value").iterator().next();
        } else {
            return astParameter.getNameAsString();
        }
    }

    @Override
    public boolean isUsingProcessor(File sourceFile) {
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(sourceFile);
        if (cu == null) return false;
        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            if (!Util.isEmpty(getRESTAnnotation(clazz))) {
                return true;
            }
            for (MethodDeclaration method : clazz.getMethods()) {
                if (!Util.isEmpty(getRESTAnnotation(method))) {
                    return true;
                }
            }
        }
        return false;
    }
}
