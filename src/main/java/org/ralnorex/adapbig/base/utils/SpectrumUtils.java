package org.ralnorex.adapbig.base.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.MzTolerance;
import org.ralnorex.adapbig.base.Scan;

/**
 * Merges each feature's MS2 scans in place: scans with close precursor m/z are grouped, then each
 * group is reduced by Scan.select.
 */
public class SpectrumUtils {
    /**
     * Merge MS2 scans of all features according to the provided parameter
     *
     * @param features            features whose MS2 scans are to be merged
     * @param mzTolerance         mass to charge tolerance
     * @param similarityThreshold threshold to filter out MS2 scans
     */
    public static void mergeMs2ScansInAllFeatures(List<Feature> features, MzTolerance mzTolerance, double similarityThreshold) {
        for (Feature feature : features) {
            List<Scan> ms2Scans = feature.getMs2Scans();
            // Features without an MS2 list are left untouched. An empty list becomes an empty
            // merged list.
            if (ms2Scans == null) {
                continue;
            }

            ms2Scans = Objects.requireNonNull(mergeMs2Scans(ms2Scans, mzTolerance, similarityThreshold));
            feature.setMs2Scans(ms2Scans);
        }
    }

    /**
     * Groups scans greedily in input order. Each scan joins the group whose key is closest to its
     * precursor m/z if that key is within tolerance; otherwise it starts a new group. A key stays
     * the first scan's m/z, so groups never drift. Each scan is compared with every key, so the
     * cost is quadratic.
     */
    private static List<Scan> mergeMs2Scans(List<Scan> ms2Scans, MzTolerance mzTolerance, double similarityThreshold) {
        HashMap<Double, List<Scan>> mzToMs2ScansMap = new HashMap<>();
        for (Scan ms2Scan : ms2Scans) {
            double precursorMz = ms2Scan.getPrecursorMz();
            // Find the group with the closest precursor m/z if exists
            Map.Entry<Double, List<Scan>> entry = mzToMs2ScansMap.entrySet().stream()
                    .min(Comparator.comparingDouble(e -> Math.abs(e.getKey() - precursorMz)))
                    .orElse(null);
            if (entry != null && mzTolerance.check(entry.getKey(), precursorMz)) {
                entry.getValue().add(ms2Scan);
            } else {
                List<Scan> ms2ScanList = new ArrayList<>();
                ms2ScanList.add(ms2Scan);
                mzToMs2ScansMap.put(precursorMz, ms2ScanList);
            }
        }

        // The output order follows HashMap iteration, not input order.
        return mzToMs2ScansMap.values().stream()
                .flatMap(scans -> Scan.select(scans, mzTolerance, similarityThreshold).stream())
                .collect(Collectors.toList());
    }
}
