package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.type.Type;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility functions for Field Declarations  
 *  
 */
public class FieldDeclarationUtil {

  private static String[] serializationAnnotations = new String[] {"JsonProperty", "SerializedName"};

  /**
   * Get the list of Parameters matching a given Java FieldDeclaration
   *
   * @param field Java field declaration
   * @return list of parameters from a field
   */
  public static Set<Parameter> getParameters(FieldDeclaration field) {
    // Null input gives null, not an empty set.
    if (field == null) {
      return null;
    }
    String annotatedFieldName = getFieldNameFromAnnotation(field);
    Set<Parameter> parameters = new HashSet<>();
    // A declaration such as "int a, b;" yields one parameter per variable. With a serialization
    // annotation, they all get the annotated name.
    for (VariableDeclarator variable : field.getVariables()) {
      String paramName = annotatedFieldName == null ? variable.getNameAsString() : annotatedFieldName;

      String dataTypeName = variable.getTypeAsString();
      Parameter parameter = DataTypeUtil.parseDataType(dataTypeName);

      parameter.setName(paramName);
      parameter.setParamType(ParameterType.SCHEMA);

      parameters.add(parameter);
    }
    return parameters;
  }

  /**
   * Check if the parameter name matches any variable declared in the field
   *
   * @param field         Java field declaration
   * @param parameterName parameter name
   * @return <code>true</code> if parameter name matches any Java variables; <code>false</code> otherwise
   */
  public static boolean matchParameterName(FieldDeclaration field, String parameterName) {
    if (field == null || parameterName == null) {
      return false;
    }
    String annotatedFieldName = getFieldNameFromAnnotation(field);
    // An annotated name takes over entirely, and the Java variable names are then not compared at
    // all.
    if (annotatedFieldName != null) {
      return parameterName.equals(annotatedFieldName);
    }

    for (VariableDeclarator variable : field.getVariables()) {
      if (variable.getNameAsString().equals(parameterName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the field from the Java Class
   * The field is converted to a block comment and retained in the class as orphan comment.
   *  
   *
   * @param clazz Java class from which to remove the field from
   * @param field field to remove from the Java class
   */
  public static void removeField(ClassOrInterfaceDeclaration clazz, FieldDeclaration field) {
    // The field is detached first, then a block comment built from it is added to the class as an
    // orphan comment, so the removed code stays in the written file.
    clazz.remove(field);
    clazz.addOrphanComment(CommentUtil.createBlockComment(field));
  }

  /**
   * Creates a field declaration (member variable) from the given parameter
   *  
   *
   * @param parameter parameter
   * @return Java FieldDeclaration
   */
  public static FieldDeclaration createField(Parameter parameter) {
    String dataType = DataTypeUtil.getDataType(parameter);
    Type javaDataType = JavaParser.parseType(dataType);
    String paramName = DataTypeUtil.cleanseVariableName(parameter.getName());
    FieldDeclaration field = new FieldDeclaration(new NodeList<>(new Modifier(Modifier.Keyword.PRIVATE)), javaDataType, paramName);

    // The annotation keeps the raw parameter name while the variable uses the cleansed one. The
    // serialized name therefore survives the renaming and is read back by
    // getFieldNameFromAnnotation.
    field.addSingleMemberAnnotation("JsonProperty", "\"" + parameter.getName() + "\"");

    return field;
  }

  /**
   * Update field declaration with the parameter
   *  
   *
   * @param field     field to update
   * @param parameter parameter with which to update the field
   * @return <code>true</code> if there is any change in the field and <code>false</code> if there is no change
   */
  public static boolean updateField(FieldDeclaration field, Parameter parameter) {
    if (field == null || parameter == null) {
      return false;
    }

    Parameter fldParam = DataTypeUtil.parseDataType(field.getVariable(0).getTypeAsString());
    // Name and parameter type are copied from the incoming parameter, so the comparison below
    // turns only on the data type.
    fldParam.setName(parameter.getName());
    fldParam.setParamType(parameter.getParamType());

    //Compare the  generated api data type with parameter data type
    boolean comparedValue = parameter.compareTo(fldParam);
    if (comparedValue==true) {
    	return false;
    }

    //Update field with new parameter data type
    String newDataType = DataTypeUtil.getDataType(parameter);
    // Only the type node is swapped. Modifiers, annotations and variable names stay as they are.
    field.getVariables().forEach(variable -> variable.setType(JavaParser.parseType(newDataType)));

    return true;
  }

  /**
   * JsonProperty is checked before SerializedName, and the first one with a non-empty value wins.
   * If that value is an array, which element is returned is not defined, because the values come
   * from a set.
   */
  private static String getFieldNameFromAnnotation(FieldDeclaration field) {
    for (String fieldAnnotation : serializationAnnotations) {
      if (field.isAnnotationPresent(fieldAnnotation)) {
        AnnotationExpr annotaion = field.getAnnotationByName(fieldAnnotation).get();
        Map<String, Set<String>> annoMap = JavaProcessorUtil.parseAnnotation(annotaion);
        String valueKey = "value";
        if (annoMap != null && !Util.isEmpty(annoMap.get(valueKey))) {
          return annoMap.get(valueKey).iterator().next();
        }
      }
    }
    return null;
  }
}
