package com.rendarel.apm.bootstrap.config;

/**
 * How many traces of a kind may be kept per period: threshold in all, and at least minPerUrl for
 * each url. Read from JSON parameters.
 */
public class Stats {

    public static final Stats SLOW_DEFAULT = new Stats(50, 2);

    public static final Stats ERROR_DEFAULT = new Stats(50, 2);

    public static final Stats NORMAL_DEFAULT = new Stats(100, 5);

    private int threshold;

    private int minPerUrl;

    public Stats() {
    }

    public Stats(int threshold, int minPerUrl) {
        this.threshold = threshold;
        this.minPerUrl = minPerUrl;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getMinPerUrl() {
        return minPerUrl;
    }
}
