package org.ralnorex.adapbig.base;

/**
 * Sample type enumerator
 */
public enum SampleType {
    POOl("pool"), STUDY("study"), BLANK("blank"), STANDARD("standard"), OTHER("other");

    private final String sampleType;

    /**
     * Constructs a sample type enum
     * <p>
     * @param sampleType the string represents the sample type
     */
    private SampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    /**
     * The string represents the sample type
     */
    public String getSampleType() {
        return sampleType;
    }

    /**
     * Parse a string to a sample type enumerator
     * <p>
     * @param value the string to be parsed
     * <p>
     * @return a corresponding sample type enumerator
     */
    public static SampleType parse(String value) {
        // A null value maps to OTHER instead of throwing.
        if (value == null) {
            return OTHER;
        }

        // Matching is case-sensitive, so "Pool" falls through to OTHER. "sp", "sample" and "nist"
        // are accepted as aliases.
        switch (value) {
            case "pool":
            case "sp":
                return POOl;
            case "study":
            case "sample":
                return STUDY;
            case "standard":
            case "nist":
                return STANDARD;
            case "blank":
                return BLANK;
            default:
                return OTHER;
        }
    }

    /**
     * Returns the lowercase label, which parse maps back to the same constant.
     */
    @Override
    public String toString() {
        return sampleType;
    }

}
