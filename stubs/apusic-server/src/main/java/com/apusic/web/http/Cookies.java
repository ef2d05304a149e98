// Stand-in for com.apusic.web.http.Cookies of the Apusic application server (not obtainable): the
// cookies of a request, by index.
package com.apusic.web.http;

import java.util.ArrayList;
import java.util.List;

public class Cookies {

    private final List<ServerCookie> cookies = new ArrayList<ServerCookie>();

    public void addCookie(ServerCookie cookie) {
        cookies.add(cookie);
    }

    public int getCookieCount() {
        return cookies.size();
    }

    public ServerCookie getCookie(int index) {
        return cookies.get(index);
    }
}
