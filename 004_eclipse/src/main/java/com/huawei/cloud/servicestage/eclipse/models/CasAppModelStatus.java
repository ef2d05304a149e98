/*
 * Names nine lifecycle states for an application model, from draft to deleted.
 */
package com.huawei.cloud.servicestage.eclipse.models;

public enum CasAppModelStatus {
	LOCAL_DRAFT,
	DRAFT,
	PENDING_PUBLISH, 
	NOT_DEPLOYED,
	DEPLOYED,
	PENDING_DEPRECATE,
	DEPRECATED,
	PENDING_DELETE,
	DELETED;
}
