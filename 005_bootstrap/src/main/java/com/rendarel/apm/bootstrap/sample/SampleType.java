package com.rendarel.apm.bootstrap.sample;

/**
 * How a url or method is sampled; value() is the text used in settings.
 */
public enum SampleType {
    automatic, all, frequency, percentage;

    public String value() {
        return name();
    }
}
