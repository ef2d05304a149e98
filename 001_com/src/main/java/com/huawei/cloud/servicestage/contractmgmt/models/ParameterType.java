/*
 * Lists where a Parameter sits in a request; compareTo treats QUERY and REQUEST_BODY alike.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public enum ParameterType {
    QUERY,
    PATH,
    REQUEST_BODY,
    HEADER,
    COOKIE,
    SCHEMA;
}
