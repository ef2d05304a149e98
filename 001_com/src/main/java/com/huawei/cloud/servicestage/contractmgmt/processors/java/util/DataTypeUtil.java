/*
 * Translates between Java type strings and the model's data types and collection types, and builds
 * Java identifiers from model names. parseDataType reads a declared type such as "List<String>"
 * into a Parameter, and getDataType goes the other way. getDataTypeFromEndpointParameter and
 * setImport both build on getDataType's result. cleanseTypeName and cleanseVariableName turn
 * underscore-separated names into capitalized or decapitalized identifiers for the generated code.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.jknack.handlebars.internal.lang3.StringUtils;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

public class DataTypeUtil {

    /**
     * Whitespace is stripped first, so "Map<String, Integer>" and "Map<String,Integer>" parse
     * alike. Only the map pattern has a comma and only the array pattern has brackets, so at most
     * one pattern sets dataTypeName to the element type; e.g. "Map<String,Integer>" gives
     * "Integer", MAP, then INTEGER.
     */
    public static Parameter parseDataType(String javaType) {
        // remove whitespace characters
        javaType = javaType.replaceAll("\\s", "");

        String dataTypeName = javaType;
        CollectionType collectionType = null;

        // Arrays whose element type starts with an upper-case letter, e.g. "String[]" gives LIST
        // with dataTypeName "String".
        Pattern p = Pattern.compile("[A-Z]+[a-zA-Z0-9]*\\[ *\\]");
        Matcher m = p.matcher(javaType);
        if (m.matches()) {
            collectionType = CollectionType.LIST;
            dataTypeName = javaType.substring(0, javaType.indexOf('['));
        }

        // Only the value type is kept; getDataType always writes the key as String when it
        // rebuilds a map.
        p = Pattern.compile("[A-Z]+[a-zA-Z0-9]*<[A-Z]+[a-zA-Z0-9]*,[A-Z]+[a-zA-Z0-9]*>");
        m = p.matcher(javaType);
        if (m.matches()) {
            collectionType = CollectionType.MAP;
            dataTypeName = javaType.substring(javaType.indexOf(',') + 1, javaType.lastIndexOf('>'));
        }

        p = Pattern.compile("[A-Z]+[a-zA-Z0-9]*<[A-Z]+[a-zA-Z0-9]*>");
        m = p.matcher(javaType);
        if (m.matches()) {
            collectionType = CollectionType.LIST;
            dataTypeName = javaType.substring(javaType.indexOf('<') + 1, javaType.lastIndexOf('>'));
        }

        DataType dataType = DataType.OBJECT;
        // These are whole-name tests against the '_'-separated entries of each list, ignoring case.
        if (isOneOf("list_set_arraylist_linkedlist_hashset_collection", javaType)) {
            collectionType = CollectionType.LIST;
        } else if (isOneOf("map_hashmap", javaType)) {
            collectionType = CollectionType.MAP;
        }
        if (isOneOf("string_byte_char_character", dataTypeName)) {
            dataType = DataType.STRING;
        } else if (isOneOf("short_long_int_biginteger_integer", dataTypeName)) {
            dataType = DataType.INTEGER;
        } else if (isOneOf("float_double_bigdecimal_decimal", dataTypeName)) {
            dataType = DataType.NUMBER;
        } else if ("boolean".equalsIgnoreCase(dataTypeName)) {
            dataType = DataType.BOOLEAN;
        } else if ("void".equalsIgnoreCase(dataTypeName)) {
            dataType = DataType.VOID;
        } else if (isOneOf("offsetdatetime_timestamp_localdatetime_localtime_localdate",
                dataTypeName)) {
            dataType = DataType.DATETIME;
        } else if (isOneOf("multipartfile_file_attachment", dataTypeName)) {
            dataType = DataType.FILE;
        }

        return new Parameter(dataTypeName, dataType, collectionType);
    }

    /**
     * A null dataType, or OBJECT or ENUM with a null name, gives "Void.class". OBJECT and ENUM
     * with a name reach the last branch, e.g. "user_info" gives "UserInfo.class". The collection
     * type is not considered.
     */
    public static String getSwaggerResponseString(String dataTypeName, DataType dataType) {
        if (dataType != null) {
            if (DataType.STRING.equals(dataType)) {
                return "String.class";
            } else if (DataType.BOOLEAN.equals(dataType)) {
                return "Boolean.class";
            } else if (DataType.INTEGER.equals(dataType)) {
                return "Integer.class";
            } else if (DataType.NUMBER.equals(dataType)) {
                return "Double.class";
            } else if (DataType.DATETIME.equals(dataType)) {
                return "OffsetDateTime.class";
            } else if (DataType.VOID.equals(dataType)) {
                return "Void.class";
            } else if (DataType.FILE.equals(dataType)) {
                return "MultipartFile.class";
            } else if (dataTypeName == null) {
                return "Void.class";
            } else {
                return cleanseTypeName(dataTypeName) + ".class";
            }
        } else {
            return "Void.class";
        }
    }

    /**
     * Example: OBJECT "order_item" with LIST gives "List<OrderItem>", and NUMBER with MAP gives
     * "Map<String,Double>". VOID gives "void" and is never wrapped.
     */
    public static String getDataType(Parameter parameter) {
        String javaDataType = "void";
        if (DataType.STRING.equals(parameter.getDataType())) {
            javaDataType = "String";
        } else if (DataType.NUMBER.equals(parameter.getDataType())) {
            javaDataType = "Double";
        } else if (DataType.INTEGER.equals(parameter.getDataType())) {
            javaDataType = "Integer";
        } else if (DataType.BOOLEAN.equals(parameter.getDataType())) {
            javaDataType = "Boolean";
        } else if (DataType.DATETIME.equals(parameter.getDataType())) {
            javaDataType = "OffsetDateTime";
        } else if (DataType.OBJECT.equals(parameter.getDataType())) {
            javaDataType = parameter.getDataTypeName();
            javaDataType = cleanseTypeName(javaDataType);
        } else if (DataType.ENUM.equals(parameter.getDataType())) {
            javaDataType = parameter.getDataTypeName();
            javaDataType = cleanseTypeName(javaDataType);
        } else if (DataType.FILE.equals(parameter.getDataType())) {
            javaDataType = "MultipartFile";
        }

        if (!DataType.VOID.equals(parameter.getDataType())) {
            if (CollectionType.LIST.equals(parameter.getCollectionType())) {
                javaDataType = cleanseTypeName(javaDataType);
                javaDataType = "List<" + javaDataType + ">";
            } else if (CollectionType.MAP.equals(parameter.getCollectionType())) {
                javaDataType = cleanseTypeName(javaDataType);
                javaDataType = "Map<String," + javaDataType + ">";
            }
        }

        return javaDataType;
    }

    /**
     * Enum parameters are written as strings here instead of getDataType's enum class name, e.g.
     * an ENUM with LIST becomes "List<String>".
     */
    public static String getDataTypeFromEndpointParameter(Parameter parameter) {
        String dataTypeStr = getDataType(parameter);
        if (DataType.ENUM.equals(parameter.getDataType())) {
            if (CollectionType.LIST == parameter.getCollectionType()) {
                dataTypeStr = "List<String>";
            } else if (CollectionType.MAP == parameter.getCollectionType()) {
                dataTypeStr = "Map<String, String>";
            } else {
                dataTypeStr = "String";
            }
        }
        return dataTypeStr;
    }

    public static void setImport(ClassOrInterfaceDeclaration clazz, Parameter parameter) {
        CollectionType collectionType = parameter.getCollectionType();
        DataType dataType = parameter.getDataType();

        String dataTypeName = getDataType(parameter);
        try {
            // The collection import is added before the lookup below, so it stays even when that
            // lookup throws.
            if (CollectionType.LIST == collectionType) {
                clazz.tryAddImportToParentCompilationUnit(List.class);
            } else if (CollectionType.MAP == collectionType) {
                clazz.tryAddImportToParentCompilationUnit(Map.class);
            }

            if (DataType.OBJECT == dataType) {
                // Class.forName finds only fully qualified names this tool's class loader can
                // load; any other name throws, and the catch below skips the import.
                clazz.tryAddImportToParentCompilationUnit(Class.forName(dataTypeName));
            } else if (DataType.DATETIME == dataType) {
                clazz.tryAddImportToParentCompilationUnit(OffsetDateTime.class);
            } else if (DataType.ENUM == dataType) {
                clazz.tryAddImportToParentCompilationUnit(Class.forName(dataTypeName));
            } else if (DataType.FILE == dataType) {
                // Spring's MultipartFile is not on this tool's class path, so it is imported by name.
                clazz.findCompilationUnit().ifPresent(cu -> cu.addImport("org.springframework.web.multipart.MultipartFile"));
            }

        } catch (ClassNotFoundException e) {
            // Type not on the classpath; no import is added
        }

    }

    /**
     * Every '_'-separated part loses all characters other than ASCII letters and digits and is
     * capitalized, then the parts are joined; e.g. "user-info_list" gives "Userinfo" + "List" =
     * "UserinfoList". An empty name gives "".
     */
    public static String cleanseTypeName(String name) {
        String schemaName = "";
        for (String strName : name.split("_")) {
            strName = cleanseCode(strName);
            schemaName += StringUtils.capitalize(strName);
        }
        return StringUtils.capitalize(schemaName);
    }

    /**
     * Example: "first_name" becomes "FirstName" and is then passed through Util.decapitalize. If
     * the result is a keyword or literal per SourceVersion.isKeyword, "1" is appended so that it
     * can serve as an identifier, e.g. "class" becomes "class1".
     */
    public static String cleanseVariableName(String name) {
        name = cleanseTypeName(name);
        name = Util.decapitalize(name);
        if (SourceVersion.isKeyword(name)) {
            name = name + "1";
        }
        return name;
    }

    /**
     * Only the candidate is lowercased, so the lists must be written in lower case; e.g.
     * "BigDecimal" becomes "bigdecimal" and is found in the number list.
     */
    private static boolean isOneOf(String names, String name) {
        return Arrays.asList(names.split("_")).contains(name.toLowerCase());
    }

    /**
     * Example: "order-id.v2" becomes "orderidv2".
     */
    private static String cleanseCode(String code) {
        code = code.replaceAll("[^A-Za-z0-9]", "");
        return code;
    }
}
