package com.rendarel.apm.bootstrap.sample;

/**
 * The sampling strategy named in the settings.
 */
public enum SamplingStrategy {
    INTELLIGENT("intelligent");

    private final String label;

    SamplingStrategy(String label) {
        this.label = label;
    }

    /**
     * The strategy with this label or name (case ignored), null for anything else.
     */
    public static SamplingStrategy valueOfLabel(String label) {
        if (label == null) {
            return null;
        }
        for (SamplingStrategy s : values()) {
            if (s.label.equalsIgnoreCase(label) || s.name().equalsIgnoreCase(label)) {
                return s;
            }
        }
        return null;
    }
}
