/*
 * Converts a PEAK feature list of two features over three scans into BetterPeak objects with
 * Utils.getAdapFeatures. An id map assigns each feature the peak's integer id. A BetterComponent
 * is then built with the first peak as its model and turned back into a Feature with
 * Utils.getBigComponents. The test checks the ids, the padding of a short chromatogram, the
 * component's m/z, retention time, scans and spectrum, and the reference from each ion to its
 * feature.
 */
package org.ralnorex.adapbig.base.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.base.DataPoint;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.FeatureList;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.Ion;

import ralnorex.adap.datamodel.BetterComponent;
import ralnorex.adap.datamodel.BetterPeak;

/**
 * Features handed to the ADAP peak model and its components turned back into features.
 */
class AdapExchangeTest {

    @Test
    void featuresMakeComponentsAndComeBack() {
        Feature model = TestData.feature(100.0f, 10, 50, 20);
        Feature other = TestData.feature(150.0f, 0, 25, 0);
        other.setChromatogram(new ArrayList<>(List.of(new DataPoint(150.0, 25, 1.0, 2))));
        FeatureList featureList = new FeatureList(FeatureType.PEAK, "S1", new ArrayList<>(List.of(model, other)));
        featureList.setScanNumbers(new long[] {1, 2, 3});
        featureList.setRetTimes(new double[] {0.5, 1.0, 1.5});

        Map<String, Integer> ids = new HashMap<>();
        // Each feature's string id maps to the integer id its peak carries, so the first peak has
        // id 1.
        ids.put(model.getId(), 1);
        ids.put(other.getId(), 2);
        List<BetterPeak> peaks = Utils.getAdapFeatures(featureList, ids);

        assertEquals(2, peaks.size());
        assertEquals(1, peaks.get(0).getId());
        // The single data point of the second feature is filled up to the three scans
        assertEquals(3, peaks.get(1).chromatogram.length);
        assertEquals(0.0, peaks.get(1).chromatogram.getIntensity(0));
        // After padding, the second peak's right index points at the last of the three scans.
        assertEquals(2, peaks.get(1).info.rightPeakIndex);
        assertEquals(1.0, peaks.get(0).getRetTime());

        BetterComponent component = new BetterComponent(peaks.get(0), peaks);
        List<Feature> components = Utils.getBigComponents(List.of(component));

        Feature feature = components.get(0);
        assertEquals(100.0f, feature.getMz());
        assertEquals(1.0f, feature.getRetTime());
        // The component's chromatogram runs over the list's scan numbers 1, 2 and 3.
        assertEquals(List.of(1L, 2L, 3L), feature.getChromatogram().getDataPoints().stream().map(DataPoint::getScan).toList());
        Ion[] ions = feature.getSpectrum().getIons();
        // The spectrum has one ion per peak: the model's m/z first, then the other peak's.
        assertArrayEquals(new double[] {100.0, 150.0}, new double[] {ions[0].getMz(), ions[1].getMz()});
        assertEquals(50.0, ions[0].getIntensity());
        // Each ion points back to the feature it came from, stored under the PEAK type.
        assertEquals(other.getId(), ions[1].getFeatureReferenceMap().get(FeatureType.PEAK));
    }
}
