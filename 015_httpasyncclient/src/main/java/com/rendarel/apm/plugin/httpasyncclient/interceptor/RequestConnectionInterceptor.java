/*
 * Starts tracing for an async HTTP request when the client begins requesting a connection. onStart
 * reads the request wrapper and the route from the target's first two exposed fields and builds
 * the full URL and the method. It opens the request in the Elasticsearch collector when the call
 * comes from the Elasticsearch client, or in the generic HTTP collector otherwise, and starts a
 * client span tagged with URL and method. The resulting map holds the span under "spanevent" and
 * the URL under "url", and it is stored on the target. GenerateRequestInterceptor reads the span
 * from that map to build headers, and the cancel and failure interceptors use it to close the
 * request and report the span.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.HttpAsyncClientUtils;
import com.rendarel.apm.plugin.httpasyncclient.PoolInfoUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import io.opentelemetry.api.trace.Span;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.routing.HttpRoute;

public class RequestConnectionInterceptor implements Interceptor {

    private static final String HTTP_METHOD = "httpMethod";

    @SuppressWarnings("unchecked")
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // Index 0 of the exposed fields holds the request wrapper and index 1 holds the
                // route, each inside an AtomicReference; an empty reference throws here, the catch
                // logs it, and no map is stored on the target.
                AtomicReference<HttpRequestWrapper> requestWrapperAtomic =
                    (AtomicReference<HttpRequestWrapper>) ((AttributeAccess) target).getLopsFileds()[0];
                AtomicReference<HttpRoute> httpRoute =
                    (AtomicReference<HttpRoute>) ((AttributeAccess) target).getLopsFileds()[1];

                HttpRoute httpRouteObj = httpRoute.get();
                HttpRequestWrapper requestWrapper = requestWrapperAtomic.get();
                HttpHost httpHost = httpRouteObj.getTargetHost();
                // The original request, not the wrapper, supplies the request line, so the URI and
                // method are the ones the caller passed in.
                HttpRequest request = requestWrapper.getOriginal();
                RequestLine requestLine = request.getRequestLine();
                String hostUri = httpHost.toURI();
                String url = requestLine.getUri();
                if (url.startsWith("/")) { // 保证路径的完整性
                    url = httpHost + url;
                }
                String method = requestLine.getMethod();

                Map<String, Object> objectMap;
                // The Elasticsearch branch passes the HttpHost itself and the cluster nodes as
                // ordered by EsUtils, whereas the generic branch receives the host as a URI
                // string.
                if (HttpAsyncClientUtils.isInEsBeforeCall(target)) {
                    String esNodes = EsUtils.getOrderedEsNodes(HttpAsyncClientUtils.getEsClusterNodes(target));
                    objectMap =
                        EsRestClientCollector.httpclientOnStartAsync(httpHost, url, method, esNodes,
                            HttpClientType.Httpasyncclient4.name());
                } else {
                    objectMap =
                        HttpClientCollector.onStartAsync(hostUri, url, method, HttpClientType.Httpasyncclient4.name());
                }
                SpanEvent spanEvent =
                    TraceCollector.onStart(className, methodName, HttpClientType.Httpasyncclient4.name(), method,
                        OtelSpanKind.CLIENT.name());
                // The URL goes into the map whether or not a span was started.
                objectMap.put("url", url);
                if (spanEvent != null) {
                    objectMap.put("spanevent", spanEvent);
                    spanEvent.addTag("url", url);
                    spanEvent.addTag(HTTP_METHOD, method);
                    // Pool info is added here with true, while the cancel and failure interceptors
                    // call the same method with false.
                    if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
                        PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, target, true);
                    }

                    // The same method and URL are also set as OpenTelemetry attributes on the
                    // span's OpenTelemetry counterpart.
                    Span span = spanEvent.getOtelSpan();
                    TraceCollector.addOtelAttribute(span, "http.method", method);
                    TraceCollector.addOtelAttribute(span, "http.url", url);
                }

                // Only a TransformAccess target can hold the map; for any other target the map is
                // dropped.
                if (target instanceof TransformAccess) {
                    ((TransformAccess) target).setLopsAttribute(objectMap);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // Pairs with the TraceCollector.onStart call above; the span itself stays in the
                // target's map, so the cancel or failure interceptors can report it later.
                TraceCollector.onFinally(false);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
