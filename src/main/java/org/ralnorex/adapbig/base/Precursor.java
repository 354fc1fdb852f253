package org.ralnorex.adapbig.base;

import java.io.Serializable;

/**
 * Precursor ion of an MS/MS scan
 */
public class Precursor implements Serializable {
    private static final long serialVersionUID = 1L;

    private double mz;
    private double intensity;
    private int charge;
    private long scan;

    public Precursor() {
    }

    public double getMz() {
        return mz;
    }

    public void setMz(double mz) {
        this.mz = mz;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Sets the number of the scan the precursor was selected in
     */
    public void setScan(long scan) {
        this.scan = scan;
    }
}
