/*
 * Checks a local project against an OpenAPI contract by reading both into APIInfo: the project
 * through the processor APIInfoUtil picks for its directory, the contract through
 * OpenAPIProcessor. Contract endpoints are looked up in the project by path and HTTP method.
 * Contract schemas are paired with project schemas through a mapping built once and handed to the
 * schema check. Each mismatch is logged at severe level and checking continues, so a single run
 * reports every mismatch before returning false.
 */
package com.huawei.cloud.servicestage.contractmgmt.validation;

import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.processors.APIInfoUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.IAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.openapi.OpenAPIProcessor;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Implementation of Contract Validator API. Clients can validate the
 * project code by checking the Service contract.
 *
 */
public class ContractValidator {
  private static Logger logger = Logger.getLogger(ContractValidator.class.getName());

  /**
   * validate the local endpoints and schemas definition with contract
   * 
   * @param localProjectPath local project need to validate
   * @param contractFilePath contract file need to validate
   * @return true if all contract endpoints and schemas match the project
   * @throws ProcessorException if the project or contract cannot be read
   */
  public boolean validate(String localProjectPath, String contractFilePath) throws ProcessorException {
    logger.info(
            "** Contract Validation ** Source Project: " + localProjectPath + " \n** Contract Validation ** Contract Directory: " + contractFilePath);
    // Check input for null
    if (localProjectPath == null || contractFilePath == null) {
      // Null paths give false before any file is read.
      return false;
    }

    // Starts true and is only ever cleared, so a failure in either check makes the whole result
    // false.
    boolean result = true;

    IAPIProcessor apiProcessor = APIInfoUtil.getAPIProcessor(new File(localProjectPath));
    if (apiProcessor == null) {
      // No processor recognised the project directory, so there is nothing to compare against.
      return false;
    }
    // Read project endpoint and schema to APIInfo
    APIInfo sourceProjectAPIInfo = apiProcessor.read(new File(localProjectPath));
    OpenAPIProcessor openAPIProcessor = new OpenAPIProcessor();
    // Read contracts endpoint and schema to APIInfo
    APIInfo contractAPIInfo = openAPIProcessor.read(new File(contractFilePath));

    // The guard keeps the full APIInfo dump from running unless FINE logging is enabled.
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Contract Endpoints and Schemas:");
      APIInfoUtil.debugAPIInfo(contractAPIInfo);
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Project Endpoints and Schemas:");
      APIInfoUtil.debugAPIInfo(sourceProjectAPIInfo);
    }

    // Only the keys of this mapping are checked in validateSchemas, and a key whose value is null
    // fails there.
    Map<Schema, Schema> schemaMapping = APIInfoUtil.buildSchemaMapping(contractAPIInfo, sourceProjectAPIInfo);

    // Validate all Endpoints in Contracts
    if (!validateEndpoints(contractAPIInfo, sourceProjectAPIInfo)) {
      result = false;
    }
    // Validate all Schemas in Contracts
    if (!validateSchemas(contractAPIInfo, sourceProjectAPIInfo, schemaMapping)) {
      result = false;
    }

    return result;
  }

  /**
   * Only contract endpoints are iterated, so project endpoints that the contract lacks are not
   * reported.
   */
  private boolean validateEndpoints(APIInfo contractAPIInfo, APIInfo projectApiInfo) {

    boolean result = true;

    for (Endpoint contractEP : contractAPIInfo.getEndpoints()) {

      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Validating Contract Endpoint: " + contractEP.toString());
      }

      Endpoint projectEP = projectApiInfo.getEndpointByPathAndMethod(contractEP.getAbsolutePath(),
              contractEP.getHttpMethod());
      // A missing project endpoint and a compareTo result of false both count as a mismatch.
      if (projectEP == null || contractEP.compareTo(projectEP) == false) {
        result = false;
        logger.severe(String.join(" ", "Contract Endpoint is:", printObject(contractEP), "\n"));
        // printObject lets this log line show a null project endpoint as "null" instead of calling
        // toString on it.
        logger.severe(String.join(" ", "Project Endpoint is:", printObject(projectEP), "\n"));
        logger.severe(String.join(" ", "Contract Endpoint: ", contractEP.getAbsolutePath(),
                contractEP.getHttpMethod().name(), "is not matched.", "\n"));
      }
      else {
        logger.info(String.join(" ", "Contract Endpoint: ", contractEP.getAbsolutePath(),
                contractEP.getHttpMethod().name(), "is matched.", "\n"));
      }
    }

    return result;

  }

  private boolean validateSchemas(APIInfo contractAPIInfo, APIInfo projectApiInfo,
                                  Map<Schema, Schema> schemaMapping) {
    boolean result = true;
    // The schemas checked are the mapping's keys rather than a list read from either APIInfo.
    for (Schema contractSchema : schemaMapping.keySet()) {

      // Enum schemas are skipped, so they can never fail validation.
      if (DataType.ENUM.equals(contractSchema.getDataType())) {
        continue;
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Validating Contract Schema: " + contractSchema.toString());
      }

      Schema projectSchema = schemaMapping.get(contractSchema);
      if (projectSchema == null || contractSchema.compareTo(projectSchema) == false) {
        result = false;
        logger.severe(String.join(" ", "Contract Schema is:", printObject(contractSchema), "\n"));
        logger.severe(String.join(" ", "Project Schema is:", printObject(projectSchema), "\n"));
        logger.severe(String.join(" ", "Contract Schema: ", contractSchema.getName(), "is not matched.", "\n"));
      }
      else {
        logger.info(String.join(" ", "Contract Schema: ", contractSchema.getName(), "is matched.", "\n"));
      }
    }

    return result;
  }

  /**
   * Returns the text "null" for a null object and otherwise its toString, for use in log messages.
   */
  private static String printObject(Object obj) {

    return obj == null ? "null" : obj.toString();
  }

}
