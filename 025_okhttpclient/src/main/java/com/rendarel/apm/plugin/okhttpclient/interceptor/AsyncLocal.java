/*
 * Per-thread nesting counter shared by OkHttpClientInterceptor's onStart and onFinally.
 */
package com.rendarel.apm.plugin.okhttpclient.interceptor;

import java.util.concurrent.atomic.AtomicInteger;

public class AsyncLocal {

    public static final ThreadLocal<AtomicInteger> CONTEXT = new ThreadLocal<AtomicInteger>();
}
