/*
 * Test listener paired with OldJobListener: both name apmtest/versioned/Job but hook different
 * methods. Which method gets Recorder's "EV" lines therefore shows which version condition was
 * met.
 */
package com.rendarel.apm.plugin.enginetest;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The range is one string with an open lower bound, while OldJobListener uses an array holding one
 * exact pattern.
 */
@ConditionOnVersion(versions = ">=5.x.x")
public class NewJobListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        return Collections.singleton("apmtest/versioned/Job");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.singletonList(
                new TransformerMethod("run", null, "com.rendarel.apm.plugin.enginetest.Recorder"));
    }
}
