// Stand-in for com.bes.enterprise.webtier.core.DefaultHostValve of the BES application server (not
// obtainable): the valve that hands a request to the web application, here one servlet.
package com.bes.enterprise.webtier.core;

import com.bes.enterprise.webtier.connector.Request;
import com.bes.enterprise.webtier.connector.Response;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

public class DefaultHostValve {

    private final Servlet servlet;

    public DefaultHostValve(Servlet servlet) {
        this.servlet = servlet;
    }

    public void invoke(Request request, Response response) throws IOException, ServletException {
        servlet.service(request, response);
    }
}
