/*
 * Converts features between this project's model (Feature, Chromatogram, Spectrum) and the
 * ralnorex.adap datamodel (BetterPeak, BetterComponent), and holds small helpers for factor
 * selection, ion matching, module annotations, p-values and exception messages. getAdapFeatures
 * wraps each source Feature in a PeakInfoWithFeature attached to its BetterPeak. getBigComponents
 * later casts component info back to PeakInfoWithFeature to recover that source feature, its
 * sample, polarity and aligned data. It also maps each component retention time back to a scan
 * number through an exact-match map.
 */
package org.ralnorex.adapbig.base.utils;

import ralnorex.adap.datamodel.BetterComponent;
import ralnorex.adap.datamodel.BetterPeak;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Chromatogram;
import org.ralnorex.adapbig.base.DataPoint;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.FeatureList;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.Ion;
import org.ralnorex.adapbig.base.PValue;
import org.ralnorex.adapbig.base.PeakInfoWithFeature;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Spectrum;
import org.ralnorex.adapbig.base.annotations.ModuleDescriptor;
import org.ralnorex.adapbig.base.parameters.Parameter;

public class Utils {

    private static final Logger LOGGER = LogManager.getLogger(Utils.class);
    /**
     * Natural log of 2, used by log2 to turn Math.log into a base-2 logarithm so entropies come
     * out in bits.
     */
    private static final double LOG_2 = Math.log(2.0d);

    /**
     * Builds one BetterPeak per feature, in list order. Integer ids for the peak and its parent
     * come from stringToIntegerIdMap, so the map must hold both the feature id and the parent id
     * of every feature.
     */
    public static List<BetterPeak> getAdapFeatures(FeatureList features, Map<String, Integer> stringToIntegerIdMap) {
        long[] allScanNumbers = features.getScanNumbers();
        double[] allRetTimes = features.getRetTimes();

        List<BetterPeak> adapFeatures = new ArrayList<>(features.getFeatures().size());
        for (Feature feature : features.getFeatures()) {
            Chromatogram chromatogram = feature.getChromatogram();
            // The chromatogram is read through the feature list's shared scan-number and
            // retention-time arrays, and the resulting points supply both parallel arrays below.
            List<DataPoint> dataPoints = chromatogram.getDataPoints(allScanNumbers, allRetTimes);

            double[] retTimes = new double[dataPoints.size()];
            double[] intensities = new double[dataPoints.size()];

            for (int i = 0; i < dataPoints.size(); i++) {
                retTimes[i] = dataPoints.get(i).getRetTime();
                intensities[i] = dataPoints.get(i).getIntensity();
            }

            // Parallel arrays: index i of retTimes and intensities describe the same data point.
            ralnorex.adap.datamodel.Chromatogram adapChromatogram = new ralnorex.adap.datamodel.Chromatogram(retTimes, intensities);

            // Holds a reference to the source feature and the list's feature type, which
            // getBigComponents and createBigSpectrum read back by casting.
            PeakInfoWithFeature peakInfo = new PeakInfoWithFeature(feature, features.getFeatureType());
            peakInfo.leftApexIndex = 0;
            // The apex and peak boundaries span the whole chromatogram, the dataPoints list built
            // above.
            peakInfo.rightApexIndex = dataPoints.size() - 1;
            // Retention time, m/z and intensity are copied from the feature's own summary values,
            // not derived from the data points.
            peakInfo.retTime = feature.getRetTime();
            peakInfo.mzValue = feature.getMz();
            peakInfo.intensity = feature.getHeight();
            peakInfo.leftPeakIndex = peakInfo.leftApexIndex;
            peakInfo.rightPeakIndex = peakInfo.rightApexIndex;

            BetterPeak betterPeak = new BetterPeak(stringToIntegerIdMap.get(feature.getId()), adapChromatogram, peakInfo);
            betterPeak.setParentId(stringToIntegerIdMap.get(feature.getParentId()));
            adapFeatures.add(betterPeak);
        }

        return adapFeatures;
    }

    /**
     * Each component's info must be a PeakInfoWithFeature, otherwise the cast throws
     * ClassCastException. With a null map, every point of every source chromatogram is indexed by
     * retention time, and a repeated retention time keeps the scan of the last point put. Lookups
     * use exact double keys, so a component retention time matches only if it equals a source
     * value bit for bit.
     */
    public static List<Feature> getBigComponents(List<BetterComponent> adapComponents, Map<Double, Long> retTimeToScanMap) {
        if (retTimeToScanMap == null) {
            retTimeToScanMap = new HashMap<>();
            for (BetterComponent c : adapComponents) {
                PeakInfoWithFeature info = (PeakInfoWithFeature)c.info;
                Chromatogram bigChromatogram = info.getFeature().getChromatogram();
                for (DataPoint point : bigChromatogram.getDataPoints()) {
                    retTimeToScanMap.put(point.getRetTime(), point.getScan());
                }
            }
        }

        List<Feature> bigComponents = new ArrayList<>(adapComponents.size());
        for (BetterComponent adapComponent : adapComponents) {
            PeakInfoWithFeature peakInfo = (PeakInfoWithFeature)adapComponent.info;

            // Starts from a Feature built from the source feature, then sets sample, polarity and
            // aligned data from it, and m/z and retention time from the component, narrowed to
            // float.
            Feature bigComponent = new Feature(peakInfo.getFeature());
            bigComponent.setSample(peakInfo.getFeature().getSample());
            bigComponent.setPolarity(peakInfo.getFeature().getPolarity());
            bigComponent.setMz((float) adapComponent.mzValue);
            bigComponent.setRetTime((float) adapComponent.getRetTime());
            bigComponent.setAlignedData(peakInfo.getFeature().getAlignedData());

            // Chromatogram and spectrum are rebuilt from the component's own data rather than
            // taken from the source feature.
            Chromatogram bigChromatogram = createBigChromatogram(adapComponent, retTimeToScanMap);
            bigComponent.setChromatogram(bigChromatogram);

            bigComponent.setSpectrum(createBigSpectrum(adapComponent));

            bigComponents.add(bigComponent);
        }

        return bigComponents;
    }

    /**
     * Every point takes the component's m/z, the intensity at i, the retention time at i, and the
     * scan found for that retention time. The first retention time missing from the map aborts the
     * whole conversion with IllegalStateException.
     */
    private static Chromatogram createBigChromatogram(BetterComponent adapComponent, Map<Double, Long> retTimeToScanMap) {
        ralnorex.adap.datamodel.Chromatogram adapChromatogram = adapComponent.chromatogram;

        List<DataPoint> dataPoints = new ArrayList<>(adapChromatogram.length);
        for (int i = 0; i < adapChromatogram.length; i++) {
            double retTime = adapChromatogram.getRetTime(i);
            Long scan = retTimeToScanMap.get(retTime);
            if (scan == null) {
                throw new IllegalStateException("Cannot determine scan number for retention time " + retTime);
            }
            DataPoint dataPoint = new DataPoint(adapComponent.getMZ(), adapChromatogram.getIntensity(i), retTime, scan);
            dataPoints.add(dataPoint);
        }

        Chromatogram bigChromatogram = new Chromatogram();
        bigChromatogram.setDataPoints(dataPoints);
        return bigChromatogram;
    }

    private static Spectrum createBigSpectrum(BetterComponent adapComponent) {
        // Cutoff is one ten-thousandth of the largest spectrum intensity. With a maximum of 50000
        // the cutoff is 5, and ions at or below 5 are dropped. An empty spectrum gives a cutoff of
        // 0, so only positive intensities would pass.
        double intensityThreshold = 0.0001 * Arrays.stream(adapComponent.spectrum.ys).max().orElse(0.0d);

        List<Ion> ions = new ArrayList<>(adapComponent.spectrum.length);
        for (int i = 0; i < adapComponent.spectrum.length; i++) {
            if (adapComponent.spectrum.ys[i] <= intensityThreshold) {
                continue;
            }

            // Peak info may be absent for an ion; the ion then carries a null reference map
            // instead of an empty one.
            PeakInfoWithFeature info = (PeakInfoWithFeature) adapComponent.spectrum.getPeakInfo(i);

            Map<FeatureType, String> featureReferenceMap = null;
            if (info != null && info.getFeature() != null) {
                featureReferenceMap = new HashMap<>();
                // One entry links the ion to the feature it came from, keyed by that feature's
                // type.
                featureReferenceMap.put(info.getFeatureType(), info.getFeature().getId());
            }

            ions.add(new Ion(adapComponent.spectrum.getMZ(i), adapComponent.spectrum.getIntensity(i), null,
                    featureReferenceMap));
        }

        return new Spectrum(ions.toArray(new Ion[0]));
    }

    /**
     * Passing null makes getBigComponents build the retention-time-to-scan map from the
     * components' source chromatograms.
     */
    public static List<Feature> getBigComponents(List<BetterComponent> adapComponents) {
        return getBigComponents(adapComponents, null);
    }

    /**
     * Throws IllegalStateException when no sample has any property, because the entropy map is
     * then empty. On equal entropies, the factor reached first in HashMap order is kept.
     */
    public static String selectFactorWithLowestEntropy(Set<Sample> samples) throws IllegalStateException {
        Map<String, Double> factorToEntropyMap = getFactorToEntropyMap(samples);

        String bestFactor = factorToEntropyMap.entrySet().stream()
                .min(Comparator.comparingDouble(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElseThrow(() -> new IllegalStateException("Cannot find the best factor"));

        LOGGER.info("Selected factor: " + bestFactor);
        return bestFactor;
    }

    /**
     * Same selection as selectFactorWithLowestEntropy but keeps the factor whose values are most
     * evenly spread across samples.
     */
    public static String selectFactorWithHighestEntropy(Set<Sample> samples) throws IllegalStateException {
        Map<String, Double> factorToEntropyMap = getFactorToEntropyMap(samples);

        String bestFactor = factorToEntropyMap.entrySet().stream()
                .max(Comparator.comparingDouble(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElseThrow(() -> new IllegalStateException("Cannot find the best factor"));

        LOGGER.info("Selected factor: " + bestFactor);
        return bestFactor;
    }

    /**
     * First pass gathers every property key found on any sample, with a placeholder value. Second
     * pass replaces each with the Shannon entropy, in bits, of that factor's values. For example,
     * values A, A, B give p = 2/3 and 1/3, and entropy is about 0.918. A factor with one distinct
     * value scores 0.
     */
    private static Map<String, Double> getFactorToEntropyMap(Set<Sample> samples) {
        Map<String, Double> factorToEntropyMap = new HashMap<>();
        for (Sample sample : samples) {
            Map<String, String> sampleProperties = sample.getProperties();
            if (sampleProperties != null && !sampleProperties.isEmpty()) {
                for (String factor : sampleProperties.keySet()) {
                    factorToEntropyMap.putIfAbsent(factor, Double.MAX_VALUE);
                }
            }
        }

        // One count map is reused and cleared for each factor, so counts never carry over between
        // factors.
        Map<String, Integer> valueCountMap = new HashMap<>();
        for (String factor : factorToEntropyMap.keySet()) {
            valueCountMap.clear();
            int total = 0;
            for (Sample sample : samples) {
                // Samples without properties or without this factor are left out of both the
                // counts and the total.
                String value = sample.getProperties() != null ? sample.getProperties().get(factor) : null;
                if (value != null) {
                    valueCountMap.compute(value, (k, v) -> v == null ? 1 : v + 1);
                    total++;
                }
            }

            // If every sample's value for the factor is null, total stays 0, no term is added, and
            // the entropy is 0.
            double entropy = 0.0d;
            for (int count : valueCountMap.values()) {
                double p = (double) count / total;
                entropy -= p * log2(p);
            }

            factorToEntropyMap.put(factor, entropy);
        }

        return factorToEntropyMap;
    }

    private static double log2(double x) {
        return Math.log(x) / LOG_2;
    }

    /**
     * Returns the ion nearest to queryMz whose distance is strictly below mzTolerance, or null if
     * none qualifies or the array is empty. With query 100.0, tolerance 0.01 and ions at 99.995
     * and 100.004, the distances are 0.005 and 0.004, so the second ion wins. On equal distances
     * the earlier ion is kept.
     */
    @Nullable
    public static Ion matchIon(double queryMz, Ion[] ions, double mzTolerance) {
        Ion bestIon = null;
        double mzDifference = Double.MAX_VALUE;
        for (Ion ion : ions) {
            double d = Math.abs(ion.getMz() - queryMz);
            if (d < mzTolerance && d < mzDifference) {
                mzDifference = d;
                bestIon = ion;
            }
        }
        return bestIon;
    }

    /**
     * Uses the ModuleDescriptor name when the class carries the annotation, otherwise the class's
     * simple name.
     */
    public static String getModuleName(Class<?> objectClass) {
        ModuleDescriptor annotationName = objectClass.getAnnotation(ModuleDescriptor.class);
        String moduleName;
        if (annotationName == null) {
            moduleName = objectClass.getSimpleName();
        } else {
            moduleName = annotationName.name();
        }
        return moduleName;
    }

    /**
     * Falls back to the parameter's tag. If the module is annotated, every declared field of its
     * parameters class is read as a static value, and the display name of a field with the same
     * tag replaces it. When several fields match, the last one read wins.
     */
    public static String getParameterName(Class<?> moduleClass, Parameter<?> parameter) {
        String parameterName = parameter.getTag();

        ModuleDescriptor moduleDescriptor = moduleClass.getAnnotation(ModuleDescriptor.class);

        if (moduleDescriptor != null) {
            Class<?> parameterClass = moduleDescriptor.parameters();

            for (Field field : parameterClass.getDeclaredFields()) {
                Parameter<?> p;
                try {
                    p = (Parameter<?>) field.get(null);
                } catch (IllegalAccessException e) {
                    // An inaccessible field is logged and skipped, so the remaining fields are
                    // still searched.
                    LOGGER.warn(e.getMessage(), e);
                    continue;
                }

                if (parameter.getTag().equals(p.getTag())) {
                    parameterName = p.getName();
                }
            }
        }

        return parameterName;
    }

    /**
     * Returns null when the annotation is missing, when helpFile is empty, or when the resource
     * cannot be found. Class.getResource resolves a relative helpFile against the module class's
     * package.
     */
    public static String getPathToHelpFile(Class<?> moduleClass) {
        ModuleDescriptor moduleDescriptor = moduleClass.getAnnotation(ModuleDescriptor.class);
        if (moduleDescriptor == null) {
            return null;
        }

        String helpFile = moduleDescriptor.helpFile();
        if (helpFile.length() == 0) {
            return null;
        }

        URL url = moduleClass.getResource(helpFile);
        if (url == null) {
            return null;
        }

        return url.toExternalForm();
    }

    /**
     * Returns null for a null or empty map, otherwise the smallest p-value found in it.
     */
    @Nullable
    public static Double findMinimumPValue(Map<String, PValue> pValueMap) {
        if (pValueMap == null) {
            return null;
        }

        Double minimumPValue = null;
        for (PValue pValue : pValueMap.values()) {
            if (minimumPValue == null || pValue.getValue() < minimumPValue) {
                minimumPValue = pValue.getValue();
            }
        }

        return minimumPValue;
    }

    /**
     * Follows the cause chain recursively to the innermost throwable and returns its message,
     * which may itself be null.
     */
    public static String getOriginalMessage(Throwable t) {
        Throwable cause = t.getCause();
        return cause == null ? t.getMessage() : getOriginalMessage(cause);
    }
}
