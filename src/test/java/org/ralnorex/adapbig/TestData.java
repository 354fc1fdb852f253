/*
 * Builds one three-scan test run in four file formats (mzXML, mzML, netCDF and a line-per-scan
 * text format), plus in-memory features and a saved sample for the project tests. The public
 * arrays MZ1/INTENSITY1, MZ2/INTENSITY2 and MZ3/INTENSITY3 are the only source of peak values for
 * every writer, so a test can compare what a reader returns against them. Each file writer
 * overwrites the given path and returns that same path. feature and sample build objects rather
 * than files; sample saves a raw data file and a component feature list into the project through
 * their own writers.
 */
package org.ralnorex.adapbig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import java.util.ArrayList;
import java.util.List;

import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.Chromatogram;
import org.ralnorex.adapbig.base.DataPoint;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.FeatureList;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Scan;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes small raw data files for the tests: two MS1 scans (scans 1 and 3, at 0.5 and 1.5 min)
 * and, where the format has it, an MS2 scan (scan 2) of precursor 150.0 under the first.
 */
public class TestData {

    /**
     * Peaks of scan 1, three points with the strongest at 150.0, which is also the precursor m/z
     * of scan 2.
     */
    public static final double[] MZ1 = {100.0, 150.0, 200.0};
    public static final double[] INTENSITY1 = {1000.0, 5000.0, 2000.0};
    /**
     * Peaks of the MS2 scan 2; 60.5 and 90.25 are exact in float, so the 32-bit writers keep them
     * unchanged.
     */
    public static final double[] MZ2 = {60.5, 90.25};
    public static final double[] INTENSITY2 = {300.0, 700.0};
    /**
     * Peaks of scan 3; its 100.0 repeats an m/z of scan 1.
     */
    public static final double[] MZ3 = {100.0, 210.0};
    public static final double[] INTENSITY3 = {1500.0, 2500.0};

    public static Path mzXML(Path file) throws IOException {
        // Retention times are ISO 8601 durations: PT30S, PT45S and PT90S are 0.5, 0.75 and 1.5
        // min. scanCount matches the three scans appended.
        Files.writeString(file, "<?xml version=\"1.0\"?>\n<mzXML><msRun scanCount=\"3\">\n"
                + mzXMLScan(1, 1, "PT30S", MZ1, INTENSITY1, "")
                + mzXMLScan(2, 2, "PT45S", MZ2, INTENSITY2,
                        "<precursorMz precursorScanNum=\"1\" precursorIntensity=\"5000\" precursorCharge=\"1\">150.0</precursorMz>")
                + mzXMLScan(3, 1, "PT90S", MZ3, INTENSITY3, "")
                + "</msRun></mzXML>\n");
        return file;
    }

    /**
     * Each point takes 8 bytes, a 32-bit float m/z followed by a 32-bit float intensity.
     * ByteBuffer's default big-endian order is what byteOrder="network" declares, so no order()
     * call is needed.
     */
    private static String mzXMLScan(int num, int msLevel, String retTime, double[] mz, double[] intensity, String precursor) {
        ByteBuffer buffer = ByteBuffer.allocate(mz.length * 8);
        for (int i = 0; i < mz.length; i++) {
            // The interleaved m/z then intensity order is the layout declared by
            // contentType="m/z-int".
            buffer.putFloat((float) mz[i]).putFloat((float) intensity[i]);
        }
        return String.format("<scan num=\"%d\" msLevel=\"%d\" peaksCount=\"%d\" polarity=\"+\" retentionTime=\"%s\">%s"
                        + "<peaks precision=\"32\" byteOrder=\"network\" contentType=\"m/z-int\">%s</peaks></scan>\n",
                num, msLevel, mz.length, retTime, precursor, Base64.getEncoder().encodeToString(buffer.array()));
    }

    /**
     * The first scan is 64-bit and zlib-compressed with its time in seconds, the others 32-bit and
     * plain with their times in minutes.
     */
    public static Path mzML(Path file) throws IOException {
        // The precursor of the second spectrum points at scan=1, the id the first spectrum gets
        // from index 0.
        Files.writeString(file, "<?xml version=\"1.0\"?>\n<indexedmzML><mzML><run><spectrumList count=\"3\">\n"
                + mzMLSpectrum(0, 1, "30", "UO:0000010", MZ1, INTENSITY1, true, "")
                + mzMLSpectrum(1, 2, "0.75", "UO:0000031", MZ2, INTENSITY2, false,
                        "<precursorList><precursor spectrumRef=\"scan=1\"><selectedIonList><selectedIon>"
                                + cv("MS:1000744", "150.0", null) + cv("MS:1000041", "2", null) + cv("MS:1000042", "5000", null)
                                + "</selectedIon></selectedIonList></precursor></precursorList>")
                + mzMLSpectrum(2, 1, "1.5", "UO:0000031", MZ3, INTENSITY3, false, "")
                + "</spectrumList></run></mzML></indexedmzML>\n");
        return file;
    }

    private static String mzMLSpectrum(int index, int msLevel, String time, String unit, double[] mz, double[] intensity,
                                       boolean compressed64, String precursor) throws IOException {
        // The id is index + 1, so indices 0 to 2 become scan=1 to scan=3. defaultArrayLength is
        // the point count, for example 3 for MZ1.
        return String.format("<spectrum index=\"%d\" id=\"scan=%d\" defaultArrayLength=\"%d\">", index, index + 1, mz.length)
                + cv("MS:1000511", String.valueOf(msLevel), null) + cv("MS:1000130", "", null)
                + "<scanList><scan>" + cv("MS:1000016", time, unit) + "</scan></scanList>" + precursor
                + "<binaryDataArrayList>" + binaryDataArray(mz, "MS:1000514", compressed64)
                + binaryDataArray(intensity, "MS:1000515", compressed64) + "</binaryDataArrayList></spectrum>\n";
    }

    private static String binaryDataArray(double[] values, String arrayAccession, boolean compressed64) throws IOException {
        // Little-endian, with 8 bytes per value for 64-bit arrays and 4 for 32-bit ones; the three
        // MZ1 values need 24 or 12 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * (compressed64 ? 8 : 4)).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) {
            if (compressed64) buffer.putDouble(value); else buffer.putFloat((float) value);
        }
        byte[] bytes = buffer.array();
        // Only 64-bit arrays are compressed; DeflaterOutputStream with its default Deflater writes
        // zlib-wrapped data.
        if (compressed64) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Closing the deflater through try-with-resources finishes the compressed stream, so
            // the bytes are read from output only after the block ends.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(output)) {
                deflater.write(bytes);
            }
            bytes = output.toByteArray();
        }
        // Both accession pairs switch on compressed64, so the markers in the file always match how
        // the bytes were written.
        return "<binaryDataArray>" + cv(compressed64 ? "MS:1000523" : "MS:1000521", "", null)
                + cv(compressed64 ? "MS:1000574" : "MS:1000576", "", null) + cv(arrayAccession, "", null)
                + "<binary>" + Base64.getEncoder().encodeToString(bytes) + "</binary></binaryDataArray>";
    }

    /**
     * Builds a self-closing cvParam and adds unitAccession only for a non-null unit. Values go in
     * unescaped, so they must hold no quotes or angle brackets.
     */
    private static String cv(String accession, String value, String unit) {
        return String.format("<cvParam accession=\"%s\" value=\"%s\"%s/>", accession, value,
                unit == null ? "" : " unitAccession=\"" + unit + "\"");
    }

    /** The MS1 scans only, as netCDF has no MS2. */
    public static Path cdf(Path file) throws IOException {
        // NetcdfFileWriter works in phases: dimensions and variables are defined first, create()
        // writes the header, and only then can data be written.
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.toString());
        try {
            // The points of both scans share one dimension: 3 + 2 = 5.
            Dimension points = writer.addDimension(null, "point_number", MZ1.length + MZ3.length);
            Dimension scans = writer.addDimension(null, "scan_number", 2);
            Variable mass = writer.addVariable(null, "mass_values", DataType.DOUBLE, "point_number");
            Variable intensity = writer.addVariable(null, "intensity_values", DataType.DOUBLE, "point_number");
            Variable scanIndex = writer.addVariable(null, "scan_index", DataType.INT, "scan_number");
            Variable time = writer.addVariable(null, "scan_acquisition_time", DataType.DOUBLE, "scan_number");
            // create() ends the define phase; a variable added after it could not be written in
            // this file.
            writer.create();
            writer.write(mass, Array.factory(new double[] {MZ1[0], MZ1[1], MZ1[2], MZ3[0], MZ3[1]}));
            writer.write(intensity, Array.factory(new double[] {INTENSITY1[0], INTENSITY1[1], INTENSITY1[2], INTENSITY3[0], INTENSITY3[1]}));
            // Each scan's offset of its first point: scan 1 starts at 0, and scan 2 at 3, so it
            // spans points 3 and 4.
            writer.write(scanIndex, Array.factory(new int[] {0, MZ1.length}));
            // Acquisition times are in seconds: 30 and 90 are the 0.5 and 1.5 min of the MS1 scans
            // in the other formats.
            writer.write(time, Array.factory(new double[] {30.0, 90.0}));
        } catch (ucar.ma2.InvalidRangeException e) {
            // Wrapped so that IOException stays the only checked exception of the method.
            throw new IOException(e);
        } finally {
            // Closing in finally releases the file even when a write fails.
            writer.close();
        }
        return file;
    }

    /** The input of the Thermo RAW converter stand-in (stubs/thermoraw). */
    public static Path raw(Path file) throws IOException {
        // One scan per line as key=value fields; peaks are m/z:intensity pairs separated by
        // commas. The values are the same as in the MZ and INTENSITY arrays.
        Files.writeString(file, "# three scans\n"
                + "scan=1 level=1 rt=30 polarity=+ peaks=100.0:1000,150.0:5000,200.0:2000\n"
                + "scan=2 level=2 rt=45 polarity=+ precursor=150.0 charge=1 intensity=5000 peaks=60.5:300,90.25:700\n"
                + "scan=3 level=1 rt=90 polarity=+ peaks=100.0:1500,210.0:2500\n");
        return file;
    }

    /** A feature at the given m/z with a chromatogram over scans 1 to 3 (0.5, 1.0 and 1.5 min). */
    public static Feature feature(float mz, double... intensities) {
        List<DataPoint> dataPoints = new ArrayList<>();
        for (int i = 0; i < intensities.length; i++) {
            // Point i lies at 0.5 * (i + 1) min and in scan i + 1, so three intensities give 0.5,
            // 1.0 and 1.5 min in scans 1 to 3. Every point carries the feature's m/z.
            dataPoints.add(new DataPoint(mz, intensities[i], 0.5 * (i + 1), i + 1));
        }
        Feature feature = new Feature();
        feature.setMz(mz);
        feature.setChromatogram(new Chromatogram(dataPoints));
        return feature;
    }

    /**
     * Writes, into a batch of the project, a raw data file with the given number of scans and a
     * component list with one feature, both under the sample's name.
     */
    public static void sample(Path pathToProject, Batch batch, String sampleName, int numScans) {
        List<Scan> scans = new ArrayList<>();
        // Scan numbers and retention times both run from 1 to numScans, and every scan uses the
        // MZ1 and INTENSITY1 arrays.
        for (int i = 1; i <= numScans; i++) {
            scans.add(new Scan(i, 1, '+', i, MZ1, INTENSITY1));
        }
        Sample sample = new Sample(sampleName);
        // The sample records its batch before the raw data file is written from it.
        sample.setBatchName(batch.getName());
        new RawDataFile(sample, scans).toFile(pathToProject);
        // A mutable copy, because a list from List.of cannot be changed by anyone who later holds
        // it.
        List<Feature> features = new ArrayList<>(List.of(feature(100.0f, 10, 30, 20)));
        new FeatureList(batch, FeatureType.COMPONENT, sampleName, features).featureListToFile(pathToProject);
    }
}
