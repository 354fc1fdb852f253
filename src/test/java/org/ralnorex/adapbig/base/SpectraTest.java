/*
 * Checks isotope grouping, MS/MS merging and similarity, chromatogram arithmetic, m/z tolerance
 * conversions, adduct equality, aligned intensities and ion matching on small hand-built inputs
 * whose expected numbers are worked out in the asserts. The feature helper builds a one-ion
 * feature with a spectrum but no chromatogram, and ms2 builds a level-2 scan whose precursor
 * intensity is 1000.
 */
package org.ralnorex.adapbig.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralnorex.adapbig.TestData;
import org.ralnorex.adapbig.base.utils.FeatureListUtils;
import org.ralnorex.adapbig.base.utils.SpectrumUtils;
import org.ralnorex.adapbig.base.utils.UnitUtils;
import org.ralnorex.adapbig.base.utils.Utils;

/**
 * Spectra and chromatograms: isotopes, MS/MS merging, chromatogram arithmetic, m/z tolerances,
 * adducts, aligned data and ion matching.
 */
class SpectraTest {

    /**
     * One ion at mz with the given height, and no chromatogram.
     */
    private static Feature feature(float mz, float retTime, double height) {
        Feature feature = new Feature();
        feature.setMz(mz);
        feature.setRetTime(retTime);
        feature.setSpectrum(new double[] {mz}, new double[] {height});
        return feature;
    }

    private static Scan ms2(double precursorMz, double[] mz, double[] intensities) {
        // Scan 1, MS level 2, positive polarity, at 1.0 min.
        Scan scan = new Scan(1, 2, '+', 1.0f, mz, intensities);
        Precursor precursor = new Precursor();
        precursor.setMz(precursorMz);
        precursor.setIntensity(1000);
        scan.setPrecursor(precursor);
        return scan;
    }

    @Test
    void isotopesAreAttachedToTheirParent() {
        Feature parent = feature(100.0f, 1.0f, 1000);
        Feature isotope1 = feature(101.00336f, 1.01f, 500);
        // An isotope without a spectrum, 200 high at 1.0 min
        Feature isotope2 = TestData.feature(102.00672f, 10, 200, 20);
        // elsewhere has an isotope m/z but lies at 3.0 min, away from the parent at 1.0 min.
        Feature elsewhere = feature(101.00336f, 3.0f, 400);
        Feature tooHigh = feature(150.0f, 1.0f, 100);
        Feature tallIsotope = feature(151.00336f, 1.0f, 300);
        List<Feature> features = new ArrayList<>(List.of(elsewhere, isotope2, tooHigh, parent, isotope1, tallIsotope));

        // Up to 2 isotopes per parent, with a 0.01 Da tolerance and no ppm tolerance.
        List<Feature> monoisotopic = FeatureListUtils.findIsotopes(features, 2, new MzTolerance(0.01, null), 0.1);

        // The two isotopes leave the list. tallIsotope, at 300, is taller than tooHigh at 100 and
        // stays a feature of its own, so tooHigh gets no isotopes.
        assertEquals(List.of(parent, elsewhere, tooHigh, tallIsotope), monoisotopic);
        Ion[] isotopes = parent.getSpectrum().getIons()[0].getIsotopes();
        assertEquals(2, isotopes.length);
        // The first isotope's intensity is 500, and isotope2's is 200, the maximum of its
        // chromatogram.
        assertEquals(500.0, isotopes[0].getIntensity());
        assertEquals(200.0, isotopes[1].getIntensity());
        assertNull(tooHigh.getSpectrum().getIons()[0].getIsotopes());
    }

    @Test
    void similarMs2ScansAreMerged() {
        Scan strong = ms2(200.0, new double[] {50, 80, 120}, new double[] {100, 900, 400});
        // weak has about a tenth of strong's intensities and a precursor 0.001 away.
        Scan weak = ms2(200.001, new double[] {50, 80, 120}, new double[] {10, 85, 41});
        Scan other = ms2(300.0, new double[] {60, 90}, new double[] {500, 500});
        Feature feature = new Feature();
        feature.addMs2Scans(List.of(weak, strong, other));
        // Only level-2 scans can be added; a level-1 scan throws.
        assertThrows(IllegalStateException.class, () -> feature.addMs2Scan(new Scan(2, 1, '+', 1.0f, new double[0], new double[0])));

        // At a threshold of 0.9, weak and strong merge into strong; other, with precursor 300,
        // stays apart.
        SpectrumUtils.mergeMs2ScansInAllFeatures(List.of(feature), new MzTolerance(0.01, null), 0.9);
        assertEquals(2, feature.getMs2Scans().size());
        assertTrue(feature.getMs2Scans().contains(strong) && feature.getMs2Scans().contains(other));

        // (sqrt(4*4) + sqrt(9*9))^2 / (13 * 13) = 1; an extra peak of 3 on one side gives 169 / 208
        Scan a = ms2(200.0, new double[] {50, 80}, new double[] {4, 9});
        Scan b = ms2(200.0, new double[] {50, 80, 90}, new double[] {4, 9, 3});
        MzTolerance tolerance = new MzTolerance(0.01, null);
        assertEquals(1.0, a.calculateMsMsSimilarity(a, tolerance), 1e-12);
        // b's intensities sum to 16, so the denominator is 13 * 16 = 208 and the similarity is 169
        // / 208.
        assertEquals(169.0 / 208, a.calculateMsMsSimilarity(b, tolerance), 1e-12);
        // No m/z values are shared, so the similarity is 0.
        assertEquals(0.0, a.calculateMsMsSimilarity(other, tolerance));

        // Within 0.05 the two peaks merge by averaging: precursors (200 + 200.2) / 2 = 200.1, m/z
        // (50 + 50.01) / 2 = 50.005, and intensities (100 + 300) / 2 = 200.
        Scan merged = Scan.merge(new ArrayList<>(List.of(ms2(200.0, new double[] {50}, new double[] {100}),
                ms2(200.2, new double[] {50.01}, new double[] {300}))), 0.05);
        assertEquals(200.1, merged.getPrecursorMz(), 1e-9);
        assertArrayEquals(new double[] {50.005}, merged.getMzValues(), 1e-9);
        assertArrayEquals(new double[] {200.0}, merged.getIntensities(), 1e-9);
        // The merged peaks are sorted by m/z, so the similarity walk matches them all
        Scan mergedTwice = Scan.merge(new ArrayList<>(List.of(a, a)), 0.05);
        // Merging a with itself keeps its m/z values, so the similarity to b stays the same as
        // a's.
        assertArrayEquals(new double[] {50, 80}, mergedTwice.getMzValues());
        assertEquals(169.0 / 208, mergedTwice.calculateMsMsSimilarity(b, tolerance), 1e-12);
    }

    @Test
    void chromatogramArithmetic() {
        Chromatogram chromatogram = TestData.feature(100.0f, 10, 30, 20).getChromatogram();
        // Points at 0.5, 1.0 and 1.5 min
        assertEquals(0.5 * (10 + 30) * 0.5 + 0.5 * (30 + 20) * 0.5, chromatogram.getArea(), 1e-12);
        // 0.75 min is halfway between 10 at 0.5 and 30 at 1.0, giving 20. Outside the points, at
        // 2.0 min, the result is 0.
        assertEquals(20.0, chromatogram.interpolateIntensity(0.75), 1e-12);
        assertEquals(0.0, chromatogram.interpolateIntensity(2.0));
        // The retention time is the time of the apex, 30 at 1.0 min.
        assertEquals(1.0, chromatogram.getRetentionTime());
        assertEquals(0.5, chromatogram.getMinRetTimeAtHeight(15));
        assertEquals(1.5, chromatogram.getMaxRetTimeAtHeight(25));
        assertEquals(1.0, chromatogram.calculateSimilarity(chromatogram, true), 1e-12);
        // The range from 0.9 to 1.5 keeps the points at 1.0 and 1.5; a range with no points has a
        // maximum of 0.
        assertEquals(2, chromatogram.extractRange(0.9, 1.5).getDataPoints().size());
        assertEquals(0.0, chromatogram.extractRange(2.0, 3.0).getMaxIntensity());
        // Only 30 and 20 exceed 15, and they are two points in a row.
        assertEquals(2, chromatogram.findNumberOfContinuousValuesAboveThreshold(15, new long[] {1, 2, 3}));
        assertEquals(30.0, chromatogram.findDataPointByRetTime(1.0).getIntensity());

        // A 5 min shift moves the points to 5.5 to 6.5 min. Without overlap the plain similarity
        // is 0, while the shift-aware one realigns the points and gives 1.
        Chromatogram later = chromatogram.shift(5.0);
        assertEquals(0.0, chromatogram.calculateSimilarity(later, true));
        assertEquals(1.0, later.calculateSimilarityWithShift(chromatogram, true), 1e-12);
        // A time with no point exactly on it throws.
        assertThrows(IllegalStateException.class, () -> chromatogram.findDataPointByRetTime(0.7));
    }

    @Test
    void mzTolerancesAndUnits() {
        // 10 ppm of 500 is 0.005 Da, so 500.004 falls within it and 500.006 does not.
        MzTolerance ppm = new MzTolerance(null, 10.0);
        assertTrue(ppm.check(500.0, 500.004));
        assertFalse(ppm.check(500.0, 500.006));
        assertEquals(0.005, ppm.getToleranceInDa(500.0), 1e-12);
        // 0.01 Da at 500 is 0.01 / 500 * 1e6 = 20 ppm.
        assertEquals(20.0, new MzTolerance(0.01, null).getToleranceInPPM(500.0), 1e-9);
        assertEquals(199.99, new MzTolerance(0.01, null).getRange(200.0).lowerEndpoint(), 1e-12);
        assertFalse(new MzTolerance(0.01, null).multiplyBy(3).check(200.0, 200.03));
        // 5 ppm of 500 is 0.0025 Da, and the reverse conversion gives 5 back.
        assertEquals(0.0025, UnitUtils.convertPPMToDa(5, 500), 1e-12);
        assertEquals(5.0, UnitUtils.convertDaToPPM(0.0025, 500), 1e-9);
        assertThrows(IllegalStateException.class, () -> UnitUtils.convertPPMToDa(5, 20000));
    }

    @Test
    void adductsAndAlignedData() {
        Adduct sodium = new Adduct("M+Na", 2, 22.98922, 2, true);
        assertEquals("[2M+22.98922]2! (M+Na)", sodium.toString());
        // Equality ignores the name and the last argument and accepts a mass 5e-7 away; changing
        // the fourth argument breaks it.
        assertEquals(sodium, new Adduct("other", 2, 22.9892205, 2, false));
        assertEquals(sodium.hashCode(), new Adduct("other", 2, 22.9892205, 2, false).hashCode());
        assertNotEquals(sodium, new Adduct("M+Na", 2, 22.98922, 1, true));
        assertThrows(IllegalArgumentException.class, () -> new Adduct("none", 1.0, 0));

        // Samples equal by file name ignoring case hash alike
        assertEquals(1, new HashSet<>(List.of(new Sample("Run1.mzXML"), new Sample("run1.mzxml"))).size());
        Sample s1 = new Sample("s1");
        s1.setBatchName("BATCH000001");
        Feature feature = TestData.feature(100.0f, 10, 30, 20);
        feature.setSample(s1);
        AlignedData alignedData = new AlignedData();
        // Adding the feature twice counts two samples, and s1 of BATCH000001 is at index 0.
        alignedData.add(feature, feature);
        assertEquals(2, alignedData.getNumberOfSamples());
        assertEquals(0, alignedData.indexOf("BATCH000001", "s1"));
        // s1's intensity is its chromatogram maximum of 30; an unknown sample gives 0.
        assertEquals(30.0f, alignedData.getIntensity(s1));
        assertEquals(0.0f, alignedData.getIntensity(new Sample("s9")));
        // Two scalings by 2 make 30 * 4 = 120, while the normalization factor stays 2, the last
        // factor given.
        alignedData.scale(0, 2.0f);
        alignedData.scale(0, 2.0f);
        assertEquals(120.0f, alignedData.getIntensities()[0]);
        assertEquals(2.0f, alignedData.getNormalizationFactors()[0]);
    }

    @Test
    void ionsArePickedAndPValuesCompared() {
        Ion[] ions = {new Ion(100.0, 1), new Ion(100.004, 2), new Ion(100.02, 3)};
        // 100.004 is 0.001 from the target and 100.0 is 0.005 away, so the nearer ion within 0.01
        // is picked.
        assertSame(ions[1], Utils.matchIon(100.005, ions, 0.01));
        assertNull(Utils.matchIon(100.0, new Ion[] {new Ion(100.01, 1)}, 0.01));
        // The smallest p-value of the map is returned, and a null map gives null.
        assertEquals(0.01, Utils.findMinimumPValue(Map.of("a", new PValue(0.2, 1, "t"), "b", new PValue(0.01, 1, "t"))));
        assertNull(Utils.findMinimumPValue(null));
        // The message comes from the innermost cause of the chain.
        assertEquals("root", Utils.getOriginalMessage(new IllegalStateException("top", new RuntimeException("root"))));
    }
}
