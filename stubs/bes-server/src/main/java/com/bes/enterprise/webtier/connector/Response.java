// Stand-in for com.bes.enterprise.webtier.connector.Response of the BES application server (not
// obtainable): the response the web tier hands to its host valve, here wrapping a response of a
// servlet container in front of the stand-in.
package com.bes.enterprise.webtier.connector;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class Response extends HttpServletResponseWrapper {

    public Response(HttpServletResponse response) {
        super(response);
    }
}
