/*
 * Base for data objects saved per sample, where the batch name, feature type and sample name
 * decide where each object is stored under a project folder. toFile writes the object with Java
 * serialization through a deflate stream and returns the path, and fromFile reads such a file back
 * through an inflate stream, so the two must stay paired. fromInputStream instead reads Kryo data
 * using the configuration from createKryo, which is a format separate from the .ser files.
 */
package org.ralnorex.adapbig.base.commons;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.FeatureType;

public abstract class WritableObject extends IdentifiableObject {

    private static final Logger LOG = LogManager.getLogger(WritableObject.class);

    /**
     * Constant <code>FILE_EXTENSION=".ser"</code>
     */
    public static final String FILE_EXTENSION = ".ser";

    public static final String CHROMATOGRAMS_SUFFIX = ".Chromatograms";

    // Feature Type
    private FeatureType featureType;

    // Sample's Batch Name
    private String batchName;

    // Sample's Name
    private String sampleName;

    /**
     * Delegates with a null feature type and sample name, so the batch becomes
     * Batch.DEFAULT_BATCH's name; a feature type must be set before toFile, which reads its folder
     * name.
     */
    public WritableObject() {
        this(null, null);
    }

    public WritableObject(@NotNull FeatureType featureType, @NotNull String sampleName) {
        this (Batch.DEFAULT_BATCH, featureType, sampleName);
    }

    public WritableObject(@NotNull Batch batch, @NotNull FeatureType featureType, @NotNull String sampleName) {
        this.batchName = batch.getName();
        this.featureType = featureType;
        this.sampleName = sampleName;
    }

    public WritableObject(@NotNull String batch, @NotNull FeatureType featureType, @NotNull String sampleName) {
        this.batchName = batch;
        this.featureType = featureType;
        this.sampleName = sampleName;
    }

    @NotNull
    public FeatureType getFeatureType() {
        return featureType;
    }

    @NotNull
    public String getBatch() {
        return batchName;
    }

    @NotNull
    public String getSampleName() {
        return sampleName;
    }

    public void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    public void setBatch(String batchName) {
        this.batchName = batchName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    @NotNull
    public Path toFile(@NotNull Path pathToProject) {
        return toFile(pathToProject, "");
    }

    /**
     * Builds <project>/<batch>/<feature-type folder>/<sample><suffix>.ser; for example batch B1,
     * sample S1 and suffix CHROMATOGRAMS_SUFFIX give B1/<folder>/S1.Chromatograms.ser under the
     * project.
     */
    @NotNull
    public Path toFile(@NotNull Path pathToProject, String suffix) {
        // Get path for the File
        Path pathToFile = pathToProject.resolve(batchName)
                .resolve(featureType.getFolderName())
                .resolve(sampleName + suffix + WritableObject.FILE_EXTENSION);

        // Save the chromatogram
        LOG.info(String.format("Saving data to %s...", pathToFile));
        try {
            // Creates any missing batch and feature-type folders and leaves existing ones as they
            // are.
            Files.createDirectories(pathToFile.getParent());

            File file = pathToFile.toFile();
            if (!file.exists()) {
                file = Files.createFile(pathToFile).toFile();
            }

            // FileOutputStream truncates an existing file, so a save replaces earlier data;
            // closing the stream finishes the deflate output, which an unclosed stream would leave
            // incomplete.
            try (ObjectOutputStream output =
                 new ObjectOutputStream(new DeflaterOutputStream(new FileOutputStream(file.getPath())))) {
                output.writeObject(this);
            }
        } catch (IOException e) {
            // IO failures, including a field that Java serialization cannot write, are rethrown
            // unchecked as IllegalStateException.
            throw new IllegalStateException("Error while saving data: " + e.getMessage(), e);
        }
        LOG.info("Saving data is complete.");

        return pathToFile;
    }


    public static <T extends WritableObject> T fromFile(@NotNull File file, Class<T> classOfT) {
        try (ObjectInputStream input =
                     new ObjectInputStream(new InflaterInputStream(new FileInputStream(file.getPath())))) {
            LOG.info(String.format("Reading data from %s...", file.getCanonicalPath()));
            // The cast is unchecked, so a file holding another type fails only where the caller
            // uses the result.
            T object = (T) input.readObject();
            LOG.info("Reading data is complete.");
            return object;
        }catch (KryoException | IOException | ClassNotFoundException e) {
            LOG.error("error serializing", e);
            throw new IllegalStateException("Error serializing: " + e.getMessage(), e);
        }
    }

    public static <T> T fromInputStream(@NotNull InputStream stream, Class<T> classOfT) {
        Kryo kryo = createKryo();
        // Registers the target class before readObject decodes an instance of it from the stream.
        kryo.register(classOfT);
        LOG.info(String.format("Reading data from %s...", stream.toString()));
        T object;
        try (Input input = new Input(stream)) {
            object = kryo.readObject(input, classOfT);
        }
        LOG.info("Reading data is complete.");
        return object;
    }

    protected static Kryo createKryo() {
        // Each call returns a new Kryo whose default serializer is VersionFieldSerializer, so
        // every reader built here shares one configuration.
        Kryo kryo = new Kryo();
        kryo.setDefaultSerializer(VersionFieldSerializer.class);
        return kryo;
    }

}
