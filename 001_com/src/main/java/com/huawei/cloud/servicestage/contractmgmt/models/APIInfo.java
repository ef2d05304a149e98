package com.huawei.cloud.servicestage.contractmgmt.models;

import java.util.Set;

/**
 * The endpoints and schemas of one project or of a set of contracts. Lookups iterate the sets,
 * because endpoints and schemas may change after they were added and their hash with them.
 */
public class APIInfo {
    private Set<Endpoint> endpoints;

    private Set<Schema> schemas;

    /**
     * The sets are kept as passed.
     */
    public APIInfo(Set<Endpoint> endpoints, Set<Schema> schemas) {
        this.endpoints = endpoints;
        this.schemas = schemas;
    }

    public Set<Endpoint> getEndpoints() {
        return this.endpoints;
    }

    public Set<Schema> getSchemas() {
        return this.schemas;
    }

    /**
     * The first schema with this name, or null.
     */
    public Schema getSchema(String name) {
        if (name == null) {
            return null;
        }

        for (Schema schema : this.schemas) {
            if (name.equals(schema.getName())) {
                return schema;
            }
        }

        return null;
    }

    /**
     * The first endpoint with this absolute path and HTTP method, or null.
     */
    public Endpoint getEndpointByPathAndMethod(String absolutePath, HttpMethod httpMethod) {
        for (Endpoint endpoint : this.endpoints) {
            if (endpoint.getAbsolutePath().equals(absolutePath) && endpoint.getHttpMethod() == httpMethod) {
                return endpoint;
            }
        }

        return null;
    }

    /**
     * The first endpoint with this absolute path, whatever its method, or null.
     */
    public Endpoint getEndpointByPath(String absolutePath) {
        for (Endpoint endpoint : this.endpoints) {
            if (endpoint.getAbsolutePath().equals(absolutePath)) {
                return endpoint;
            }
        }

        return null;
    }
}
