/*
 * Holds one MS scan as two parallel peak arrays, m/z and intensity, plus cached m/z bounds and
 * peak height that setMzAndIntensities derives whenever the peaks go in through it or the full
 * constructor. A scan also carries its sample, an optional precursor and the MS/MS scans attached
 * to it, and it answers the feature table interface with placeholder values where a scan has no
 * such data. calculateMsMsSimilarity scores two MS/MS scans with a cosine-style measure. The
 * static select keeps a reduced list of distinct MS/MS scans using that score, and merge combines
 * MS/MS scans into one averaged spectrum.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.commons.IdentifiableObject;
import org.ralnorex.adapbig.base.userinterface.FeatureTableItem;

/**
 * MS scan
 */
public class Scan extends IdentifiableObject implements FeatureTableItem, Serializable {
    private static final long serialVersionUID = 1L;

    private long scanNumber;
    private int msLevel;
    private char polarity;
    private float retTime;
    /**
     * Number of peaks kept after filtering, equal to the length of both peak arrays.
     */
    private int length;

    /**
     * Parallel arrays: index i of each describes the same peak. The similarity walk assumes m/z
     * ascends.
     */
    private double[] mzValues;
    private double[] intensities;

    /**
     * Filled through addMs2Scan; setSample also passes the sample on to these scans.
     */
    private List<Scan> ms2Scans = new ArrayList<>(0);

    private Precursor precursor;

    /**
     * Cached by setMzAndIntensities only; setMzValues, setIntensities and the setters below write
     * fields directly and recompute nothing.
     */
    private double minMz;
    private double maxMz;
    private double maxIntensity;

    private Sample sample;

    public Scan() {
    }

    /**
     * Constructs an MS scan
     * <p>
     * @param scanNumber the scan number
     * @param msLevel    the MS-level
     * @param polarity   the scan polarity
     * @param retTime    the retention time
     * @param mzValues   the m/z values
     * @param intensities   the intensity values
     */
    public Scan(long scanNumber, int msLevel, char polarity, float retTime,
            @NotNull double[] mzValues, @NotNull double[] intensities) {
        // The peaks go in first so that filtering and the cached bounds are in place before the
        // remaining fields are set.
        setMzAndIntensities(mzValues, intensities);

        this.scanNumber = scanNumber;
        this.msLevel = msLevel;
        this.polarity = polarity;
        this.retTime = retTime;
    }

    /**
     * Sets the m/z and intensity value of this scan
     */
    public void setMzAndIntensities(double[] mzValues, double[] intensities) {
        // Precondition: both arrays pair up index by index, so a length mismatch is rejected
        // before any field changes.
        if (mzValues.length != intensities.length) {
            throw new IllegalArgumentException("Array of m/z values and arrays of intensities have different length");
        }

        /* Filter off all peaks with zero intensity or small m/z */
        this.mzValues = IntStream.range(0, mzValues.length)
                .filter(i -> intensities[i] > 0 && mzValues[i] > 0.1).mapToDouble(i -> mzValues[i]).toArray();
        // The same predicate runs over both arrays, so kept values stay paired. Example: m/z
        // [0.05, 100, 200] with intensities [5, 0, 3] keeps only m/z 200 with intensity 3.
        this.intensities = IntStream.range(0, intensities.length)
                .filter(i -> intensities[i] > 0 && mzValues[i] > 0.1).mapToDouble(i -> intensities[i]).toArray();
        this.length = this.mzValues.length;

        // With no peak left, minMz stays Double.MAX_VALUE, maxMz stays -Double.MAX_VALUE and
        // maxIntensity stays 0.
        double minMz = Double.MAX_VALUE;
        double maxMz = -Double.MAX_VALUE;
        for (double mz : this.mzValues) {
            if (mz < minMz) {
                minMz = mz;
            }
            if (mz > maxMz) {
                maxMz = mz;
            }
        }
        this.minMz = minMz;
        this.maxMz = maxMz;

        double maxIntensity = 0;
        for (double intensity : this.intensities) {
            if (intensity > maxIntensity) {
                maxIntensity = intensity;
            }
        }
        this.maxIntensity = maxIntensity;
    }

    public Precursor getPrecursor() {
        return precursor;
    }

    public void setPrecursor(Precursor precursor) {
        this.precursor = precursor;
    }

    @Override
    public Double getPrecursorMz() {
        // Null when no precursor is set, so callers must handle a missing value.
        return precursor != null ? precursor.getMz() : null;
    }

    public long getScanNumber() {
        return scanNumber;
    }

    public int getMsLevel() {
        return msLevel;
    }

    @NotNull
    public char getPolarity() {
        return polarity;
    }

    @Override
    public float getRetTime() {
        return retTime;
    }

    public int getLength() {
        return length;
    }

    @NotNull
    public double[] getMzValues() {
        return mzValues;
    }

    @NotNull
    public double[] getIntensities() {
        return intensities;
    }

    /**
     * The minimum m/z
     */
    public Double getMinMz() {
        return minMz;
    }

    /**
     * The maximum m/z
     */
    public Double getMaxMz() {
        return maxMz;
    }

    /**
     * The maximum intensity
     */
    public double getMaxIntensity() {
        return maxIntensity;
    }

    @NotNull
    public List<Scan> getMs2Scans() {
        return ms2Scans;
    }

    /**
     * Add an MS/MS scan associated with this MS scan
     */
    public void addMs2Scan(@NotNull Scan scan) {
        ms2Scans.add(scan);
    }

    /**
     * Table fields a scan lacks get placeholders: no position, NaN m/z, zero area, no p-values;
     * height is the peak maximum.
     */
    @Override
    public Integer getPosition() {
        return null;
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public float getMz() {
        return Float.NaN;
    }

    @Override
    public float getHeight() {
        return (float) getMaxIntensity();
    }

    @Override
    public float getArea() {
        return 0.0f;
    }

    @Override
    public Map<String, PValue> getPValues() {
        return null;
    }

    @Override
    public String getSampleName() {
        return sample != null ? sample.getFileName() : null;
    }

    /**
     * The sample this scan belongs to
     */
    public Sample getSample() {
        return sample;
    }

    /**
     * Set the sample this scan belongs to
     */
    public void setSample(Sample sample) {
        // Recurses through setSample, so MS/MS scans of MS/MS scans also receive the sample.
        this.sample = sample;

        if (getMs2Scans() != null) {
            for (Scan scan : getMs2Scans()) {
                scan.setSample(sample);
            }
        }
    }

    @Override
    public String toString() {
        // Example output: "Scan #12 @3.5000 MS2 +".
        return String.format("Scan #%d @%.4f MS%d %c", scanNumber, retTime, msLevel, polarity);
    }

    public void setScanNumber(long scanNumber) {
        this.scanNumber = scanNumber;
    }

    public void setMsLevel(int msLevel) {
        this.msLevel = msLevel;
    }

    public void setPolarity(char polarity) {
        this.polarity = polarity;
    }

    public void setRetTime(float retTime) {
        this.retTime = retTime;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMzValues(double[] mzValues) {
        this.mzValues = mzValues;
    }

    public void setIntensities(double[] intensities) {
        this.intensities = intensities;
    }

    public void setMs2Scans(List<Scan> ms2Scans) {
        this.ms2Scans = ms2Scans;
    }

    public void setMinMz(double minMz) {
        this.minMz = minMz;
    }

    public void setMaxMz(double maxMz) {
        this.maxMz = maxMz;
    }

    public void setMaxIntensity(double maxIntensity) {
        this.maxIntensity = maxIntensity;
    }

    /**
     * Calculate the cosine similarity between the spectrum of this scan and a
     * given scan
     *
     * @param that the given scan
     * @return the similarity score
     */
    public double calculateMsMsSimilarity(Scan that, MzTolerance mzTolerance) {
        Precursor precursor1 = this.precursor;
        Precursor precursor2 = that.precursor;
        // Spectra whose precursors are missing or differ beyond the tolerance score 0 without
        // comparing peaks.
        if (precursor1 == null || precursor2 == null || !mzTolerance.check(precursor1.getMz(), precursor2.getMz())) {
            return 0;
        }

        int index1 = 0;
        int index2 = 0;
        double dotProduct = 0;
        double norm1 = 0;
        double norm2 = 0;
        // Two-pointer walk over both sorted arrays; an exhausted side reads as Double.MAX_VALUE so
        // the other side's leftover peaks still reach the norms.
        while (index1 < mzValues.length || index2 < that.mzValues.length) {
            double mz1 = index1 < mzValues.length ? mzValues[index1] : Double.MAX_VALUE;
            double mz2 = index2 < that.mzValues.length ? that.mzValues[index2] : Double.MAX_VALUE;

            // Tolerance is taken at the other scan's m/z; once that scan is exhausted it is 0,
            // which sends every remaining peak of this scan to the second branch.
            double tolerance = mz2 < Double.MAX_VALUE ? mzTolerance.getToleranceInDa(mz2) : 0;
            if (Math.abs(mz1 - mz2) < tolerance) {
                // Each matched pair contributes the square root of the product of its intensities
                // and consumes one peak from each side.
                dotProduct += Math.sqrt(intensities[index1] * that.intensities[index2]);
                norm1 += intensities[index1];
                norm2 += that.intensities[index2];
                index1 += 1;
                index2 += 1;
            } else if (mz1 < mz2 - tolerance) {
                norm1 += intensities[index1];
                index1 += 1;
            } else {
                norm2 += that.intensities[index2];
                index2 += 1;
            }
        }

        // Score is (sum of sqrt(a*b))^2 / (sum of a * sum of b). Example: one peak of intensity 4
        // in each scan gives 16 / 16 = 1. If either scan has no peaks the result is 0/0, which is
        // NaN.
        return Math.pow(dotProduct, 2) / (norm1 * norm2);
    }

    /**
     * Merge a list of MS/MS spectra to form a single spectrum
     *
     * @param scans       the list of MS/MS spectra
     * @param mzTolerance the m/z tolerance
     * @return the new spectrum
     */
    public static Scan merge(List<Scan> scans, double mzTolerance) {

        /* Combine peaks whose m/z values are within the tolerance */
        Map<Double, Double> mzToIntensityMap = new HashMap<>();
        int count = 0;
        for (Scan scan : scans) {
            double[] mzValues = scan.getMzValues();
            double[] intensities = scan.getIntensities();
            for (int i = 0; i < mzValues.length; i += 1) {
                double mz = mzValues[i];
                double intensity = intensities[i];

                // Linear scan over every stored peak to find the one closest in m/z to this peak.
                Map.Entry<Double, Double> entry = mzToIntensityMap.entrySet().stream()
                        .min(Comparator.comparingDouble(e -> Math.abs(e.getKey() - mz)))
                        .orElse(null);
                // A peak within the tolerance (inclusive) folds into the nearest stored one,
                // weighting the stored value by count, the number of scans merged before this one.
                // Example: count 2, stored m/z 100.0 at 30, new 100.3 at 60 gives m/z 100.1 and
                // intensity 40. In the first scan count is 0, so a nearby peak replaces the stored
                // one.
                if (entry != null && !(Math.abs(entry.getKey() - mz) > mzTolerance)) {
                    double newMz = (mz + count * entry.getKey()) / (count + 1);
                    double newIntensity = (intensity + count * entry.getValue()) / (count + 1);
                    // Removal comes before the put because the key itself moves to the averaged
                    // m/z.
                    mzToIntensityMap.remove(entry.getKey());
                    mzToIntensityMap.put(newMz, newIntensity);
                } else {
                    mzToIntensityMap.put(mz, intensity);
                }
            }
            // Stored peaks are averages over the scans merged so far
            count += 1;
        }

        /* Remove low intensities */
        double maxIntensity = mzToIntensityMap.values().stream()
                .mapToDouble(Double::doubleValue).max().orElseThrow(() -> new IllegalStateException("Cannot find the maximum intensity"));
        // Peaks at or below 1% of the largest merged intensity are dropped; with a maximum of
        // 5000, a peak of 50 goes. An empty scan list, or scans with no peaks, throws here.
        double intensityThreshold = 0.010 * maxIntensity;
        mzToIntensityMap = mzToIntensityMap.entrySet().stream()
                .filter(e -> e.getValue() > intensityThreshold)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, TreeMap::new));

        /* Create the spectrum */
        double[] mzValues = new double[mzToIntensityMap.size()];
        double[] intensities = new double[mzToIntensityMap.size()];
        // Entries come out sorted by m/z, as calculateMsMsSimilarity expects.
        Iterator<Map.Entry<Double, Double>> iterator = mzToIntensityMap.entrySet().iterator();
        for (int i = 0; iterator.hasNext(); i += 1) {
            Map.Entry<Double, Double> entry = iterator.next();
            mzValues[i] = entry.getKey();
            intensities[i] = entry.getValue();
        }

        /* Create new spectrum */
        Scan largestScan = scans.stream().max(Comparator.comparingDouble(Scan::getMaxIntensity))
                .orElseThrow(() -> new IllegalStateException("Cannot find the largest scan"));
        // The largest scan supplies scan number, MS level, polarity and sample. Its retention time
        // is then replaced by the mean over all scans, and the constructor filters the peaks
        // again.
        Scan mergedScan = new Scan(largestScan.getScanNumber(), largestScan.getMsLevel(), largestScan.getPolarity(),
                largestScan.getRetTime(), mzValues, intensities);
        mergedScan.setSample(largestScan.getSample());
        mergedScan.setRetTime((float) scans.stream().mapToDouble(Scan::getRetTime).average()
                .orElseThrow(() -> new IllegalStateException("Cannot fine average retention time")));

        /* Create a new average precursor */
        Precursor precursor = new Precursor();
        // Every scan must have a precursor, because getPrecursor() is dereferenced directly.
        precursor.setMz(scans.stream().mapToDouble(s -> s.getPrecursor().getMz()).average().orElseThrow(() -> new IllegalStateException("Cannot find average precursor m/z")));
        precursor.setIntensity(scans.stream().mapToDouble(s -> s.getPrecursor().getIntensity()).average().orElseThrow(() -> new IllegalStateException("Cannot find average precursor intensity")));
        mergedScan.setPrecursor(precursor);

        return mergedScan;
    }

    public static List<Scan> select(List<Scan> scans, MzTolerance mzTolerance,
                                    double similarityThreshold) {
        // Sorts the caller's list in place, most intense first, so stronger scans are kept ahead
        // of weaker ones.
        scans.sort(Comparator.comparingDouble(Scan::getMaxIntensity).reversed());

        List<Scan> selectedScans = new ArrayList<>();
        for (Scan scan : scans) {
            // A scan is kept only if no already kept scan scores above the threshold against it.
            // The comparison uses three times the given tolerance, so precursors and peaks match
            // more loosely than in the caller's setting.
            boolean matched = selectedScans.stream()
                    .mapToDouble(s -> s.calculateMsMsSimilarity(scan, mzTolerance.multiplyBy(3)))
                    .anyMatch(s -> s > similarityThreshold);
            if (!matched) {
                selectedScans.add(scan);
            }
        }

        return selectedScans;
    }

}
