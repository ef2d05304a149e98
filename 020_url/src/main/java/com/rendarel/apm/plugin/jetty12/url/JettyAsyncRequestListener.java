package com.rendarel.apm.plugin.jetty12.url;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import java.util.function.Consumer;

/**
 * Servlet AsyncListener that hands the completion event of an async request to a callback. The
 * container calls onComplete once the async cycle ends, also after a timeout or an error, so only
 * onComplete does work.
 */
public class JettyAsyncRequestListener implements AsyncListener {

    private final Consumer<AsyncEvent> onComplete;

    public JettyAsyncRequestListener(Consumer<AsyncEvent> onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public void onComplete(AsyncEvent event) {
        onComplete.accept(event);
    }

    @Override
    public void onTimeout(AsyncEvent event) {
    }

    @Override
    public void onError(AsyncEvent event) {
    }

    @Override
    public void onStartAsync(AsyncEvent event) {
    }
}
