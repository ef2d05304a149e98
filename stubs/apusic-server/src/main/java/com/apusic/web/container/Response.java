// Stand-in for com.apusic.web.container.Response of the Apusic application server (not
// obtainable): the servlet response of a request, here the response of the servlet container in
// front of the stand-in.
package com.apusic.web.container;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class Response extends HttpServletResponseWrapper {

    public Response(HttpServletResponse response) {
        super(response);
    }
}
