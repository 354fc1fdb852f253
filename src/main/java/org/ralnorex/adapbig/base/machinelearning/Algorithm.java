package org.ralnorex.adapbig.base.machinelearning;

/**
 * Analyses done by the analysis service. The short name is the "analysis-type" value sent to it.
 */
public enum Algorithm {
    PCA("pca"),
    PLS_DA("plsda"),
    CLUSTERING("clustering");

    private final String shortName;

    Algorithm(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }
}
