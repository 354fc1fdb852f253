/*
 * Stores a feature's values across several samples as parallel arrays, where index i of every
 * array belongs to samples[i]. The constructors check that the lengths agree, and the arrays are
 * kept as given, not copied. Normalization factors and spectra may be null. The lookups by sample
 * return 0 when the sample is absent. add rebuilds every array by joining this data with that of
 * other features, scale changes one sample's intensity and area in place, and clone gives each
 * copy its own arrays.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class AlignedData implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Sample[] samples;

    private long[] ids;

    private float[] mzValues;

    private float[] intensities;

    private float[] areas;

    private float[] retTimes;

    private float[] startRetTimes;

    private float[] endRetTimes;

    private float[] normalizationFactors;

    private Spectrum[] spectra;

    /**
     * Zero samples, with null normalization factors and spectra.
     */
    public AlignedData() {
        this(new Sample[0], new long[0], new float[0], new float[0], new float[0], new float[0], new float[0], new float[0]);
    }

    /**
     * Builds a one-sample entry from a single feature; doubles are narrowed to float, and a
     * feature without a chromatogram gets start and end times of 0.
     */
    public AlignedData(Feature feature) {
        this(new Sample[]{feature.getSample()},
            new long[]{feature.getFeatureId()},
            new float[]{(float) feature.getMz()},
            new float[]{(float) feature.getHeight()},
            new float[]{(float) feature.getArea()},
            new float[]{(float) feature.getRetTime()},
            new float[]{(float) (feature.getChromatogram() != null ? feature.getChromatogram().getMinRetentionTime() : 0)},
            new float[]{(float) (feature.getChromatogram() != null ? feature.getChromatogram().getMaxRetentionTime() : 0)},
            new float[]{1},
            new Spectrum[]{feature.getSpectrum()}
        );
    }


    /**
     * Leaves normalization factors and spectra null; scale and add create them later when needed.
     */
    public AlignedData(Sample[] samples, long[] ids, float[] mzValues, float[] intensities, float[] areas, float[] retTimes, float[] startRetTimes, float[] endRetTimes) {
        this(samples, ids, mzValues, intensities, areas, retTimes, startRetTimes, endRetTimes, null, null);
    }

    public AlignedData(Sample[] samples,
                       long[] ids,
                       float[] mzValues,
                       float[] intensities,
                       float[] areas,
                       float[] retTimes,
                       float[] startRetTimes,
                       float[] endRetTimes,
                       float[] normalizationFactors,
                       Spectrum[] spectra) {
        // Ids, intensities, areas, retention times and start and end times must match the sample
        // count; normalization factors and spectra are checked only when non-null.
        if (samples.length != ids.length ||
            samples.length != intensities.length ||
            samples.length != areas.length ||
            samples.length != retTimes.length ||
            samples.length != startRetTimes.length ||
            samples.length != endRetTimes.length ||
            normalizationFactors != null && samples.length != normalizationFactors.length ||
            spectra != null && samples.length != spectra.length) {
            throw new IllegalStateException("Provided arrays have different length!");
        }

        // Arrays are stored by reference, so the caller's later writes to them show through here.
        this.samples = samples;
        this.ids = ids;
        this.mzValues = mzValues;
        this.intensities = intensities;
        this.areas = areas;
        this.retTimes = retTimes;
        this.startRetTimes = startRetTimes;
        this.endRetTimes = endRetTimes;
        this.normalizationFactors = normalizationFactors;
        this.spectra = spectra;
    }

    /**
     * The setters do no length check, so a caller replacing one array must keep it the same length
     * as samples or the indexed lookups and add can go out of bounds.
     */
    public void setIds(long[] ids) {
        this.ids = ids;
    }

    public void setSamples(Sample[] samples) {
        this.samples = samples;
    }

    public void setMzValues(float[] mzValues) {
        this.mzValues = mzValues;
    }

    public void setIntensities(float[] intensities) {
        this.intensities = intensities;
    }

    public void setAreas(float[] areas) {
        this.areas = areas;
    }

    public void setRetTimes(float[] retTimes) {
        this.retTimes = retTimes;
    }

    public void setStartRetTimes(float[] startRetTimes) {
        this.startRetTimes = startRetTimes;
    }

    public void setEndRetTimes(float[] endRetTimes) {
        this.endRetTimes = endRetTimes;
    }

    public void setSpectra(Spectrum[] spectra) {
        this.spectra = spectra;
    }

    public Sample[] getSamples() {
        return samples;
    }

    public long[] getIds() {
        return ids;
    }

    public float[] getMzValues() {
        return mzValues;
    }

    public float[] getIntensities() {
        return intensities;
    }

    public float[] getAreas() {
        return areas;
    }

    public float[] getRetTimes() {
        return retTimes;
    }

    public float[] getStartRetTimes() {
        return startRetTimes;
    }

    public float[] getEndRetTimes() {
        return endRetTimes;
    }

    public float[] getNormalizationFactors() {
        return normalizationFactors;
    }

    public void setNormalizationFactors(float[] normalizationFactors) {
        this.normalizationFactors = normalizationFactors;
    }

    public Spectrum[] getSpectra() {
        return spectra;
    }

    public int getNumberOfSamples() {
        return samples.length;
    }

    /**
     * Returns 0 when the sample is not found (indexOf gives -1) or when its index is past the end
     * of the intensity array.
     */
    public float getIntensity(Sample sample) {
        int index = indexOf(sample);
        return 0 <= index && index < intensities.length ? intensities[index] : 0;
    }

    public float getArea(Sample sample) {
        int index = indexOf(sample);
        return 0 <= index && index < areas.length ? areas[index] : 0;
    }

    public float getRetTime(Sample sample) {
        int index = indexOf(sample);
        return 0 <= index && index < retTimes.length ? retTimes[index] : 0;
    }

    /**
     * Linear search that returns the first match; Objects.equals lets a null argument match a null
     * entry.
     */
    public int indexOf(Sample sample) {
        for (int i = 0; i < samples.length; ++i) {
            if (Objects.equals(samples[i], sample)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on both batch name and file name; every entry in samples must be non-null, because
     * each one's getters are called.
     */
    public int indexOf(String batchName, String sampleName) {
        for (int i = 0; i < samples.length; ++i) {
            Sample sample = samples[i];
            if (Objects.equals(sample.getBatchName(), batchName) && Objects.equals(sample.getFileName(), sampleName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * index must be a valid slot; the factors are created on first use, filled with 1 so other
     * samples stay unscaled. The stored factor is replaced, not multiplied: scaling by 2 twice
     * leaves intensity ×4 but a recorded factor of 2.
     */
    public void scale(int index, float factor) {
        if (normalizationFactors == null) {
            normalizationFactors = new float[samples.length];
            Arrays.fill(normalizationFactors, 1);
        }

        intensities[index] *= factor;
        areas[index] *= factor;
        normalizationFactors[index] = factor;
    }

    /**
     * Slot 0 holds this data so its samples stay first; each feature adds its own aligned data, or
     * a one-sample entry built from it when it has none.
     */
    public void add(Feature... features) {
        AlignedData[] alignedData = new AlignedData[features.length + 1];

        alignedData[0] = this;
        for (int i = 0; i < features.length; ++i) {
            AlignedData data = features[i].getAlignedData();
            if (data == null) {
                data = new AlignedData(features[i]);
            }
            alignedData[i + 1] = data;
        }

        // The result has one slot for every sample of every part.
        int totalSize = Arrays.stream(alignedData).mapToInt(AlignedData::getNumberOfSamples).sum();

        Sample[] samples = new Sample[totalSize];
        long[] ids = new long[totalSize];
        float[] mzValues = new float[totalSize];
        float[] intensities = new float[totalSize];
        float[] areas = new float[totalSize];
        float[] retTimes = new float[totalSize];
        float[] startRetTimes = new float[totalSize];
        float[] endRetTimes = new float[totalSize];
        float[] normalizationFactors = new float[totalSize];
        // Parts without normalization factors keep a factor of 1 in their slots.
        Arrays.fill(normalizationFactors, 1);
        // Parts without spectra leave their slots null.
        Spectrum[] spectra = new Spectrum[totalSize];

        // Running offset: if this has 3 samples and two features add 1 and 2, the parts are copied
        // to positions 0, 3 and 4, giving 6 slots.
        int position = 0;
        for (AlignedData data : alignedData) {
            System.arraycopy(data.getSamples(), 0, samples, position, data.getNumberOfSamples());
            System.arraycopy(data.getIds(), 0, ids, position, data.getNumberOfSamples());
            System.arraycopy(data.getMzValues(), 0, mzValues, position, data.getNumberOfSamples());
            System.arraycopy(data.getIntensities(), 0, intensities, position, data.getNumberOfSamples());
            System.arraycopy(data.getAreas(), 0, areas, position, data.getNumberOfSamples());
            System.arraycopy(data.getRetTimes(), 0, retTimes, position, data.getNumberOfSamples());
            System.arraycopy(data.getStartRetTimes(), 0, startRetTimes, position, data.getNumberOfSamples());
            System.arraycopy(data.getEndRetTimes(), 0, endRetTimes, position, data.getNumberOfSamples());
            if (data.getNormalizationFactors() != null) {
                System.arraycopy(data.getNormalizationFactors(), 0, normalizationFactors, position, data.getNumberOfSamples());
            }
            if (data.getSpectra() != null) {
                System.arraycopy(data.getSpectra(), 0, spectra, position, data.getNumberOfSamples());
            }
            position += data.getNumberOfSamples();
        }

        // The fields change only after every copy is done, so an exception during copying leaves
        // this unchanged; afterwards normalization factors and spectra are never null.
        this.samples = samples;
        this.ids = ids;
        this.mzValues = mzValues;
        this.intensities = intensities;
        this.areas = areas;
        this.retTimes = retTimes;
        this.startRetTimes = startRetTimes;
        this.endRetTimes = endRetTimes;
        this.normalizationFactors = normalizationFactors;
        this.spectra = spectra;
    }

    /**
     * super.clone copies the fields, so without the array clones below both objects would share
     * and write the same arrays.
     */
    @Override
    protected AlignedData clone() {
        AlignedData alignedData;
        try {
            alignedData = (AlignedData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Error cloning aligned data: " + e.getMessage(), e);
        }

        // Array clones are shallow: the Sample and Spectrum objects stay shared, and only the
        // slots are independent.
        alignedData.setSamples(alignedData.getSamples() != null ? alignedData.getSamples().clone() : null);
        alignedData.setIds(alignedData.getIds() != null ? alignedData.getIds().clone() : null);
        alignedData.setMzValues(alignedData.getMzValues() != null ? alignedData.getMzValues().clone() : null);
        alignedData.setIntensities(alignedData.getIntensities() != null ? alignedData.getIntensities().clone() : null);
        alignedData.setAreas(alignedData.getAreas() != null ? alignedData.getAreas().clone() : null);
        alignedData.setRetTimes(alignedData.getRetTimes() != null ? alignedData.getRetTimes().clone() : null);
        alignedData.setStartRetTimes(alignedData.getStartRetTimes() != null ? alignedData.getStartRetTimes().clone() : null);
        alignedData.setEndRetTimes(alignedData.getEndRetTimes() != null ? alignedData.getEndRetTimes().clone() : null);
        alignedData.setNormalizationFactors(alignedData.getNormalizationFactors() != null ? alignedData.getNormalizationFactors().clone() : null);
        alignedData.setSpectra(alignedData.getSpectra() != null ? alignedData.getSpectra().clone() : null);

        return alignedData;
    }

}
