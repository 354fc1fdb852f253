package org.ralnorex.adapbig.input;

import java.io.File;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;

/**
 * Reads the scans of a raw data file of one format into a {@linkplain RawDataFile} of the given sample.
 */
public interface RawDataFileReader {

    RawDataFile readFile(@NotNull File file, @NotNull Sample sample);
}
