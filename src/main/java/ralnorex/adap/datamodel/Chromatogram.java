package ralnorex.adap.datamodel;

/**
 * Intensities over retention times. The arrays are kept as given.
 */
public class Chromatogram {
    private final double[] retTimes;
    private final double[] intensities;

    public final int length;

    public Chromatogram(double[] retTimes, double[] intensities) {
        if (retTimes.length != intensities.length) {
            throw new IllegalArgumentException("Retention times and intensities have different lengths");
        }
        this.retTimes = retTimes;
        this.intensities = intensities;
        this.length = retTimes.length;
    }

    public double getRetTime(int index) {
        return retTimes[index];
    }

    public double getIntensity(int index) {
        return intensities[index];
    }
}
