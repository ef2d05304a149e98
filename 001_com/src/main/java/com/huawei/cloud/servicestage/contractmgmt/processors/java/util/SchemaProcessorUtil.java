/*
 * Finds the project classes that endpoints use as data types, turns each into a Schema model,
 * links schemas to their supertypes, and reparses schema sources for writing.
 * getSchemaNamesFromEndpoints and getSchemaNamesFromSchemas resolve referenced type names to fully
 * qualified names. getSchemas scans the project's Java files for classes with those names and
 * builds each Schema through getSchema and setParentSchema. setParentSchema stores the supertypes
 * as an "&"-joined string in schemaData, which processParentSchema later splits to copy parent
 * fields or collection info into the child. The caller's maps and sets are mutated in place and
 * carry parsed units between these steps.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.APIInfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class SchemaProcessorUtil {

    private static Logger logger = Logger.getLogger(SchemaProcessorUtil.class.getName());

    public static Set<Schema> getSchemas(File projectDir,
                                         Map<File, CompilationUnit> schemaFileToCUCache,
                                         Set<Schema> existingSchema,
                                         Set<String> objectSchemas,
                                         Set<String> thirdPartySchemas) throws ProcessorException {
        Set<Schema> schemas = new HashSet<>();
        Stream<File> fileStream = null;
        try {
            fileStream = Util.getJavaFiles(projectDir);
            // Files that fail to parse (a null unit) are skipped. Each class is matched by its
            // fully qualified name against objectSchemas.
            fileStream.forEach(f -> {
                CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
                if (cu == null) {
                    return;
                }
                for (ClassOrInterfaceDeclaration clazz: cu.findAll(ClassOrInterfaceDeclaration.class)) {
                    String foundClassName = JavaProcessorUtil.getFQCNOfType(clazz, cu);
                    if (objectSchemas.contains(foundClassName)) {
                        Schema schema = getSchema(f, clazz);
                        // A schema already in existingSchema is neither returned nor cached. The
                        // cache therefore gains a file only when that file yields a new schema.
                        if (!existingSchema.contains(schema)) {
                            schemas.add(schema);
                            schemaFileToCUCache.put(f, cu);
                        }
                        // Every requested name found in the project is removed here, even one
                        // already known. As a result, thirdPartySchemas ends up holding only names
                        // with no class in this project.
                        thirdPartySchemas.remove(foundClassName);
                    }
                }
            });
        } catch(IOException e) {
            // A failure while listing the directory is logged with its cause and then rethrown
            // without it. The finally block closes the stream in either outcome.
            logger.log(Level.SEVERE, "Error in processing directory " + projectDir.toString(), e);
            throw new ProcessorException("Error in processing directory " + projectDir.toString());
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
        return schemas;
    }

    public static Set<String> getSchemaNamesFromEndpoints(Set<Endpoint> endpoints, Map<File,CompilationUnit> fileToCUCache) {
        Set<String> objectSchemaFQCN = new HashSet<>();
        for (Endpoint endpoint: endpoints) {
            // Each schema name is resolved to a fully qualified name against the unit of the file
            // that declares the endpoint.
            CompilationUnit cu = fileToCUCache.get(endpoint.getFile());
            Set<String> schemaNames = APIInfoUtil.getExtendedSchemaNamesFromEndpoint(endpoint);
            for (String schemaName: schemaNames) {
                String fqcn = JavaProcessorUtil.getFQCNOfDataTypeName(schemaName, cu);
                objectSchemaFQCN.add(fqcn);
            }
        }
        return objectSchemaFQCN;
    }

    public static Set<String> getSchemaNamesFromSchemas(Set<Schema> schemas, Map<File,CompilationUnit> schemaFileToCUCache) {
        Set<String> newParameterName = new HashSet<>();
        for (Schema schema: schemas) {
            // The resolution works like getSchemaNamesFromEndpoints but uses the unit that
            // getSchemas cached for the schema's file. This yields the type names referenced
            // inside schemas.
            CompilationUnit cu = schemaFileToCUCache.get(schema.getFile());
            Set<String> schemaNames = APIInfoUtil.getSchemasFromSchema(schema);
            for (String schemaName: schemaNames) {
                String fqcn = JavaProcessorUtil.getFQCNOfDataTypeName(schemaName, cu);
                newParameterName.add(fqcn);
            }
        }
        return newParameterName;
    }

    private static Schema getSchema(File file, ClassOrInterfaceDeclaration clazz) {
        String name = clazz.getNameAsString();
        // The source is the printed class declaration alone, without package or imports.
        // processSchemaWrite later parses exactly this text.
        String source = clazz.toString();
        Set<Parameter> parameters = new HashSet<>();
        if(!Util.isEmpty(clazz.getFields())) {
            for(FieldDeclaration field : clazz.getFields()) {
                // Only non-final, non-static fields become schema parameters, so constants are
                // left out.
                if (!field.isFinal() && !field.isStatic()) {
                    parameters.addAll(FieldDeclarationUtil.getParameters(field));
                }
            }
        }
        // An empty parameter set is stored as null, and both getParameterByField and
        // processParentSchema test for null.
        if (Util.isEmpty(parameters)) {
            parameters = null;
        }
        String packageName = JavaProcessorUtil.getPackageName(clazz);
        Schema newSchema = new Schema(packageName, name, parameters);
        newSchema.setSource(source);
        newSchema.setFile(file);
        setParentSchema(clazz, newSchema);
        return newSchema;
    }

    private static void setParentSchema(ClassOrInterfaceDeclaration clazz, Schema newSchema) {
        if (clazz == null) {
            return;
        }
        NodeList<ClassOrInterfaceType> extendTypes = new NodeList<>();
        if (!Util.isEmpty(clazz.getExtendedTypes())) {
            extendTypes.addAll(clazz.getExtendedTypes());
        }
        if (!Util.isEmpty(clazz.getImplementedTypes())) {
            extendTypes.addAll(clazz.getImplementedTypes());
        }
        String extentList = "";
        if (!Util.isEmpty(extendTypes)) {
            for (ClassOrInterfaceType classType: extendTypes) {
                String dataType = classType.asString();
                Parameter classTypeParam = DataTypeUtil.parseDataType(dataType);
                // A supertype that parses as a map turns the schema itself into a map of that
                // value type and is left out of the supertype string. For example, with "Base" and
                // a map supertype, schemaData becomes "Base&" and the map info is set.
                if (CollectionType.MAP == classTypeParam.getCollectionType()) {
                    newSchema.setCollectionType(CollectionType.MAP);
                    newSchema.setDataType(classTypeParam.getDataType());
                    newSchema.setDataTypeName(classTypeParam.getDataTypeName());
                    continue;
                }
                // Each kept supertype gets a trailing "&". String.split in processParentSchema
                // drops the trailing empty entry, so "Base&" yields just "Base".
                extentList += dataType + "&";
            }
        }
        newSchema.setSchemaData(extentList);
    }

    public static void processParentSchema(Schema childSchema, Set<Schema> schemaList) {
        if (Util.isEmpty(childSchema.getSchemaData())) {
            return;
        }
        String extendSchemas = childSchema.getSchemaData();
        for (String parentSchemaName: extendSchemas.split("&")) {
            Parameter param = DataTypeUtil.parseDataType(parentSchemaName);
            // A list or map entry sets the child's collection info instead of merging fields. A
            // later entry of this kind overrides an earlier one.
            if (CollectionType.LIST == param.getCollectionType() || CollectionType.MAP == param.getCollectionType()) {
                childSchema.setDataTypeName(param.getDataTypeName());
                childSchema.setDataType(param.getDataType());
                childSchema.setCollectionType(param.getCollectionType());
                continue;
            }
            Schema foundSchema = null;
            // Parents are matched by exact equality with a schema's simple class name. A qualified
            // or generic supertype string such as "Base<T>" therefore matches nothing.
            for (Schema tmpSchema: schemaList) {
                if (tmpSchema.getName().equals(parentSchemaName)) {
                    foundSchema = tmpSchema;
                    break;
                }
            }
            if (foundSchema != null && (!Util.isEmpty(foundSchema.getParameters()))) {
                if (childSchema.getParameters() == null) {
                    childSchema.setParameters(new HashSet<>());
                }
                // Fields are copied from the parent in its current state. A grandparent's fields
                // arrive only if the parent was processed before this child.
                for (Parameter tmpParam: foundSchema.getParameters()) {
                    childSchema.getParameters().add(tmpParam);
                }
            }
        }
    }

    public static Parameter getParameterByField(Schema schema, FieldDeclaration field) {
        if(schema.getParameters() == null || field == null) {
            return null;
        }
        // Returns the first parameter that FieldDeclarationUtil.matchParameterName accepts. If
        // several match, the set's iteration order decides which one is returned.
        for (Parameter param : schema.getParameters()) {
            String paramName = param.getName();
            if(FieldDeclarationUtil.matchParameterName(field,paramName)) {
                return param;
            }
        }
        return null;
    }

    public static void processSchemaWrite(Set<Schema> schemas, Map<File, CompilationUnit> filesToWrite) throws ProcessorException {
        for(Schema schema: schemas) {
            try {
                File f = schema.getFile();
                // Each schema's source is reparsed into a new unit keyed by its file. Schemas that
                // share a file overwrite each other, so only the last one iterated stays in
                // filesToWrite.
                CompilationUnit cu = JavaParser.parse(schema.getSource());
                filesToWrite.put(f, cu);
            } catch (ParseProblemException e) {
                // A parse failure stops the loop. Entries already put stay in filesToWrite, and
                // the parse cause is not logged.
                logger.log(Level.SEVERE, "Error in writing schema " + schema.getName());
                throw new ProcessorException("Error in writing schema " + schema.getName());
            }
        }
    }
}
