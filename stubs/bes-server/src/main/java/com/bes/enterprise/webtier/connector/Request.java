// Stand-in for com.bes.enterprise.webtier.connector.Request of the BES application server (not
// obtainable): the request the web tier hands to its host valve, here wrapping a request of a
// servlet container in front of the stand-in. Like the server's own class it keeps the async
// context of the request in a field named asyncContext.
package com.bes.enterprise.webtier.connector;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class Request extends HttpServletRequestWrapper {

    private volatile AsyncContext asyncContext;

    public Request(HttpServletRequest request) {
        super(request);
    }

    @Override
    public AsyncContext startAsync() {
        asyncContext = super.startAsync();
        return asyncContext;
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        asyncContext = super.startAsync(servletRequest, servletResponse);
        return asyncContext;
    }
}
