/*
 * Starts an S3 stub and an analysis service stub whose ports are read back with getPort. It points
 * the AWS SDK's S3 endpoint system property and the ADAPML_URL configuration at them, so uploads
 * and analysis calls reach the stubs. Both stubs are shared by every test in the class and stopped
 * once after all tests. The tests upload small CSV tables and check PCA and clustering results,
 * the status of an algorithm the service does not run, and the exception for a server error.
 */
package org.ralnorex.adapbig.base.machinelearning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralnorex.adapbig.base.Configuration;
import org.ralnorex.adapbig.base.Exceptions.InternalServerException;
import org.ralnorex.adapbig.base.S3Credentials;

import cloud.AnalysisServiceStub;
import cloud.S3Stub;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;

/**
 * Upload and analysis against the stand-ins of stubs/cloud, pointed at by the SDK's endpoint
 * setting and the ADAPML_URL setting of the configuration file.
 */
class CloudAnalysisTest {

    private static S3Stub s3;
    private static AnalysisServiceStub analysisService;

    /**
     * Two groups of two samples, ten apart in the first feature and one apart in the second. A
     * sample name holds the separator.
     */
    private static final List<String[]> TABLE = List.of(
            new String[] {"sample", "f1", "f2"},
            new String[] {"s1, day 1", "0", "0"},
            new String[] {"s2", "0", "1"},
            new String[] {"s3", "10", "0"},
            new String[] {"s4", "10", "1"});

    @BeforeAll
    static void startStandIns() throws Exception {
        s3 = new S3Stub(0);
        // The service is given the S3 stub's address and the bucket, so it can read the files that
        // were uploaded to the stub.
        analysisService = new AnalysisServiceStub(0, "http://127.0.0.1:" + s3.getPort(), S3Credentials.getAwsBucket());
        // This must be set before any upload so that the SDK's S3 client sends its requests to the
        // stub.
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + s3.getPort());
        Configuration.addConfiguration("ADAPML_URL", "http://127.0.0.1:" + analysisService.getPort() + "/");
    }

    @AfterAll
    static void stopStandIns() {
        s3.stop();
        analysisService.stop();
    }

    private static AmazonWebServicesParameters parameters(String file, Algorithm... algorithms) {
        AmazonWebServicesParameters parameters = new AmazonWebServicesParameters(2, file, null, List.of(algorithms), "none");
        // Sets the clustering threshold to 2.0 for every analysis built here.
        parameters.setClusteringThreshold(2.0);
        return parameters;
    }

    @Test
    void pcaAndClusteringOfAnUploadedTable() throws Exception {
        PutObjectResponse response = AmazonWebServicesUtils.uploadData(TABLE, "table.csv");
        // An S3 ETag is a 32-character hex digest wrapped in quotes, giving 34 characters.
        assertEquals(34, response.eTag().length());

        ClusteringResultsList resultsList = new ClusteringResultsList();
        JSONObject output = AmazonWebServicesUtils.callAnalysis(parameters("table.csv", Algorithm.PCA, Algorithm.CLUSTERING), resultsList);
        assertEquals("OK", resultsList.getStatus());

        DimensionalityReductionResult pca = new DimensionalityReductionResult(output.getJSONObject("pca"), Algorithm.PCA);
        assertEquals(2, pca.getSamplePrincipalComponents().size());
        PrincipalComponent first = pca.getSamplePrincipalComponents().get(0);
        // Feature f1 is 0, 0, 10, 10, with mean 5. The squared deviations sum to 100, and dividing
        // by n-1 = 3 gives 100/3. Feature f2 sums to 1, giving 1/3. The ratio is therefore 100 ×
        // (100/3)/(101/3) = 100·100/101 percent.
        assertEquals(100.0 / 3, first.getExplainedVariance(), 1e-9);
        assertEquals(100.0 * 100 / 101, first.getExplainedVarianceRatio(), 1e-9);
        // A PCA component's sign is arbitrary, so loadings and coordinates are multiplied by the
        // sign of the first loading before they are compared.
        double sign = Math.signum(first.getLoading()[0]);
        assertArrayEquals(new double[] {1, 0}, new double[] {sign * first.getLoading()[0], sign * first.getLoading()[1]}, 1e-9);
        // The coordinates are f1 centred on its mean of 5.
        assertArrayEquals(new double[] {-5, -5, 5, 5}, java.util.Arrays.stream(first.getSampleCoordinates()).map(c -> sign * c).toArray(), 1e-9);

        ClusteringResult clustering = new ClusteringResult(output.getJSONObject("clustering"));
        assertArrayEquals(new Integer[] {0, 0, 1, 1}, clustering.getLabels());
        // s1 and s2 (indices 0 and 1) merge first, then s3 and s4. Their merged nodes, 4 and 5,
        // join last.
        assertArrayEquals(new Integer[][] {{0, 1}, {2, 3}, {4, 5}}, clustering.getChildren());
        // The first merge is at the distance from (0,0) to (0,1), which is 1. Comparing with
        // compareTo ignores BigDecimal scale.
        assertEquals(0, new BigDecimal("1.0").compareTo(clustering.getDistances()[0]));
        // Average linkage: the mean of 10, 10 and twice sqrt(101)
        assertEquals((10 + Math.sqrt(101)) / 2, clustering.getDistances()[2].doubleValue(), 1e-9);
    }

    @Test
    void analysisTheServiceDoesNotDoReportsItsStatus() throws Exception {
        AmazonWebServicesUtils.uploadData(TABLE, "plsda.csv");
        DimensionalityReductionResultsList resultsList = new DimensionalityReductionResultsList();
        // PLS-DA yields no output, and the results list reports ERROR.
        assertNull(AmazonWebServicesUtils.callAnalysis(parameters("plsda.csv", Algorithm.PLS_DA), resultsList));
        assertEquals("ERROR", resultsList.getStatus());
    }

    @Test
    void internalServerErrorIsThrown() throws Exception {
        // A non-numeric value in the table makes the service fail, and callAnalysis throws
        // InternalServerException.
        AmazonWebServicesUtils.uploadData(List.of(new String[] {"sample", "f1"}, new String[] {"s1", "text"}), "bad.csv");
        assertThrows(InternalServerException.class,
                () -> AmazonWebServicesUtils.callAnalysis(parameters("bad.csv", Algorithm.PCA), new ClusteringResultsList()));
    }
}
