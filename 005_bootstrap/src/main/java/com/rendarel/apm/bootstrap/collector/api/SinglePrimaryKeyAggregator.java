/*
 * Keys values by one column: keyColumns wraps the name from primaryKey() in a one-element list,
 * and getValue(String) wraps one string into a one-part key.
 */
package com.rendarel.apm.bootstrap.collector.api;

import java.util.Collections;
import java.util.List;

/**
 * Values keyed by one column (primaryKey() names it).
 */
public abstract class SinglePrimaryKeyAggregator<T extends StatsBase> extends AbstractPrimaryKeyValueAggregator<T> {

    protected abstract String primaryKey();

    @Override
    protected List<String> keyColumns() {
        return Collections.singletonList(primaryKey());
    }

    /**
     * A call with a single string resolves here rather than to the varargs overload; both build
     * the same one-part key.
     */
    public T getValue(String key) {
        return getValue(new PrimaryKey(key));
    }
}
