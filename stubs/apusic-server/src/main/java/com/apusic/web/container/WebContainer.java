// Stand-in for com.apusic.web.container.WebContainer of the Apusic application server (not
// obtainable): one web application (context path and servlet) that serves the requests handed to
// doProcessRequest.
package com.apusic.web.container;

import com.apusic.web.http.HttpProtocol;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

public class WebContainer {

    private final String contextPath;

    private final Servlet servlet;

    public WebContainer(String contextPath, Servlet servlet) {
        this.contextPath = contextPath;
        this.servlet = servlet;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void doProcessRequest(HttpProtocol protocol) throws IOException, ServletException {
        servlet.service(protocol.getRequest(), protocol.response);
    }
}
