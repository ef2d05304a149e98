/*
 * Marks the console's two HTTP response classes and asks for their httpHeader field to be exposed,
 * so that ConsoleClientInterceptor.getEnvId can read the environment id from the response headers.
 */
package com.rendarel.apm.plugin.console;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResponseListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("com/huawei/console/common/http/client/MemResponse");
        set.add("com/huawei/console/common/http/client/StreamResponse");
        return set;
    }

    /**
     * Exposes the response header field, read back through AttributeAccess.
     */
    @Override
    public List<String> getFields() {
        return Arrays.asList("httpHeader");
    }

}
