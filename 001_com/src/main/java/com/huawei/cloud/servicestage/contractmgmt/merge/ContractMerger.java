package com.huawei.cloud.servicestage.contractmgmt.merge;

import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.EndpointMergeEntry;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeResults;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeType;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.models.SchemaMergeEntry;
import com.huawei.cloud.servicestage.contractmgmt.processors.APIInfoUtil;
import com.huawei.cloud.servicestage.contractmgmt.processors.IAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.processors.openapi.OpenAPIProcessor;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ContractMerger
{
	private static Logger logger = Logger.getLogger(ContractMerger.class.getName());
	/**
	 * Set by each merge call and reused by the helpers and by write, so write applies changes
	 * through the processor of the most recent merge; an early return on null arguments leaves the
	 * previous processor in place.
	 */
	private static IAPIProcessor apiProcessor = null;
	
	/**
	 * Returns null when either path is null or no processor matches the project directory.
	 */
	public static MergeResults merge(String projectDir, String contractDir )
			throws ProcessorException
	{
		logger.info("** Contract Merge ** Source Project: " + projectDir);
		logger.info("** Contract Merge ** Contract Directory: " + contractDir);	
		
		if (projectDir == null || contractDir == null)
			return null;
		
		//Locate the API Processor based on the project type
		apiProcessor = APIInfoUtil.getAPIProcessor(new File(projectDir));
		if (apiProcessor == null)
			return null;

		//Create API Info from project
		APIInfo projectAPIInfo =  apiProcessor.read(new File(projectDir));
		
		//Create API Info from contract
		OpenAPIProcessor openAPIProcessor = new OpenAPIProcessor();
		APIInfo contractAPIInfo = openAPIProcessor.read(new File(contractDir));
		
		return doMerge(projectDir, projectAPIInfo, contractAPIInfo);
		
	}
	
	private static MergeResults doMerge(String projectDir, APIInfo projectAPIInfo, APIInfo contractAPIInfo) 
			throws ProcessorException
	{
		// Either reader may yield no API info; the caller then gets null rather than empty
		// results.
		if (projectAPIInfo == null || contractAPIInfo == null)
		{
			logger.info("Either the project API info or the contract API info is null. Returning MergeResults as null.");
			return null;
		}
			
		//Associate project schemas to contract schemas (for each contract schema, find a compatible project schema)
		
		Map<Schema, Schema> schemaMapping = APIInfoUtil.buildSchemaMapping(contractAPIInfo, projectAPIInfo);

		Set<EndpointMergeEntry> setMergeEndpoints = mergeEndpoints(projectDir, projectAPIInfo, contractAPIInfo);
		
		Set<SchemaMergeEntry> setMergeSchemas = mergeSchemas(contractAPIInfo, schemaMapping, projectAPIInfo, projectDir);
		
		return new MergeResults(setMergeEndpoints, setMergeSchemas);
	}
	

	/**
	 * Reads every contract file into one combined API info. Files whose read returns null are
	 * skipped, and endpoints or schemas that are equal across files collapse in the sets.
	 */
	public static MergeResults merge(String projectDir, String[] contracts )
			throws ProcessorException
	{
		logger.info("** Contract Merge ** Source Project: " + projectDir);	
		
		if (projectDir == null || contracts == null)
			return null;
		
		//Locate the API Processor based on the project type
		apiProcessor = APIInfoUtil.getAPIProcessor(new File(projectDir));
		if (apiProcessor == null)
			return null;

		//Create API Info from project
		APIInfo projectAPIInfo =  apiProcessor.read(new File(projectDir));
		
		//Create API Info from the contracts
		OpenAPIProcessor openAPIProcessor = new OpenAPIProcessor();
		Set<Endpoint> contractEPs = new HashSet <Endpoint>();
		Set<Schema> contractSchemas = new HashSet<Schema>();
		
		for (String contract : contracts)
		{
			logger.info("** Contract Merge ** Contract File: " + contract);
			APIInfo tmpAPIInfo = openAPIProcessor.read(new File(contract));
			if (tmpAPIInfo != null)
			{
				contractEPs.addAll(tmpAPIInfo.getEndpoints());
				contractSchemas.addAll(tmpAPIInfo.getSchemas());
			}
		}
		
		APIInfo contractAPIInfo = new APIInfo(contractEPs, contractSchemas);
		
		return doMerge(projectDir, projectAPIInfo, contractAPIInfo);
		
	}
		
	private static Set<EndpointMergeEntry> mergeEndpoints(String projectDir, APIInfo projectAPIInfo, APIInfo contractAPIInfo) 
			throws ProcessorException
	{
		Set<EndpointMergeEntry> setMergeEndpoints = new HashSet<EndpointMergeEntry>();
		//Process each of the endpoints in the contract ... 
		for (Endpoint contractEP : contractAPIInfo.getEndpoints())
		{
			// The guard keeps toString from running when FINE logging is off.
			if (logger.isLoggable(Level.FINE))
				logger.fine("Merging Contract Endpoint: " + contractEP.toString());
			
			//First of all, see if we have the same endpoint directly? Match on Path + Method
			Endpoint foundEndpoint = projectAPIInfo.getEndpointByPathAndMethod(contractEP.getAbsolutePath(), contractEP.getHttpMethod());
			
			//Didn't find the Endpoint
			if (foundEndpoint == null)
			{
				// Fallback match on path alone. If the path exists under another HTTP method, the
				// new endpoint shares that endpoint's file; otherwise getNewEndpoint creates a
				// file under the project directory.
				foundEndpoint = projectAPIInfo.getEndpointByPath(contractEP.getAbsolutePath());
				setMergeEndpoints.add(getNewEndpoint(foundEndpoint, projectDir, contractEP));
			}
			else
				setMergeEndpoints.add(getUpdatedEndpoint (contractEP, foundEndpoint));
		} //end for each endpoint in contract
		
		// Looking for endpoints that are in the project but not in the Contract ... and mark them for removal
		for (Endpoint projectEP : projectAPIInfo.getEndpoints())
		{
			EndpointMergeEntry mergeEntry = getRemovedEndpoint(contractAPIInfo, projectEP);
			if ( mergeEntry != null )
				setMergeEndpoints.add(mergeEntry);
				
		} //end for each endpoint in project
		
		return setMergeEndpoints;
	}

	/**
	 * foundEndpoint is null when no project endpoint has the contract path.
	 */
	private static EndpointMergeEntry getNewEndpoint(Endpoint foundEndpoint,
			String projectDir, Endpoint contractEP) 
			throws ProcessorException
	{
		if ( foundEndpoint == null)
		{
			Endpoint newEndpoint = apiProcessor.addEndpoint(contractEP);
			// The processor's file path is joined to the project directory, so "a/B.java" becomes
			// projectDir + separator + "a/B.java".
			File newFile = new File(projectDir + File.separator + newEndpoint.getFile().getPath());
			newEndpoint.setFile(newFile);
			EndpointMergeEntry mergeEndpoint = new EndpointMergeEntry(null, newEndpoint, MergeType.NEW);
			if (logger.isLoggable(Level.FINE))
				logger.fine("Creating a new Endpoint in project: " + newEndpoint.toString());
			return mergeEndpoint;
		}
		
		//An endpoint with the same path exists ... place the new endpoint in its file
		Endpoint newEndpoint = apiProcessor.addEndpoint(contractEP);
		newEndpoint.setFile(foundEndpoint.getFile());
		EndpointMergeEntry mergeEndpoint = new EndpointMergeEntry(null, newEndpoint, MergeType.NEW);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Creating a new Endpoint in project: " + newEndpoint.toString());
		return mergeEndpoint;
	}

	private static EndpointMergeEntry getUpdatedEndpoint(Endpoint contractEP, Endpoint foundEndpoint) 
			throws ProcessorException
	{
		//Check if we are still compatible
		if (contractEP.compareTo(foundEndpoint))
		{
			EndpointMergeEntry mergeEndpoint = new EndpointMergeEntry(foundEndpoint, foundEndpoint, MergeType.NO_CHANGE);
			if (logger.isLoggable(Level.FINE))
				logger.fine("No Change. Found compatible Endpoint in project: " + foundEndpoint.toString());
			return mergeEndpoint;
		}
		
		//Update the project endpoint based on the contract endpoint
		Endpoint updatedEndpoint = apiProcessor.updateEndpoint(foundEndpoint, contractEP);
		EndpointMergeEntry mergeEndpoint = new EndpointMergeEntry(foundEndpoint, updatedEndpoint, MergeType.UPDATE);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Update existing Endpoint in project : " + foundEndpoint.toString() + " to: " + updatedEndpoint.toString());
		return mergeEndpoint;
	}

	private static EndpointMergeEntry getRemovedEndpoint(APIInfo contractAPIInfo, Endpoint projectEP) 
			throws ProcessorException
	{
		if (contractAPIInfo.getEndpointByPathAndMethod(projectEP.getAbsolutePath(), projectEP.getHttpMethod()) == null)
		{
			Endpoint removedEndpoint = apiProcessor.removeEndpoint(projectEP);
			EndpointMergeEntry mergeEndpoint = new EndpointMergeEntry(projectEP, 
					removedEndpoint, MergeType.REMOVE);
			if (logger.isLoggable(Level.FINE))
				logger.fine("Remove existing Endpoint from project: " + projectEP.toString());
			return mergeEndpoint;
		}
		
		//We found a match ... no merge entry required
		return null;
	}

	private static Set<SchemaMergeEntry> mergeSchemas (APIInfo contractAPIInfo, Map<Schema, Schema> schemaMapping, 
			APIInfo projectAPIInfo, String projectDir) 
			throws ProcessorException
	{
		Set<SchemaMergeEntry> setMergeSchemas = new HashSet<SchemaMergeEntry>();
		SchemaMergeEntry mergeEntry = null;
		for (Schema contractSchema : contractAPIInfo.getSchemas())
		{
			//Enums are not merged
			if (DataType.ENUM.equals(contractSchema.getDataType()))
				continue;
	
			if (logger.isLoggable(Level.FINE))
				logger.fine("Merging Contract Schema: " + contractSchema.toString());
			
			// No mapped project schema means the contract schema is added as a new schema.
			Schema foundSchema = schemaMapping.get(contractSchema);
			if (foundSchema == null)
			{
				mergeEntry = getNewSchema(contractSchema, projectDir);
				setMergeSchemas.add(mergeEntry);
				continue;
			}	
						
			//Check if we have an exact match (no updates required)
			mergeEntry = getUpdatedSchema(foundSchema, contractSchema);
			setMergeSchemas.add(mergeEntry);
			
		} //end for each contract schema
		
		//read through the project schemas and find those not used by the Contract ... and mark for removal
		for (Schema projectSchema : projectAPIInfo.getSchemas())
		{
			mergeEntry = getRemovedSchema(projectSchema, schemaMapping);
			if (mergeEntry != null)
				setMergeSchemas.add(mergeEntry);
		} //end for each project schema
		
		return setMergeSchemas;
	}
	
	private static SchemaMergeEntry getNewSchema (Schema contractSchema, String projectDir) 
			throws ProcessorException
	{
		Schema newSchema = apiProcessor.addSchema(contractSchema);
		// Same joining as for new endpoints: the processor's path is made relative to the project
		// directory.
		File newFile = new File(projectDir + File.separator + newSchema.getFile().getPath());
		newSchema.setFile(newFile);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Adding new Schema to project: " + newSchema.toString());
		return new SchemaMergeEntry(null, newSchema, MergeType.NEW);
	}
	
	
	private static SchemaMergeEntry getUpdatedSchema(Schema foundSchema, Schema contractSchema) 
			throws ProcessorException
	{
		if (contractSchema.compareTo(foundSchema) == true)
		{	
			if (logger.isLoggable(Level.FINE))
				logger.fine("No change. Found existing Schema from project: " + foundSchema.toString());
			return new SchemaMergeEntry(foundSchema, foundSchema, MergeType.NO_CHANGE);
		}
			
		Schema updatedSchema = apiProcessor.updateSchema(foundSchema, contractSchema);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Updating existing Schema from project: " + foundSchema.toString() + " to: " + updatedSchema.toString());
		return new  SchemaMergeEntry(foundSchema, updatedSchema, MergeType.UPDATE);
	}
	
	private static SchemaMergeEntry getRemovedSchema(Schema projectSchema, Map<Schema, Schema> schemaMapping) 
			throws ProcessorException
	{
		// Checks the mapping's values, not its keys: a project schema is kept only if some
		// contract schema maps to it. values().contains scans the whole map for each project
		// schema.
		if (!schemaMapping.values().contains(projectSchema))
		{
			Schema removedSchema = apiProcessor.removeSchema(projectSchema);
			if (logger.isLoggable(Level.FINE))
				logger.fine("Removing existing Schema from project: " + projectSchema.toString());
			return new SchemaMergeEntry(projectSchema, removedSchema, MergeType.REMOVE);
		}
		
		//If we found it ... then it was already added ... no entry necessary
		return null;
	}
	
	/**
	 * Uses the processor left by the last merge, so merge must run first. Entries not marked to
	 * apply and NO_CHANGE entries are dropped. REMOVE entries pass on whatever removeEndpoint or
	 * removeSchema returned, and equal results collapse in the sets.
	 */
	public static void write(MergeResults mergeResults) 
			throws ProcessorException
	{
		//Obtain the list of endpoints that are to applied to the project
		Set<Endpoint> endpoints = mergeResults
				.getEndpointMergeResults()
				.stream()
				.filter(endpoint -> (endpoint.isApply() && !endpoint.getMergeType().equals(MergeType.NO_CHANGE)))
				.map(endpoint -> endpoint.getNewEndpoint())
				.collect(Collectors.toSet());
				
		//Obtain the list of schemas that are to applied to the project
		Set<Schema> schemas = mergeResults
				.getSchemaMergeResults()
				.stream()
				.filter(schema -> (schema.isApply() && !schema.getMergeType().equals(MergeType.NO_CHANGE)))
				.map(schema -> schema.getNewSchema())
				.collect(Collectors.toSet());
				
		apiProcessor.write(endpoints, schemas);
	}
}
