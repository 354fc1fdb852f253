/*
 * Holds chromatograms keyed by a long id so they can be written and read through WritableObject on
 * their own. FeatureList fills the map with feature ids as keys when it saves. The four-argument
 * constructor passes batch, feature type and folder name to the superclass and stores the map. The
 * three-argument one supplies Batch.DEFAULT_BATCH.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.commons.WritableObject;

public class ChromatogramMap extends WritableObject implements Serializable {

    private Map<Long, Chromatogram> chromatograms;

    public ChromatogramMap() {
    }

    public ChromatogramMap(@NotNull FeatureType featureType,
                           @NotNull String folderName,
                           @NotNull Map<Long, Chromatogram> chromatograms) {
        this(Batch.DEFAULT_BATCH, featureType, folderName, chromatograms);
    }

    public ChromatogramMap(@NotNull Batch batch,
                           @NotNull FeatureType featureType,
                           @NotNull String folderName,
                           @NotNull Map<Long, Chromatogram> chromatograms) {
        super(batch, featureType, folderName);
        this.setChromatograms(chromatograms);
    }

    public Map<Long, Chromatogram> getChromatograms() {
        return chromatograms;
    }

    /**
     * Stores the caller's map itself without copying, so later changes to that map show through
     * here.
     */
    public void setChromatograms(Map<Long, Chromatogram> chromatogramList) {
        this.chromatograms = chromatogramList;
    }
}
