package org.ralnorex.adapbig.base.machinelearning;

import java.io.Serializable;

/**
 * Stores the result of a dimensionality reduction algorithm (e.g., PCA or PLS-DA).
 * Provides the coordinates of the input samples (score values) representing a sample,
 * as well as the direction (Principal Vector or coefficient) of the axis.
 */
public class PrincipalComponent implements Cloneable, Serializable {
    /**
     * Return the coordinates of a given input sample in a given axis.
     */
    private double[] sampleCoordinates;

    /**
     * Return the direction (Principal Vector or coefficient vector) of a given axis.
     */
    private double[] loading;

    /**
     * Return the explained variance of the axis computed based on the input data.
     */
    private double explainedVariance;

    /**
     * Return the explained variance ratio of the input data. Each explained variance ratio
     * corresponds to one axis.
     */
    private Double explainedVarianceRatio;

    /**
     * Arrays are kept by reference, not copied. The ratio is null when the source result had no
     * ratios, and the getter then returns null.
     */
    public PrincipalComponent(double[] sampleCoordinates, double[] loading,
                              double explainedVariance, Double explainedVarianceRatio) {
        this.loading = loading;
        this.sampleCoordinates = sampleCoordinates;
        this.explainedVariance = explainedVariance;
        if (explainedVarianceRatio != null) {
            this.explainedVarianceRatio = explainedVarianceRatio;
        }
    }

    public Double getExplainedVarianceRatio() {
        return explainedVarianceRatio;
    }

    public double getExplainedVariance() {
        return explainedVariance;
    }

    /**
     * Leaves both arrays null, the variance 0 and the ratio null.
     */
    public PrincipalComponent() {
    }

    /**
     * Returns the coordinate (the position when projected to the
     * current axis) of each data consituent in the quantData.
     *
     * @return An array where each position is an array with all the position
     * of each sample involved
     */
    public double[] getSampleCoordinates() {
        // Returns the internal array, so changes by the caller alter this component.
        return sampleCoordinates;
    }

    /**
     * Returns the loading of each PCA axis
     *
     * @return Array with the loading of each PCA axis
     */
    public double[] getLoading() {
        return loading;
    }

}
