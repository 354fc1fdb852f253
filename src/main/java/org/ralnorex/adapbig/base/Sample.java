package org.ralnorex.adapbig.base;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.ralnorex.adapbig.base.commons.IdentifiableObject;

/**
 * Meta data of a sample
 */
public class Sample extends IdentifiableObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private Map<String, String> properties;
    
    private Integer injection;
    private Double normalizationFactor;

    /**
     * Kryo reads this field only from data written at version 2001 or later, so older data keeps
     * the STUDY default set here.
     */
    @VersionFieldSerializer.Since(2001)
    private SampleType sampleType = SampleType.STUDY;
    
    /**
     * Added at version 2002, so samples read from older data have a null batch name.
     */
    @VersionFieldSerializer.Since(2002)
    private String batchName;

    /**
     * Constructs a sample object
     * <p>
     * @param fileName   the file name
     * @param properties the map of sample property keys and values
     */
    public Sample(String fileName, Map<String, String> properties) {
        this.fileName = fileName;
        this.properties = properties;
        
        injection = null;
    }
    
    /**
     * Leaves fileName and properties null until the setters are called.
     */
    public Sample() {
        
    }

    /**
     * Constructs a sample object
     * <p>
     * @param file       the file
     * @param properties the map of sample property keys and values
     */
    public Sample(Path file, Map<String, String> properties) {
        // Only the last path element is kept, so files with the same name in different folders
        // give equal samples when their injections match.
        this(file.getFileName().toString(), properties);
    }

    /**
     * Constructs a sample object
     * <p>
     * @param fileName the file name
     */
    public Sample(String fileName) {
        this(fileName, new HashMap<>());
    }

    /**
     * Constructs a sample object
     * <p>
     * @param file the file
     */
    public Sample(Path file) {
        this(file, new HashMap<>());
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public Map<String, String> getProperties() {
        return properties;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text, so this setter
     * cannot clear the injection back to null.
     */
    public void setInjection(String injection) {
        this.injection = Integer.parseInt(injection);
    }
    
    
    /**
     * A null sample type counts as neither pool nor blank.
     */
    public boolean isPool() {
        if (sampleType != null) {
            return sampleType.equals(SampleType.POOl);
        }
        return false;
    }
    
    public boolean isBlank() {
        if (sampleType != null) {
            return sampleType.equals(SampleType.BLANK);
        }
        return false;
    }
    
    public Integer getInjection() {
        return injection;
    }

    /**
     * The normalization factor used to normalize the intensity
     */
    public Double getNormalizationFactor() {
        return normalizationFactor;
    }

    /**
     * Set the normalization factor used to normalize the intensity
     */
    public void setNormalizationFactor(Double normalizationFactor) {
        this.normalizationFactor = normalizationFactor;
    }
    
    public SampleType getSampleType() {
        return this.sampleType;
    }
    
    public void setSampleType(SampleType sampleType) {
        this.sampleType = sampleType;
    }
    
    /**
     * Goes through SampleType.parse, so null or unrecognized text becomes OTHER.
     */
    public void setSampleType(String sampleType) {
        setSampleType(SampleType.parse(sampleType));
    }
    
    public String getBatchName() {
        return this.batchName;
    }
    
    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    /**
     * Identity is the file name plus the injection; type, batch, properties and normalization
     * factor play no part. The hash takes the file name in lower case, as equals ignores case.
     */
    @Override
    public int hashCode() {
        return Objects.hash(fileName != null ? fileName.toLowerCase(Locale.ROOT) : null, injection);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Sample)) {
            return false;
        }

        Sample otherSample = (Sample) other;
        // File names match ignoring case, and two null injections count as equal.
        return fileName.equalsIgnoreCase(otherSample.fileName) &&
                Objects.equals(injection, otherSample.injection);
    }

}
