package com.huawei.cloud.servicestage.contractmgmt.generation;

import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.APIInfoUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.IAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.openapi.OpenAPIProcessor;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Generate contract file from project
 */
public class ContractGenerator {
    private static Logger logger = Logger.getLogger(ContractGenerator.class.getName());
    private OpenAPIProcessor openAPIProcessor;

    public ContractGenerator() {
        openAPIProcessor = new OpenAPIProcessor();
    }

    /**
     * Generate contract file based on sourceProject
     * Input:
     * 1. Source Project
     * 2. Contract output folder
     * @param sourceProject
     * @param contractLocation
     * @throws ProcessorException
     */
    public void generate(String sourceProject, String contractLocation) throws ProcessorException {
        logger.info("** Contract Generator ** Source Project: " + sourceProject + " \n"
                    + "** Contract Generator ** Contract Directory: " + contractLocation);
        // A null input is logged and then ignored, so no contract file is written.
        if(sourceProject == null || contractLocation == null) {
            return;
        }
        IAPIProcessor processor = APIInfoUtil.getAPIProcessor(new File(sourceProject));
        // A project with no matching processor produces no output.
        if(processor == null) {
            return;
        }
        APIInfo apiInfo = processor.read(new File(sourceProject));
        Set<Endpoint> endpoints = apiInfo.getEndpoints();
        Set<Schema> schemas = apiInfo.getSchemas();
        // Group endpoints by base path
        Map<String, List<Endpoint>> mapEndpoints = endpoints.stream().collect(Collectors.groupingBy(Endpoint::getGroupByBasePath));
        // Collectors.toMap throws IllegalStateException if two schemas share the same
        // getGroupBySchemaName key.
        Map<String, Schema> mapSchemas = schemas.stream().collect(Collectors.toMap(Schema::getGroupBySchemaName, Function.identity()));
        List<Endpoint> listEndpoints;
        for(Map.Entry<String, List<Endpoint>> entry : mapEndpoints.entrySet()) {
            // Generate swagger file for the group and save to contract directory
            listEndpoints = entry.getValue();
            // Each base-path group becomes its own YAML file.
            generateSwaggerFile(listEndpoints, mapSchemas, contractLocation);
        }
    }

    /**
     * Builds one contract file from a group of endpoints plus every schema they reach directly or
     * through other schemas.
     */
    private void generateSwaggerFile(List<Endpoint> listEndpoints, Map<String, Schema> mapSchemas, String contractDirectory) throws ProcessorException {
        if(Util.isEmpty(listEndpoints)) {
            return;
        }
        File sourceFile = listEndpoints.get(0).getFile();
        // The name is the first endpoint's source file name up to its first dot, e.g.
        // "UserService.java" gives "UserService.yaml". Without a source file, a timestamped name
        // is used instead.
        String fileName = sourceFile == null ? "contract-" + System.currentTimeMillis() : sourceFile.getName().substring(0, sourceFile.getName().indexOf("."));
        fileName = contractDirectory + File.separator + fileName + ".yaml";
        File swaggerFile = new File(fileName);
        // Any earlier contract with the same name is removed before the group is written again.
        if(swaggerFile.exists()) {
            // Remove the existing swagger file
            swaggerFile.delete();
        }
        Set<Endpoint> newEndpoints = new HashSet<>();
        Set<Schema> newSchemas = new HashSet<>();
        for(Endpoint endpoint : listEndpoints) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Generating Endpoint: " + endpoint.toString());
            }
            Endpoint newEndpoint = openAPIProcessor.addEndpoint(endpoint);
            newEndpoint.setFile(swaggerFile);
            newEndpoints.add(newEndpoint);
        }
        // Add schemas which are directly used in endpoints (e.g. input and output parameter of endpoints)
        newSchemas.addAll(getSchemasFromEndpoints(newEndpoints, mapSchemas, swaggerFile));
        // Add other schemas which are used in added schemas (from first step) directly
        // and indirectly (a schema is referred to another schema and another schema is
        // also referred to other schema, and so on)
        processSchemas(newSchemas, swaggerFile, mapSchemas);
        logger.info("Generating contract file: " + swaggerFile.toString());
        openAPIProcessor.write(newEndpoints, newSchemas);
    }

    private Set<Schema> getSchemasFromEndpoints(Set<Endpoint> listEndpoints, Map<String, Schema> mapSchemas, File swaggerFile) throws ProcessorException {
        Set<Schema> newSchemas = new HashSet<>();
        Schema schema;
        for(Endpoint newEndpoint : listEndpoints) {
            // Refer Schema
            Set<String> schemaList = APIInfoUtil.getExtendedSchemaNamesFromEndpoint(newEndpoint);
            for(String schemaName : schemaList) {
                // A referenced name with no known schema still gets an entry, a Schema carrying
                // only that name.
                if((schema = mapSchemas.get(schemaName)) == null) {
                    schema = new Schema(null, schemaName, null);
                }
                Schema newSchema = openAPIProcessor.addSchema(schema);
                newSchema.setFile(swaggerFile);
                newSchemas.add(newSchema);
                logger.fine("Generating Schema: " + newSchema.toString());
            }
        }
        return newSchemas;
    }

    /**
     * Get and add other directly and indirectly Schema from the added Schemas
     * Ex:
     * Schema A is referred to Schema B
     * Schema B is referred to Schema C
     * -> Method will add directly to Schema B and indirectly to Schema C (as subset of Schema B)
     * @param listSchemas
     * @param swaggerFile
     * @param mapSchemas
     * @throws ProcessorException
     */
    private void processSchemas(Set<Schema> listSchemas, File swaggerFile, Map<String, Schema> mapSchemas) throws ProcessorException {
        // Each pass goes one reference level deeper. After 10 passes the walk stops even if deeper
        // schemas remain unadded.
        int maxLoopCount = 10;
        int loopCount = 0;
        // Iterate over a copy, because listSchemas grows inside the loop and adding to a set while
        // iterating it would throw ConcurrentModificationException.
        Set<Schema> previousListSchema = new HashSet<>(listSchemas);
        do {
            Set<Schema> newSchemas = new HashSet<>();
            for(Schema newSchema : previousListSchema) {
                // Refer Schema
                Set<String> schemaList = APIInfoUtil.getSchemasFromSchema(newSchema);
                for(String schemaName : schemaList) {
                    Schema schema;
                    if((schema = mapSchemas.get(schemaName)) == null) {
                        schema = new Schema(null, schemaName, null);
                    }
                    Schema mySchema = openAPIProcessor.addSchema(schema);
                    mySchema.setFile(swaggerFile);
                    newSchemas.add(mySchema);
                }
            }
            // Remove the added schemas (in the current loop cycle) if having in previous element list
            newSchemas.removeAll(listSchemas);
            if(!Util.isEmpty(newSchemas)) {
                // Merge each total Schema list
                listSchemas.addAll(newSchemas);
            }
            // The next pass expands only the schemas first found in this one.
            previousListSchema = newSchemas;
            loopCount++;
        } while(!Util.isEmpty(previousListSchema) && loopCount < maxLoopCount);
    }
}
