/*
 * After the intercepted handler method returns, takes the attribute map stored on the
 * configuration object in args[0], adds the final request URL and the HTTP method to it from that
 * object's fields, and moves the map onto the intercepted object. The attribute is cleared on the
 * configuration first, so each map is handed on only once. onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Map;

public class HttpClientHandlerInterceptor implements Interceptor{

    public Object[] onStart(Object obj, Object[] args, String className, String method) {
        return null;
    }

    public void onError(Object obj, Object[] args, Throwable throwable, String className, String method) {

    }

    public void onFinally(Object obj, Object[] args, Object result, String className, String method) {
        // Every early return leaves obj without a map, so later stages find no attribute for this
        // request.
        if (!HttpClientCollector.INSTANCE.isEnable() || args[0] == null || !(args[0] instanceof TransformAccess) || !(obj instanceof TransformAccess)) {
            return;
        }

        Object attr = ((TransformAccess)args[0]).getLopsAttribute();
        if(attr == null) {
            return;
        }
        ((TransformAccess)args[0]).setLopsAttribute(null);
        Map<String, Object> map = (Map<String, Object>)attr;

        if (!(args[0] instanceof AttributeAccess)) {
            return;
        }
        // Fields come by index in the listener's order: 0 uri, 1 method, 2 uriStr, 3 baseUrl;
        // index 1 must hold a Netty HttpMethod or the cast fails.
        Object[] objects = ((AttributeAccess)args[0]).getLopsFileds();
        String url = getRealUrl(objects);
        String httpMethod = ((HttpMethod)objects[1]).name();
        map.put("url", url);
        map.put("method", httpMethod);
        ((TransformAccess)obj).setLopsAttribute(map);
    }

    /**
     * A URI object is used whole through toString and is never joined to the base URL; a String
     * uri, or else uriStr, or else "/", goes through handleUrl.
     */
    private static String getRealUrl(Object[] objects){
        String url = null;

        Object uri = objects[0];
        if(uri == null){
            Object uriStr = objects[2];
            if(uriStr != null){
                url = (String) uriStr;
            }

            if(url == null) {
                // 没有uri时默认为“/”
                url = "/";
                url = handleUrl(objects, url);
            } else {
                url = handleUrl(objects, url);
            }
        }else if(uri instanceof URI){
            URI uri1 = (URI) uri;
            url = uri1.toString();
        }else{
            url = handleUrl(objects, (String) uri);
        }

        return url;
    }

    private static String handleUrl(Object[] objects, String url){
        // 判断baseurl是否为null.
        String baseUrl = (String) objects[3];
        if(baseUrl != null && url.startsWith("/")){
            if(baseUrl.endsWith("/")){
                baseUrl = baseUrl.substring(0, baseUrl.length()-1);
            }
            url = baseUrl + url;
        }
        return url;
    }

}
