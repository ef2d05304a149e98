// Stand-in for com.apusic.web.http.util.MessageBytes of the Apusic application server (not
// obtainable): one piece of a parsed request, read as a String.
package com.apusic.web.http.util;

public class MessageBytes {

    private final String value;

    public MessageBytes(String value) {
        this.value = value;
    }

    /**
     * The value; null when the request has no such part.
     */
    public String getString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
