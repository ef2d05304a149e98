// Stand-in for com.apusic.web.http.HttpProtocol of the Apusic application server (not
// obtainable): one request as the server parsed it, with the response that answers it. Here it is
// parsed from a request of a servlet container in front of the stand-in.
package com.apusic.web.http;

import com.apusic.web.container.Response;
import com.apusic.web.http.util.MessageBytes;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HttpProtocol {

    public Response response;

    private final HttpServletRequest request;

    private final MimeHeaders headers = new MimeHeaders();

    private final Cookies cookies = new Cookies();

    public HttpProtocol(HttpServletRequest request, Response response) {
        this.request = request;
        this.response = response;
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            headers.addValue(name, request.getHeader(name));
        }
        Cookie[] requestCookies = request.getCookies();
        if (requestCookies != null) {
            for (Cookie cookie : requestCookies) {
                cookies.addCookie(new ServerCookie(cookie.getName(), cookie.getValue()));
            }
        }
    }

    /**
     * The parsed request as the servlet API sees it, for the web container.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    public MimeHeaders requestHeaders() {
        return headers;
    }

    public MessageBytes method() {
        return new MessageBytes(request.getMethod());
    }

    public MessageBytes requestURI() {
        return new MessageBytes(request.getRequestURI());
    }

    public MessageBytes queryString() {
        return new MessageBytes(request.getQueryString());
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public String getPathParameter(String name) {
        return request.getParameter(name);
    }

    public Cookies getCookies() {
        return cookies;
    }

    public String getURIEncoding() {
        String encoding = request.getCharacterEncoding();
        return encoding != null ? encoding : "UTF-8";
    }
}
