/*
 * Represents one detected feature: its m/z, retention time, MS level and polarity, with an
 * optional chromatogram, spectrum, identifiers, alignment data, MS2 scans and string properties.
 * Height, area and the m/z and retention-time ranges come from the spectrum or chromatogram when
 * present, and fall back to the scalar fields otherwise. Setting a chromatogram that has data
 * points also moves retTime to its most intense point. Fields marked VersionFieldSerializer.Since
 * are read by Kryo only from data written at or after that version, so older data still loads.
 */
package org.ralnorex.adapbig.base;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.commons.IdentifiableObject;
import org.ralnorex.adapbig.base.commons.IdentifiableObjectWithParent;
import org.ralnorex.adapbig.base.userinterface.FeatureTableItem;

public class Feature extends IdentifiableObjectWithParent implements FeatureTableItem, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Takes the high 64 bits of a random UUID and clears the sign bit, so the id is never
     * negative. Uniqueness is not checked.
     */
    private long id = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    /**
     * Stays 0 until a FeatureList numbers its features from 1.
     */
    private int position = 0;
    private int msLevel = 1;
    private char polarity = '+';
    private float retTime;
    private float mz;
    private Double mass = null;

    private Sample sample = null;
    private Map<String, PValue> pValues = null;

    @Deprecated
    private List<Scan> ms2Scans;

    private Chromatogram chromatogram;
    private Spectrum spectrum;
    private List<MassSearchCompound> identifiers;
    @VersionFieldSerializer.Since(1002000)
    private AlignedData alignedData;
    @VersionFieldSerializer.Since(2005)
    private Double alignedPercentage = null;
    @VersionFieldSerializer.Since(2005)
    private Double alignmentScore = null;
    private Long referenceFeatureId;
    @VersionFieldSerializer.Since(2005)
    private Map<String, String> properties;

    public Feature() {
    }

    public Feature(IdentifiableObject parent) {
        super(parent);
    }

    public long getFeatureId() {
        return id;
    }

    /**
     * Takes a boxed Long, so passing null fails when it is unboxed into the primitive field.
     */
    public void setFeatureId(Long id) {
        this.id = id;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }

    @Override
    public Map<String, PValue> getPValues() {
        return pValues;
    }

    public void setPValues(Map<String, PValue> pValue) {
        this.pValues = pValue;
    }

    public int getMsLevel() {
        return msLevel;
    }

    public void setMsLevel(int msLevel) {
        this.msLevel = msLevel;
    }

    public char getPolarity() {
        return polarity;
    }

    public void setPolarity(char polarity) {
        this.polarity = polarity;
    }

    @Override
    public float getRetTime() {
        return retTime;
    }

    public void setRetTime(float retTime) {
        this.retTime = retTime;
    }

    @Override
    public float getMz() {
        return mz;
    }

    public void setMz(float mz) {
        this.mz = mz;
    }

    public Double getMass() {
        return mass;
    }

    public void setMass(Double mass) {
        this.mass = mass;
    }

    public List<MassSearchCompound> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<MassSearchCompound> identifiers) {
        this.identifiers = identifiers;
    }

    public Chromatogram getChromatogram() {
        return chromatogram;
    }

    /**
     * Scans the data points for the highest intensity and copies that point's retention time,
     * narrowed to float, into retTime. Strict > keeps the first of equal maxima: intensities 5, 9,
     * 9 at times 1.0, 1.5, 2.0 give retTime 1.5. Null data points leave retTime unchanged. An
     * empty list throws, but only after the chromatogram has already been stored.
     */
    public void setChromatogram(@NotNull Chromatogram chromatogram) {
        this.chromatogram = chromatogram;

        if (chromatogram.getDataPoints() != null) {
            DataPoint maxIntensityDataPoint = null;

            for (DataPoint dp : chromatogram.getDataPoints()) {
                if (maxIntensityDataPoint == null) {
                    maxIntensityDataPoint = dp;
                } else if (dp.getIntensity() > maxIntensityDataPoint.getIntensity()) {
                    maxIntensityDataPoint = dp;
                }
            }

            if (maxIntensityDataPoint == null) {
                throw new IllegalStateException("Cannot find the maximum intensity data point");
            }

            retTime = (float)maxIntensityDataPoint.getRetTime();
        }
    }

    /**
     * Unlike the Chromatogram overload, this one never touches retTime. A null list yields a
     * Chromatogram with no data points set, which FeatureList uses to strip points before writing.
     */
    public void setChromatogram(@NotNull List<DataPoint> dataPointList) {
        Chromatogram chromatogram = new Chromatogram();
        if (dataPointList != null) {
            chromatogram.setDataPoints(dataPointList);
        }
        this.chromatogram = chromatogram;
    }

    public Spectrum getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(@NotNull Spectrum spectrum) {
        this.spectrum = spectrum;
    }

    public void setSpectrum(@NotNull double[] mzValues, @NotNull double[] intensities) {
        this.spectrum = new Spectrum(mzValues, intensities);
    }

    /**
     * Without a spectrum, returns one ion at this feature's m/z, with getHeight as its intensity.
     */
    public Ion[] getAllIons() {
        if (spectrum != null) {
            return spectrum.getIons();
        }

        Ion singleIon = new Ion();
        singleIon.setMz(mz);
        singleIon.setIntensity(getHeight());
        return new Ion[] { singleIon };
    }

    /**
     * Picks the spectrum's height first, then the chromatogram's maximum intensity, and 0 when
     * neither is set.
     */
    @Override
    public float getHeight() {
        if (spectrum != null) {
            return (float)spectrum.getHeight();
        }
        if (chromatogram != null) {
            return (float)chromatogram.getMaxIntensity();
        }
        return 0f;
    }

    /**
     * Falls back to the single apex time, so the range collapses to a point when there is no
     * chromatogram.
     */
    public double getMinRetTime() {
        if (chromatogram != null) {
            return chromatogram.getMinRetentionTime();
        }
        return retTime;
    }

    public double getMaxRetTime() {
        if (chromatogram != null) {
            return chromatogram.getMaxRetentionTime();
        }
        return retTime;
    }

    /**
     * Falls back to the scalar m/z when there is no spectrum, even if a chromatogram exists.
     */
    public double getMinMz() {
        if (spectrum != null) {
            return spectrum.getMinMz();
        }
        return mz;
    }

    public double getMaxMz() {
        if (spectrum != null) {
            return spectrum.getMaxMz();
        }
        return mz;
    }

    public AlignedData getAlignedData() {
        return alignedData;
    }

    public void setAlignedData(AlignedData alignedData) {
        this.alignedData = alignedData;
    }

    public int getAlignedFeaturesSize() {
        return (alignedData != null) ? alignedData.getNumberOfSamples() : 0;
    }

    public Double getAlignedPercentage() {
        return alignedPercentage;
    }

    public void setAlignedPercentage(Double alignedPercentage) {
        this.alignedPercentage = alignedPercentage;
    }

    public Double getAlignmentScore() {
        return alignmentScore;
    }

    public void setAlignmentScore(Double alignmentScore) {
        this.alignmentScore = alignmentScore;
    }

    public Long getReferenceFeatureId() {
        return referenceFeatureId;
    }

    public void setReferenceFeatureId(Long referenceFeatureId) {
        this.referenceFeatureId = referenceFeatureId;
    }

    public List<Scan> getMs2Scans() {
        return ms2Scans;
    }

    public void setMs2Scans(List<Scan> ms2Scans) {
        this.ms2Scans = ms2Scans;
    }

    /**
     * Accepts only scans with MS level 2 or higher that have a precursor. The list is created
     * lazily on the first accepted scan.
     */
    public void addMs2Scan(Scan scan) throws IllegalStateException {
        if (scan.getMsLevel() >= 2 && scan.getPrecursor() != null) {
            if (ms2Scans == null) {
                ms2Scans = new ArrayList<>();
            }
            ms2Scans.add(scan);
        } else {
            throw new IllegalStateException("Incorrect MS2 scan");
        }
    }

    /**
     * Stops at the first invalid scan by throwing. Scans added before it stay in the list.
     */
    public void addMs2Scans(List<Scan> scans) {
        if (scans == null) {
            return;
        }
        scans.forEach(this::addMs2Scan);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void putProperty(String key, String value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public float getArea() {
        return chromatogram != null ? (float)chromatogram.getArea() : 0f;
    }

    @Override
    public String getSampleName() {
        if (sample != null) {
            return sample.getFileName();
        }
        return null;
    }

    @Override
    public Double getPrecursorMz() {
        return null;
    }

    @Override
    public String toString() {
        return String.format("#%d %.4f@%.3f MS%d%c", position, mz, retTime, msLevel, polarity);
    }

    /**
     * The clone gets a fresh random id from the field initializer and is built with this feature
     * as its parent. The properties map and alignedData are copied. Sample, pValues, chromatogram,
     * spectrum and identifiers are shared with the original. alignedPercentage, referenceFeatureId
     * and ms2Scans keep their defaults.
     */
    @Override
    public Feature clone() {
        Feature clone = new Feature(this);
        clone.setPosition(position);
        clone.setMsLevel(msLevel);
        clone.setPolarity(polarity);
        clone.setRetTime(retTime);
        clone.setMz(mz);
        clone.setMass(mass);
        clone.setProperties(properties != null ? new HashMap<>(properties) : null);
        clone.setAlignmentScore(alignmentScore);
        clone.setSample(sample);
        clone.setPValues(pValues);

        // Going through setChromatogram recomputes retTime from the chromatogram's apex, replacing
        // the value copied above. It throws if the chromatogram has an empty point list.
        if (chromatogram != null) {
            clone.setChromatogram(chromatogram);
        }

        clone.setSpectrum(spectrum);
        clone.setIdentifiers(identifiers);
        clone.setAlignedData(alignedData != null ? alignedData.clone() : null);

        return clone;
    }

}
