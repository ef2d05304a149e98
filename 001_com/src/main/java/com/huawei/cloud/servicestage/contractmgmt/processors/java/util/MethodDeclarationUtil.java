/*
 * Builds JavaParser method nodes for generated source: a public handler method for each REST
 * endpoint, getters and setters for model parameters, and in-place retyping of a parsed class's
 * existing getters and setters. Every name comes from getMethodName, which joins a prefix (the
 * lower-cased HTTP method, "get" or "set") with a cleansed path or parameter name. Every Java type
 * comes from DataTypeUtil.getDataType and is parsed by JavaParser.parseType. Method bodies are
 * built by getReturnStatement and getSetterStatement.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VoidType;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;

import java.util.Optional;

public class MethodDeclarationUtil {

    /**
     * One shared list holding only the PUBLIC keyword. The same instance is passed to every method
     * created here, so each generated method is public.
     */
    private static NodeList<Modifier> methodModifier = new NodeList<Modifier>(new Modifier(Modifier.Keyword.PUBLIC));

    /**
     * The name is the lower-cased HTTP method followed by the path, both cleansed by
     * getMethodName. Without a success response, no return type or body is set here, so the method
     * stays void.
     */
    public static MethodDeclaration createRESTMethod(Endpoint endpoint) {
        String methodName = getMethodName(endpoint.getHttpMethod().name().toLowerCase(), endpoint.getPath());
        MethodDeclaration method = new MethodDeclaration(methodModifier, new VoidType(), methodName);
        Response successResp = endpoint.getSuccessResponse();
        if (successResp != null) {
            // The response's data type name is used as both the parameter name and its type name,
            // and the parameter is marked SCHEMA. This lets DataTypeUtil derive the return type,
            // including any collection wrapper.
            Parameter returnParam = new Parameter(successResp.getDataTypeName(),
                    successResp.getDataTypeName(),
                    successResp.getDataType(),
                    successResp.getCollectionType(),
                    ParameterType.SCHEMA);
            String returnDataType = DataTypeUtil.getDataType(returnParam);
            Type javaDataType = JavaParser.parseType(returnDataType);
            method.setType(javaDataType);

            BlockStmt methodBody = new BlockStmt();
            // Passing null gives the method a placeholder body of "return null;".
            methodBody.addStatement(getReturnStatement(null));
            method.setBody(methodBody);
        }
        return method;
    }

    public static MethodDeclaration createGetterMethod(Parameter parameter) {
        String dataType = DataTypeUtil.getDataType(parameter);
        Type javaDataType = JavaParser.parseType(dataType);

        String methodName = getMethodName("get", parameter.getName());
        MethodDeclaration getter = new MethodDeclaration(methodModifier, javaDataType, methodName);

        BlockStmt getterBody = new BlockStmt();
        // The body returns the cleansed parameter name, or null when the parameter's name is
        // empty.
        getterBody.addStatement(getReturnStatement(parameter));
        getter.setBody(getterBody);

        return getter;
    }

    public static MethodDeclaration createSetterMethod(Parameter parameter) {
        NodeList<com.github.javaparser.ast.body.Parameter> parameters = new NodeList<>();
        parameters.add(createMethodParameter(parameter));
        String methodName = getMethodName("set", parameter.getName());
        // The single argument is typed and named as in createMethodParameter, so the assignment in
        // the body refers to that same cleansed name.
        MethodDeclaration setter = new MethodDeclaration(methodModifier, methodName, new VoidType(), parameters);

        BlockStmt setterBody = new BlockStmt();
        // The body prints as "this.x = x;", where x is the cleansed parameter name.
        setterBody.addStatement(getSetterStatement(parameter.getName()));
        setter.setBody(setterBody);
        return setter;
    }

    public static void updateGetterMethod(ClassOrInterfaceDeclaration clazz, Parameter parameter) {
        String methodName = getMethodName("get", parameter.getName());
        String dataType = DataTypeUtil.getDataType(parameter);
        Type javaDataType = JavaParser.parseType(dataType);
        // Every method with this name is retyped, including overloads, so all of them end up with
        // the same return type. If no method matches, the class is left unchanged.
        for (MethodDeclaration method: clazz.getMethodsByName(methodName)) {
            method.setType(javaDataType);
        }
    }

    public static void updateSetterMethod(ClassOrInterfaceDeclaration clazz, Parameter parameter) {
        String methodName = getMethodName("set", parameter.getName());
        String paramName = DataTypeUtil.cleanseVariableName(parameter.getName());
        String dataType = DataTypeUtil.getDataType(parameter);
        Type javaDataType = JavaParser.parseType(dataType);

        for (MethodDeclaration method: clazz.getMethodsByName(methodName)) {
            // Only an argument whose name equals the cleansed parameter name is retyped. A setter
            // whose argument has a different name keeps its old type.
            Optional<com.github.javaparser.ast.body.Parameter> optMethodParam = method.getParameterByName(paramName);
            if (optMethodParam.isPresent()) {
                com.github.javaparser.ast.body.Parameter methodParam = optMethodParam.get();
                methodParam.setType(javaDataType);
            }
        }
    }

    /**
     * getMethodName returns a method name built from the keywords. Appends all
     * the cleansed keywords and lower-cases the first character of the result.
     *
     * @param keywords list of string in any order or any number of words
     * @return Name of the generated method
     */
    private static String getMethodName(String... keywords) {
        String methodName = "";
        for (String word: keywords) {
            // The cleansed words are joined with no separator, so the word boundaries in the
            // result depend only on how each cleansed word is cased.
            word = DataTypeUtil.cleanseTypeName(word);
            methodName += word;
        }
        return Util.decapitalize(methodName);
    }

    private static com.github.javaparser.ast.body.Parameter createMethodParameter(Parameter parameter) {
        String dataType = DataTypeUtil.getDataType(parameter);
        Type javaDataType = JavaParser.parseType(dataType);
        String paramName = DataTypeUtil.cleanseVariableName(parameter.getName());
        return new com.github.javaparser.ast.body.Parameter(javaDataType, paramName);
    }

    private static ReturnStmt getReturnStatement(Parameter parameter) {
        // A null parameter covers the REST placeholder case. An empty name also falls back to
        // "return null;" instead of naming an empty variable.
        if (parameter == null || Util.isEmpty(parameter.getName())) {
            return new ReturnStmt(new NullLiteralExpr());
        }
        String paramName = parameter.getName();
        paramName = DataTypeUtil.cleanseVariableName(paramName);
        Expression typeExpr = new NameExpr(paramName);
        return new ReturnStmt(typeExpr);
    }

    private static ExpressionStmt getSetterStatement(String paramName) {
        paramName = DataTypeUtil.cleanseVariableName(paramName);
        NameExpr var = new NameExpr("this."+paramName);
        NameExpr value = new NameExpr(paramName);
        AssignExpr assignExpr = new AssignExpr(
                var,
                value,
                AssignExpr.Operator.ASSIGN);
        return new ExpressionStmt(assignExpr);
    }
}
