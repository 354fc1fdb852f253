package ralnorex.adap.datamodel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Scan;
import org.ralnorex.adapbig.input.RawDataFileReader;

import ralnorex.adap.common.parsers.Parser;

/**
 * A database of spectra read from raw data files, clustered into a tree by the distance between
 * spectra (average linkage).
 */
public class DataBase {

    private static final Logger LOGGER = LogManager.getLogger(DataBase.class);

    public static final int EUCLIDEAN_DISTANCE = 0;
    public static final int DOT_PRODUCT_DISTANCE = 1;
    public static final int WEIGHTED_DOT_PRODUCT_DISTANCE = 2;

    private final List<String> names = new ArrayList<>();
    private final List<Spectrum> spectra = new ArrayList<>();

    private volatile double progress = 0.0;
    private String tree = null;

    /**
     * Adds the scans of each file as elements. A file that cannot be read, or a format that is not
     * known, is logged and skipped.
     */
    public void readDataFiles(String format, String[] paths) {
        RawDataFileReader reader = Parser.getReader(format);
        if (reader == null) {
            LOGGER.warn(String.format("Unknown file format '%s', skipping %d file(s)", format, paths.length));
            return;
        }
        for (String path : paths) {
            File file = new File(path);
            try {
                RawDataFile rawDataFile = reader.readFile(file, new Sample(file.getName()));
                for (Scan scan : rawDataFile.getScans()) {
                    names.add(file.getName() + " scan " + scan.getScanNumber());
                    spectra.add(new Spectrum(scan.getMzValues(), scan.getIntensities(), null));
                }
            } catch (RuntimeException e) {
                LOGGER.warn(String.format("Cannot read file %s: %s", path, e.getMessage()));
            }
        }
    }

    /**
     * Builds the tree of the elements with the distance 0 (Euclidean), 1 (dot product) or 2
     * (weighted dot product).
     */
    public void processData(int distanceType) {
        if (distanceType < EUCLIDEAN_DISTANCE || distanceType > WEIGHTED_DOT_PRODUCT_DISTANCE) {
            throw new IllegalArgumentException("Unknown distance type " + distanceType);
        }
        int n = spectra.size();
        if (n == 0) {
            throw new IllegalStateException("The database is empty: no spectra were read from the files");
        }
        progress = 0.0;

        List<Map<Long, Double>> vectors = new ArrayList<>(n);
        for (Spectrum spectrum : spectra) {
            vectors.add(toVector(spectrum, distanceType));
        }
        double[][] distances = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                distances[i][j] = distances[j][i] = distance(vectors.get(i), vectors.get(j), distanceType);
            }
        }

        // Average-linkage clustering: the two closest clusters are joined until one is left
        String[] subtrees = new String[n];
        double[] heights = new double[n];
        int[] sizes = new int[n];
        boolean[] active = new boolean[n];
        for (int i = 0; i < n; i++) {
            subtrees[i] = quote(names.get(i));
            sizes[i] = 1;
            active[i] = true;
        }
        for (int step = 1; step < n; step++) {
            int a = -1, b = -1;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; active[i] && j < n; j++) {
                    if (active[j] && (a < 0 || distances[i][j] < distances[a][b])) {
                        a = i;
                        b = j;
                    }
                }
            }
            double height = distances[a][b] / 2;
            subtrees[a] = String.format("(%s:%s,%s:%s)", subtrees[a], height - heights[a], subtrees[b], height - heights[b]);
            for (int k = 0; k < n; k++) {
                if (active[k] && k != a && k != b) {
                    distances[a][k] = distances[k][a] = (distances[a][k] * sizes[a] + distances[b][k] * sizes[b]) / (sizes[a] + sizes[b]);
                }
            }
            heights[a] = height;
            sizes[a] += sizes[b];
            active[b] = false;
            progress = (double) step / (n - 1);
        }
        for (int i = 0; i < n; i++) {
            if (active[i]) {
                tree = subtrees[i] + ";";
            }
        }
        progress = 1.0;
    }

    /**
     * Intensities by nominal m/z, scaled to unit length. The weighted dot product weights each
     * intensity as sqrt(intensity) * m/z first.
     */
    private static Map<Long, Double> toVector(Spectrum spectrum, int distanceType) {
        Map<Long, Double> vector = new HashMap<>();
        for (int i = 0; i < spectrum.length; i++) {
            double value = distanceType == WEIGHTED_DOT_PRODUCT_DISTANCE
                    ? Math.sqrt(spectrum.getIntensity(i)) * spectrum.getMZ(i) : spectrum.getIntensity(i);
            vector.merge(Math.round(spectrum.getMZ(i)), value, Double::sum);
        }
        double norm = Math.sqrt(vector.values().stream().mapToDouble(v -> v * v).sum());
        if (norm > 0) {
            vector.replaceAll((mz, value) -> value / norm);
        }
        return vector;
    }

    private static double distance(Map<Long, Double> x, Map<Long, Double> y, int distanceType) {
        double dotProduct = 0.0;
        for (Map.Entry<Long, Double> entry : x.entrySet()) {
            dotProduct += entry.getValue() * y.getOrDefault(entry.getKey(), 0.0);
        }
        if (distanceType == EUCLIDEAN_DISTANCE) {
            double sum = 0.0;
            for (double value : x.values()) sum += value * value;
            for (double value : y.values()) sum += value * value;
            return Math.sqrt(Math.max(0.0, sum - 2 * dotProduct));
        }
        return Math.max(0.0, 1.0 - dotProduct);
    }

    private static String quote(String name) {
        return "'" + name.replace("'", "''") + "'";
    }

    /**
     * Writes the tree in the Newick format.
     */
    public void saveTree(String path) throws IOException {
        if (tree == null) {
            throw new IllegalStateException("There is no tree to save: create the database first");
        }
        Files.write(Paths.get(path), (tree + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
    }

    public double getProgress() {
        return progress;
    }

    /**
     * The number of elements (spectra)
     */
    public int size() {
        return spectra.size();
    }
}
