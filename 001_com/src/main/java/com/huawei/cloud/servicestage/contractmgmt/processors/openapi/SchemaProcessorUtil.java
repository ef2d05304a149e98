/*
 * Converts between the program's own Parameter and Schema models and swagger OpenAPI 3 schema
 * objects, in both directions. getOpenAPISchema builds swagger schemas from Parameters.
 * parseSchema, getSchemaProperty and setComposedSchemaParameters walk swagger schemas recursively
 * and produce Parameters. Inline object definitions found during that walk get generated names
 * joined by "_". They are stored as anonymous Schemas in a static map keyed by the source File,
 * and getAnonymousSchemas hands them out once per file and then clears them. Enum values and allOf
 * parent names travel as single strings joined with "&", which getOpenAPISchema and
 * getComposedSchema split again.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.openapi;

import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SchemaProcessorUtil {

    /**
     * Maps a Parameter onto a swagger schema named after it, checking collection type before data
     * type, so a list of strings becomes an ArraySchema whose items are a StringSchema. Returns
     * null for a null parameter or for a data type that no branch below handles.
     */
    public static io.swagger.v3.oas.models.media.Schema<?> getOpenAPISchema(Parameter parameter) {
        if (parameter == null) {
            return null;
        }

        if (CollectionType.LIST.equals(parameter.getCollectionType())) {
            io.swagger.v3.oas.models.media.ArraySchema schema = new io.swagger.v3.oas.models.media.ArraySchema();
            // The element is described by a clone with its collection type cleared, so the
            // recursive call falls through to the data type branches instead of recursing again.
            Parameter itemParameter = parameter.clone();
            itemParameter.setCollectionType(null);
            io.swagger.v3.oas.models.media.Schema<?> itemSchema = getOpenAPISchema(itemParameter);
            schema.setItems(itemSchema);
            schema.setName(parameter.getName());
            return schema;
        }

        if (CollectionType.MAP.equals(parameter.getCollectionType())) {
            io.swagger.v3.oas.models.media.MapSchema schema = new io.swagger.v3.oas.models.media.MapSchema();
            Parameter propParam = parameter.clone();
            propParam.setCollectionType(null);
            io.swagger.v3.oas.models.media.Schema<?> propSchema = getOpenAPISchema(propParam);
            // The value type goes into additionalProperties, the OpenAPI way of describing a map.
            schema.additionalProperties(propSchema);
            schema.setName(parameter.getName());
            return schema;
        }

        if (DataType.OBJECT.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.ObjectSchema schema = new io.swagger.v3.oas.models.media.ObjectSchema();
            // An object is written as a bare reference: the data type name becomes $ref and the
            // type is cleared, so only the reference remains.
            schema.set$ref(parameter.getDataTypeName());
            schema.setType(null);
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.STRING.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.StringSchema schema = new io.swagger.v3.oas.models.media.StringSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.INTEGER.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.IntegerSchema schema = new io.swagger.v3.oas.models.media.IntegerSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.NUMBER.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.NumberSchema schema = new io.swagger.v3.oas.models.media.NumberSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.BOOLEAN.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.BooleanSchema schema = new io.swagger.v3.oas.models.media.BooleanSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.DATETIME.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.DateTimeSchema schema = new io.swagger.v3.oas.models.media.DateTimeSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.ENUM.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.StringSchema schema = new io.swagger.v3.oas.models.media.StringSchema();
            if (parameter.getParamData() != null) {
                // Enum values come from paramData split on "&", so "AVAILABLE&SOLD" gives two
                // values; this is the format getEnumData produces.
                List<String> enumList = new ArrayList<>(Arrays.asList(parameter.getParamData().split("&")));
                schema.setEnum(enumList);
            }
            schema.setName(parameter.getName());
            return schema;
        }
        if (DataType.FILE.equals(parameter.getDataType())) {
            io.swagger.v3.oas.models.media.FileSchema schema = new io.swagger.v3.oas.models.media.FileSchema();
            schema.setName(parameter.getName());
            return schema;
        }
        return null;
    }

    /**
     * Reads a swagger schema into a Parameter. parentSchemaName names the enum type and any inline
     * object schema, while source and f are only passed on to the anonymous schemas registered for
     * inline objects. Null is returned only for a null schema.
     */
    public static Parameter parseSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String parentSchemaName, String source, File f) {
        if (schema == null) {
            return null;
        }

        CollectionType collectionType = null;
        DataType dataType = DataType.OBJECT; // swagger can have null type. e.g. type parameter in getting a pet can be null. Need to handle this exceptional case

        // A list or map is unwrapped to its element schema, and the rest of the method describes
        // that element while keeping the collection type. A map whose additionalProperties is not
        // a schema, such as a boolean, stays as the map schema itself.
        if (schema instanceof ArraySchema) {
            collectionType = CollectionType.LIST;
            schema = ((ArraySchema) schema).getItems();
        } else if (schema instanceof MapSchema) {
            collectionType = CollectionType.MAP;
            if (schema.getAdditionalProperties() instanceof io.swagger.v3.oas.models.media.Schema) {
                schema = (io.swagger.v3.oas.models.media.Schema) schema.getAdditionalProperties();
            }
        }

        DataType tmpDataType = checkPremitiveType(schema);

        if (tmpDataType != null) {
            dataType = tmpDataType;
        }

        // Enums are checked before $ref and inline properties. The type name is the last "_"
        // segment of the parent name plus "Enum": "Order_MySchema_status" gives "statusEnum", and
        // a null parent gives "NullEnum".
        if (DataType.ENUM.equals(dataType)) {
            String enumData = getEnumData(schema.getEnum());

            String dataTypeName = "NullEnum";

            if (parentSchemaName != null) {
                String[] names = parentSchemaName.split("_");
                dataTypeName = names[names.length - 1] + "Enum";
            }
            Parameter parameter = new Parameter(dataTypeName, dataType, collectionType);
            parameter.setParamData(enumData);
            return parameter;
        }

        if (!Util.isEmpty(schema.get$ref())) {
            // Only the part after the last "/" is kept, so "#/components/schemas/Pet" gives the
            // type name Pet.
            String dataTypeName = schema.get$ref().substring(schema.get$ref().lastIndexOf("/") + 1);
            dataType = DataType.OBJECT;
            Parameter parameter = new Parameter(dataTypeName, dataType, collectionType);
            return parameter;
        }

        if (!Util.isEmpty(schema.getProperties())) {
            // inline object properties become an anonymous schema
            String paramSchemaName = parentSchemaName + "_" + "MySchema";
            Set<Parameter> setParameters = new HashSet<>();
            for (Map.Entry<String, io.swagger.v3.oas.models.media.Schema> entry : schema.getProperties().entrySet()) {
                String propName = entry.getKey();
                io.swagger.v3.oas.models.media.Schema<?> propSchema = entry.getValue();

                String propSchemaName = paramSchemaName + "_" + propName;
                Parameter propsParam = parseSchema(propSchema, propSchemaName, source, f);
                if (propsParam != null) {
                    propsParam.setName(propName);
                    propsParam.setParamType(ParameterType.SCHEMA);
                    setParameters.add(propsParam);
                }
            }
            addAnonymousSchema(paramSchemaName, setParameters, source, f);

            Parameter newParameter = new Parameter(null, paramSchemaName, DataType.OBJECT, collectionType, null, ParameterType.SCHEMA);
            return newParameter;
        }
        // Anything else is a plain type named by the lowercased enum constant, so INTEGER gives
        // "integer". An untyped schema with no $ref and no properties keeps the OBJECT default and
        // becomes "object".
        Parameter parameter = new Parameter(dataType.name().toLowerCase(), dataType, collectionType);
        return parameter;
    }

    /**
     * Checks run in order and the first match wins. A string with enum values is ENUM even when it
     * also has a format, "date" and "date-time" both map to DATETIME, and "byte" and "binary" both
     * map to FILE. Type names compare case-insensitively, and a null type matches nothing and
     * yields null.
     */
    private static DataType checkPremitiveType(io.swagger.v3.oas.models.media.Schema<?> schema) {
        if ("string".equalsIgnoreCase(schema.getType()) && !Util.isEmpty(schema.getEnum()))
            return DataType.ENUM;

        if ("string".equalsIgnoreCase(schema.getType()) && "date".equalsIgnoreCase(schema.getFormat()))
            return DataType.DATETIME;

        if ("string".equalsIgnoreCase(schema.getType()) && "date-time".equalsIgnoreCase(schema.getFormat()))
            return DataType.DATETIME;

        if ("string".equalsIgnoreCase(schema.getType()) && "byte".equalsIgnoreCase(schema.getFormat()))
            return DataType.FILE;

        if ("string".equalsIgnoreCase(schema.getType()) && "binary".equalsIgnoreCase(schema.getFormat()))
            return DataType.FILE;

        if ("string".equalsIgnoreCase(schema.getType()))
            return DataType.STRING;

        if ("integer".equalsIgnoreCase(schema.getType()))
            return DataType.INTEGER;

        if ("number".equalsIgnoreCase(schema.getType()))
            return DataType.NUMBER;

        if ("boolean".equalsIgnoreCase(schema.getType()))
            return DataType.BOOLEAN;

        return null;
    }

    /**
     * Joins the values' toString forms with "&", so [A, B] gives "A&B"; an empty list gives null.
     */
    private static String getEnumData(List<?> list) {
        if (Util.isEmpty(list))
            return null;

        String joined = list.stream()
                .map(obj -> obj.toString())
                .collect(Collectors.joining("&"));

        return joined;
    }

    /**
     * Rebuilds allOf from the schemaData written by setComposedSchemaParameters. "Pet&Named&"
     * splits into Pet and Named because split drops the trailing empty piece, and each name
     * becomes a ref-only object schema. Returns null when schemaData is empty.
     */
    public static ComposedSchema getComposedSchema(Schema schema) {
        ComposedSchema composedSchema = null;
        String schemaData = schema.getSchemaData();
        if (Util.isEmpty(schemaData)) {
            return null;
        }

        composedSchema = new ComposedSchema();
        for (String schemaName : schemaData.split("&")) {
            ObjectSchema objSchema = new ObjectSchema();
            objSchema.setType(null);
            objSchema.$ref(schemaName);
            composedSchema.addAllOfItem(objSchema);
        }

        return composedSchema;
    }

    /**
     * Acts only on composed schemas. allOf members with inline properties add their properties to
     * newSchema. Other members are parsed without naming context, and object results are appended
     * as parent names, so refs to Pet and Named give "Pet&Named&".
     */
    public static void setComposedSchemaParameters(Schema newSchema, io.swagger.v3.oas.models.media.Schema<?> schema, String parentName, String schemaSource, File f) {
        // A schema that is not composed leaves newSchema untouched.
        if (schema instanceof ComposedSchema) {
            Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> parameters = new HashSet<>();
            String parentSchemas = "";
            for (io.swagger.v3.oas.models.media.Schema<?> objSchema : ((ComposedSchema) schema).getAllOf()) {
                if (!Util.isEmpty(objSchema.getProperties())) {
                    parameters.addAll(getSchemaProperty(objSchema, parentName, schemaSource, f));
                } else {
                    com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter = SchemaProcessorUtil.parseSchema(objSchema, null, null, null);
                    if (parameter != null && DataType.OBJECT == parameter.getDataType()) {
                        parentSchemas = parentSchemas + parameter.getDataTypeName() + "&";
                    }
                }
            }

            // Collected properties are added to any parameters newSchema already holds.
            if (newSchema.getParameters() == null) {
                newSchema.setParameters(new HashSet<>());
            }

            newSchema.getParameters().addAll(parameters);
            // schemaData is replaced rather than appended to, and becomes "" when no allOf member
            // was an object.
            newSchema.setSchemaData(parentSchemas);
        }
    }

    /**
     * Turns each property of schema into a SCHEMA-typed Parameter named after the property, so
     * schema must have properties. A leaf property is parsed under the name parent_property. A
     * property with its own inline properties is expanded recursively, registered as an anonymous
     * schema and referred to by name.
     */
    public static Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> getSchemaProperty(io.swagger.v3.oas.models.media.Schema<?> schema, String parentName, String schemaSource, File f) {
        Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> setParameters = new HashSet<>();
        for (Map.Entry<String, io.swagger.v3.oas.models.media.Schema> entry : schema.getProperties().entrySet()) {
            String propName = entry.getKey();
            io.swagger.v3.oas.models.media.Schema<?> propSchema = entry.getValue();

            if (Util.isEmpty(propSchema.getProperties())) {
                String schemaName = parentName + "_" + propName;
                com.huawei.cloud.servicestage.contractmgmt.models.Parameter schemaParam = SchemaProcessorUtil.parseSchema(propSchema, schemaName, schemaSource, f);
                schemaParam.setName(propName);
                schemaParam.setParamType(ParameterType.SCHEMA);
                setParameters.add(schemaParam);
            } else {
                String schemaName = parentName + "_" + propName;
                Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> setSchemaParams = getSchemaProperty(propSchema, schemaName, schemaSource, f);
                // Example: parent "Order" with property "address" holding {city} registers the
                // anonymous schema "Order_address" containing city, and the property's parameter
                // has the type Order_address. Unlike parseSchema, no "_MySchema" is added here.
                addAnonymousSchema(schemaName, setSchemaParams, schemaSource, f);
                com.huawei.cloud.servicestage.contractmgmt.models.Parameter schemaParam = new com.huawei.cloud.servicestage.contractmgmt.models.Parameter(propName, schemaName, DataType.OBJECT, null, null, ParameterType.SCHEMA);
                setParameters.add(schemaParam);
            }
        }
        return setParameters;
    }

    /**
     * Anonymous schemas collected per source file. The map is static, so entries persist across
     * calls until getAnonymousSchemas removes them.
     */
    private static Map<File, Set<com.huawei.cloud.servicestage.contractmgmt.models.Schema>> anonyschemaMap = new ConcurrentHashMap<>();

    private static void createAnonymousSchemaSet(File f) {
        if (!anonyschemaMap.containsKey(f)) {
            anonyschemaMap.put(f, new HashSet<>());
        }
    }

    public static void addAnonymousSchema(String schemaName, Set<Parameter> parameters, String source, File f) {
        // The file's set is created on first use, and later schemas for the same file accumulate
        // in that one set.
        if (!anonyschemaMap.containsKey(f)) {
            createAnonymousSchemaSet(f);
        }

        com.huawei.cloud.servicestage.contractmgmt.models.Schema anonymousSchema = new com.huawei.cloud.servicestage.contractmgmt.models.Schema(null, schemaName, parameters);
        anonymousSchema.setSource(source);
        anonymousSchema.setFile(f);

        Set<com.huawei.cloud.servicestage.contractmgmt.models.Schema> schemas = anonyschemaMap.get(f);
        schemas.add(anonymousSchema);
    }

    public static Set<com.huawei.cloud.servicestage.contractmgmt.models.Schema> getAnonymousSchemas(File f) {
        if (!anonyschemaMap.containsKey(f)) {
            return Collections.emptySet();
        }
        // The file's schemas are handed over and removed together, so a second call for the same
        // file returns an empty set until more are added.
        return anonyschemaMap.remove(f);
    }
}
