package org.ralnorex.adapbig.base.utils;

public class UnitUtils {
    /**
     * Convert parts per million (ppm) to Daltons (Da)
     *
     * @param ppm parts per million (ppm)
     * @param mz  m/z value
     * @return mass (Da)
     */
    public static double convertPPMToDa(double ppm, double mz) {
        // Accepts m/z from 0 to 10000 inclusive and throws IllegalStateException outside that
        // range. Example: 5 ppm at m/z 500 is 0.0025 Da.
        if (mz < 0 || mz > 10000) {
            throw new IllegalStateException("M/z value is outside the allowed range (0, 10000): " + mz);
        }

        return mz * ppm / 1e6;
    }

    /**
     * Convert Daltons (Da) to parts per million (ppm)
     *
     * @param da mass (Da)
     * @param mz m/z value
     * @return parts per million (ppm)
     */
    public static double convertDaToPPM(double da, double mz) {
        if (mz < 0 || mz > 10000) {
            throw new IllegalStateException("M/z value is outside the allowed range (0, 10000): " + mz);
        }

        // This inverts convertPPMToDa: 0.0025 Da at m/z 500 is 5 ppm.
        return 1e6 * da / mz;
    }
}
