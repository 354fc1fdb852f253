/*
 * Statistics over aligned feature intensities: it groups samples by a property value, runs a
 * one-way ANOVA per feature, builds a scaled feature-by-sample intensity matrix and projects it
 * onto two principal components. For PCA, createIntensityMatrix yields one row per feature and one
 * column per sample, each row standardized. performPrincipalComponentAnalysis expects that
 * orientation: it calls randomizedSVD, which calls randomizedRangeFinder, then takes an exact SVD
 * of the small result and scores explained variance with getSingularValues and calculateVariance.
 * The static logger is the only state the methods share.
 */
package org.ralnorex.adapbig.base.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.AlignedData;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.PValue;
import org.ralnorex.adapbig.base.Sample;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.QRDecomposition;
import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

public class StatisticsUtils {
    private static final Logger LOGGER = LogManager.getLogger(StatisticsUtils.class);

    /**
     * Chooses the divisor in standardizeData: STANDARD divides by the row's standard deviation,
     * PARETO by its square root.
     */
    public enum ScalingType {
        STANDARD,
        PARETO
    }

    public static Map<String, Set<Sample>> getFactorToSamplesMap(List<Feature> features, String factorName) {
        return getFactorToSamplesMap(features, factorName, null);
    }

    /**
     * Each sample is first mapped to its value, so a sample seen in several features is counted
     * once, with the last value seen winning. Samples without the property, or whose value is not
     * in a non-null factorValues filter, are dropped; a null filter keeps every value. With no
     * features or no matches the result is empty. Grouping relies on Sample equality and hashing.
     */
    public static Map<String, Set<Sample>> getFactorToSamplesMap(List<Feature> features, String factorName, @Nullable Set<String> factorValues) {
        Map<Sample, String> sampleToFactorValueMap = new HashMap<>();
        for (Feature feature : features) {
            AlignedData alignedData = feature.getAlignedData();
            if (alignedData == null) {
                continue;
            }

            Sample[] samples = alignedData.getSamples();
            if (samples == null) {
                continue;
            }
            for (Sample sample : samples) {
                String value = sample.getProperties().get(factorName);
                if (value != null &&
                        (factorValues == null || factorValues.contains(value))) {
                    sampleToFactorValueMap.put(sample, value);
                }
            }
        }

        // Each distinct value then gets its sample set by scanning the whole map, so the cost
        // grows with values times samples.
        String[] values = sampleToFactorValueMap.values().stream().distinct().toArray(String[]::new);

        Map<String, Set<Sample>> factorToSamplesMap = new HashMap<>();
        for (String value : values) {
            factorToSamplesMap.put(value, sampleToFactorValueMap.entrySet().stream()
                    .filter(e -> value.equals(e.getValue())).map(Map.Entry::getKey)
                    .collect(Collectors.toSet()));
        }

        return factorToSamplesMap;
    }

    /**
     * Calculate the significance p-value using the one-way ANOVA test
     *
     * @param feature      feature
     * @param sampleGroups sample groups
     * @return the significance p-value
     */
    public static PValue calculateAneWayAnovaTest(Feature feature, Collection<Set<Sample>> sampleGroups) {
        // Builds one intensity array per group, in the collection's iteration order. If the
        // feature has no aligned data, every sample reads as 0.
        double[][] intensityGroups = new double[sampleGroups.size()][];
        Iterator<Set<Sample>> sampleGroupsIterator = sampleGroups.iterator();
        for (int i = 0; i < sampleGroups.size() && sampleGroupsIterator.hasNext(); i++) {
            Set<Sample> groupSamples = sampleGroupsIterator.next();
            intensityGroups[i] = groupSamples.stream()
                    .mapToDouble(
                            sample -> feature.getAlignedData() != null ?
                                    feature.getAlignedData().getIntensity(sample) : 0)
                    .toArray();
        }

        int numGroups = intensityGroups.length;
        // This is N, the total number of intensities across all groups.
        long numIntensities = Arrays.stream(intensityGroups).flatMapToDouble(Arrays::stream).count();

        // mean of each group and overall mean
        double[] groupMeans = Arrays.stream(intensityGroups)
                .mapToDouble(intensities -> Arrays.stream(intensities).average().orElse(0))
                .toArray();
        // The overall mean is taken over all intensities, so larger groups weigh more; it is not
        // the mean of the group means. An empty group's mean falls back to 0.
        double overallMean = Arrays.stream(intensityGroups)
                .flatMapToDouble(Arrays::stream)
                .average().orElse(0);

        // sum of square
        double sumOfSquaresWithinGroups = IntStream.range(0, numGroups)
                .mapToDouble(group -> Arrays.stream(intensityGroups[group])
                        .map(x -> x - groupMeans[group])
                        .map(x -> x * x)
                        .sum())
                .sum();
        // SSB is the sum over groups of group size times the squared distance between the group
        // mean and the overall mean.
        double sumOfSquaresBetweenGroups = IntStream.range(0, numGroups)
                .mapToDouble(group -> {
                    double x = groupMeans[group] - overallMean;
                    return intensityGroups[group].length * x * x;
                })
                .sum();

        // degrees of freedom
        long degreesOfFreedomBetweenGroups = numGroups - 1;
        // For k groups and N values, dfB = k-1 and dfW = N-k; for example, three groups of four
        // give dfB = 2 and dfW = 9.
        long degreesOfFreedomWithinGroups = numIntensities - numGroups;

        // check if the parameters are valid
        if (degreesOfFreedomBetweenGroups <= 0 || degreesOfFreedomWithinGroups <= 0) {
            // Null is returned when there are fewer than two groups or no more values than groups.
            return null;
        }

        double meanSquareBetweenGroups = sumOfSquaresBetweenGroups / degreesOfFreedomBetweenGroups;
        double meanSquareWithinGroups = sumOfSquaresWithinGroups / degreesOfFreedomWithinGroups;

        // If every group is constant, within-group variance is zero and F is undefined, so null is
        // returned.
        if (meanSquareWithinGroups == 0) {
            return null;
        }

        // calculate ANOVA statistics
        double anovaStatistics = meanSquareBetweenGroups / meanSquareWithinGroups;

        // get p-value using the F-distribution function
        PValue pValue = null;
        try {
            FDistribution distribution = new FDistribution(
                    degreesOfFreedomBetweenGroups,
                    degreesOfFreedomWithinGroups);
            // The p-value is the upper tail 1 - CDF(F) of the F distribution with (dfB, dfW)
            // degrees of freedom.
            pValue = new PValue(
                    1.0 - distribution.cumulativeProbability(anovaStatistics),
                    anovaStatistics,
                    "One-way ANOVA significance test");
        } catch (MathIllegalArgumentException ex) {
            // On an invalid distribution argument the failure is logged and null is returned.
            LOGGER.warn("Error during F-distribution calculation: " + ex.getMessage(), ex);
        }

        return pValue;
    }

    /**
     * Result holder: the matrix of PC scores, one row per input column, and the fraction of total
     * variance explained by each reported component.
     */
    public static class PrincipalComponentAnalysisResult {
        private SimpleMatrix matrix;
        private double[] explainedVariance;

        public SimpleMatrix getMatrix() {
            return matrix;
        }

        public void setMatrix(SimpleMatrix matrix) {
            this.matrix = matrix;
        }

        public double[] getExplainedVariance() {
            return explainedVariance;
        }

        public void setExplainedVariance(double[] explainedVariance) {
            this.explainedVariance = explainedVariance;
        }
    }

    /**
     * Expects rows as features and columns as samples. Zero columns give null. One column returns
     * the input matrix itself with a single explained variance of 1.0.
     */
    public static PrincipalComponentAnalysisResult performPrincipalComponentAnalysis(SimpleMatrix intensityMatrix) {
        LOGGER.info("Starting the principal component analysis...");

        int columns = intensityMatrix.numCols();
        PrincipalComponentAnalysisResult result;
        if (columns == 0) {
            result = null;
        } else if (columns == 1) {
            // For a single sample there is only one principal component, and it alone captures all variance in the data,
            // so PC1 is reported as 100% (i.e., 1.0)
            result = new PrincipalComponentAnalysisResult();
            result.setMatrix(intensityMatrix);
            result.setExplainedVariance(new double[]{1});
        } else {
            LOGGER.info("Starting the randomizedSVD method...");
            // Reduces the input to a small matrix whose rows span an approximate basis of its
            // dominant range, aiming at two components.
            SimpleMatrix svdMatrix = randomizedSVD(intensityMatrix, 2, intensityMatrix.numRows(), columns);
            LOGGER.info("Finished the randomizedSVD method...");

            LOGGER.info("Starting the svd...");
            // The exact SVD runs on the reduced matrix, whose row count is bounded by the
            // oversampled basis size instead of the feature count.
            SimpleSVD<SimpleMatrix> svd = svdMatrix.svd();
            LOGGER.info("Finished the svd...");

            // Maps the left vectors of the small matrix back to one row per input column. For
            // B = U S V^T this is B^T U = V S, so its first two columns are the PC scores.
            SimpleMatrix eigenMatrix = svdMatrix.transpose().mult(svd.getU()).cols(0, 2);

            result = new PrincipalComponentAnalysisResult();
            result.setMatrix(eigenMatrix);

            // These are the diagonal entries of W, which hold the singular values.
            double[] singularValues = getSingularValues(svd.getW());
            double[] eigenValues = new double[singularValues.length];

            // Total variance is the sum of each feature's sample variance; the per-component
            // values below are divided by it.
            double varianceSum = calculateVariance(intensityMatrix);

            // calculate each eigenvalue
            for (int i = 0; i < eigenValues.length; i++) {
                // Each eigenvalue is s^2/(n-1), with n the number of samples. For example, s = 6
                // with n = 10 gives 36/9 = 4.
                eigenValues[i] = Math.pow(singularValues[i], 2) / (intensityMatrix.numCols() - 1);
            }
            // first two eigenvalue
            double pc1 = eigenValues[0];
            double pc2 = eigenValues[1];
            LOGGER.info("EigenValue1: " + pc1);
            LOGGER.info("EigenValue2: " + pc2);

            // Calculate the ratio which represent percentage contribution to the variance
            double pc1Percent = pc1 / varianceSum;
            // Each ratio is the eigenvalue over total variance; for example, an eigenvalue of 4
            // against a total of 20 gives 0.2.
            double pc2Percent = pc2 / varianceSum;
            LOGGER.info("PC1: " + pc1Percent);
            LOGGER.info("PC2: " + pc2Percent);
            double[] explainedVariances = new double[]{
                    pc1Percent,
                    pc2Percent};

            result.setExplainedVariance(explainedVariances);
        }
        LOGGER.info("Principal component analysis is complete");

        return result;
    }

    /**
     * The mapping receives the aligned data and the sample's index within that aligned data, so
     * the caller chooses which value fills each cell. Cells for samples absent from a feature's
     * aligned data stay 0. The array is then standardized in place before it is returned.
     */
    public static double[][] createIntensityMatrix(
            List<Feature> features, List<Sample> samples,
            ScalingType scalingType,
            BiFunction<AlignedData, Integer, Double> mapping) {
        // Collectors.toMap throws IllegalStateException if the sample list contains duplicates.
        Map<Sample, Integer> sampleToIndexMap = IntStream.range(0, samples.size())
                .boxed().collect(Collectors.toMap(samples::get, index -> index));

        double[][] intensityArray = new double[features.size()][samples.size()];
        for (int i = 0; i < features.size(); i++) {
            Feature parentFeature = features.get(i);
            AlignedData alignedData = parentFeature.getAlignedData();
            if (alignedData != null) {
                for (int aligned_index = 0; aligned_index < alignedData.getNumberOfSamples(); aligned_index++) {
                    Sample sample = alignedData.getSamples()[aligned_index];
                    // Aligned samples that are not in the requested list are skipped.
                    if (sampleToIndexMap.containsKey(sample)) {
                        int j = sampleToIndexMap.get(sample);
                        intensityArray[i][j] = mapping.apply(alignedData, aligned_index);
                    }
                }
            }
        }

        return standardizeData(intensityArray, scalingType);
    }

    /**
     * Modifies and returns the same array. Each row is centered on its mean and divided by its
     * bias-corrected standard deviation, or by that deviation's square root for PARETO. Rows with
     * zero deviation are left unchanged, not even centered. Row width comes from the first row.
     * For [2,4,6], mean 4 and SD 2 give [-1,0,1]; Pareto divides by about 1.414 instead, giving
     * about [-1.41,0,1.41].
     */
    public static double[][] standardizeData(double[][] array, ScalingType scalingType) {
        for (int i = 0; i < array.length; i++) {
            double[] row = new double[array[0].length];
            // The snapshot holds the row's original values while array[i] is overwritten.
            System.arraycopy(array[i], 0, row, 0, array[0].length);
            double mean = StatUtils.mean(row);

            StandardDeviation dev = new StandardDeviation();
            double standardDeviation = dev.evaluate(row);

            double denominator = scalingType == ScalingType.PARETO ?
                    Math.sqrt(standardDeviation) :
                    standardDeviation;
            for (int j = 0; j < array[0].length; j++) {
                if (standardDeviation != 0) {
                    array[i][j] = (row[j] - mean) / denominator;
                }
            }
        }

        return array;
    }

    /**
     * Sums each row's variance across columns using the n-1 denominator. This matches the
     * eigenvalue formula, so the explained-variance ratios compare like with like.
     */
    private static double calculateVariance(SimpleMatrix data) {
        int numSamples = data.numCols();
        int numFeatures = data.numRows();
        double totalVarianceSum = 0;
        for (int i = 0; i < numFeatures; i++) {
            double mean = 0;
            double[] column = new double[numSamples];
            for (int j = 0; j < numSamples; j++) {
                column[j] = data.get(i, j);
                mean += column[j];
            }
            mean /= numSamples;

            double deviationSum = 0;
            for (int j = 0; j < numSamples; j++) {
                deviationSum += Math.pow((data.get(i, j) - mean), 2);
            }
            totalVarianceSum += deviationSum / (numSamples - 1);
        }

        return totalVarianceSum;
    }

    /**
     * Reads the diagonal of W, so the result length is min(rows, columns).
     */
    public static double[] getSingularValues(SimpleMatrix W) {
        int rows = W.numRows();
        int columns = W.numCols();
        double[] singularValues;
        if (rows <= columns) {
            singularValues = new double[W.numRows()];
            for (int i = 0; i < singularValues.length; i++) {
                singularValues[i] = W.get(i, i);
            }
        } else {
            singularValues = new double[W.numCols()];
            for (int i = 0; i < singularValues.length; i++) {
                singularValues[i] = W.get(i, i);
            }
        }
        return singularValues;
    }

    /**
     * Oversamples by ten beyond the requested components. The returned Q^T M has one row per basis
     * vector in Q and one column per sample.
     */
    public static SimpleMatrix randomizedSVD(SimpleMatrix M, int numComponents, int numFeatures, int numSamples) {
        int numRandom = numComponents + 10;
        int numIterations = 7;
        if (numComponents < 0.1 * numSamples) {
            numIterations = 4;
        }

        SimpleMatrix Q = randomizedRangeFinder(M, numRandom, numIterations, numSamples);

        return Q.transpose().mult(M);
    }

    /**
     * Fills a columns-by-size Gaussian test matrix from an unseeded Random, so scores can differ
     * slightly between runs. The cast requires A to be backed by a DMatrixRMaj.
     */
    public static SimpleMatrix randomizedRangeFinder(SimpleMatrix A, int size, int numIterations, int columns) {
        DMatrixRMaj matrixA = (DMatrixRMaj) A.getMatrix();
        DMatrixRMaj matrixR = new DMatrixRMaj(columns, size);
        Random random = new Random();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < columns; j++) {
                matrixR.set(j, i, random.nextGaussian());
            }
        }
        DMatrixRMaj matrixAR = new DMatrixRMaj(matrixA.numRows, matrixR.numCols);
        // power iterations
        for (int i = 0; i < 7; i++) {
            // Each pass computes A R, then A^T (A R), which amplifies the dominant singular
            // directions relative to the rest.
            CommonOps_DDRM.mult(matrixA, matrixR, matrixAR);
            CommonOps_DDRM.multTransA(matrixA, matrixAR, matrixR);
        }
        // A final multiply leaves AR with one row per row of A, which the QR step orthonormalizes.
        CommonOps_DDRM.mult(matrixA, matrixR, matrixAR);
        QRDecomposition<DMatrixRMaj> qr = DecompositionFactory_DDRM.qr(matrixAR.numRows, matrixAR.numCols);
        qr.decompose(matrixAR);
        // The compact Q has orthonormal columns spanning the sampled range of A, with as many rows
        // as A.
        DMatrixRMaj matrixQ = qr.getQ(null, true);

        return SimpleMatrix.wrap(matrixQ);
    }
}
