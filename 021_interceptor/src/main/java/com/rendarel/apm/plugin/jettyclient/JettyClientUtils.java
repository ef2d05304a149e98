/*
 * Reads values that the agent stores on instrumented Jetty client objects through AttributeAccess,
 * and falls back to a default when an object holds none.
 */
package com.rendarel.apm.plugin.jettyclient;

import com.rendarel.apm.bootstrap.AttributeAccess;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.client.HttpRequest;

public class JettyClientUtils
{
    /**
     * Returns the toString of the request's first stored field, or GET when the request is not
     * instrumented or that field is null.
     */
    public static String getMethod(HttpRequest request)
    {
        String res = "GET";
        if (request instanceof AttributeAccess)
        {
            Object method = ((AttributeAccess) request).getLopsFileds()[0];
            if (method != null)
            {
                res = method.toString();
            }
        }
        return res;
    }

    /**
     * Returns null unless the exchange is instrumented and its first stored field holds an
     * HttpRequest.
     */
    public static HttpRequest getRequest(HttpExchange exchange)
    {
        HttpRequest res = null;
        if (exchange instanceof AttributeAccess)
        {
            Object request = ((AttributeAccess) exchange).getLopsFileds()[0];
            if (request instanceof HttpRequest)
            {
                res = (HttpRequest) request;
            }
        }
        return res;
    }

}
