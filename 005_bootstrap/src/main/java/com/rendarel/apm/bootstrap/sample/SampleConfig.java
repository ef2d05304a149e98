package com.rendarel.apm.bootstrap.sample;

/**
 * A sampling rule: its type (a SampleType value), a percentage and a count per period. Read from
 * JSON parameters; the setters take the text form.
 */
public class SampleConfig {

    private String sampleType;

    private int percentage;

    private int periodCount;

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = toInt(percentage);
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public void setPeriodCount(String periodCount) {
        this.periodCount = toInt(periodCount);
    }

    private static int toInt(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
