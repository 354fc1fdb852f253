package org.ralnorex.adapbig.base.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.Ion;
import org.ralnorex.adapbig.base.MzTolerance;
import org.ralnorex.adapbig.base.Spectrum;

public class FeatureListUtils {
    /**
     * <p>Finds features which are isotopes in a list of observed features, attaches them to the spectra of
     * their parent features, and returns the list without them.</p>
     */
    public static List<Feature> findIsotopes(List<Feature> features, int maxNumberOfIsotopes, MzTolerance massTolerance, double retTimeTolerance) {
        // Sorts the caller's list in place by m/z. The early break in the inner loop relies on
        // this order.
        features.sort(Comparator.comparingDouble(Feature::getMz));

        // this array keeps track of the features that correspond to isotopes - only set for isotopes
        boolean[] isotopePattern = new boolean[features.size()];

        for (int i = 0; i < features.size(); i++) {
            // Features already claimed as isotopes never act as parents.
            if (isotopePattern[i]) continue; // isotopes of isotopes don't need to be processed

            final Feature feature1 = features.get(i);
            final List<Feature> isotopeFeatures = new ArrayList<>();

            for (int j = i + 1; j < features.size(); j++) {
                if (isotopePattern[j]) continue;

                final Feature feature2 = features.get(j);

                // this will still work only if masses are sorted
                if (feature2.getMz() > feature1.getMz() + 1.00336 * (maxNumberOfIsotopes + 1)) break;
                if (Math.abs(feature1.getRetTime() - feature2.getRetTime()) > retTimeTolerance) continue;

                for (int shift = 1; shift <= maxNumberOfIsotopes; shift++) {
                    final double expectedMz = feature1.getMz() + 1.00336 * shift;
                    // An isotope must also be less than twice the parent's height.
                    if (massTolerance.check(expectedMz, feature2.getMz()) && 2 * feature1.getHeight() > feature2.getHeight()) {
                        isotopeFeatures.add(feature2);
                        isotopePattern[j] = true;
                    }
                }
            }

            if (!isotopeFeatures.isEmpty()) {
                // An isotope without a spectrum contributes one ion at its m/z and height.
                final Ion[] isotopeIons = isotopeFeatures.stream()
                        .flatMap(f -> Arrays.stream(f.getAllIons()))
                        .toArray(Ion[]::new);

                // A parent without a spectrum gets a one-ion spectrum built from its own m/z and
                // height, so the isotopes have somewhere to attach.
                Spectrum spectrum = feature1.getSpectrum();
                if (spectrum == null) {
                    spectrum = new Spectrum(new Ion[] { new Ion(feature1.getMz(), feature1.getHeight()) });
                    feature1.setSpectrum(spectrum);
                }

                // Isotopes are attached to the first ion and replace any set before.
                spectrum.getIons()[0].setIsotopes(isotopeIons);
            }
        }

        // Returns a new list without the isotopes. The input list still holds every feature,
        // sorted by m/z.
        return IntStream.range(0, features.size())
                .filter(i -> !isotopePattern[i])
                .mapToObj(features::get)
                .collect(Collectors.toList());
    }
}
