/*
 * Holds the scans of one raw data file with its sample and summary bounds over all scans: m/z
 * range, scan-number range, retention-time range and maximum intensity. setScans recomputes these
 * bounds in one pass and setSample links the sample to every scan and may replace the batch, so
 * the two setters keep scans, sample and bounds consistent. The object is a WritableObject of
 * feature type RAW_DATA_FILE, named by the sample's file name.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.ralnorex.adapbig.base.commons.WritableObject;

public class RawDataFile extends WritableObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileType;
    private List<Scan> scans;
    private Sample sample;

    private double minMz;
    private double maxMz;
    private long minScanNumber;
    private long maxScanNumber;
    private double minRetTime;
    private double maxRetTime;
    private double maxIntensity;

    public RawDataFile() {}

    public RawDataFile(@NotNull Sample sample,
                       @NotNull List<Scan> scans) {
        // Files created without a batch go into the default batch, unless the sample names its own
        // batch in setSample.
        this(sample, scans, Batch.DEFAULT_BATCH.getName());
    }

    public RawDataFile(@NotNull Sample sample,
                       @NotNull List<Scan> scans,
                       String batch) {
        super(batch, FeatureType.RAW_DATA_FILE, sample.getFileName());
        // File type is the uppercased extension, e.g. "run1.mzML" gives "MZML".
        this.fileType = FilenameUtils.getExtension(sample.getFileName()).toUpperCase();
        setScans(scans);
        // setSample runs after setScans and hands the sample to every stored scan, so each scan
        // ends linked to this sample.
        setSample(sample);
    }

    @NotNull
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @NotNull
    public List<Scan> getScans() {
        return scans;
    }

    public void setScans(List<Scan> scans) {
        this.scans = scans;

        // Bounds start at the extremes so the first scan replaces them; with an empty list they
        // keep these start values, e.g. minMz stays Double.MAX_VALUE.
        minMz = Double.MAX_VALUE;
        maxMz = -Double.MAX_VALUE;
        minScanNumber = Long.MAX_VALUE;
        maxScanNumber = -Long.MAX_VALUE;
        minRetTime = Double.MAX_VALUE;
        maxRetTime = -Double.MAX_VALUE;
        maxIntensity = -Double.MAX_VALUE;

        // Example: scans with retention times 1.2, 0.5 and 3.0 give minRetTime 0.5 and maxRetTime
        // 3.0.
        for (Scan scan : scans) {
            scan.setSample(sample);

            double scanMinMz = scan.getMinMz();
            double scanMaxMz = scan.getMaxMz();
            if (scanMinMz < minMz) {
                minMz = scanMinMz;
            }
            if (scanMaxMz > maxMz) {
                maxMz = scanMaxMz;
            }

            long scanNumber = scan.getScanNumber();
            if (scanNumber < minScanNumber) {
                minScanNumber = scanNumber;
            }
            if (scanNumber > maxScanNumber) {
                maxScanNumber = scanNumber;
            }

            double retTime = scan.getRetTime();
            if (retTime < minRetTime) {
                minRetTime = retTime;
            }
            if (retTime > maxRetTime) {
                maxRetTime = retTime;
            }

            double intensity = scan.getMaxIntensity();
            if (intensity > maxIntensity) {
                maxIntensity = intensity;
            }
        }
    }

    @NotNull
    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
        // A null batch name keeps the batch already set, such as the one passed to the
        // constructor.
        if (sample.getBatchName() != null) {
            setBatch(sample.getBatchName());
        }
        // Scans can be null here for an object made with the no-arg constructor.
        if (getScans() != null) {
            for (Scan scan : getScans()) {
                scan.setSample(sample);
            }
        }
    }

    public double getMinMz() {
        return minMz;
    }

    public double getMaxMz() {
        return maxMz;
    }

    public long getMinScanNumber() {
        return minScanNumber;
    }

    public long getMaxScanNumber() {
        return maxScanNumber;
    }

    public double getMinRetTime() {
        return minRetTime;
    }

    public double getMaxRetTime() {
        return maxRetTime;
    }

    public double getMaxIntensity() {
        return maxIntensity;
    }


    @Override
    public String toString() {
        return sample.getFileName();
    }
}
