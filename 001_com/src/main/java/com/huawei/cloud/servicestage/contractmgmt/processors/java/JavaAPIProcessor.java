/*
 * Reads REST endpoints and their data schemas out of Java sources, and applies endpoint and schema
 * edits back to those sources through JavaParser syntax trees. Reading parses each Java file the
 * subclass accepts and collects class-level and method-level endpoints. It then follows the data
 * types those endpoints mention, for up to ten rounds, to gather schemas. Edits re-parse the file
 * each endpoint or schema records and change the tree in memory; only write() puts files on disk.
 * Framework-specific work (reading and changing annotations, naming parameters, setting base
 * paths) is left to subclass hooks, and this class only decides which tree nodes they touch.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.type.VoidType;
import com.huawei.cloud.servicestage.contractmgmt.common.Constants;
import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.IAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.CompilationUnitUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.DataTypeUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.EnumDeclarationUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.JavaProcessorUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.MethodDeclarationUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.SchemaProcessorUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.util.SwaggerAnnotationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class JavaAPIProcessor implements IAPIProcessor {
    /**
     * Named after the runtime class, so each subclass logs under its own name.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    protected Logger getLogger() {
        return this.logger;
    }

    @Override
    public APIInfo read(File projectDir) throws ProcessorException {
        Set<Endpoint> endpoints = new HashSet<>();
        Set<Schema> schemas = new HashSet<>();

        Map<File, CompilationUnit> fileToCUCache = new HashMap<>();
        // The same map is filled here and read by the enum and schema steps below; only files that
        // yielded method endpoints go into it.
        endpoints.addAll(getEndpoints(projectDir, fileToCUCache));

        // Runs before the two enum update calls below; its result is not kept here.
        EnumDeclarationUtil.getEnumsFromProject(projectDir);
        EnumDeclarationUtil.updateEndpointEnumType(endpoints, fileToCUCache, projectDir);

        Set<String> thirdPartySchemas = new HashSet<>();
        // Each round resolves the names found in the previous one. thirdPartySchemas holds every
        // name already requested, and removing those names from the next set stops type cycles,
        // such as A referring to B and B to A, from repeating. maxCount caps the depth at 10
        // rounds even when new names keep appearing.
        Set<String> objectSchemas = SchemaProcessorUtil.getSchemaNamesFromEndpoints(endpoints, fileToCUCache);
        Map<File, CompilationUnit> schemaFileToCUCache = new HashMap<>();
        int maxCount = 10;
        for(int i = 0; i < maxCount && (!Util.isEmpty(objectSchemas)); ++i) {
            thirdPartySchemas.addAll(objectSchemas);
            Set<Schema> newSchemas = SchemaProcessorUtil.getSchemas(projectDir, schemaFileToCUCache, schemas,
                    objectSchemas, thirdPartySchemas);
            // Cleared before any reassignment, so if this round found no schemas the set stays
            // empty and the loop ends.
            objectSchemas.clear();
            if (!Util.isEmpty(newSchemas)) {
                EnumDeclarationUtil.updateSchemaEnumType(newSchemas, schemaFileToCUCache, projectDir);
                schemas.addAll(newSchemas);
                objectSchemas = SchemaProcessorUtil.getSchemaNamesFromSchemas(newSchemas, schemaFileToCUCache);
            }
            objectSchemas.removeAll(thirdPartySchemas);
        }

        return new APIInfo(endpoints, schemas);
    }

    /**
     * Checked for each file after it has been parsed; files that give false add no endpoints.
     */
    public abstract boolean isUsingProcessor(File file);
    
    private Set<Endpoint> getEndpoints(File projectDir, Map<File, CompilationUnit> fileToCUCache) throws ProcessorException {
        
        //Cached map for method level API endpoint parsing.
        Map<ClassOrInterfaceDeclaration , Set<Endpoint>> BaseEPMap = new HashMap<>(); 
        Map<String , Set<Endpoint>> MethodEPMap = new HashMap<>();
        
        Stream<File> fileStream = null;
        try {
            fileStream = Util.getJavaFiles(projectDir);
            fileStream.forEach(f -> { 
                if (logger.isLoggable(Level.FINE)){
                    logger.fine("processing file: "+ f.getAbsolutePath());
                }

                CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
                if (cu == null) {
                    // Inside the forEach lambda this return only skips the current file; files
                    // that cannot be parsed are passed over silently.
                    return;
                }

                if (! isUsingProcessor(f)) {
                    return;
                }

                cu.findAll(ClassOrInterfaceDeclaration.class).forEach(clazz -> {
                    Set<Endpoint> baseEndpoints = parseBaseEndpoint(clazz, f);
                    if(!(Util.isEmpty(baseEndpoints))){
                        BaseEPMap.put(clazz, baseEndpoints);
                    } 

                    Set<Endpoint> methodEndpoints = new HashSet<>();
                    for (MethodDeclaration method : clazz.getMethods()) {
                        Set<Endpoint> methodEPs = parseMethod(method, f);
                        //Save parsed and processed endpoint for resolution later on.
                        if (methodEPs != null) {
                            methodEndpoints.addAll(methodEPs);
                        }
                    }
                    // Classes with no method endpoints are neither recorded nor cached, even when
                    // they have base endpoints.
                    if(methodEndpoints.size() > 0){
                        String fqcn = JavaProcessorUtil.getFQCNOfType(clazz, cu);
                        MethodEPMap.put(fqcn  , methodEndpoints);
                        fileToCUCache.put(f, cu);
                    }
                });
            });
        } catch (IOException e) {
            // The IOException is not passed on as a cause, so only the directory name reaches the
            // caller.
            logger.log(Level.SEVERE, "Error in processing directory " + projectDir.toString());
            throw new ProcessorException("Error in processing directory " + projectDir.toString());
        }finally {
            if(fileStream != null) {
                // The file stream is closed here whether the walk finished or threw.
                fileStream.close();
            }
        }

        return JavaProcessorUtil.mergeBaseAndMethodEndpoints(BaseEPMap, MethodEPMap);
    }

    @Override
    public void write(Set<Endpoint> endpoints, Set<Schema> schemas) throws ProcessorException {
        // Every edited tree, for endpoints and then for schemas, is gathered in this one map,
        // which writeToFiles writes out at the end.
        Map<File, CompilationUnit> filesToWrite = new HashMap<>();

        for (Endpoint endpoint : endpoints) {
            File f = endpoint.getFile();
            CompilationUnit cu = JavaProcessorUtil.getCUToWrite(filesToWrite, f);

            // Drops any existing method with the same path and HTTP method, and returns the class
            // that should receive the new method.
            ClassOrInterfaceDeclaration endpointClass = processEndpointInClass(cu, endpoint, f);
            if (endpointClass == null) {
                // A file with no class at all aborts the whole write before any file has been
                // written.
                if (cu.findAll(ClassOrInterfaceDeclaration.class).size() <= 0) {
                    logger.log(Level.SEVERE, "No valid class found in " + f.getAbsolutePath());
                    // Fails before anything is written, including files gathered for earlier
                    // endpoints.
                    throw new ProcessorException("No valid class found in " + f.getAbsolutePath());
                } 
                // Used when no class in the file declares endpoints; the first class found gets
                // the method.
                endpointClass = cu.findAll(ClassOrInterfaceDeclaration.class).get(0);
            }
            try {
                Object obj = JavaParser.parseBodyDeclaration(endpoint.getSource());
                if (!(obj instanceof MethodDeclaration)){
                    logger.log(Level.WARNING, "Not a valid method."+ endpoint.getSource());
                }
                MethodDeclaration newMethod = (MethodDeclaration) obj;
                endpointClass.addMember(newMethod);

                //process class level annotations.
                if (!Util.isEmpty(endpoint.getBasePath())) {
                    // Class-level annotations change only when the endpoint has a non-empty base
                    // path.
                    updateClassBasePath(endpointClass, endpoint.getBasePath());
                }
            } catch (ParseProblemException e) {
                logger.log(Level.SEVERE, "Error in writing method for endpoint " + endpoint.getAbsolutePath());
                throw new ProcessorException("Error in writing method for endpoint " + endpoint.getAbsolutePath());
            }
        }

        SchemaProcessorUtil.processSchemaWrite(schemas, filesToWrite);

        try {
            JavaProcessorUtil.writeToFiles(filesToWrite);
        } catch (IOException e) {
            throw new ProcessorException("Error in writing endpoints and schemas to files.", e);
        }
    }

    @Override
    public Endpoint updateEndpoint(Endpoint original, Endpoint update) throws ProcessorException {
        File f = original.getFile();
        // Works on a fresh parse of the endpoint's file, not on the read() cache. It returns null
        // when the file cannot be parsed or no method matches.
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
        if (cu == null) {
            return null;
        }

        MethodDeclaration method = findMethodforEndpoint(cu, f, original);

        //update annotations.
        if (method != null) {
            updateMethod(method, update);
            SwaggerAnnotationUtil.updateSwaggerApiOperation(method, update);

            Endpoint output = update.clone();
            // The source is the updated method's text only, not the whole file, and nothing is
            // saved to disk here.
            output.setSource(method.toString());
            output.setFile(original.getFile());
            return output;
        } else {
            return null;
        }
    }

    /**
     * Returns the first method, in class and declaration order, whose parsed endpoints match both
     * the path (via comparePath) and the HTTP method. Here parseMethod's result is streamed
     * directly, so it must not be null.
     */
    private MethodDeclaration findMethodforEndpoint(CompilationUnit cu, File f, Endpoint endpoint) {
        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            for (MethodDeclaration method : clazz.getMethods()) {
                Set<Endpoint> methodEndpoints = parseMethod(method, f);
                Set<Endpoint> searchEndpoints = methodEndpoints.stream().filter(e-> endpoint.comparePath(e) && (endpoint.getHttpMethod() == e.getHttpMethod())).collect(Collectors.toSet());

                if (!(Util.isEmpty(searchEndpoints))) {
                    return method;
                }
            }
        }
        return null;
    }

    @Override
    public Endpoint addEndpoint(Endpoint endpoint) throws ProcessorException {
        // Builds the method in memory only; the returned endpoint carries its source and a target
        // path, and write() is what creates the file.
        MethodDeclaration method = MethodDeclarationUtil.createRESTMethod(endpoint);

        // update annotations and set file/source in endpoint.
        updateMethod(method, endpoint);

        Endpoint output = endpoint.clone();
        output.setSource(method.toString());


        // Endpoints that share a base path get the same generated file name, once the name has
        // been cleansed into a legal type name.
        String fileName = "generatedEndpoints_" + endpoint.getBasePath();
        fileName = DataTypeUtil.cleanseTypeName(fileName);

        // A relative path under src/main/java/generated, built with the platform's File.separator.
        String filePath = "src" + File.separator + "main" + File.separator + "java" + File.separator + "generated"
                + File.separator + fileName + ".java";

        output.setFile(new File(filePath));

        return output;
    }

    @Override
    public Endpoint removeEndpoint(Endpoint endpoint) throws ProcessorException {
        File f = endpoint.getFile();
        // Like updateEndpoint, this re-parses the file from disk and returns null on a parse
        // failure or when nothing matches.
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
        if (cu == null) {
            return null;
        }

        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            if (logger.isLoggable(Level.FINE)){
                logger.fine("processing class: " + clazz.getNameAsString());
            }

            for (MethodDeclaration method : clazz.getMethods()) {
                if (logger.isLoggable(Level.FINE)){
                    logger.fine("processing method: " + method.getNameAsString());
                }

                Set<Endpoint> methodEndpoints = parseMethod(method, f);
                Set<Endpoint> searchEndpoints = methodEndpoints.stream().filter(e-> endpoint.comparePath(e) && (endpoint.getHttpMethod() == e.getHttpMethod())).collect(Collectors.toSet());

                if (!Util.isEmpty(searchEndpoints)) {
                    //remove annotations
                    removeMethod(method);

                    Endpoint output = endpoint.clone();
                    output.setSource(method.toString());
                    return output;
                }
            }
        }

        return null;
    }

    /**
     * Framework hooks. parseMethod gives the endpoints one method declares, and the lookups here
     * use its output to match methods by path and HTTP method. getMethodParameterName gives the
     * name that parameter matching uses.
     */
    protected abstract Set<Endpoint> parseBaseEndpoint(ClassOrInterfaceDeclaration declaration, File f);
    protected abstract Set<Endpoint> parseMethod(MethodDeclaration declaration, File f);
    protected abstract void updateMethod(MethodDeclaration method, Endpoint endpoint);
    protected abstract void removeMethod(MethodDeclaration method);
    protected abstract void updateClassBasePath(ClassOrInterfaceDeclaration clazz, String basePath);
    protected abstract String getMethodParameterName(Parameter param);

    @Override
    public Schema updateSchema(Schema original, Schema update) throws ProcessorException {
        File f = original.getFile();
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
        if (cu == null) {
            return null;
        }

        // The class is looked up by the schema's name in the file the original schema recorded; if
        // it is missing, the result is null.
        Optional<ClassOrInterfaceDeclaration> clazzOpt = cu.getClassByName(original.getName());
        if (!clazzOpt.isPresent()) {
            logger.log(Level.WARNING, "class not found "+ original.getName());
            return null;
        }
        ClassOrInterfaceDeclaration clazz = clazzOpt.get();
        updateSchemaClass(clazz, update);

        Schema output = update.clone();
        // Unlike endpoint edits, the source returned for a schema is the whole compilation unit.
        output.setSource(cu.toString());
        output.setFile(original.getFile());
        return output;
    }
    
    /**
     * Does nothing when either argument is null or the schema has no parameter list. Otherwise it
     * first removes each field that has no matching schema parameter, with its related methods,
     * and then updates or adds a field for every parameter.
     */
    protected void updateSchemaClass(ClassOrInterfaceDeclaration clazz, Schema schema) {
        if(clazz == null || schema == null) {
            return;
        }
        if (schema.getParameters() == null) {
            return;
        }
        //remove fields
        for(FieldDeclaration field: clazz.getFields()){
            com.huawei.cloud.servicestage.contractmgmt.models.Parameter foundParam = SchemaProcessorUtil.getParameterByField(schema, field);
            if (foundParam == null) {
                CompilationUnitUtil.removeFieldAndMethods(clazz, field);
            }
        }
        //update or add fields
        schema.getParameters().forEach(parameter -> CompilationUnitUtil.updateFieldAndMethods(clazz, parameter));

    }

    /**
     * Removes the first method whose endpoint matches the given path and HTTP method, and stops
     * searching there. The returned class is the last one seen that declares any endpoint. When a
     * match exists, that is the match's own class, because it was recorded just before the match
     * test. With no endpoint methods in the file, the result is null.
     */
    protected ClassOrInterfaceDeclaration processEndpointInClass(CompilationUnit cu, Endpoint endpoint, File f) {
        ClassOrInterfaceDeclaration endpointClass = null;

        boolean found = false;
        for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            for (MethodDeclaration method : clazz.getMethods()) {
                Set<Endpoint> methodEndpoints = parseMethod(method, f);
                if (!Util.isEmpty(methodEndpoints)) {
                    //remember the last class that declares endpoints.
                    endpointClass = clazz;
                }

                Set<Endpoint> searchEndpoints = methodEndpoints.stream().filter(e-> endpoint.comparePath(e) && (endpoint.getHttpMethod() == e.getHttpMethod())).collect(Collectors.toSet());

                if (!Util.isEmpty(searchEndpoints)) {
                    clazz.remove(method);
                    found = true;
                    break;
                }

            }

            if (found) {
                break;
            }
        }
        return endpointClass;
    }

    @Override
    public Schema addSchema(Schema schema) throws ProcessorException {
        CompilationUnit cu = CompilationUnitUtil.createCompilationUnit(schema);

        // The generated unit must hold a class, or get() throws.
        ClassOrInterfaceDeclaration clazz = cu.findFirst(ClassOrInterfaceDeclaration.class).get();

        Schema output = schema.clone();
        output.setSource(cu.toString());
        // This path uses Constants.PATH_SEPERATOR, whereas addEndpoint uses File.separator, and
        // the file is named after the generated class.
        String seperator = Constants.PATH_SEPERATOR;
        String filePath = "src" + seperator + "main" + seperator + "java" + seperator + "generated"
                + seperator + clazz.getNameAsString() + ".java";
        
        output.setFile(new File(filePath));
        return output;
    }

    @Override
    public Schema removeSchema(Schema schema) throws ProcessorException {
        File f = schema.getFile();
        CompilationUnit cu = JavaProcessorUtil.parseJavaFile(f);
        if (cu == null) {
            return null;
        }

        Optional<ClassOrInterfaceDeclaration> clazzOpt = cu.getClassByName(schema.getName());
        if (!clazzOpt.isPresent()) {
            logger.log(Level.WARNING, "class not found " + schema.getName());
            // When the class is missing, the input schema is returned unchanged, whereas
            // updateSchema returns null in the same case.
            return schema;
        }
        ClassOrInterfaceDeclaration clazz = clazzOpt.get();
        // Every field and its related methods are removed, but the class declaration stays in the
        // tree.
        clazz.getFields().forEach(field -> CompilationUnitUtil.removeFieldAndMethods(clazz, field));
        Schema output = schema.clone();
        output.setSource(cu.toString());

        return output;
    }

    protected void removeExtraParam(MethodDeclaration method,
            Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> parameters) {
        // Iterating over an array copy lets method.remove change the real parameter list safely
        // during the loop. For example, with parameters (a, b) and expected names {a}, only b is
        // removed.
        Parameter[] arrayParam = method.getParameters().toArray(new Parameter[method.getParameters().size()]);
        for (Parameter foundParam : arrayParam) {
            Set<com.huawei.cloud.servicestage.contractmgmt.models.Parameter> searchParams = parameters.stream().filter(expectedParam -> (getMethodParameterName(foundParam).equals(expectedParam.getName())) ).collect(Collectors.toSet());
            if (Util.isEmpty(searchParams)) {
                method.remove(foundParam);
            }
        }
    }

    protected void updateParamDataType(Parameter astParam,
            com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter) {
        String actualDataTypeStr = astParam.getTypeAsString();
        // The model parsed from the source type takes the expected paramType and name, so both
        // sides of compareTo carry the same values for those fields.
        com.huawei.cloud.servicestage.contractmgmt.models.Parameter actualParameter = DataTypeUtil.parseDataType(actualDataTypeStr);
        actualParameter.setParamType(parameter.getParamType());
        actualParameter.setName(parameter.getName());

        if(!parameter.compareTo(actualParameter)) {
            String expectedDataTypeStr = DataTypeUtil.getDataTypeFromEndpointParameter(parameter);
            // The source type is rewritten only on a mismatch, which keeps the existing text when
            // the types already agree.
            astParam.setType(expectedDataTypeStr);
        }
    }

    //update method return type to match the response.
    protected void updateReturnType(Response response, MethodDeclaration method) {
        //this is ASTParser's Return Type.
        String actualDataTypeStr = method.getTypeAsString();

        //strip a ResponseEntity<...> wrapper to get the actual body type.
        actualDataTypeStr = cleanseResponseType(actualDataTypeStr);

        // Compared against the response's name, type and collection type. On a mismatch the new
        // type is written without any wrapper, so for example ResponseEntity<Foo> becomes the bare
        // expected type.
        com.huawei.cloud.servicestage.contractmgmt.models.Parameter actualRespParam = DataTypeUtil.parseDataType(actualDataTypeStr);

        com.huawei.cloud.servicestage.contractmgmt.models.Parameter expectedRespParam = new com.huawei.cloud.servicestage.contractmgmt.models.Parameter(response.getDataTypeName(), response.getDataType(), response.getCollectionType());

        if(!expectedRespParam.compareTo(actualRespParam)) {
            String expectedDataTypeStr = DataTypeUtil.getDataTypeFromEndpointParameter(expectedRespParam);

            method.setType(expectedDataTypeStr);
        }
    }


    protected Parameter getOrCreateParameter(MethodDeclaration method,
            com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter) {
        // Returns the first parameter whose subclass-given name equals the model name. Otherwise
        // it appends a new one, named after the data type for a request body or after the
        // parameter itself otherwise, and parameter.getParamType() must then be non-null.
        Parameter[] arrayParam = method.getParameters().toArray(new Parameter[method.getParameters().size()]);
        Parameter foundParam = null;

        for (Parameter astParam : arrayParam) {
            if (getMethodParameterName(astParam).equals(parameter.getName())) {
                foundParam = astParam;
                break;
            }
        }  

        if (foundParam != null) {
            return foundParam;
        }

        String paramName = parameter.getParamType().equals(ParameterType.REQUEST_BODY) ? DataTypeUtil.cleanseVariableName(parameter.getDataTypeName()) :
            DataTypeUtil.cleanseVariableName(parameter.getName());
        // The void type is a placeholder; the declaration is not valid Java until a later step,
        // such as updateParamDataType, sets the real type.
        Parameter astParam = new Parameter(new VoidType(), paramName);
        method.addParameter(astParam);
        return astParam;

    }

    protected Set<Response> getResponses(MethodDeclaration method) {
        Set<Response> responses = new HashSet<>();
        // Only the trimmed return type is used, with any ResponseEntity wrapper removed. For
        // example, ResponseEntity<Foo> gives a single response built from Foo, before the Swagger
        // annotations can change the set.
        String type = method.getTypeAsString().trim();

        type = cleanseResponseType(type);

        com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter = DataTypeUtil.parseDataType(type);

        Response response = new Response(null, parameter.getDataTypeName(), parameter.getDataType(), parameter.getCollectionType(), parameter.getDataTypeName());

        responses.add(response);

        //get swagger annotation infor for response:
        SwaggerAnnotationUtil.updateResponseWithSwaggerAnnotations(method, parameter.getDataTypeName(), responses);

        return responses;
    }

    /**
     * Only the exact prefix ResponseEntity< is stripped, along with the last character, which is
     * taken to be the closing bracket. For example, ResponseEntity<List<Foo>> becomes List<Foo>,
     * while a fully qualified wrapper or a plain Foo is returned unchanged.
     */
    private String cleanseResponseType(String respType) {
        String type = respType;
        if (type.startsWith("ResponseEntity<")) {
            type = type.replaceFirst("ResponseEntity<", "");
            type = type.substring(0, type.length() - 1);
        }

        return type;
    }
}
