/*
 * Holds the outcome of a merge as two sets: endpoint entries and schema entries. The constructor
 * takes the endpoint set first and the schema set second, the reverse of the field order. It
 * stores both references as given, so later changes to the caller's sets show through the getters.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

import java.util.Set;

public class MergeResults {
    private Set<SchemaMergeEntry> schemaMergeResults;

    private Set<EndpointMergeEntry> endpointMergeResults;

    public MergeResults(Set<EndpointMergeEntry> endpointMergeResults, Set<SchemaMergeEntry> schemaMergeResults) {
        this.endpointMergeResults = endpointMergeResults;
        this.schemaMergeResults = schemaMergeResults;
    }

    public Set<SchemaMergeEntry> getSchemaMergeResults() {
        return this.schemaMergeResults;
    }

    public void setSchemaMergeResults(Set<SchemaMergeEntry> schemaMergeResults) {
        this.schemaMergeResults = schemaMergeResults;
    }

    public Set<EndpointMergeEntry> getEndpointMergeResults() {
        return this.endpointMergeResults;
    }

    public void setEndpointMergeResults(Set<EndpointMergeEntry> endpointMergeResults) {
        this.endpointMergeResults = endpointMergeResults;
    }
}
