/*
 * Static helpers that compare an API contract with the API found in a project's Java sources.
 * getAPIProcessor scans the source files and returns the first Spring, JAX-RS or POJO processor
 * that recognises one. buildSchemaMapping pairs contract schemas with project schemas in one
 * shared map. It first matches endpoints by absolute path and HTTP method and pairs their body
 * schemas, then runs repeated rounds that follow parameters and parent schemas into nested types.
 * The rest log an APIInfo and collect the object type names an endpoint or schema refers to.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors;

import com.huawei.cloud.servicestage.contractmgmt.common.Constants;
import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.JavaAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.JaxrsAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.PojoAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.java.SpringAPIProcessor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class APIInfoUtil {
	
	private static Logger logger = Logger.getLogger(APIInfoUtil.class.getName());
	
	/**
	 * This method traverses the java source files under the project directory
	 * and returns the API processor matching the first file that uses one, or
	 * null if no file does.
	 */
	public static IAPIProcessor getAPIProcessor(File project) throws ProcessorException {
		// Holds the processor found inside the lambda, which cannot assign a local; anyMatch stops
		// at the first match, so the set holds at most one entry.
		Set<IAPIProcessor> apiProcessor = new HashSet<>();


		Stream<File> fileStream = null;
		try {
			fileStream = Util.getJavaFiles(project);
			boolean matchResult = fileStream.anyMatch(f -> {
				IAPIProcessor javaApiProcessor = getJavaAPIProcessor(f);
				if (javaApiProcessor != null) {
					apiProcessor.add(javaApiProcessor);
					return true;
				}
				return false;
			} );
			// The order in which Util.getJavaFiles yields files decides which processor wins when
			// files use different ones.
			if (matchResult) return apiProcessor.iterator().next();

		}catch(IOException e) {
			throw (new ProcessorException("Error in processing directory " + project.toString()));
		}finally {
			// Closed in finally so the stream is released after a match, after no match and after
			// an IOException.
			if(fileStream != null)
				fileStream.close();
		}
		return null;
	}

	// tries Spring, then JAX-RS, then POJO processors on the source file
	private static IAPIProcessor getJavaAPIProcessor(File sourceFile) {
		// Order matters: a file recognised as Spring is never tested for JAX-RS or POJO, and POJO
		// is tried only when both others refuse it.
		JavaAPIProcessor javaApiProcessor = new SpringAPIProcessor();
		if (javaApiProcessor.isUsingProcessor(sourceFile)) {
			return javaApiProcessor;
		} else {
			javaApiProcessor = new JaxrsAPIProcessor();
			if (javaApiProcessor.isUsingProcessor(sourceFile)) {
				return javaApiProcessor;
			} else {
				PojoAPIProcessor pojoProcessor = new PojoAPIProcessor();
				if(pojoProcessor.isUsingProcessor(sourceFile)) {
					return pojoProcessor;
				}
			}
		}
		return null;
	}

	/**
	 * This method return mapping of the schemas of contract API Info with the
	 * schemas of project API Info
	 */
	public static Map<Schema, Schema> buildSchemaMapping(APIInfo contractApiInfo, APIInfo projectApiInfo) {
		Map<Schema, Schema> schemaMapping = new HashMap<>();

		// Without contract endpoints nothing is mapped, whatever projectApiInfo holds.
		if (Util.isEmpty(contractApiInfo.getEndpoints())) {
			return schemaMapping;
		}

		// first build the top level endpoint schemas (request/response) mapping
		for (Endpoint contractEP : contractApiInfo.getEndpoints()) {
			// projectEP is null when the project has no endpoint with this path and method; the
			// contract schemas are then still recorded, with null values.
			Endpoint projectEP = projectApiInfo.getEndpointByPathAndMethod(contractEP.getAbsolutePath(),
					contractEP.getHttpMethod());
			buildEndpointSchemaMapping(contractEP, contractApiInfo, projectEP, projectApiInfo, schemaMapping);
		}

		// now build recursive mapping for individual parameters within the
		// schemas
		Set<Schema> newSchema = new HashSet<>();
		// Each round follows one more level of nesting, so maxCount caps the search at ten rounds
		// beyond the top-level body schemas; the loop ends sooner once a round adds no new
		// contract schema.
		int maxCount = 10;
		int i = 0;
		do {
			newSchema.clear();
			// Keys are copied to an array first because buildSchemaParameterMapping puts into
			// schemaMapping during this loop; iterating the HashMap's keySet directly would throw
			// ConcurrentModificationException.
			Schema[] arraySchemas = schemaMapping.keySet().stream().toArray(Schema[]::new);
			for (Schema contractSchema : arraySchemas) {
				Schema proejctSchema = schemaMapping.get(contractSchema);
				// Every key is revisited each round, but only contract schemas not yet present
				// come back, and only those keep the loop going.
				Set<Schema> tmpNewSchemas = buildSchemaParameterMapping(contractSchema, proejctSchema, contractApiInfo,
						projectApiInfo, schemaMapping);
				newSchema.addAll(tmpNewSchemas);
			}
			 
			i++;
		} while (newSchema.size() > 0 && i < maxCount);

		return schemaMapping;
	}

	private static void buildEndpointSchemaMapping(Endpoint contractEndpoint, APIInfo contractApiInfo,
			Endpoint projectEndpoint, APIInfo projectApiInfo, Map<Schema, Schema> schemaMapping) {
		Schema contractSchema;
		Schema projectSchema;

		// build request body schema mapping
		contractSchema = getRequestBodySchema(contractEndpoint, contractApiInfo);
		if (projectEndpoint != null) {
			projectSchema = getRequestBodySchema(projectEndpoint, projectApiInfo);
			addToSchemaMap(contractSchema, projectSchema, schemaMapping);
		} else {
			addToSchemaMap(contractSchema, null, schemaMapping);
		}

		// build success response body schema mapping
		contractSchema = getResponseSchema(contractEndpoint.getSuccessResponse(), contractApiInfo);
		if (projectEndpoint != null) {
			projectSchema = getResponseSchema(projectEndpoint.getSuccessResponse(), projectApiInfo);
			addToSchemaMap(contractSchema, projectSchema, schemaMapping);
		} else {
			addToSchemaMap(contractSchema, null, schemaMapping);
		}

		// build error response body schema mapping
		if (!Util.isEmpty(contractEndpoint.getErrorResponses())) {
			for (Response response : contractEndpoint.getErrorResponses()) {
				contractSchema = getResponseSchema(response, contractApiInfo);
				int respCode = response.getCodeAsNumber();
				if (projectEndpoint != null) {
					// Error responses pair by numeric status: contract 404 pairs with the first
					// project object or enum response coded 404. A non-numeric code such as
					// 'default' parses to -1 and pairs with any non-numeric project code.
					projectSchema = getResponseSchema(projectEndpoint, respCode, projectApiInfo);
					addToSchemaMap(contractSchema, projectSchema, schemaMapping);
				} else {
					addToSchemaMap(contractSchema, null, schemaMapping);
				}
			}
		}
	}

	private static void addToSchemaMap(Schema contractSchema, Schema projectSchema,
			Map<Schema, Schema> schemaMapping) {
		// A null contract schema is never added; a null project schema is stored as the value for
		// a contract schema with no project counterpart, but never replaces a mapping already made.
		if (contractSchema != null && (projectSchema != null || schemaMapping.get(contractSchema) == null)) {
			schemaMapping.put(contractSchema, projectSchema);
		}
	}

	private static Schema getRequestBodySchema(Endpoint endpoint, APIInfo apiInfo) {
		// Takes the first REQUEST_BODY parameter typed OBJECT or ENUM and looks its schema up by
		// data type name; bodies of other types yield null.
		if (!Util.isEmpty(endpoint.getParameters())) {
			for (Parameter param : endpoint.getParameters()) {
				if (ParameterType.REQUEST_BODY.equals(param.getParamType())) {
					if (DataType.OBJECT.equals(param.getDataType()) || DataType.ENUM.equals(param.getDataType())) {
						return apiInfo.getSchema(param.getDataTypeName());
					}
				}
			}
		}
		return null;
	}

	private static Schema getResponseSchema(Response response, APIInfo apiInfo) {
		if (response != null) {
			if (DataType.OBJECT.equals(response.getDataType()) || DataType.ENUM.equals(response.getDataType()))
				return apiInfo.getSchema(response.getDataTypeName());
		}
		return null;
	}

	private static Schema getResponseSchema(Endpoint endpoint, int respCode, APIInfo apiInfo) {
		if (!Util.isEmpty(endpoint.getResponses())) {
			for (Response response : endpoint.getResponses()) {
				// Responses whose body is not OBJECT or ENUM are skipped even when their code
				// matches, so such a code pairs with null.
				if (DataType.OBJECT.equals(response.getDataType()) || DataType.ENUM.equals(response.getDataType())) {
					if (respCode == response.getCodeAsNumber()) {
						return apiInfo.getSchema(response.getDataTypeName());
					}
				}
			}
		}
		return null;
	}

	private static Set<Schema> buildSchemaParameterMapping(Schema contractSchema, Schema projectSchema,
			APIInfo contractApiInfo, APIInfo projectApiInfo, Map<Schema, Schema> schemaMapping) {
		Set<Schema> newSchemas = new HashSet<>();

		Set<Parameter> setParameters = new HashSet<>();
		if (!Util.isEmpty(contractSchema.getParameters())) {
			setParameters.addAll(contractSchema.getParameters());
		}

		// add derived class schemas as parameter
		setParameters.add(new Parameter(null, contractSchema.getDataTypeName(), contractSchema.getDataType(),
				contractSchema.getCollectionType(), null, null));
		addParentSchemas(contractSchema, setParameters);

		for (Parameter parameter : setParameters) {
			if (DataType.OBJECT.equals(parameter.getDataType()) || DataType.ENUM.equals(parameter.getDataType())) {
				Schema contractParamSchema = contractApiInfo.getSchema(parameter.getDataTypeName());
				// The project counterpart is the project-side parameter that Parameter.compareTo
				// accepts, or null when the project schema is null or nothing matches.
				Schema projectParamSchema = getObjectParameterSchema(parameter, projectSchema, projectApiInfo);
				// Contract schemas that are already keys are left alone, so pairings made earlier,
				// including those from buildEndpointSchemaMapping, are never overwritten here.
				if (!schemaMapping.containsKey(contractParamSchema)) {
					newSchemas.add(contractParamSchema);
					addToSchemaMap(contractParamSchema, projectParamSchema, schemaMapping);
				}
			}
		}
		return newSchemas;
	}

	// add parent schemas (a Java superclass, an allOf $ref) as parameters named after them, so a
	// parent maps to the parent of the same name
	private static void addParentSchemas(Schema schema, Set<Parameter> setParameters) {
		if (!Util.isEmpty(schema.getSchemaData())) {
			// String.split treats Constants.SCHEMA_NAME_DELIMITER as a regular expression; each
			// parent becomes an OBJECT parameter with no collection type.
			for (String parentName : schema.getSchemaData().split(Constants.SCHEMA_NAME_DELIMITER)) {
				setParameters.add(new Parameter(parentName, parentName, DataType.OBJECT, null, null, null));
			}
		}
	}

	private static Schema getObjectParameterSchema(Parameter parameter, Schema schema, APIInfo apiInfo) {
		if (schema == null) {
			return null;
		}

		Set<Parameter> setParameters = new HashSet<>();
		if (!Util.isEmpty(schema.getParameters())) {
			setParameters.addAll(schema.getParameters());
		}

		// add derived class schemas as parameter
		setParameters.add(new Parameter(null, schema.getDataTypeName(), schema.getDataType(), schema.getCollectionType(),
				null, null));
		addParentSchemas(schema, setParameters);

		// setParameters is a HashSet, so when several project parameters satisfy compareTo, the
		// one returned depends on hash order.
		for (Parameter param : setParameters) {
			if (DataType.OBJECT.equals(param.getDataType()) || DataType.ENUM.equals(param.getDataType())) {
				if (parameter.compareTo(param)) {
					return apiInfo.getSchema(param.getDataTypeName());
				}
			}
		}
		return null;
	}

	public static void debugAPIInfo(APIInfo apiInfo) {
		
		// Skips walking endpoints and schemas and building their strings when FINE is not enabled.
		if (logger.isLoggable(Level.FINE)) {
			apiInfo.getEndpoints().forEach(ep -> {
				logger.fine(ep.toString());
			});
			apiInfo.getSchemas().forEach(schema -> {
				logger.fine(schema.toString());
			});
		}
	}

	public static <E> Set<String> getExtendedSchemaNamesFromEndpoint(Endpoint endpoint) {
		Set<String> schemas = new HashSet<>();

		if (!Util.isEmpty(endpoint.getParameters())) {
			for (Parameter parameter : endpoint.getParameters()) {
				// Only OBJECT types are collected, not ENUM, and only direct references; the
				// schemas they name are not followed.
				if (DataType.OBJECT == parameter.getDataType()) {
					schemas.add(parameter.getDataTypeName());
				}
			}
		}

		if (!Util.isEmpty(endpoint.getResponses())) {
			for (Response response : endpoint.getResponses()) {
				if (DataType.OBJECT == response.getDataType()) {
					schemas.add(response.getDataTypeName());
				}
			}
		}
		return schemas;
	}

	public static <E> Set<String> getSchemasFromSchema(Schema schema) {
		Set<String> schemas = new HashSet<>();

		// add derived class schemas
		if (DataType.OBJECT == schema.getDataType()) {
			schemas.add(schema.getDataTypeName());
		}

		if (!Util.isEmpty(schema.getParameters())) {
			for (Parameter parameter : schema.getParameters()) {
				if (DataType.OBJECT == parameter.getDataType()) {
					schemas.add(parameter.getDataTypeName());
				}
			}
		}

		String schemaData = schema.getSchemaData();
		if (!Util.isEmpty(schemaData)) {
			// Parent names are split on '&'; for example "Base&Auditable" adds Base and Auditable.
			String[] schemaNames = schemaData.split("&");
			for (String schemaName : schemaNames) {
				schemas.add(schemaName);
			}
		}

		return schemas;
	}

}
