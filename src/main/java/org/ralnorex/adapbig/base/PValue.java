/*
 * Holds a p-value together with its t score and a text description of how it was computed, as a
 * mutable serializable record.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;

/**
 * This class represents p-value along with the t-score and p-value as well as the computation method (description)
 */
public class PValue implements Serializable {

    /**
     * Serialization version; stored p-values are read back only while it matches.
     */
    private static final long serialVersionUID = 1L;

    private double value;
    private double tScore;
    private String description;

    /**
     * Leaves value and t score at 0 and the description null.
     */
    public PValue() {}

    public PValue(double value, double tScore, String description) {
        this.value = value;
        this.tScore = tScore;
        this.description = description;
    }

    public double getValue() {
        return value;
    }

    public double getTScore() {
        return tScore;
    }

    public String getDescription() {
        return description;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void settScore(double tScore) {
        this.tScore = tScore;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
