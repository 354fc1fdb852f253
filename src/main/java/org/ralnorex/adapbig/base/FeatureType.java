package org.ralnorex.adapbig.base;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * This enum specifies the type of a feature object by mapping to a particular folder name, which in turn specifies
 * the type of a previous module that supplied a finished list of features to the current module (logically).
 */
public enum FeatureType {

    // Folder names below are sorted to preserve convenient ordering as the enum listing
    NULL("0.NULL"),
    RAW_DATA_FILE("1.RAW_DATA"),
    CHROMATOGRAM("2.CHROMATOGRAMS"),
    PEAK("3.PEAKS"),
    /**
     * Some types share a filename, such as aligned_features or filtered_features, so only the
     * folder name tells them apart.
     */
    COMPONENT("4.COMPONENTS", "features"),
    ALIGNED_COMPONENT("5.ALIGNED_COMPONENTS", "aligned_features"),
    ANNOTATED_COMPONENT("6.ANNOTATED_COMPONENTS", "annotated_features"),
    MASS_SEARCH_COMPONENT("7.MASS_SEARCH_COMPONENT", "aligned_features"),
    NORMALIZED_COMPONENT("8.NORMALIZED_COMPONENT", "normalized_features"),
    FILTERED_COMPONENT("9.FILTERED_COMPONENT", "filtered_features"),
    BATCH_EFFECT_CORRECTED("10.BATCH_EFFECT_CORRECTED", "batch_effect_corrected_features"),
    /**
     * This is the only type exported as a single file; every other type defaults to false.
     */
    FILLED_COMPONENT("11.FILLED_COMPONENT", "filled_features", true),
    RSD_FILTERED_COMPONENT("12.RSD_FILTERED_COMPONENT", "filtered_features");

    private final String folderName;
    private final String filename;
    private final boolean exportAsSingleFile;

    FeatureType(@NotNull String folderName, String filename, boolean exportAsSingleFile) {
        this.folderName = folderName;
        this.filename = filename;
        this.exportAsSingleFile = exportAsSingleFile;
    }

    FeatureType(@NotNull String folderName, String filename) {
        this(folderName, filename, false);
    }

    /**
     * Types built from a folder name alone have a null filename.
     */
    FeatureType(@NotNull String folderName) {
        this(folderName, null);
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isExportAsSingleFile() {
        return exportAsSingleFile;
    }

    @Override
    public String toString() {
        // Prints the folder name rather than the constant name, e.g. 3.PEAKS for PEAK.
        return folderName;
    }

    /**
     * Finds a {@linkplain FeatureType} object given its folder name
     * @param folderName folder name to look up (case-insensitive)
     * @return the matching feature type, or null if none matches
     */
    @Nullable
    public static FeatureType findByFolderName(String folderName) {
        // This is an exact, case-insensitive match, so 3.peaks finds PEAK. A null or unknown name
        // returns null, not the NULL constant.
        for (FeatureType featureType : values()) {
            if (featureType.getFolderName().equalsIgnoreCase(folderName)) {
                return featureType;
            }
        }
        return null;
    }
}
