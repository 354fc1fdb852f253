package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.stream.IntStream;

import javax.validation.constraints.NotNull;

/**
 * Mass spectrum
 */
public class Spectrum implements Serializable {
    private static final long serialVersionUID = 1L;

    private Ion[] ions;

    private double height;
    private double minMz;
    private double maxMz;

    public Spectrum() {

    }

    /**
     * Constructs a mass spectrum from a list of ions
     * <p>
     * @param ions a list of ions
     */
    public Spectrum(Ion[] ions) {
        setIons(ions);
    }

    /**
     * Constructs a mass spectrum from a list of m/z values
     * <p>
     * @param mzValues    list of m/z values
     * @param intensities list of intensities
     */
    public Spectrum(@NotNull double[] mzValues, @NotNull double[] intensities) throws IllegalArgumentException {
        // intensities must be at least as long as mzValues, or ArrayIndexOutOfBoundsException is
        // thrown. Extra intensities are ignored.
        this(IntStream.range(0, mzValues.length).mapToObj(i -> new Ion(mzValues[i], intensities[i])).toArray(Ion[]::new));
    }

    public Ion[] getIons() {
        return ions;
    }

    /**
     * The maximum intensity
     */
    public double getHeight() {
        return height;
    }

    /**
     * The number of ions
     */
    public double getLength() {
        return ions.length;
    }

    /**
     * The minimum m/z
     */
    public double getMinMz() {
        return minMz;
    }

    /**
     * The maximum m/z
     */
    public double getMaxMz() {
        return maxMz;
    }

    /**
     * Sets a list of ions
     */
    public void setIons(Ion[] ions) {
        // The array is stored as given. Changing it later does not update height, minMz or maxMz.
        this.ions = ions;

        // For an empty array, height is 0, minMz is Double.MAX_VALUE and maxMz is
        // -Double.MAX_VALUE. Since height starts at 0, negative intensities never raise it.
        double height = 0;
        double minMz = Double.MAX_VALUE;
        double maxMz = -Double.MAX_VALUE;
        for (Ion ion : ions) {
            if (ion.getIntensity() > height) {
                height = ion.getIntensity();
            }

            if (ion.getMz() < minMz) {
                minMz = ion.getMz();
            }

            if (ion.getMz() > maxMz) {
                maxMz = ion.getMz();
            }
        }

        this.height = height;
        this.minMz = minMz;
        this.maxMz = maxMz;
    }

}
