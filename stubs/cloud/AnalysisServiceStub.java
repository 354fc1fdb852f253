// STAND-IN for the cloud analysis service that AmazonWebServicesUtils.callAnalysis calls, which
// cannot be had here. It answers GET /?input-file=..&analysis-type=pca,clustering&n-components=..
// &scaling-type=..&clustering-threshold=.. : it reads the uploaded CSV table (first row: a label and
// the feature names; each further row: a sample name and its values) from the bucket of the S3
// stand-in, computes PCA (commons-math3 SVD) and average-linkage clustering of the samples, stores
// <input-file>_output.json there as {"pca": {...}, "clustering": {...}} and replies
// {"response_status": {"status": "OK", "message": ...}}. PLS-DA is not done: status "ERROR".
// A request it cannot serve gets "Internal Server Error" with status 500.
// Start (after the build): java -cp "target/lib/*" stubs/cloud/AnalysisServiceStub.java [port] [S3 url] [bucket]
// (defaults 9001, http://127.0.0.1:9000, YOUR_AWS_BUCKET)
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.opencsv.CSVReader;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class AnalysisServiceStub {

    private final HttpServer server;
    private final HttpClient client = HttpClient.newHttpClient();
    private final String bucketUrl;

    public AnalysisServiceStub(int port, String s3Url, String bucket) throws IOException {
        this.bucketUrl = s3Url + "/" + bucket + "/";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            reply = analyse(query);
        } catch (Exception e) {
            code = 500;
            reply = "Internal Server Error";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        try (exchange) {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private String analyse(Map<String, String> query) throws IOException, InterruptedException {
        String inputFile = query.get("input-file");
        HttpResponse<String> table = client.send(HttpRequest.newBuilder(URI.create(bucketUrl + inputFile)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (table.statusCode() != 200) {
            return status("ERROR", "Cannot find input file " + inputFile);
        }
        List<String[]> rows = new CSVReader(new StringReader(table.body())).readAll();
        double[][] data = new double[rows.size() - 1][];
        for (int i = 1; i < rows.size(); i++) {
            String[] cells = rows.get(i);
            data[i - 1] = new double[cells.length - 1];
            for (int j = 1; j < cells.length; j++) {
                data[i - 1][j - 1] = Double.parseDouble(cells[j]);
            }
        }
        RealMatrix x = scale(MatrixUtils.createRealMatrix(data), query.getOrDefault("scaling-type", ""));

        StringJoiner output = new StringJoiner(",", "{", "}");
        for (String analysis : query.get("analysis-type").split(",")) {
            if (analysis.equals("pca")) {
                output.add("\"pca\":" + pca(x, Integer.parseInt(query.getOrDefault("n-components", "2"))));
            } else if (analysis.equals("clustering")) {
                output.add("\"clustering\":" + clustering(x, Double.parseDouble(query.getOrDefault("clustering-threshold", "1.0"))));
            } else {
                return status("ERROR", "Analysis " + analysis + " is not supported");
            }
        }
        HttpResponse<String> stored = client.send(HttpRequest.newBuilder(URI.create(bucketUrl + inputFile + "_output.json"))
                .PUT(HttpRequest.BodyPublishers.ofString(output.toString())).build(), HttpResponse.BodyHandlers.ofString());
        if (stored.statusCode() != 200) {
            throw new IOException("Cannot store the output");
        }
        return status("OK", "Analysis of " + inputFile + " is complete");
    }

    private static String status(String status, String message) {
        return String.format("{\"response_status\": {\"status\": \"%s\", \"message\": \"%s\"}}", status, message);
    }

    /** Centers every column; "standard" divides it by its standard deviation, "pareto" by the root of that. */
    private static RealMatrix scale(RealMatrix x, String scalingType) {
        int n = x.getRowDimension();
        for (int j = 0; j < x.getColumnDimension(); j++) {
            double[] column = x.getColumn(j);
            double mean = 0, variance = 0;
            for (double value : column) mean += value / n;
            for (double value : column) variance += (value - mean) * (value - mean) / (n - 1);
            double divisor = variance == 0 ? 1 : scalingType.equals("standard") ? Math.sqrt(variance)
                    : scalingType.equals("pareto") ? Math.sqrt(Math.sqrt(variance)) : 1;
            for (int i = 0; i < n; i++) x.setEntry(i, j, (column[i] - mean) / divisor);
        }
        return x;
    }

    /** Scores U*S per component, loadings V per component, variances s^2/(n-1) and their ratios. */
    private static String pca(RealMatrix x, int components) {
        SingularValueDecomposition svd = new SingularValueDecomposition(x);
        double[] s = svd.getSingularValues();
        int k = Math.min(components, s.length);
        double total = 0;
        for (double value : s) total += value * value;
        StringJoiner scores = new StringJoiner(",", "[", "]"), loadings = new StringJoiner(",", "[", "]");
        StringJoiner variances = new StringJoiner(",", "[", "]"), ratios = new StringJoiner(",", "[", "]");
        for (int c = 0; c < k; c++) {
            scores.add(array(svd.getU().getColumnVector(c).mapMultiply(s[c]).toArray()));
            loadings.add(array(svd.getV().getColumn(c)));
            variances.add(Double.toString(s[c] * s[c] / (x.getRowDimension() - 1)));
            ratios.add(Double.toString(s[c] * s[c] / total));
        }
        return String.format("{\"status\": \"OK\", \"message\": \"PCA\", \"prin_comps\": %s, \"loadings\": %s, "
                + "\"x_explained_variance\": %s, \"x_explained_variance_ratio\": %s, \"pred_r2\": null, \"target\": null}",
                scores, loadings, variances, ratios);
    }

    /**
     * Average-linkage clustering of the rows by Euclidean distance. children[i] holds the two nodes
     * joined at step i (a node below n is a sample, n + i the cluster made at step i), distances[i]
     * their distance; labels cut the tree at the threshold.
     */
    private static String clustering(RealMatrix x, double threshold) {
        int n = x.getRowDimension();
        double[][] d = new double[2 * n][2 * n];
        List<Integer> active = new ArrayList<>();
        int[] size = new int[2 * n];
        int[] label = new int[n];
        List<List<Integer>> members = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            active.add(i);
            size[i] = 1;
            members.add(new ArrayList<>(List.of(i)));
            label[i] = i;
            for (int j = 0; j < i; j++) {
                d[i][j] = d[j][i] = x.getRowVector(i).getDistance(x.getRowVector(j));
            }
        }
        StringJoiner children = new StringJoiner(",", "[", "]"), distances = new StringJoiner(",", "[", "]");
        for (int step = 0; step < n - 1; step++) {
            int a = -1, b = -1;
            for (int i : active) for (int j : active) {
                if (i < j && (a < 0 || d[i][j] < d[a][b])) { a = i; b = j; }
            }
            int node = n + step;
            children.add("[" + a + "," + b + "]");
            distances.add(Double.toString(d[a][b]));
            active.remove((Integer) a);
            active.remove((Integer) b);
            for (int k : active) {
                d[node][k] = d[k][node] = (d[a][k] * size[a] + d[b][k] * size[b]) / (size[a] + size[b]);
            }
            List<Integer> merged = new ArrayList<>(members.get(a));
            merged.addAll(members.get(b));
            members.add(merged);
            if (d[a][b] <= threshold) {
                for (int sample : merged) label[sample] = label[merged.get(0)];
            }
            size[node] = size[a] + size[b];
            active.add(node);
        }
        // Labels are numbered by first appearance
        Map<Integer, Integer> numbers = new HashMap<>();
        StringJoiner labels = new StringJoiner(",", "[", "]");
        for (int i = 0; i < n; i++) labels.add(Integer.toString(numbers.computeIfAbsent(label[i], l -> numbers.size())));
        return String.format("{\"labels\": %s, \"distances\": %s, \"children\": %s}", labels, distances, children);
    }

    private static String array(double[] values) {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (double value : values) joiner.add(Double.toString(value));
        return joiner.toString();
    }

    public static void main(String[] args) throws IOException {
        AnalysisServiceStub stub = new AnalysisServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 9001,
                args.length > 1 ? args[1] : "http://127.0.0.1:9000", args.length > 2 ? args[2] : "YOUR_AWS_BUCKET");
        System.out.println("Analysis service stand-in listening on http://127.0.0.1:" + stub.getPort());
    }
}
