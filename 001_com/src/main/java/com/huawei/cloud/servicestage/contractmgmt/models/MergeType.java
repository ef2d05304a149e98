/*
 * Lists the kinds of change an EndpointMergeEntry can record.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public enum MergeType {
    NEW,
    UPDATE,
    REMOVE,
    NO_CHANGE;
}
