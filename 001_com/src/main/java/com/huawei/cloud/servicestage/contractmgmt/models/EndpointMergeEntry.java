/*
 * Pairs an original endpoint with a new one and the MergeType describing the change between them,
 * plus an apply flag. toString prints both endpoints in full through Endpoint.toString, so it can
 * be long.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public class EndpointMergeEntry {
    private Endpoint originalEndpoint;

    private Endpoint newEndpoint;

    private MergeType mergeType;

    /**
     * Starts true for every new entry and changes only through setApply.
     */
    private boolean apply = true;

    public EndpointMergeEntry(Endpoint originalEndpoint, Endpoint newEndpoint,
            MergeType mergeType) {
        super();
        this.originalEndpoint = originalEndpoint;
        this.newEndpoint = newEndpoint;
        this.mergeType = mergeType;
    }

    public Endpoint getOriginalEndpoint() {
        return this.originalEndpoint;
    }

    public void setOriginalEndpoint(Endpoint originalEndpoint) {
        this.originalEndpoint = originalEndpoint;
    }

    public Endpoint getNewEndpoint() {
        return this.newEndpoint;
    }

    public void setNewEndpoint(Endpoint newEndpoint) {
        this.newEndpoint = newEndpoint;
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
        return "EndpointMergeEntry [originalEndpoint=" + this.originalEndpoint + ", newEndpoint=" + this.newEndpoint
                + ", mergeType=" + this.mergeType + ", apply=" + this.apply + "]";
    }
}
