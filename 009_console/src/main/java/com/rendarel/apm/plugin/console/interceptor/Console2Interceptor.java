/*
 * Turns the router list returned by queryBySilvan into URL statistics config. Only onFinally does
 * work. Routers with a real path become two wildcard URL patterns, while routers at the root are
 * mapped per service domain to a pattern built from the service name or id. Both results are
 * handed to UrlStatsConfig.
 */
package com.rendarel.apm.plugin.console.interceptor;

import com.huawei.console.service.context.entity.Router;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

public class Console2Interceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
    {
        if (result != null && result instanceof List)
        {
            @SuppressWarnings("rawtypes")
            List resultList = (List)result;
            ConcurrentSkipListSet<String> set = UrlStatsConfig.newUrlList();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < resultList.size(); i++)
            {
                Object apiListObj = resultList.get(i);
                if (apiListObj instanceof Router)
                {
                    Router routerObj = (Router)apiListObj;
                    
                    String router = routerObj.getRouter();
                    // A blank or root path cannot form a prefix pattern, so these routers are
                    // keyed by domain instead.
                    if (StringUtils.isBlank(router) || "/".equals(router))
                    {
                        addRouter(routerObj, map);
                    }
                    else
                    {
                        set.add(router + "/**");
                        set.add("/api" + router + "/**");
                    }
                }
            }

            // Each setter runs only when something was collected, so a result with no usable
            // routers makes no setter call.
            if (set.size() > 0)
            {
                UrlStatsConfig.setSpringUrlList(set);
            }
            
            if (map.size() > 0)
            {
                UrlStatsConfig.setCf2Router(map);
            }
        }
    }

    private void addRouter(Router routerObj, Map<String, String> map)
    {
        String serviceDomain = routerObj.getServiceDomain();
        String serviceId = routerObj.getServiceId();
        // prefer the service name where the Router class provides it
        try {
            serviceId = routerObj.getServiceName();
        } catch (Throwable e) {
            
        }
        
        if (serviceDomain != null)
        {
            String[] domains = serviceDomain.split(",");
            for (String domain : domains)
            {
                map.put(domain, "/"+serviceId+"/**");
            }
        }
    }
}
