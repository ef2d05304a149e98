/*
 * Binds each public static String field to the property with the same key when the class first
 * loads, so wizard pages read their labels and error texts as plain fields. NLS does the loading
 * by reflection over the declared fields, and the private constructor keeps the class from being
 * instantiated.
 */
package com.huawei.cloud.servicestage.eclipse.common;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the application-configuration wizard, from "messages.properties" beside this class.
 */
public class Resources extends NLS {
	/**
	 * NLS resolves this dotted base name through the class path, so renaming or moving the
	 * properties file breaks the lookup for every field below.
	 */
	private static final String BUNDLE_NAME = "com.huawei.cloud.servicestage.eclipse.common.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a property key exactly and stay public, static and non-final. NLS
	 * fills a field whose key is missing with a "missing message" placeholder and logs a warning,
	 * rather than leaving it null.
	 */
	public static String WIZARD_APP_PAGE_APP_CATEGORY;
	public static String WIZARD_APP_PAGE_APP_CLUSTER;
	public static String WIZARD_APP_PAGE_APP_CLUSTER_ERROR;
	public static String WIZARD_APP_PAGE_APP_CLUSTER_NAMESPACE;
	public static String WIZARD_APP_PAGE_APP_CLUSTER_NAMESPACE_ERROR;
	public static String WIZARD_APP_PAGE_APP_DESCRIPTION;
	public static String WIZARD_APP_PAGE_APP_DISPLAY_NAME;
	public static String WIZARD_APP_PAGE_APP_ELB;
	public static String WIZARD_APP_PAGE_APP_ELB_ERROR;
	public static String WIZARD_APP_PAGE_APP_NAME;
	public static String WIZARD_APP_PAGE_APP_REPLICAS;
	public static String WIZARD_APP_PAGE_APP_SIZE;
	public static String WIZARD_APP_PAGE_APP_SIZE_ERROR;
	public static String WIZARD_APP_PAGE_APP_SUBNET;
	public static String WIZARD_APP_PAGE_APP_TYPE;
	public static String WIZARD_APP_PAGE_APP_TYPE_ERROR;
	public static String WIZARD_APP_PAGE_APP_VERSION;
	public static String WIZARD_APP_PAGE_APP_VPC;
	public static String WIZARD_APP_PAGE_APP_VPC_ERROR;
	public static String WIZARD_APP_PAGE_DESCRIPTION;
	public static String WIZARD_APP_PAGE_PORT;
	public static String WIZARD_APP_PAGE_SERVICE_INSTANCE_ID;
	public static String WIZARD_APP_PAGE_TITLE;
	public static String WIZARD_EXT_PARAMS_PAGE_DESCRIPTION;
	public static String WIZARD_EXT_PARAMS_PAGE_TITLE;
	public static String WIZARD_SERVICES_PAGE_DCS_ERROR;
	public static String WIZARD_SERVICES_PAGE_DCS_GROUP_NAME;
	public static String WIZARD_SERVICES_PAGE_DCS_INSTANCE;
	public static String WIZARD_SERVICES_PAGE_DCS_PASSWORD;
	public static String WIZARD_SERVICES_PAGE_DESCRIPTION;
	public static String WIZARD_SERVICES_PAGE_RDS_CONNECTION_TYPE;
	public static String WIZARD_SERVICES_PAGE_RDS_DB_NAME;
	public static String WIZARD_SERVICES_PAGE_RDS_DB_PASSWORD;
	public static String WIZARD_SERVICES_PAGE_RDS_DB_USER;
	public static String WIZARD_SERVICES_PAGE_RDS_ERROR;
	public static String WIZARD_SERVICES_PAGE_RDS_GROUP_NAME;
	public static String WIZARD_SERVICES_PAGE_RDS_INSTANCE;
	public static String WIZARD_SERVICES_PAGE_TITLE;
	public static String WIZARD_SRC_PAGE_SWR_NAMESPACE;
	public static String WIZARD_SRC_PAGE_SWR_REPO;

	static {
		// Sitting in the static initializer, this runs before any field of the class can be read,
		// so callers never see an unloaded field.
		NLS.initializeMessages(BUNDLE_NAME, Resources.class);
	}

	private Resources() {
	}
}
