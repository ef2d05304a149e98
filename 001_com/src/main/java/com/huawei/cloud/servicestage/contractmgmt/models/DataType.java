/*
 * Lists the data kinds a Parameter can carry; Parameter.compareTo lets ENUM stand in for STRING or
 * OBJECT.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public enum DataType {
    STRING,
    INTEGER,
    NUMBER,
    BOOLEAN,
    OBJECT,
    VOID,
    DATETIME,
    ENUM,
    FILE;
}
