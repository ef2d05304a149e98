// Stand-in for com.apusic.web.http.ServerCookie of the Apusic application server (not
// obtainable): one cookie of a request.
package com.apusic.web.http;

import com.apusic.web.http.util.MessageBytes;

public class ServerCookie {

    private final String name;

    private final MessageBytes value;

    public ServerCookie(String name, String value) {
        this.name = name;
        this.value = new MessageBytes(value);
    }

    public String getName() {
        return name;
    }

    public MessageBytes getValue() {
        return value;
    }
}
