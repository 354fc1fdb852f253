package org.ralnorex.adapbig.base;

import ralnorex.adap.datamodel.PeakInfo;

/**
 * Links a peak to the feature it came from; rawFileName stays null until set.
 */
public class PeakInfoWithFeature extends PeakInfo {

    // Reference to the feature associated with the given peak
    private final Feature feature;

    // Type of the feature
    private final FeatureType featureType;

    // Name of the raw data file the peak belongs to
    private String rawFileName;

    /**
     * Leaves featureType null.
     */
    public PeakInfoWithFeature(Feature feature) {
        this(feature, null);
    }

    public PeakInfoWithFeature(Feature feature, FeatureType featureType) {
        this.feature = feature;
        this.featureType = featureType;
    }

    public Feature getFeature() {
        return feature;
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public String getRawFileName() {
        return rawFileName;
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName;
    }
}
