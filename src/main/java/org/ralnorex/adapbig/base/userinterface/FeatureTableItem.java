/*
 * Read-only view of one feature-table row: position, name, m/z, precursor m/z, retention time,
 * height, area, sample name and named p-values.
 */
package org.ralnorex.adapbig.base.userinterface;

import java.util.Map;

import org.ralnorex.adapbig.base.PValue;

public interface FeatureTableItem {
    Integer getPosition();

    String getName();

    float getMz();

    Double getPrecursorMz();

    float getRetTime();

    float getHeight();

    float getArea();

    String getSampleName();

    Map<String, PValue> getPValues();
}
