/*
 * Operations every processor returned by APIInfoUtil.getAPIProcessor supports. read returns an
 * APIInfo for a project directory, and write takes sets of endpoints and schemas. The add, update
 * and remove methods each take model objects and return an Endpoint or Schema. Every method may
 * throw ProcessorException.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors;

import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;

import java.io.File;
import java.util.Set;

/**
 * API Processor interface responsible for scanning the project code for all the
 * API Endpoints and the models associated with it
 */
public interface IAPIProcessor {
	APIInfo read(File projectDirectory) throws ProcessorException;

	void write(Set<Endpoint> endpoints, Set<Schema> schemas) throws ProcessorException;

	Endpoint updateEndpoint(Endpoint originalEndpoint, Endpoint newEndpoint) throws ProcessorException;

	Endpoint addEndpoint(Endpoint endpoint) throws ProcessorException;

	Endpoint removeEndpoint(Endpoint endpoint) throws ProcessorException;

	Schema updateSchema(Schema schema, Schema newSchema) throws ProcessorException;

	Schema addSchema(Schema schema) throws ProcessorException;

	Schema removeSchema(Schema schema) throws ProcessorException;
}
