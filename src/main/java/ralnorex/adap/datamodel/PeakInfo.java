package ralnorex.adap.datamodel;

/**
 * Position of a peak in its chromatogram: indices of the apex range and of the peak boundaries,
 * with the retention time, m/z and intensity at the apex.
 */
public class PeakInfo {
    public int leftApexIndex;
    public int rightApexIndex;
    public int leftPeakIndex;
    public int rightPeakIndex;

    public double retTime;
    public double mzValue;
    public double intensity;
}
