/*
 * One mutable measurement point holding m/z, intensity, retention time and scan number. It is
 * ordered against a bare retention-time value rather than against another point.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;

public class DataPoint implements Comparable<Double>, Serializable {

    private static final long serialVersionUID = 1L;

    private double mz;
    private double intensity;
    private double retTime;
    private long scan;

    public DataPoint(double mz, double intensity, double retTime, long scan) {
        this.mz = mz;
        this.intensity = intensity;
        this.retTime = retTime;
        this.scan = scan;
    }

    public DataPoint() {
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

    public double getRetTime() {
        return retTime;
    }

    public void setRetTime(double retTime) {
        this.retTime = retTime;
    }

    public long getScan() {
        return scan;
    }

    public void setScan(long scan) {
        this.scan = scan;
    }

    /**
     * Compares this point's retention time with the given time. For example, retTime 2.5 against
     * 3.0 gives a negative result. A null argument fails when unboxed.
     */
    @Override
    public int compareTo(Double o) {
        return Double.compare(retTime, o);
    }

}
