package com.huawei.cloud.servicestage.contractmgmt.models;

/**
 * Endpoint compares these by identity, and a null method matches only null.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    OPTIONS,
    PATCH,
    HEAD,
    TRACE;
}
