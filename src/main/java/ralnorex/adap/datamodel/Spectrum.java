package ralnorex.adap.datamodel;

/**
 * Intensities over m/z values, each point optionally linked to the peak it comes from.
 */
public class Spectrum {
    private final double[] xs;
    private final PeakInfo[] peakInfos;

    public final double[] ys;
    public final int length;

    /**
     * @param peakInfos the peak behind each point, or null when the points have no peaks
     */
    public Spectrum(double[] mzValues, double[] intensities, PeakInfo[] peakInfos) {
        if (mzValues.length != intensities.length) {
            throw new IllegalArgumentException("m/z values and intensities have different lengths");
        }
        this.xs = mzValues;
        this.ys = intensities;
        this.peakInfos = peakInfos;
        this.length = mzValues.length;
    }

    public double getMZ(int index) {
        return xs[index];
    }

    public double getIntensity(int index) {
        return ys[index];
    }

    public PeakInfo getPeakInfo(int index) {
        return peakInfos != null ? peakInfos[index] : null;
    }
}
