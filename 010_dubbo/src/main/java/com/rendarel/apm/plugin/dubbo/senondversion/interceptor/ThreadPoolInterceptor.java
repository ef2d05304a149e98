package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.threadpool.ThreadPool;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * After a thread-pool extension's getExecutor(URL): the pool, named by the URL's thread name and
 * typed by the extension's name (e.g. "fixed"), goes to the consumer collector.
 */
public class ThreadPoolInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        String poolType = ExtensionLoader.getExtensionLoader(ThreadPool.class).getExtensionName((ThreadPool) object);
        // The generated ThreadPool$Adaptive, which only picks the extension, has no name.
        if (poolType != null && result instanceof ThreadPoolExecutor) {
            DubboConsumerCollector.INSTANCE.onThreadPoolCreated(((URL) args[0]).getParameter(Constants.THREAD_NAME_KEY,
                    Constants.DEFAULT_THREAD_NAME), (ThreadPoolExecutor) result, poolType);
        }
    }
}
