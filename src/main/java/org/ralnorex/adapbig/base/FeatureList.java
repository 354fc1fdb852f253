/*
 * Holds a list of features with cached m/z and retention-time bounds, scan numbers, retention
 * times, and attached dimensionality-reduction and clustering results. setFeatures recomputes the
 * bounds and numbers the features from 1 in list order. featureListToFile writes the list and a
 * separate ChromatogramMap file, detaching each chromatogram from its feature first. fromFile
 * reads the list back and, when asked, reattaches chromatograms from that companion file found by
 * the same naming rule.
 */
package org.ralnorex.adapbig.base;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commandline.CmdLineHandler;
import org.ralnorex.adapbig.base.commons.WritableObject;
import org.ralnorex.adapbig.base.machinelearning.ClusteringResultsList;
import org.ralnorex.adapbig.base.machinelearning.DimensionalityReductionResultsList;

public class FeatureList extends WritableObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LogManager.getLogger(FeatureList.class);

    private List<Feature> features;
    private double minMz, maxMz;
    private double minRetTime, maxRetTime;
    @VersionFieldSerializer.Since(2009)
    private long[] scanNumbers;
    private double[] retTimes;
    @VersionFieldSerializer.Since(2002)
    private DimensionalityReductionResultsList dimensionalityReductionResultsList;
    @VersionFieldSerializer.Since(2011)
    private ClusteringResultsList clusteringResultsList;
    @VersionFieldSerializer.Since(100200000)
    private boolean isMultiBatch = false;

    public FeatureList() {
    }

    public FeatureList(@NotNull FeatureType featureType, @NotNull List<Feature> features) {
        this(featureType, featureType.getFilename(), features);
    }

    public FeatureList(@NotNull FeatureType featureType, @NotNull String sampleName, @NotNull List<Feature> features) {
        this(Batch.DEFAULT_BATCH, featureType, sampleName, features);
    }

    public FeatureList(Batch batch, FeatureType featureType, List<Feature> features) {
        this(batch, featureType, featureType.getFilename(), features);
    }

    public FeatureList(@NotNull Batch batch, @NotNull FeatureType featureType, @NotNull String sampleName,
                       @NotNull List<Feature> features) {
        super(batch, featureType, sampleName);
        this.setFeatures(features);
    }

    /**
     * The list must not be null, because the loop dereferences it. An empty list leaves min at
     * Double.MAX_VALUE and max at -Double.MAX_VALUE, so min above max marks no features. For
     * example, features spanning m/z 100–101 and 200 give minMz 100 and maxMz 200.
     */
    public void setFeatures(List<Feature> features) {
        this.features = features;

        double minMz = Double.MAX_VALUE;
        double maxMz = -Double.MAX_VALUE;
        double minRetTime = Double.MAX_VALUE;
        double maxRetTime = -Double.MAX_VALUE;

        for (Feature feature : features) {
            if (feature.getMaxMz() > maxMz) {
                maxMz = feature.getMaxMz();
            }
            if (feature.getMinMz() < minMz) {
                minMz = feature.getMinMz();
            }
            if (feature.getMaxRetTime() > maxRetTime) {
                maxRetTime = feature.getMaxRetTime();
            }
            if (feature.getMinRetTime() < minRetTime) {
                minRetTime = feature.getMinRetTime();
            }
        }

        this.minMz = minMz;
        this.maxMz = maxMz;
        this.minRetTime = minRetTime;
        this.maxRetTime = maxRetTime;

        // Renumbers positions 1..n in the new list order, overwriting any earlier numbering.
        assignPositions();
    }

    /**
     * Sorts in place by descending height. Positions are not reassigned, so call assignPositions
     * afterwards if numbering should follow height.
     */
    public void sortFeatures() {
        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature o1, Feature o2) {
                return Float.compare(o2.getHeight(), o1.getHeight());
            }
        });
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public double getMinMz() {
        return minMz;
    }

    public double getMaxMz() {
        return maxMz;
    }

    public double getMinRetTime() {
        return minRetTime;
    }

    public double getMaxRetTime() {
        return maxRetTime;
    }

    public long[] getScanNumbers() {
        return scanNumbers;
    }

    public void setScanNumbers(long[] scanNumbers) {
        this.scanNumbers = scanNumbers;
    }

    public double[] getRetTimes() {
        return retTimes;
    }

    public void setRetTimes(double[] retTimes) {
        this.retTimes = retTimes;
    }

    public DimensionalityReductionResultsList getDimensionalityReductionResultsList() {
        return dimensionalityReductionResultsList;
    }

    public void setDimensionalityReductionResultsList(DimensionalityReductionResultsList dimensionalityReductionResultsList) {
        this.dimensionalityReductionResultsList = dimensionalityReductionResultsList;
    }

    public ClusteringResultsList getClusteringResultsList() {
        return clusteringResultsList;
    }

    public void setClusteringResultsList(ClusteringResultsList clusteringResultsList) {
        this.clusteringResultsList = clusteringResultsList;
    }

    /**
     * The AtomicInteger serves as a mutable counter inside the lambda, which cannot reassign a
     * local variable. Three features get positions 1, 2 and 3.
     */
    public void assignPositions() {
        if (features != null) {
            AtomicInteger position = new AtomicInteger(1);
            features.forEach(feature -> feature.setPosition(position.getAndIncrement()));
        }
    }

    public void setMultiBatch(boolean multiBatch) {
        this.isMultiBatch = multiBatch;
    }

    public boolean isMultiBatch() {
        return isMultiBatch;
    }

    /**
     * Changes the features in memory: each chromatogram with data points gets the feature id and
     * moves into the map. Its feature is left with an empty Chromatogram, so the list file holds
     * no points and the caller's features no longer have them. The map is written beside the list
     * with the ".Chromatograms" suffix that fromFile looks for.
     */
    @NotNull
    public Path featureListToFile(@NotNull Path pathToProject) {
        Map<Long, Chromatogram> chromatograms = new HashMap<>();

        for (Feature curFeature : this.getFeatures()) {
            if (curFeature.getChromatogram() != null && curFeature.getChromatogram().getDataPoints() != null) {
                Chromatogram chromatogram = curFeature.getChromatogram();
                chromatogram.setFeatureId(curFeature.getFeatureId());
                // The cast selects the List overload, which replaces the chromatogram without
                // recomputing retTime.
                curFeature.setChromatogram((List<DataPoint>) null);
                chromatograms.put(curFeature.getFeatureId(), chromatogram);
            }
        }
        // Written only after every chromatogram is detached, so their points go solely to the
        // companion file.
        Path pathToFeatureList = this.toFile(pathToProject);
        ChromatogramMap chromatogramMap = new ChromatogramMap(Batch.fromBatchName(this.getBatch()), this.getFeatureType(), this.getSampleName(), chromatograms);
        chromatogramMap.setBatch(this.getBatch());
        chromatogramMap.toFile(pathToProject, ".Chromatograms");

        return pathToFeatureList;
    }

    /**
     * With chromatograms, the companion path inserts ".Chromatograms" before the extension. For
     * example, "/data/s1.dat" maps to "/data/s1.Chromatograms.dat".
     * CmdLineHandler.addChromatograms then joins the loaded map back onto the features.
     */
    public static FeatureList fromFile(File file, boolean withChromatograms) {
        FeatureList featureList = WritableObject.fromFile(file, FeatureList.class);

        if (withChromatograms) {
            String chromatogramPath = String.format("%s%s%s.%s",
                    FilenameUtils.getFullPath(file.getAbsolutePath()),
                    FilenameUtils.getBaseName(file.getAbsolutePath()),
                    ".Chromatograms",
                    FilenameUtils.getExtension(file.getAbsolutePath()));
            File chromatogramFile = new File(chromatogramPath);

            ChromatogramMap chromatogramMap = WritableObject.fromFile(chromatogramFile, ChromatogramMap.class);
            CmdLineHandler.addChromatograms(featureList, chromatogramMap.getChromatograms());
        }
        return featureList;
    }
}
