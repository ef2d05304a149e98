// Stand-in for the console framework's router entity of the same name (not obtainable): the path
// prefix of a backend service, or, without one, the domains it serves.
package com.huawei.console.service.context.entity;

public class Router {

    private final String router;

    private final String serviceDomain;

    private final String serviceId;

    private final String serviceName;

    public Router(String router, String serviceDomain, String serviceId, String serviceName) {
        this.router = router;
        this.serviceDomain = serviceDomain;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
    }

    public String getRouter() {
        return router;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
