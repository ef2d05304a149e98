package com.rendarel.apm.bootstrap.api;

/**
 * Hands boot-side code the implementations the agent core installs at start.
 */
public class APIService {

    private static volatile JsonAPI jsonApi;

    public static JsonAPI getJsonApi() {
        return jsonApi;
    }

    public static void setJsonApi(JsonAPI api) {
        jsonApi = api;
    }
}
