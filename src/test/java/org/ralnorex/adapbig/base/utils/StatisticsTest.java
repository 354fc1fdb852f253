/*
 * Checks the statistics helpers against small hand-worked inputs: reading sample factors from a
 * CSV factors file, choosing a factor by entropy, grouping samples by a factor value, one-way
 * ANOVA p-values, scaling an intensity matrix, and principal component analysis. The fixed SAMPLES
 * array is used by the later tests. The feature helper attaches SAMPLES to each feature's aligned
 * data, so the n-th intensity given belongs to the n-th sample. The group and day properties of
 * those samples drive the grouping, entropy and ANOVA cases.
 */
package org.ralnorex.adapbig.base.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.ejml.simple.SimpleMatrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.base.AlignedData;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.PValue;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.SampleType;

/**
 * Sample factors from a factors file, and the statistics done on samples grouped by a factor.
 */
class StatisticsTest {

    @TempDir
    Path dir;

    /**
     * Each sample gets a group and a day property, held in a HashMap so the map can be changed,
     * unlike one from Map.of. Its injection is the name without its first letter, so "s4" gives
     * "4".
     */
    private static Sample sample(String name, String group, String day) {
        Sample sample = new Sample(name, new java.util.HashMap<>(Map.of("group", group, "day", day)));
        sample.setInjection(name.substring(1));
        return sample;
    }

    /**
     * Group runs A A A B B B and day runs 1 2 1 2 1 2, so the groups split the samples in halves
     * while the days alternate.
     */
    private static final Sample[] SAMPLES = {sample("s1", "A", "1"), sample("s2", "A", "2"), sample("s3", "A", "1"),
            sample("s4", "B", "2"), sample("s5", "B", "1"), sample("s6", "B", "2")};

    /**
     * Only the intensities vary; the other six-long arrays stay zero. Intensities pair by index
     * with SAMPLES, so feature(10, 12, 11, 20, 22, 19) gives group A 10, 12, 11 and group B 20,
     * 22, 19.
     */
    private static Feature feature(float... intensities) {
        Feature feature = new Feature();
        feature.setAlignedData(new AlignedData(SAMPLES, new long[6], new float[6], intensities, new float[6], new float[6],
                new float[6], new float[6]));
        return feature;
    }

    @Test
    void factorsAreReadFromTheFactorsFile() throws Exception {
        // The header names the columns. Row one is a pool sample in batch 2, row two has a batch
        // "two" that is not a number, and the last row has only an injection.
        Path factors = Files.writeString(dir.resolve("factors.csv"),
                "injection,file,sample_type,batch,group\n1,s1.mzXML,pool,2,A\n2,s2.mzML,blank,two,B\n3\n");
        // The file name is matched regardless of case: "S1.mzXML" finds the s1.mzXML row.
        Sample s1 = FactorsUtils.readFactors(factors, "S1.mzXML");
        assertEquals(SampleType.POOl, s1.getSampleType());
        // Batch 2 is written as BATCH followed by six zero-padded digits.
        assertEquals("BATCH000002", s1.getBatchName());
        assertTrue(FactorsUtils.containsBatch(s1.getProperties()));

        // A batch that is not a number leaves the batch unset; a given type wins over the file's
        Sample s2 = FactorsUtils.readFactors(factors, "s2.mzML", "study");
        assertNull(s2.getBatchName());
        assertFalse(FactorsUtils.containsBatch(s2.getProperties()));
        assertEquals(SampleType.STUDY, s2.getSampleType());

        // A file name absent from the table still gives a sample, but one with no file name.
        assertNull(FactorsUtils.readFactors(factors, "s9.mzML").getFileName());
        // The sample-name column is found by its header, here at index 4.
        assertEquals(4, FactorsUtils.findSampleNameColumnIndex(new String[] {"a", "b", "c", "d", "Sample_Name"}));
        // The subfolder property matches the file's parent folder regardless of case: DAY1 matches
        // day1, while day1 does not match day2.
        assertTrue(FactorsUtils.checkFileSubFolder(new File("/data/day1/s1.mzML"), Map.of("subfolder", "DAY1")));
        assertFalse(FactorsUtils.checkFileSubFolder(new File("/data/day2/s1.mzML"), Map.of("subfolder", "day1")));
        // A factors file that does not exist is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FactorsUtils.readFactors(dir.resolve("missing.csv"), "s1"));
    }

    @Test
    void factorIsChosenByEntropy() {
        // The first four samples, s1 to s4.
        Set<Sample> samples = new HashSet<>(List.of(SAMPLES).subList(0, 4));
        // group: A A A B (0.81 bits); day: 1 2 1 2 (1 bit)
        assertEquals("group", Utils.selectFactorWithLowestEntropy(samples));
        assertEquals("day", Utils.selectFactorWithHighestEntropy(samples));
        // A sample without properties counts for no factor
        samples.add(new Sample("s7", null));
        assertEquals("day", Utils.selectFactorWithHighestEntropy(samples));
        // A set whose only sample was built from a name alone offers no factor to pick, and this
        // throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> Utils.selectFactorWithLowestEntropy(Set.of(new Sample("x"))));
    }

    @Test
    void anovaOfGroupsByFactor() {
        Feature feature = feature(10, 12, 11, 20, 22, 19);
        // The map keys are the values of the group property, each holding the samples that carry
        // it; s1 to s3 share A.
        Map<String, Set<Sample>> groups = StatisticsUtils.getFactorToSamplesMap(List.of(feature), "group");
        assertEquals(Set.of(SAMPLES[0], SAMPLES[1], SAMPLES[2]), groups.get("A"));
        // A set of wanted values keeps only those keys.
        assertEquals(Set.of("A"), StatisticsUtils.getFactorToSamplesMap(List.of(feature), "group", Set.of("A")).keySet());

        // The p-value must match commons-math's OneWayAnova on the same two intensity groups, A's
        // 10, 12, 11 against B's 20, 22, 19.
        PValue pValue = StatisticsUtils.calculateAneWayAnovaTest(feature, groups.values());
        double expected = new OneWayAnova().anovaPValue(List.of(new double[] {10, 12, 11}, new double[] {20, 22, 19}));
        assertEquals(expected, pValue.getValue(), 1e-9);
        // No spread within the groups gives no p-value
        assertNull(StatisticsUtils.calculateAneWayAnovaTest(feature(1, 1, 1, 2, 2, 2), groups.values()));
    }

    @Test
    void intensityMatrixIsScaledAndItsComponentsFound() {
        // The second feature is the first doubled and the third is constant. Standard scaling must
        // therefore map the first two alike and must not divide the third by its zero deviation.
        // The lambda picks the value of sample i from each feature's aligned data.
        List<Feature> features = new ArrayList<>(List.of(feature(1, 2, 3, 4, 5, 6), feature(2, 4, 6, 8, 10, 12), feature(5, 5, 5, 5, 5, 5)));
        double[][] matrix = StatisticsUtils.createIntensityMatrix(features, List.of(SAMPLES), StatisticsUtils.ScalingType.STANDARD,
                (alignedData, i) -> (double) alignedData.getIntensities()[i]);
        // Both rows scale to the same values; the constant row is left as it is
        assertArrayEquals(matrix[0], matrix[1], 1e-12);
        // Worked: 1 to 6 has mean 3.5 and sample variance 17.5 / 5 = 3.5, so (1 - 3.5) / sqrt(3.5)
        // = -1.336306.
        assertEquals(-1.336306, matrix[0][0], 1e-6);
        // The constant row is not even centered: it stays at 5 rather than becoming 0.
        assertArrayEquals(new double[] {5, 5, 5, 5, 5, 5}, matrix[2], 0);

        // Pareto divides by the square root of the standard deviation. For 1 and 3 the mean is 2
        // and the variance is (1 + 1) / 1 = 2, so (1 - 2) / 2^0.25 = -0.840896.
        double[][] pareto = StatisticsUtils.standardizeData(new double[][] {{1, 3}}, StatisticsUtils.ScalingType.PARETO);
        assertEquals(-0.840896, pareto[0][0], 1e-6);

        // Rows are features and columns are samples; the second row is twice the first, so the
        // data have rank 2.
        StatisticsUtils.PrincipalComponentAnalysisResult pca = StatisticsUtils.performPrincipalComponentAnalysis(
                new SimpleMatrix(new double[][] {{-1.5, -0.5, 0.5, 1.5}, {-3, -1, 1, 3}, {0.5, -0.5, -0.5, 0.5}}));
        // The rows are orthogonal: PC1 lies along (1, 2, 0) with scores sqrt(5) times the first
        // row, PC2 along (0, 0, 1) with the third row as scores; both up to sign. One row per sample
        assertEquals(4, pca.getMatrix().numRows());
        double[][] scores = {{-1.5, -0.5, 0.5, 1.5}, {0.5, -0.5, -0.5, 0.5}};
        for (int c = 0; c < 2; c++) {
            // Component signs are arbitrary, so the sign is taken from the first entry and applied
            // to the whole column. Both expected first scores are nonzero, so the sign is never 0.
            double sign = Math.signum(pca.getMatrix().get(0, c) * scores[c][0]);
            for (int j = 0; j < 4; j++) {
                assertEquals(sign * scores[c][j] * (c == 0 ? Math.sqrt(5) : 1), pca.getMatrix().get(j, c), 1e-9);
            }
        }
        // PC1 scores, sqrt(5) times (-1.5, -0.5, 0.5, 1.5), have a sum of squares of 25 and PC2's
        // have 1. The ratios are therefore 25/26 and 1/26, and with rank 2 they add up to 1.
        double[] explained = pca.getExplainedVariance();
        assertTrue(explained[0] > explained[1], explained[0] + " " + explained[1]);
        assertEquals(1.0, explained[0] + explained[1], 1e-9);
        // A matrix with no columns, meaning no samples, gives null instead of a result.
        assertNull(StatisticsUtils.performPrincipalComponentAnalysis(new SimpleMatrix(2, 0)));
    }
}
