/*
 * Reads values that instrumentation exposes on Jetty client objects through AttributeAccess, each
 * taken from slot 0 of getLopsFileds(): the HTTP method of a request, and the request that belongs
 * to an exchange. The interceptors use these values to label spans and to reach the context map
 * stored on the request.
 */
package com.rendarel.apm.plugin.jettyclient12;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;

import org.eclipse.jetty.client.transport.HttpExchange;
import org.eclipse.jetty.client.transport.HttpRequest;

public class JettyClientUtils
{
    public static final Level LOG_LEVEL = Level.FINE;

    /**
     * 获取http请求方法
     */
    public static String getMethod(HttpRequest request)
    {
        // Falls back to "GET" when the request does not implement AttributeAccess or slot 0 is
        // null.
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

    public static HttpRequest getRequest(HttpExchange exchange)
    {
        // Returns null when the exchange lacks AttributeAccess or slot 0 is not an HttpRequest, so
        // callers must check the result.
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
