package org.ralnorex.adapbig.input;

import java.util.List;

import org.ralnorex.adapbig.base.Scan;

public class InputUtils {

    /**
     * Counts the scans together with their MS/MS scans, as the scanCount of an mzXML file does.
     */
    public static int getScanCount(List<Scan> scans) {
        int count = 0;
        for (Scan scan : scans) {
            count += 1 + scan.getMs2Scans().size();
        }
        return count;
    }
}
