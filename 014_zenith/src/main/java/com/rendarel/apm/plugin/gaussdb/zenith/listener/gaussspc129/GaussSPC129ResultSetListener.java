/*
 * Marks java/sql/ResultSet for instrumentation without intercepting any method. It requests the
 * fields rows and fields plus an attribute, which the statement interceptor reads through
 * AttributeAccess. Collection is tagged GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussspc129;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaussSPC129ResultSetListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("java/sql/ResultSet");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // An empty list: no result-set methods are intercepted.
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        return list;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }

    @Override
    public List<String> getFields() {
        // These are the field names requested on instrumented result sets.
        return Arrays.asList("rows", "fields");
    }
}
