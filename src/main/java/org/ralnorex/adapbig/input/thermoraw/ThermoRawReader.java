/*
 * Reads a Thermo RAW file by converting it to mzML with ThermoRawHandler and passing that file to
 * the inherited mzML reader. Any IOException or IllegalStateException is rethrown as
 * IllegalStateException naming the input file.
 */
package org.ralnorex.adapbig.input.thermoraw;

import java.io.File;
import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.input.mzml.MzMLReader;

/**
 * A reader class to read thermo raw files.
 */
public class ThermoRawReader extends MzMLReader {

    @Override
    public RawDataFile readFile(@NotNull File file, @NotNull Sample sample) {
        ThermoRawHandler handler = null;
        RawDataFile rawDataFile = null;

        try {
            handler = new ThermoRawHandler(file, sample);
            rawDataFile = super.readFile(handler.getMzMLFile(), sample);
        } catch (IllegalStateException | IOException e) {
            throw new IllegalStateException(String.format("Cannot read file \"%s\": %s",
                    file.getName(), e.getMessage()), e);
        } finally {
            // Runs after both success and failure. The handler is null when its constructor threw,
            // and then nothing is deleted here.
            if (handler != null) {
                handler.deleteTemporaryFiles();
            }
        }

        return rawDataFile;
    }
}
