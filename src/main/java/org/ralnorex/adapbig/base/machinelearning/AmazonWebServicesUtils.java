/*
 * Talks to the remote analysis service. uploadData writes rows as UTF-8 CSV in memory and stores
 * them in the configured S3 bucket under the given key. callAnalysis then asks the service over
 * HTTP to analyse an input file and fetches its JSON output from the same bucket. The S3 client is
 * a static field set only by uploadData, so callAnalysis must follow an upload in the same
 * process, or s3 is still null when the status is OK.
 */
package org.ralnorex.adapbig.base.machinelearning;

import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.ralnorex.adapbig.base.Configuration;
import org.ralnorex.adapbig.base.Exceptions.InternalServerException;
import org.ralnorex.adapbig.base.S3Credentials;
import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class AmazonWebServicesUtils {

    private static final String ADAPML_URL = "https://analysis-service.example/";
    // Setting of the configuration file that points the analysis service elsewhere
    private static final String ADAPML_URL_SETTING = "ADAPML_URL";

    private static S3Client s3;

    public static PutObjectResponse uploadData(List<String[]> lines, String inputType) throws IOException, AwsServiceException, SdkClientException {


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputStreamWriter streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);

        try (CSVWriter writer = buildCSVWriter(streamWriter)) {
            // Only fields with a separator, quote or line break in them are quoted
            writer.writeAll(lines, false);
            // Flushes the writer chain so every encoded byte is in the buffer before toByteArray
            // reads it below.
            writer.flush();

            PutObjectRequest objectRequest = PutObjectRequest.builder()
                    .bucket(S3Credentials.getAwsBucket())
                    .key(inputType)
                    .contentType("text/csv")
                    .build();

            AwsBasicCredentials awsCreds = AwsBasicCredentials.create(S3Credentials.getAccessId(), S3Credentials.getAccessKey());

            // The client of an earlier upload is replaced, so its connections are released
            if (s3 != null) {
                s3.close();
            }

            // Built with static credentials from S3Credentials in region US_EAST_1 and kept for
            // callAnalysis, which downloads results with it.
            s3 = S3Client.builder().credentialsProvider(StaticCredentialsProvider.create(awsCreds)).region(
                    Region.US_EAST_1).build();

            // Uploads the CSV bytes with content type text/csv under key inputType; an existing
            // object with that key is replaced.
            return s3.putObject(objectRequest, RequestBody.fromByteBuffer(ByteBuffer.wrap(stream.toByteArray())));
        }

    }

    public static JSONObject callAnalysis(AmazonWebServicesParameters configParams, MachineLearningResultsList resultsList) throws IOException, InterruptedException, URISyntaxException, JSONException, S3Exception, InternalServerException {
        HttpClient client = HttpClient.newHttpClient();
        URIBuilder uriBuilder = new URIBuilder(Configuration.readConfiguration().getOrDefault(ADAPML_URL_SETTING, ADAPML_URL));

        String analysisType;

        StringBuilder analysisTypeStringBuilder = new StringBuilder();
        // Joins algorithm short names with commas: short names A and B give "A,B," and the
        // substring below drops the final comma to give "A,B"; an empty list makes that substring
        // throw StringIndexOutOfBoundsException.
        configParams.getAnalysisType().forEach(algorithm -> analysisTypeStringBuilder.append(algorithm.getShortName() + ","));

        analysisType = analysisTypeStringBuilder.substring(0, analysisTypeStringBuilder.length() - 1);

        uriBuilder.addParameter("input-file", configParams.getFileName());
        uriBuilder.addParameter("analysis-type", analysisType);

        // Adds clustering-threshold, n-components, scaling-type and target-file only for settings
        // that are non-null.
        addParametersToURI(uriBuilder, configParams);

        HttpRequest request = HttpRequest.newBuilder(uriBuilder.build()).build();
        // Sends a GET, which is the HttpRequest default, and reads the body as a string.
        HttpResponse<String> response_lambda = client.send(request, HttpResponse.BodyHandlers.ofString());

        // A body of exactly "Internal Server Error" becomes InternalServerException before JSON
        // parsing, which that body would fail.
        if(response_lambda.body().equals("Internal Server Error")){
            throw new InternalServerException();
        }
        JSONObject obj = new JSONObject(response_lambda.body());
        // Only the response_status object is used; a missing key, status or message throws
        // JSONException.
        obj = obj.getJSONObject("response_status");

        resultsList.setStatus(obj.getString("status"));
        resultsList.setMessage(obj.getString("message"));

        JSONObject resultsObj = null;
        // Only an OK status leads to a download; any other status returns null and leaves the
        // service's explanation in resultsList's message.
        if (resultsList.getStatus().equals("OK")) {
            // Results are read from the key <input file>_output.json in the same bucket, so input
            // data.csv gives data.csv_output.json.
            ResponseBytes<GetObjectResponse> responseBytes = s3.getObjectAsBytes(GetObjectRequest.builder()
                    .bucket(S3Credentials.getAwsBucket())
                    .key(configParams.getFileName() + "_output.json")
                    .build());

            String responseString = new String(responseBytes.asByteArray(), StandardCharsets.UTF_8);
            resultsObj = new JSONObject(responseString);
        }

        return resultsObj;


    }

    private static void addParametersToURI(URIBuilder uriBuilder, AmazonWebServicesParameters configParams) {
        if (configParams.getClusteringThreshold() != null) {
            uriBuilder.addParameter("clustering-threshold", configParams.getClusteringThreshold().toString());
        }
        if (configParams.getNoOfPCA() != null) {
            uriBuilder.addParameter("n-components", configParams.getNoOfPCA());
        }
        if (configParams.getScalingType() != null) {
            uriBuilder.addParameter("scaling-type", configParams.getScalingType());
        }
        if (configParams.getTargetfileName() != null) {
            uriBuilder.addParameter("target-file", configParams.getTargetfileName());
        }
    }

    private static CSVWriter buildCSVWriter(OutputStreamWriter streamWriter) {
        // Comma-separated with the library's default quote and escape characters; rows end with
        // the platform's line separator, so uploads built on Windows use CRLF.
        return new CSVWriter(streamWriter, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, System.lineSeparator());
    }


}
