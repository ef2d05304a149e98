/*
 * Reads OpenAPI YAML contracts from a project directory into an APIInfo of endpoints and schemas,
 * and turns endpoints and schemas back into OpenAPI YAML. Reading parses each YAML file, builds
 * one Endpoint per operation and base path, and then pulls in the component schemas those
 * endpoints reach, following references between schemas. Request and response bodies declared
 * inline get synthetic names, and SchemaProcessorUtil records them per file as anonymous schemas,
 * which read then resolves until none are left. Writing groups endpoints and schemas by their
 * File, merges them into that file's contract (parsed from disk or new), and writes each file
 * once.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.openapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.APIInfoUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.IAPIProcessor;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OpenAPIProcessor implements IAPIProcessor {

  private static Logger logger = Logger.getLogger(OpenAPIProcessor.class.getName());

  @Override
  public APIInfo read(File projectDir) throws ProcessorException {
    logger.fine("reading APIInfo from directory: " + projectDir);

    Set<Endpoint> endpoints = new HashSet<>();
    Set<Schema> schemas = new HashSet<>();

    Stream<File> fileStream = null;
    try {
      // An IOException from listing the files is turned into a ProcessorException; the finally
      // block closes the stream on success and on failure alike.
      fileStream = Util.getYamlFiles(projectDir);
      fileStream.forEach(f -> {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("reading APIInfo from file: " + f.getAbsolutePath());
        }

        OpenAPI contract = OpenAPIProcessorUtil.parseContract(f);
        if (contract != null) {
          Set<Endpoint> tmpEndpoints = getEndpoints(contract, f);
          if (tmpEndpoints != null) {
            endpoints.addAll(tmpEndpoints);
          }

          // Schemas are resolved only when the contract defines components.schemas, because every
          // reference is looked up by name in that map.
          if ((contract.getComponents() != null) && (!Util.isEmpty(contract.getComponents().getSchemas()))) {
            Map<String, io.swagger.v3.oas.models.media.Schema> contractSchemaMap = contract.getComponents().getSchemas();
            schemas.addAll(getSchemasFromEndpoints(endpoints, contractSchemaMap, f));
            getSchemasFromSchema(schemas, contractSchemaMap, f);

            // keep resolving anonymous schemas collected while parsing until none are left
            Set<Schema> newSchemas = SchemaProcessorUtil.getAnonymousSchemas(f);
            // Resolving schemas can register more anonymous schemas for the same file, so the loop
            // asks again after each pass and stops only when the returned set is empty.
            while (!Util.isEmpty(newSchemas)) {
              getSchemasFromSchema(newSchemas, contractSchemaMap, f);
              schemas.addAll(newSchemas);

              newSchemas = SchemaProcessorUtil.getAnonymousSchemas(f);
            }
          }
        }
      });
    } catch (IOException e) {
      logger.severe("Error in processing directory " + projectDir.toString());
      throw new ProcessorException("Error in processing directory " + projectDir.toString());
    } finally {
      if (fileStream != null) {
        fileStream.close();
      }
    }

    return new APIInfo(endpoints, schemas);
  }

  /**
   * Collects the schemas named by the endpoints (as APIInfoUtil extracts them) and converts each
   * one; a name with no entry in the map gives a null schema, which getSchemas turns into an empty
   * set.
   */
  private Set<Schema> getSchemasFromEndpoints(Set<Endpoint> endpoints, Map<String, io.swagger.v3.oas.models.media.Schema> contractSchemaMap, File f) {
    Set<Schema> schemas = new HashSet<>();

    for (Endpoint endpoint : endpoints) {
      Set<String> schemaNames = APIInfoUtil.getExtendedSchemaNamesFromEndpoint(endpoint);
      for (String schemaName : schemaNames) {
        io.swagger.v3.oas.models.media.Schema contractSchema = contractSchemaMap.get(schemaName);
        schemas.addAll(getSchemas(schemaName, contractSchema, f));
      }
    }

    return schemas;
  }

  /**
   * Expands the given set in place, breadth first: each round looks only at the schemas found in
   * the previous round, converts every schema they reference, and keeps those not already present.
   * For example, if A refers to B and B refers to C, round one adds B, round two adds C, and round
   * three finds nothing new and stops. The ten-round cap also ends cycles that Schema equality
   * does not stop.
   */
  private void getSchemasFromSchema(Set<Schema> schemas, Map<String, io.swagger.v3.oas.models.media.Schema> contractSchemaMap, File f) {
    Set<Schema> schemastoCheck = new HashSet<>(schemas);

    // follow referenced schemas, limited to a fixed number of levels
    int maxCount = 10;
    int i = 0;
    do {
      Set<Schema> newSchemas = new HashSet<>();
      for (Schema schema : schemastoCheck) {
        Set<String> schemaNames = APIInfoUtil.getSchemasFromSchema(schema);
        for (String schemaName : schemaNames) {
          io.swagger.v3.oas.models.media.Schema contractSchema = contractSchemaMap.get(schemaName);
          newSchemas.addAll(getSchemas(schemaName, contractSchema, f));
        }
      }

      // Dropping schemas already in the set keeps a schema from being checked twice and lets the
      // loop end once a round finds nothing new.
      newSchemas.removeAll(schemas);
      if (!Util.isEmpty(newSchemas)) {
        schemas.addAll(newSchemas);
      }

      schemastoCheck = newSchemas;
      i++;
    } while (!Util.isEmpty(schemastoCheck) && i < maxCount);
  }

  /**
   * Converts one swagger schema into a model Schema, with the pretty-printed YAML of the swagger
   * schema as its source. The result holds at most one element and is empty when the schema is
   * null.
   */
  private Set<Schema> getSchemas(String schemaName, io.swagger.v3.oas.models.media.Schema schema, File f) {
    Set<Schema> schemas = new HashSet<>();

    if (schema == null) {
      return schemas;
    }

    String schemaSource = null;
    try {
      // A serialization failure is only logged; the schema is still built, with a null source.
      schemaSource = Yaml.pretty().writeValueAsString(schema);
    } catch (JsonProcessingException e) {
      logger.log(Level.SEVERE, "Error in processing the OpenAPI schema " + schema.getName(), e);
    }

    Schema newSchema = new Schema(null, schemaName, new HashSet<>());

    SchemaProcessorUtil.setComposedSchemaParameters(newSchema, schema, schemaName, schemaSource, f);

    // A schema with additionalProperties is treated as a map-like type; its data type and
    // collection type are copied only when parseSchema reports a collection type.
    if (schema.getAdditionalProperties() != null) {
      Parameter parameter = SchemaProcessorUtil.parseSchema(schema, schemaName, schemaSource, f);
      if ((parameter != null) && (parameter.getCollectionType() != null)) {
        newSchema.setDataTypeName(parameter.getDataTypeName());
        newSchema.setDataType(parameter.getDataType());
        newSchema.setCollectionType(parameter.getCollectionType());
      }
    }

    // Without properties, the schema keeps a parsed type only when it is an enum; any other
    // non-enum type leaves the data type unset here.
    if (!Util.isEmpty(schema.getProperties())) {
      Set<Parameter> parameters = SchemaProcessorUtil.getSchemaProperty(schema, schemaName, schemaSource, f);
      if (!Util.isEmpty(parameters)) {
        newSchema.getParameters().addAll(parameters);
      }
    } else {
      Parameter parameter = SchemaProcessorUtil.parseSchema(schema, schemaName, schemaSource, f);

      if ((parameter != null) && (DataType.ENUM == parameter.getDataType())) {
        newSchema.setDataTypeName(parameter.getDataTypeName());
        newSchema.setDataType(parameter.getDataType());
        newSchema.setCollectionType(parameter.getCollectionType());

      }
    }

    // An empty parameter set is replaced by null, so schemas without properties carry null rather
    // than an empty set.
    if (Util.isEmpty(newSchema.getParameters())) {
      newSchema.setParameters(null);
    }

    newSchema.setSource(schemaSource);
    newSchema.setFile(f);
    schemas.add(newSchema);

    return schemas;
  }


  /**
   * Returns null, not an empty set, when the contract has no paths; read checks for that before
   * adding.
   */
  private Set<Endpoint> getEndpoints(OpenAPI contract, File f) {
    Set<Endpoint> endpoints = new HashSet<>();
    if (contract.getPaths() == null) {
      return null;
    }

    Set<String> basePaths = OpenAPIProcessorUtil.getBasePaths(contract);
    for (Map.Entry<String, PathItem> pathEntry : contract.getPaths().entrySet()) {
      getEndpoints(pathEntry.getKey(), pathEntry.getValue(), basePaths, f, endpoints);
    }

    return endpoints;
  }

  /**
   * Builds endpoints for every operation of one path. The source of each endpoint is a small
   * OpenAPI that holds only this path item, so it includes every method declared on the path, not
   * just the current one.
   */
  private void getEndpoints(String path, PathItem pathItem, Set<String> basePaths, File f, Set<Endpoint> endpoints) {
    for (Map.Entry<PathItem.HttpMethod, Operation> opEntry : pathItem.readOperationsMap().entrySet()) {
      String endpointSource = null;

      OpenAPI openAPI = new OpenAPI();
      Paths paths = new Paths();
      paths.addPathItem(path, pathItem);
      openAPI.setPaths(paths);
      try {
        endpointSource = Yaml.pretty().writeValueAsString(openAPI);
      } catch (JsonProcessingException e) {
        logger.log(Level.SEVERE, "Error in extracting Endpoint from file " + f.toString(), e);
      }

      PathItem.HttpMethod openAPIHttpMethod = opEntry.getKey();
      Operation op = opEntry.getValue();
      // Turns the swagger method name into the model enum by name; valueOf throws
      // IllegalArgumentException if the model enum has no constant of that name.
      HttpMethod httpMethod = HttpMethod.valueOf(openAPIHttpMethod.name().toUpperCase());
      Set<Parameter> parameters = getParameters(op);
      Set<String> consumes = getConsumes(op.getRequestBody());

      // Adds the body-derived parameters to the same set that getParameters returned, so query,
      // path and body parameters end up together.
      getRequestBodyParam(op, consumes, parameters, path, openAPIHttpMethod, endpointSource, f);
      ApiResponses apiResponses = op.getResponses();
      Set<Response> responses = getResponses(apiResponses, path, openAPIHttpMethod, endpointSource, f);
      Set<String> produces = getProduces(apiResponses);

      // A contract with no base paths yields one endpoint with base path "/"; otherwise each base
      // path yields its own endpoint, and these share the same parameter, response and media-type
      // sets.
      if (Util.isEmpty(basePaths)) {
        Endpoint endpoint = new Endpoint("/",
                path,
                httpMethod,
                parameters,
                responses,
                consumes,
                produces);
        endpoint.setSource(endpointSource);
        endpoint.setFile(f);
        endpoints.add(endpoint);
        continue;
      }

      for (String basePath : basePaths) {
        openAPI.addServersItem(new Server().url(basePath));
        Endpoint endpoint = new Endpoint(basePath,
                path,
                httpMethod,
                parameters,
                responses,
                consumes,
                produces);
        endpoint.setSource(endpointSource);
        endpoint.setFile(f);
        endpoints.add(endpoint);
      }
    }
  }

  /**
   * Converts the operation's declared parameters one by one through getPathParameter; an operation
   * without parameters gives an empty set.
   */
  private Set<Parameter> getParameters(Operation operation) {
    Set<Parameter> parameters = new HashSet<>();

    if (operation.getParameters() != null) {
      for (io.swagger.v3.oas.models.parameters.Parameter param : operation.getParameters()) {
        parameters.add(getPathParameter(param));
      }
    }

    return parameters;
  }

  /**
   * Turns the request body into parameters added to the given set, reading only the first media
   * type of the body content. The synthetic name joins the method, the converted path and a
   * suffix, for example POST, the converted path and "_RequestBody".
   */
  private void getRequestBodyParam(Operation operation, Set<String> consumes, Set<Parameter> parameters,
                                   String path, PathItem.HttpMethod httpMethod, String source, File f) {
    RequestBody requestBody = operation.getRequestBody();
    if (requestBody == null) {
      return;
    }

    Content content = requestBody.getContent();
    if (content == null) {
      return;
    }

    String schemaName = httpMethod.name() + "_" + OpenAPIProcessorUtil.convertPath(path) + "_RequestBody";

    Collection<MediaType> mediaTypes = content.values();
    MediaType mediaType = mediaTypes.iterator().next();
    io.swagger.v3.oas.models.media.Schema schema = mediaType.getSchema();

    if (schema == null) {
      return;
    }

    // form bodies are flattened into query parameters
    if (consumes.contains("application/x-www-form-urlencoded") || consumes.contains("multipart/form-data")) {
      Set<Parameter> reqParameters = SchemaProcessorUtil.getSchemaProperty(schema, schemaName, source, f);
      for (Parameter param : reqParameters) {
        param.setParamType(ParameterType.QUERY);
        param.setRequired(requestBody.getRequired());
        parameters.add(param);
      }
      return;
    }

    Parameter reqParam = null;
    // An inline object body is registered as an anonymous schema under the synthetic name, and the
    // endpoint gets a single OBJECT request-body parameter built with that name; read later
    // resolves the anonymous schema.
    if (!Util.isEmpty(schema.getProperties())) {
      Set<Parameter> reqParameters = SchemaProcessorUtil.getSchemaProperty(schema, schemaName, source, f);
      SchemaProcessorUtil.addAnonymousSchema(schemaName, reqParameters, source, f);

      reqParam = new Parameter(null, schemaName, DataType.OBJECT, null, null, ParameterType.REQUEST_BODY);
      parameters.add(reqParam);

    } else {
      // A body that is not an inline object (a reference, primitive or array) is parsed directly
      // and marked as the request body with the body's required flag.
      Parameter reqParameter = SchemaProcessorUtil.parseSchema(schema, schemaName, source, f);
      if (reqParameter != null) {
        reqParameter.setParamType(ParameterType.REQUEST_BODY);
        reqParameter.setRequired(requestBody.getRequired());
        parameters.add(reqParameter);
      }
    }
  }

  /**
   * Parses the parameter's schema without a name, source or file, then overwrites the name. The
   * location comes from the parameter's "in" value in upper case, so "query" maps to QUERY and
   * "path" to PATH.
   */
  private Parameter getPathParameter(io.swagger.v3.oas.models.parameters.Parameter parameter) {
    if (parameter == null) {
      return null;
    }

    io.swagger.v3.oas.models.media.Schema schema = parameter.getSchema();
    Parameter reqParameter = SchemaProcessorUtil.parseSchema(schema, "null", null, null);
    if (reqParameter != null) {
      ParameterType parameterType = ParameterType.valueOf(parameter.getIn().toUpperCase());
      reqParameter.setName(parameter.getName());
      reqParameter.setParamType((parameterType));
      reqParameter.setRequired(parameter.getRequired());
      return reqParameter;
    }
    return null;
  }

  /**
   * Builds one Response per status code, typed from the first media type of its content, and
   * returns null when there are no responses. A response with no content keeps null types and only
   * its code and description.
   */
  private Set<Response> getResponses(ApiResponses apiResponses, String path, PathItem.HttpMethod httpMethod, String source, File f) {
    if (Util.isEmpty(apiResponses)) {
      return null;
    }

    return apiResponses.entrySet().stream()
            .map(entry -> {
              String respCode = entry.getKey();
              ApiResponse apiResponse = entry.getValue();

              String dataTypeName = null;
              DataType dataType = null;
              CollectionType collectionType = null;
              String description = apiResponse.getDescription();

              if (!Util.isEmpty(apiResponse.getContent())) {
                Collection<MediaType> mediaTypes = apiResponse.getContent().values();

                io.swagger.v3.oas.models.media.Schema schema = mediaTypes.iterator().next().getSchema();

                // The synthetic name also includes the status code, for example GET, the converted
                // path, 200 and "_Response", so each code of one operation gets a distinct
                // anonymous schema.
                String schemaName = httpMethod.name() + "_" + OpenAPIProcessorUtil.convertPath(path) + "_" + respCode + "_Response";

                // An inline object response is registered as an anonymous schema and typed as
                // OBJECT with the synthetic name as its type name; any other schema, including
                // null, goes through parseSchema.
                if (schema != null && !Util.isEmpty(schema.getProperties())) {
                  Set<Parameter> setParameters = SchemaProcessorUtil.getSchemaProperty(schema, schemaName, source, f);
                  SchemaProcessorUtil.addAnonymousSchema(schemaName, setParameters, source, f);

                  dataTypeName = schemaName;
                  dataType = DataType.OBJECT;

                } else {
                  Parameter respParam = SchemaProcessorUtil.parseSchema(schema, schemaName, source, f);
                  if (respParam != null) {
                    dataTypeName = respParam.getDataTypeName();
                    dataType = respParam.getDataType();
                    collectionType = respParam.getCollectionType();
                  }
                }
              }

              return new Response(
                      respCode,
                      dataTypeName,
                      dataType,
                      collectionType,
                      description
              );
            })
            .collect(Collectors.toSet());
  }

  /**
   * Unions the content types of all responses; the result is null, not an empty set, when no
   * response declares any.
   */
  private Set<String> getProduces(ApiResponses apiResponses) {
    if (Util.isEmpty(apiResponses)) {
      return null;
    }

    Set<String> produces = new HashSet<>();
    for (ApiResponse apiResponse : apiResponses.values()) {
      Set<String> tmpSet = OpenAPIProcessorUtil.getContentType(apiResponse.getContent());
      if (!Util.isEmpty(tmpSet)) {
        produces.addAll(tmpSet);
      }
    }

    return Util.isEmpty(produces) ? null : produces;
  }

  /**
   * The consumed media types come only from the request body's content keys; an operation without
   * a body gives null.
   */
  private Set<String> getConsumes(RequestBody requestBody) {
    if (requestBody == null) {
      return null;
    }

    return OpenAPIProcessorUtil.getContentType(requestBody.getContent());
  }

  @Override
  public Endpoint addEndpoint(Endpoint endpoint) throws ProcessorException {
    Endpoint newEndpoint = endpoint.clone();
    try {
      OpenAPI openAPI = getOpenAPIFromEndpoint(endpoint);
      openAPI = OpenAPIProcessorUtil.cleanseOpenAPI(null, openAPI);
      newEndpoint.setSource(Yaml.pretty().writeValueAsString(openAPI));
    } catch (JsonProcessingException e) {
      logger.log(Level.SEVERE, "Error in adding Endpoint " + endpoint.toString());
      throw new ProcessorException("Error in adding Endpoint " + endpoint.toString(), e);
    }

    return newEndpoint;
  }

  /**
   * Rebuilds a single-path, single-operation OpenAPI from the model endpoint. A server entry is
   * added only when the base path is non-empty, and an empty path becomes "/".
   */
  private OpenAPI getOpenAPIFromEndpoint(Endpoint endpoint) {
    HttpMethod httpMethod = endpoint.getHttpMethod();
    Set<String> consumes = endpoint.getConsumes();
    Set<String> produces = endpoint.getProduces();
    Set<Parameter> parameters = endpoint.getParameters();
    Set<Response> responses = endpoint.getResponses();

    // The model method name must match a swagger PathItem.HttpMethod constant, or valueOf throws.
    PathItem.HttpMethod method = PathItem.HttpMethod.valueOf(httpMethod.name());
    PathItem pathItem = new PathItem();
    Operation operation = getOperation(parameters, responses, produces, consumes);

    // getOperation always returns an operation, so the path item always holds exactly one;
    // writeEndpoints relies on that when it reads the first operation.
    if (operation != null) {
      pathItem.operation(method, operation);
    }

    OpenAPI openAPI = new OpenAPI();
    String basePath = endpoint.getBasePath();
    List<Server> servers = null;
    if (!Util.isEmpty(basePath)) {
      servers = new LinkedList<>();
      servers.add(new Server().url(basePath));
    }
    openAPI.setServers(servers);

    String path = "/";
    if (!Util.isEmpty(endpoint.getPath())) {
      path = endpoint.getPath();
    }
    openAPI.path(path, pathItem);

    return openAPI;
  }

  /**
   * Non-body parameters become OpenAPI parameters. Each REQUEST_BODY parameter sets the request
   * body in turn, so when several exist the last one visited in set order wins.
   */
  private Operation getOperation(Set<Parameter> parameters, Set<Response> responses, Set<String> produces, Set<String> consumes) {
    Operation operation = new Operation();
    List<io.swagger.v3.oas.models.parameters.Parameter> openAPIParameters = getParameters(parameters);
    if (openAPIParameters != null) {
      operation.setParameters(openAPIParameters);
    }

    if (parameters != null) {
      parameters.stream()
              .filter(param -> ParameterType.REQUEST_BODY.equals(param.getParamType()))
              .forEach(requestBodyParam -> operation.setRequestBody(getRequestBody(requestBodyParam, consumes)));
    }

    ApiResponses apiResponses = getAPIResponses(responses, produces);
    if (apiResponses != null) {
      operation.setResponses(apiResponses);
    }

    return operation;
  }

  /**
   * The body description is taken from the parameter's name, and the content is left unset when no
   * schema can be made for the parameter.
   */
  private RequestBody getRequestBody(Parameter requestBodyParam, Set<String> consumes) {
    if (requestBodyParam == null) {
      return null;
    }

    RequestBody requestBody = new RequestBody();
    requestBody.setDescription(requestBodyParam.getName());
    requestBody.setRequired(requestBodyParam.isRequired());
    Content content = getContent(requestBodyParam, consumes);
    if (content != null) {
      requestBody.setContent(content);
    }
    return requestBody;
  }

  /**
   * Returns null for no parameters; request-body parameters are filtered out here because
   * getOperation handles them.
   */
  private List<io.swagger.v3.oas.models.parameters.Parameter> getParameters(Set<Parameter> parameters) {
    if (parameters == null || parameters.size() == 0) {
      return null;
    }
    return parameters.stream()
            .filter(param -> !ParameterType.REQUEST_BODY.equals(param.getParamType()))
            .map(param -> {
              io.swagger.v3.oas.models.media.Schema schema = SchemaProcessorUtil.getOpenAPISchema(param);
              io.swagger.v3.oas.models.parameters.Parameter openAPIParameter = new io.swagger.v3.oas.models.parameters.Parameter();
              openAPIParameter.setName(param.getName());
              openAPIParameter.setDescription(param.getName());
              openAPIParameter.setRequired(param.isRequired());
              if (schema != null) {
                openAPIParameter.setSchema(schema);
              }
              if (param.getParamType() != null) {
                // Path parameters are always marked required, whatever the model says, as OpenAPI
                // requires for path parameters; a null or other parameter type leaves "in" unset.
                if (param.getParamType().equals(ParameterType.PATH)) {
                  openAPIParameter.in("path");
                  openAPIParameter.setRequired(true);
                } else if (param.getParamType().equals(ParameterType.QUERY)) {
                  openAPIParameter.in("query");
                } else if (param.getParamType().equals(ParameterType.COOKIE)) {
                  openAPIParameter.in("cookie");
                } else if (param.getParamType().equals(ParameterType.HEADER)) {
                  openAPIParameter.in("header");
                }
              }
              // Every parameter gets the SIMPLE style, whatever its location.
              openAPIParameter.setStyle(io.swagger.v3.oas.models.parameters.Parameter.StyleEnum.SIMPLE);
              return openAPIParameter;
            })
            .collect(Collectors.toList());
  }

  /**
   * Each model Response is wrapped as a Parameter so that getContent can build its schema, and
   * responses whose type yields no schema get no content.
   */
  private ApiResponses getAPIResponses(Set<Response> responses, Set<String> produces) {
    if (responses == null || responses.size() == 0) {
      return null;
    }

    ApiResponses apiResponses = new ApiResponses();
    responses.forEach(response -> {
      ApiResponse apiResponse = new ApiResponse();
      apiResponse.setDescription(response.getDescription());

      Parameter respParam = new Parameter(response.getDataTypeName(),
              response.getDataType(),
              response.getCollectionType());
      respParam.setParamData(response.getParamData());
      Content content = getContent(respParam, produces);
      if (content != null) {
        apiResponse.setContent(content);
      }

      // A response without a code is stored under "200"; responses with the same code replace one
      // another in the ApiResponses map.
      String respCode = response.getCode() == null ? "200" : response.getCode();
      apiResponses.addApiResponse(respCode, apiResponse);
    });

    return apiResponses;
  }

  private Content getContent(Parameter parameters, Set<String> mediaTypeSet) {
    Content content = new Content();
    io.swagger.v3.oas.models.media.Schema schema = SchemaProcessorUtil.getOpenAPISchema(parameters);
    if (schema != null) {
      MediaType mediaType = new MediaType();
      mediaType.setSchema(schema);

      if (!Util.isEmpty(mediaTypeSet)) {
        mediaTypeSet.forEach(type -> content.addMediaType(type, mediaType));
      } else {
        content.addMediaType("*/*", mediaType);
      }
      return content;
    }
    return null;
  }

  @Override
  public Schema addSchema(Schema schema) throws ProcessorException {
    Schema newSchema = schema.clone();
    OpenAPI openAPI = getOpenAPIFromSchema(schema);

    try {
      newSchema.setSource(Yaml.pretty().writeValueAsString(openAPI));
    } catch (JsonProcessingException e) {
      logger.log(Level.SEVERE, "Error adding schema: " + schema.getName());
      throw new ProcessorException("Error adding schema: " + schema.getName());
    }

    return newSchema;
  }

  /**
   * Starts from an object schema, or from the collection schema built for the data and collection
   * types when a collection type is set, and adds each parameter as a named property.
   */
  private OpenAPI getOpenAPIFromSchema(Schema schema) {
    OpenAPI openAPI = new OpenAPI();
    openAPI.setComponents(new Components());
    io.swagger.v3.oas.models.media.Schema newSchema = new ObjectSchema();

    if (schema.getCollectionType() != null) {
      Parameter schemaParameter =
              new Parameter(schema.getDataTypeName(), schema.getDataType(), schema.getCollectionType());
      newSchema = SchemaProcessorUtil.getOpenAPISchema(schemaParameter);
    }

    if (!Util.isEmpty(schema.getParameters())) {
      for (Parameter parameter : schema.getParameters()) {
        io.swagger.v3.oas.models.media.Schema propSchema = SchemaProcessorUtil.getOpenAPISchema(parameter);
        propSchema.setName(parameter.getName());

        newSchema.addProperties(parameter.getName(), propSchema);
      }
    }

    // When SchemaProcessorUtil returns a composed schema, the built schema is appended as one more
    // allOf item and the composed schema is registered under the name instead.
    ComposedSchema composedSchema = SchemaProcessorUtil.getComposedSchema(schema);

    if (composedSchema != null) {
      composedSchema.addAllOfItem(newSchema);
      composedSchema.setName(schema.getName());
      openAPI.getComponents().addSchemas(schema.getName(), composedSchema);

    } else {
      newSchema.setName(schema.getName());
      openAPI.getComponents().addSchemas(schema.getName(), newSchema);
    }

    openAPI = OpenAPIProcessorUtil.cleanseOpenAPI(null, openAPI);

    return openAPI;
  }

  @Override
  public Endpoint updateEndpoint(Endpoint original, Endpoint update) throws ProcessorException {
    return update;
  }

  @Override
  public Endpoint removeEndpoint(Endpoint endpoint) throws ProcessorException {
    return endpoint;
  }

  @Override
  public Schema updateSchema(Schema original, Schema update) throws ProcessorException {
    return update;
  }

  @Override
  public Schema removeSchema(Schema schema) throws ProcessorException {
    return schema;
  }

  @Override
  public void write(Set<Endpoint> endpoints, Set<Schema> schemas) throws ProcessorException {
    Map<File, OpenAPI> mapContracts = new HashMap<>();

    if (!Util.isEmpty(endpoints)) {
      writeEndpoints(endpoints, mapContracts);
    }

    if (!Util.isEmpty(schemas)) {
      writeSchemas(schemas, mapContracts);
    }

    for (Map.Entry<File, OpenAPI> contractEntry : mapContracts.entrySet()) {
      try {
        Util.writeToFile(contractEntry.getKey(), Yaml.pretty().writeValueAsString(
                OpenAPIProcessorUtil.cleanseOpenAPI(contractEntry.getKey(), contractEntry.getValue())));
      } catch (JsonProcessingException e) {
        logger.log(Level.SEVERE, "Error in writing contract to file " + contractEntry.getKey().toString());
        throw new ProcessorException("Error in writing contract to file " + contractEntry.getKey().toString());
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Error in writing contract to file " + contractEntry.getKey().toString(), e);
        throw new ProcessorException("Error in writing contract to file " + contractEntry.getKey().toString());
      }
    }
  }

  /**
   * Reuses the contract already merged for the file, else parses the file when it has content
   * (File.length is 0 for a missing file), else starts an empty contract. The endpoint's first
   * server URL is merged as a base path, and its single path and operation are merged with
   * mergePath.
   */
  private void writeEndpoints(Set<Endpoint> endpoints, Map<File, OpenAPI> mapContracts) {
    for (Endpoint endpoint : endpoints) {
      File file = endpoint.getFile();
      OpenAPI contract = mapContracts.get(file);

      if (contract == null && file.length() > 0) {
        contract = OpenAPIProcessorUtil.parseContract(file);
      }
      if (contract == null) {
        contract = new OpenAPI();
      }

      OpenAPI openAPI = getOpenAPIFromEndpoint(endpoint);

      if (openAPI != null) {
        if (!Util.isEmpty(openAPI.getServers())) {
          OpenAPIProcessorUtil.mergeBasePath(openAPI.getServers().get(0).getUrl(), contract);
        }

        if (!Util.isEmpty(openAPI.getPaths())) {
          String path = openAPI.getPaths().keySet().iterator().next();
          PathItem pathItem = openAPI.getPaths().values().iterator().next();

          // The built OpenAPI always has exactly one path with one operation, so reading the first
          // entry of each map gets that operation.
          PathItem.HttpMethod httpMethod = pathItem.readOperationsMap().keySet().iterator().next();
          Operation operation = pathItem.readOperationsMap().values().iterator().next();

          OpenAPIProcessorUtil.mergePath(path, httpMethod, operation, contract);
        }
      }
      mapContracts.put(file, contract);
    }
  }

  /**
   * Loads each file's contract the same way as writeEndpoints, then adds the schema under its name
   * only if the contract does not already define that name, so existing definitions in the file
   * are kept.
   */
  private void writeSchemas(Set<Schema> schemas, Map<File, OpenAPI> mapContracts) {
    for (Schema schema : schemas) {
      File file = schema.getFile();
      OpenAPI contract = mapContracts.get(file);
      if (contract == null && file.length() > 0) {
        contract = OpenAPIProcessorUtil.parseContract(file);
      }
      if (contract == null) {
        contract = new OpenAPI();
      }

      OpenAPI openAPI = getOpenAPIFromSchema(schema);
      if (openAPI != null) {
        if (contract.getComponents() == null) {
          contract.setComponents(new Components());
        }

        io.swagger.v3.oas.models.media.Schema objSchema =
                openAPI.getComponents().getSchemas().get(schema.getName());
        // A contract without a schemas map gets one created by addSchemas; otherwise a name that
        // is already present is left as it is.
        if (contract.getComponents().getSchemas() == null) {
          contract.getComponents().addSchemas(schema.getName(), objSchema);

        } else if (!contract.getComponents().getSchemas().containsKey(schema.getName())) {
          contract.getComponents().addSchemas(schema.getName(), objSchema);
        }
      }
      mapContracts.put(file, contract);
    }
  }
}
