package ralnorex.adap.common.parsers;

import org.ralnorex.adapbig.input.RawDataFileReader;
import org.ralnorex.adapbig.input.mzml.MzMLReader;
import org.ralnorex.adapbig.input.mzxml.MzXMLReader;
import org.ralnorex.adapbig.input.netcdf.NetCDFReader;
import org.ralnorex.adapbig.input.thermoraw.ThermoRawReader;

/**
 * The raw data formats that can be read, named as their file extensions.
 */
public class Parser {

    public static final String[] ALL_FILE_FORMATS = {"mzXML", "mzML", "CDF", "RAW"};

    /**
     * The reader of a format, matched ignoring case, or null for an unknown format.
     */
    public static RawDataFileReader getReader(String format) {
        if (format == null) {
            return null;
        }
        switch (format.toUpperCase()) {
            case "MZXML": return new MzXMLReader();
            case "MZML": return new MzMLReader();
            case "CDF": return new NetCDFReader();
            case "RAW": return new ThermoRawReader();
            default: return null;
        }
    }
}
