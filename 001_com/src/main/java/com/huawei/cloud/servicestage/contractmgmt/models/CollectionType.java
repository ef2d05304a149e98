/*
 * Lists the two collection shapes a Parameter's value can take: list or map.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public enum CollectionType {
    LIST,
    MAP;
}
