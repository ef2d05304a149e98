/*
 * Captures text written to a response so it can be attached to the current trace as response body
 * data. Only onFinally does any work. It runs only when a span event is active and either body
 * detail is on or a business-code length is configured.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class ResponseWriteInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try{
            if(TraceCollector.getSpanEvent()!=null && (UrlStatsConfig.isBodyDetail() || UrlStatsConfig.getBizCodeLength() > 0)) {
                // args: written data, offset, length
                String body = null;
                if(args[0] instanceof  String){
                    // Copies the written slice. For example, offset 2 and length 3 copy characters
                    // 2 to 4. An out-of-range slice throws, and the exception is logged below.
                    body = ((String) args[0]).substring((int)args[1],(int)args[1]+(int)args[2]);
                    TomcatBodyData.addResponseWriteBody(body);
                }else {
                    // Other argument types, such as a single int character, are not captured.
                    if(args[0]instanceof char[]) {
                        body = new String((char[]) args[0],(int)args[1],(int)args[2]);
                        TomcatBodyData.addResponseWriteBody(body);
                    }
                }
            }
        }catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
