package com.rendarel.apm.bootstrap.log;

/**
 * Log levels of the agent's own log, from most to least severe.
 */
public final class Level {

    public static final Level SEVERE = new Level("SEVERE", 1000);

    public static final Level WARNING = new Level("WARNING", 900);

    public static final Level INFO = new Level("INFO", 800);

    public static final Level FINE = new Level("FINE", 500);

    private final String name;

    private final int value;

    private Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int intValue() {
        return value;
    }

    /**
     * The level of that name (case ignored), or null.
     */
    public static Level parse(String name) {
        if (name == null) {
            return null;
        }
        for (Level level : new Level[] { SEVERE, WARNING, INFO, FINE }) {
            if (level.name.equalsIgnoreCase(name.trim())) {
                return level;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
