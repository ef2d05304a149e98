/*
 * Registers API paths for URL statistics from the configuration returned by loadConfiguration.
 * onStart and onError do nothing. onFinally walks the returned list and passes the URI of every
 * Api in every ApiList to UrlStatsConfig.addUrl.
 */
package com.rendarel.apm.plugin.console.interceptor;

import com.huawei.console.passthrough.rest.filter.model.Api;
import com.huawei.console.passthrough.rest.filter.model.ApiList;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;

import java.util.List;

public class ConsoleInterceptor implements Interceptor {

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
            
            // Entries that are not an ApiList, and ApiList objects whose getApis returns null, are
            // skipped without error.
            for (int i = 0; i < resultList.size(); i++)
            {
                Object apiListObj = resultList.get(i);
                if (apiListObj instanceof ApiList)
                {
                    ApiList apiList = (ApiList)apiListObj;
                    List<Api> apis = apiList.getApis();
                    if (apis != null)
                    {
                        for (int j = 0; j < apis.size(); j++)
                        {
                            Api api = apis.get(j);
                            String url = api.getUri();
                            // URLs are added one at a time, unlike Console2Interceptor, which
                            // builds a set and hands it over in one call.
                            UrlStatsConfig.addUrl(url);
                        }
                    }
                }
            }
        }
    }
}
