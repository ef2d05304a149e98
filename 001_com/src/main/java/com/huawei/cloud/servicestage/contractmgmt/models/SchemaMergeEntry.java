/*
 * Pairs an original schema with a new one under a MergeType and carries an apply flag; the class
 * only stores these values behind getters and setters.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

/**
 * Model representing SchemaMergeEntry
 * 
 */
public class SchemaMergeEntry {

	private Schema originalSchema;
	private Schema newSchema;
	private MergeType mergeType;
	private boolean apply;

	public SchemaMergeEntry(Schema originalSchema, Schema newSchema, MergeType mergeType) {
		super();
		// Every new entry starts with apply true; setApply(false) is the only way to clear it.
		this.apply = true;
		this.originalSchema = originalSchema;
		this.newSchema = newSchema;
		this.mergeType = mergeType;
	}

	public Schema getOriginalSchema() {
		return this.originalSchema;
	}

	public void setOriginalSchema(Schema originalSchema) {
		this.originalSchema = originalSchema;
	}

	public Schema getNewSchema() {
		return this.newSchema;
	}

	public void setNewSchema(Schema newSchema) {
		this.newSchema = newSchema;
	}

	public MergeType getMergeType() {
		return this.mergeType;
	}

	public void setMergeType(MergeType mergeType) {
		this.mergeType = mergeType;
	}

	public boolean isApply() {
		return this.apply;
	}

	public void setApply(boolean apply) {
		this.apply = apply;
	}

	@Override
	public String toString() {
		return "SchemaMergeEntry [originalSchema=" + originalSchema + ", newSchema=" + newSchema + ", mergeType="
				+ mergeType + ", apply=" + apply + "]";
	}
}
