/*
 * Treats each method of an RpcSchema-annotated class as an RPC operation. Each method becomes one
 * POST endpoint at "/" plus the method name, with its parameters and return type mapped into the
 * endpoint. Updates sync only parameters and the return type, because path and verb follow from
 * the method itself. Removal keeps the method but renames it with a marker that parseMethod then
 * skips, and there is no class-level base path handling.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.DataTypeUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.JavaProcessorUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * (1) Parse pojo method to Endpoint (2)Update interface according to Endpoint
 */

public class PojoAPIProcessor extends JavaAPIProcessor {
    /**
     * Class annotation that marks a file for this processor.
     */
    private String annotationName = "RpcSchema";
    /**
     * Suffix added by removeMethod. Any method whose name contains it anywhere is skipped by
     * parseMethod.
     */
    private final String REMOVED_METHOD = "REMOVED";

    @Override
    public boolean isUsingProcessor(File sourceFile) {
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(sourceFile);
        if (cu == null) return false;

        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            if (clazz.getAnnotationByName(annotationName).isPresent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Set<Endpoint> parseBaseEndpoint(ClassOrInterfaceDeclaration clazz, File file) {
        // Returns null rather than an empty set; pojo classes carry no base path or media types.
        return null;
    }

    @Override
    protected Set<Endpoint> parseMethod(MethodDeclaration method, File file) {
        Set<Endpoint> endpoints = new HashSet<>();
        // Catches methods already renamed by removeMethod, for example "addREMOVED".
        if (method.getNameAsString().contains(REMOVED_METHOD)) {
            return endpoints;
        }

        // The path comes only from the name: method sayHello maps to "/sayHello".
        String path = "/" + method.getNameAsString();

        Set<Parameter> methodParams = new HashSet<>();
        for (com.github.javaparser.ast.body.Parameter astParam : method.getParameters()) {
            String paramName = astParam.getNameAsString();
            String paramStrDataType = astParam.getTypeAsString();
            // create method param
            Parameter param = DataTypeUtil.parseDataType(paramStrDataType);
            param.setParamType(ParameterType.QUERY);

            // Parameters parsed as OBJECT become the request body; all other parameters stay query
            // parameters.
            if (DataType.OBJECT == param.getDataType()) {
                param.setParamType(ParameterType.REQUEST_BODY);
            }

            param.setName(paramName);
            // Every pojo parameter is marked required, since a plain Java signature has no
            // optional parameters.
            param.setRequired(true);
            methodParams.add(param);
        }

        String strReturnType = method.getTypeAsString();
        Parameter returnType = DataTypeUtil.parseDataType(strReturnType);
        // The single response is built from the parsed return type's name, data type and
        // collection type, with an empty last argument.
        Response resp = new Response(null, returnType.getDataTypeName(), returnType.getDataType(),
            returnType.getCollectionType(), "");
        // Every method maps to POST with no consumes/produces.
        Endpoint endpoint = new Endpoint(null, path, HttpMethod.POST, methodParams, Collections.singleton(resp), null,
            null);
        endpoint.setFile(file);
        endpoints.add(endpoint);

        return endpoints;
    }

    @Override
    protected void updateMethod(MethodDeclaration method, Endpoint endpoint) {
        // update parameters
        if (!Util.isEmpty(endpoint.getParameters())) {
            Set<Parameter> parameters = endpoint.getParameters();
            // remove method params that are not in endpoint params.
            removeExtraParam(method, parameters);

            // add and update methodParam from endpoint params
            for (Parameter parameter : parameters) {
                com.github.javaparser.ast.body.Parameter astParam = getOrCreateParameter(method, parameter);

                // Update method param data type
                updateParamDataType(astParam, parameter);
            }
        }

        // update response
        if (endpoint.getSuccessResponse() != null) {
            Response response = endpoint.getSuccessResponse();
            updateReturnType(response, method);
        }
    }

    @Override
    protected void removeMethod(MethodDeclaration method) {
        method.setBlockComment(method.toString());
        method.setName(method.getName() + REMOVED_METHOD);
    }

    @Override
    protected void updateClassBasePath(ClassOrInterfaceDeclaration clazz, String basePath) {
    }

    @Override
    protected String getMethodParameterName(com.github.javaparser.ast.body.Parameter astParameter) {
        return astParameter.getNameAsString();
    }
}
