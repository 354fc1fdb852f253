package org.ralnorex.adapbig.base;

import com.google.common.collect.Range;

import org.ralnorex.adapbig.base.utils.UnitUtils;

/**
 * This class represents the m/z tolerance, e.g., a limit that specifies how much two m/z values measured under
 * different conditions can be different.
 */
public class MzTolerance {

    /**
     * Either value may be null. When both are set, check and getRange use ppm, while each
     * getToleranceIn method returns its own stored value first. If both are null, check throws
     * IllegalStateException.
     */
    private final Double toleranceDa;
    private final Double tolerancePPM;

    /**
     * Creates an instance of MzTolerance class.
     * @param toleranceDa tolerance in Dalton (absolute)
     * @param tolerancePPM tolerance in part-per-million (relative)
     */
    public MzTolerance(Double toleranceDa, Double tolerancePPM) {
        this.toleranceDa = toleranceDa;
        this.tolerancePPM = tolerancePPM;
    }

    public boolean check(double mz1, double mz2) {
        return tolerancePPM != null ? checkPPM(mz1, mz2) : checkDa(mz1, mz2);
    }

    /**
     * Computes the range of possible m/z values given a specific value for absolute or relative tolerance.
     * @param mz the center of the range
     * @return m/z range with respect to the tolerance
     */
    public Range<Double> getRange(double mz) {
        double tolerance = tolerancePPM != null
                ? UnitUtils.convertPPMToDa(tolerancePPM, mz)
                : toleranceDa;
        // The range is closed, e.g. mz 200 with 0.01 Da gives [199.99, 200.01]. The check methods
        // use a strict comparison, so they reject values lying exactly on that edge.
        return Range.closed(mz - tolerance, mz + tolerance);
    }

    /**
     * Converts the tolerance to part-per-million, relative units
     * @param mz m/z value to use for conversion (needed with absolute tolerance only)
     * @return tolerance in ppm
     */
    public double getToleranceInPPM(double mz) {
        return tolerancePPM != null ? tolerancePPM : UnitUtils.convertDaToPPM(toleranceDa, mz);
    }

    /**
     * Converts the tolerance to Dalton, absolute units
     * @param mz m/z value to use for conversion (needed with relative tolerance only)
     * @return tolerance in Dalton
     */
    public double getToleranceInDa(double mz) {
        return toleranceDa != null ? toleranceDa : UnitUtils.convertPPMToDa(tolerancePPM, mz);
    }

    /**
     * Scales whichever tolerance is set and keeps a null as null, e.g. 5 ppm times 2 gives 10 ppm.
     */
    public MzTolerance multiplyBy(double factor) {
        return new MzTolerance(
                toleranceDa != null ? toleranceDa * factor : null,
                tolerancePPM != null ? tolerancePPM * factor : null
        );
    }

    /**
     * Checks whether two m/z values fall within the tolerance (given in ppm)
     * @param mz1 the value of the first m/z
     * @param mz2 the value of the second m/z
     * @return true if two m/z values fall within the tolerance range
     * @throws IllegalStateException if PPM tolerance is not defined
     */
    private boolean checkPPM(double mz1, double mz2) {
        if (tolerancePPM == null) {
            throw new IllegalStateException("PPM tolerance is not defined");
        }
        // The ppm window is computed at mz1, so swapping the arguments can change the result near
        // the boundary.
        return Math.abs(mz1 - mz2) < UnitUtils.convertPPMToDa(tolerancePPM, mz1);
    }

    /**
     * Checks whether two m/z values fall within the tolerance (given in Da)
     * @param mz1 the value of the first m/z
     * @param mz2 the value of the second m/z
     * @return true if two m/z values fall within the tolerance range
     * @throws IllegalStateException if Da tolerance is not defined
     */
    private boolean checkDa(double mz1, double mz2) {
        if (toleranceDa == null) {
            throw new IllegalStateException("Da tolerance is not defined");
        }
        return Math.abs(mz1 - mz2) < toleranceDa;
    }
}
