// Stand-in for com.apusic.web.http.MimeHeaders of the Apusic application server (not obtainable):
// the request headers, looked up by name ignoring case.
package com.apusic.web.http;

import java.util.Map;
import java.util.TreeMap;

public class MimeHeaders {

    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Keeps the first value given for a name, as getHeader returns the first one.
     */
    public void addValue(String name, String value) {
        headers.putIfAbsent(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
