package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class CompilationUnitUtil {

    /**
     * Builds one public class per schema, in the package derived from the schema file; extended
     * types are set before any fields are added.
     */
    public static CompilationUnit createCompilationUnit(Schema schema) {
        // Create a new compilation unit (Java file)
        String pkg = JavaProcessorUtil.getPackageName(schema.getFile());
        CompilationUnit cu = new CompilationUnit(pkg);
        String className = DataTypeUtil.cleanseTypeName(schema.getName());
        // Add a public class with the given name
        ClassOrInterfaceDeclaration clazz = cu.addClass(className, Modifier.Keyword.PUBLIC);
        setExtendedType(clazz, schema);

        // A schema without parameters still yields a class carrying its package and extended
        // types.
        if (Util.isEmpty(schema.getParameters())) {
            return cu;
        }
        for (Parameter parameter : schema.getParameters()) {
            addFieldAndMethods(clazz, parameter);
        }
        return cu;
    }

    public static void addFieldAndMethods(ClassOrInterfaceDeclaration clazz, Parameter parameter) {
        // Add an import statement
        DataTypeUtil.setImport(clazz, parameter);
        // An enum parameter gets a nested enum declaration alongside its field, getter and setter.
        if (DataType.ENUM == parameter.getDataType()) {
            clazz.addMember(EnumDeclarationUtil.createEnum(parameter));
        }
        clazz.addMember(FieldDeclarationUtil.createField(parameter));
        clazz.tryAddImportToParentCompilationUnit(JsonProperty.class);
        MethodDeclaration getter = MethodDeclarationUtil.createGetterMethod(parameter);
        MethodDeclaration setter = MethodDeclarationUtil.createSetterMethod(parameter);
        clazz.addMember(getter);
        clazz.addMember(setter);
    }

    /**
     * A field is matched by parameter name; imports and accessors are only touched when
     * updateField reports a change, and an unmatched parameter is added in full.
     */
    public static void updateFieldAndMethods(ClassOrInterfaceDeclaration clazz, Parameter parameter) {
        FieldDeclaration foundField = getFieldByParamName(clazz, parameter.getName());
        if (foundField != null) {
            // update
            boolean updated = FieldDeclarationUtil.updateField(foundField, parameter);
            if (updated) {
                // Add an import statement
                DataTypeUtil.setImport(clazz, parameter);
                MethodDeclarationUtil.updateGetterMethod(clazz, parameter);
                MethodDeclarationUtil.updateSetterMethod(clazz, parameter);
            }
        } else {
            // add
            addFieldAndMethods(clazz, parameter);
        }
    }

    /**
     * Only methods named "get", "is" or "set" plus the capitalized field name are removed, every
     * overload included; each removed method is kept as an orphan block comment on the class.
     */
    public static void removeFieldAndMethods(ClassOrInterfaceDeclaration clazz, FieldDeclaration field) {
        FieldDeclarationUtil.removeField(clazz, field);
        for (VariableDeclarator variable : field.getVariables()) {
            String fieldName = variable.getNameAsString();
            fieldName = StringUtils.capitalize(fieldName);
            for (String prefix : new String[] {"get", "is", "set"}) {
                for (MethodDeclaration method : clazz.getMethodsByName(prefix + fieldName)) {
                    clazz.remove(method);
                    clazz.addOrphanComment(CommentUtil.createBlockComment(method));
                }
            }
        }
    }

    /**
     * Returns the first matching field, or null when the class or name is null or nothing matches.
     */
    private static FieldDeclaration getFieldByParamName(ClassOrInterfaceDeclaration clazz, String paramName) {
        if (clazz == null || paramName == null) {
            return null;
        }
        FieldDeclaration foundField = null;
        for (FieldDeclaration field : clazz.getFields()) {
            if (FieldDeclarationUtil.matchParameterName(field, paramName)) {
                foundField = field;
                break;
            }
        }
        return foundField;
    }

    private static void setExtendedType(ClassOrInterfaceDeclaration clazz, Schema childSchema) {
        // A Java class extends one type: a map schema extends HashMap below, any other the first
        // of its parent schema names, which are joined by '&' and cleansed, e.g. "base_model&named"
        // gives "BaseModel".
        if(!Util.isEmpty(childSchema.getSchemaData()) && CollectionType.MAP != childSchema.getCollectionType()) {
            String schemaData = childSchema.getSchemaData();
            String parentSchemaName = DataTypeUtil.cleanseTypeName(schemaData.split("&")[0]);
            clazz.addExtendedType(parentSchemaName);
        }
        
        //If the schema has collection type as MAP, we need to extend it to HashMap
        if(CollectionType.MAP == childSchema.getCollectionType()) {
            String dataTypeName = childSchema.getDataTypeName();
            dataTypeName = DataTypeUtil.cleanseTypeName(dataTypeName);
            // A data type name of "pet_item" gives "HashMap<String, PetItem>".
            clazz.addExtendedType("HashMap<String, "+dataTypeName+">");
            clazz.tryAddImportToParentCompilationUnit(HashMap.class);
            //Add the dynamic type as import here as this will not be auto added by our utility
            Parameter importParam = new Parameter(dataTypeName, childSchema.getDataType(), null);
            DataTypeUtil.setImport(clazz, importParam);
            
            //Add a serial version
            Modifier.Keyword[] modifiers = new Modifier.Keyword[] {Modifier.Keyword.PRIVATE, Modifier.Keyword.STATIC, Modifier.Keyword.FINAL};
            // System.nanoTime differs on every run, so each generation of the class gets a new
            // serialVersionUID.
            LongLiteralExpr defaultUid = new LongLiteralExpr(System.nanoTime()+"L");
            clazz.addFieldWithInitializer("long", "serialVersionUID", defaultUid, modifiers);
        }
        
    }

}
