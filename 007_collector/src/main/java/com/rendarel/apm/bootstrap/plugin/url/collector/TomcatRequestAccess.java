/*
 * An interface for objects that expose get and set access to a span event and to a string-keyed
 * map.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.Map;

public interface TomcatRequestAccess {

    SpanEvent getLubanSpanEvent();

    void setLubanSpanEvent(SpanEvent spanEvent);
    
    Map<String, Object> getLubanMap();
    
    void setLubanMap(Map<String, Object> map);
    
}
