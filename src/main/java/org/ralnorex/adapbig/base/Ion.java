/*
 * Holds one m/z data point: its m/z and intensity, an optional adduct, a map from feature type to
 * a reference string, and an optional array of isotope ions, which are themselves Ion objects.
 * Instances are plain mutable, serializable records.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents an m/z data point.
 *
 */
public class Ion implements Serializable {

    /**
     * Serialization version; stored ions are read back only while this value matches.
     */
    private static final long serialVersionUID = 1L;

    private double mz;
    private double intensity;
    private Adduct adduct;
    private Map<FeatureType, String> featureReferenceMap;
    /**
     * No constructor sets this, so it stays null until setIsotopes is called.
     */
    private Ion[] isotopes;

    public Ion() {}

    public Ion(double mz,
               double intensity,
               Adduct adduct,
               Map<FeatureType, String> featureReferenceMap) {
        this.mz = mz;
        this.intensity = intensity;
        this.adduct = adduct;
        this.featureReferenceMap = featureReferenceMap;
    }

    /**
     * Leaves the adduct and the feature reference map null.
     */
    public Ion(double mz, double intensity) {
        this(mz, intensity, null, null);
    }

    public double getMz() {
        return mz;
    }

    public double getIntensity() {
        return intensity;
    }

    public Adduct getAdduct() {
        return adduct;
    }

    public void setAdduct(Adduct adduct) {
        this.adduct = adduct;
    }

    public void setMz(double mz) {
        this.mz = mz;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public Map<FeatureType, String> getFeatureReferenceMap() {
        return featureReferenceMap;
    }

    public void setFeatureReferenceMap(Map<FeatureType, String> featureReferenceMap) {
        this.featureReferenceMap = featureReferenceMap;
    }

    public Ion[] getIsotopes() {
        return isotopes;
    }

    public void setIsotopes(Ion[] isotopes) {
        this.isotopes = isotopes;
    }
}
