// STAND-IN for the Thermo RAW converter ThermoRawFileParser, which cannot be had here. It takes the
// arguments ThermoRawHandler passes (--output=<folder> -f=1 -i <file>) and writes <name>.mzML into
// the output folder. Real Thermo RAW files are not readable by it: its input is a text file, one
// scan per line of space-separated key=value pairs (lines starting with # are skipped):
//   scan=1 level=1 rt=30.5 polarity=+ peaks=100.1:2000,150.2:3500
//   scan=2 level=2 rt=31.0 polarity=+ precursor=150.2 charge=1 intensity=3500 peaks=60.1:500
// rt is in seconds. It prints a progress line per scan to stdout, as the converter logs its work.
// On any error it prints one line to stderr and exits with 1.

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class ThermoRawFileParser {

    public static void main(String[] args) {
        try {
            String output = null, input = null;
            for (int i = 0; i < args.length; i++) {
                // Any -f value is ignored and mzML is always written, whereas the real converter's
                // -f chooses the output format (1 is mzML); other real options, such as -d for an
                // input folder, are not understood here.
                if (args[i].startsWith("--output=")) output = args[i].substring("--output=".length());
                else if (args[i].equals("-i") && i + 1 < args.length) input = args[++i];
                else if (args[i].startsWith("-i=")) input = args[i].substring(3);
            }
            if (output == null || input == null) {
                throw new IllegalArgumentException("Usage: ThermoRawFileParser --output=<folder> -f=1 -i <file>");
            }
            Path inputPath = Paths.get(input);
            String name = inputPath.getFileName().toString().replaceFirst("(?i)\\.raw$", "");
            convert(Files.readAllLines(inputPath, StandardCharsets.UTF_8), Paths.get(output).resolve(name + ".mzML"));
        } catch (Exception e) {
            System.err.println("Cannot convert: " + e);
            System.exit(1);
        }
    }

    private static void convert(List<String> lines, Path mzML) throws Exception {
        StringBuilder spectra = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            Map<String, String> values = new HashMap<>();
            for (String token : line.trim().split("\\s+")) {
                String[] pair = token.split("=", 2);
                if (pair.length != 2) throw new IllegalArgumentException("Not a key=value pair: " + token);
                values.put(pair[0], pair[1]);
            }
            String[] peaks = require(values, "peaks").split(",");
            double[] mz = new double[peaks.length], intensity = new double[peaks.length];
            for (int i = 0; i < peaks.length; i++) {
                String[] peak = peaks[i].split(":");
                mz[i] = Double.parseDouble(peak[0]);
                intensity[i] = Double.parseDouble(peak[1]);
            }
            int level = Integer.parseInt(require(values, "level"));
            String scan = values.getOrDefault("scan", String.valueOf(count + 1));
            // Spectrum ids are just scan=<n>, whereas the real converter writes Thermo native ids
            // of the form controllerType=0 controllerNumber=1 scan=<n>.
            spectra.append(String.format("<spectrum index=\"%d\" id=\"scan=%s\" defaultArrayLength=\"%d\">%n", count++, scan, mz.length))
                    .append(cv("MS:1000511", "ms level", String.valueOf(level), null))
                    .append(cv(values.getOrDefault("polarity", "+").equals("-") ? "MS:1000129" : "MS:1000130",
                            values.getOrDefault("polarity", "+").equals("-") ? "negative scan" : "positive scan", null, null))
                    .append("<scanList count=\"1\"><scan>\n")
                    .append(cv("MS:1000016", "scan start time", String.valueOf(Double.parseDouble(require(values, "rt"))), "UO:0000010"))
                    .append("</scan></scanList>\n");
            if (level > 1) {
                spectra.append("<precursorList count=\"1\"><precursor><selectedIonList count=\"1\"><selectedIon>\n")
                        .append(cv("MS:1000744", "selected ion m/z", require(values, "precursor"), null));
                if (values.containsKey("charge")) spectra.append(cv("MS:1000041", "charge state", values.get("charge"), null));
                if (values.containsKey("intensity")) spectra.append(cv("MS:1000042", "peak intensity", values.get("intensity"), null));
                spectra.append("</selectedIon></selectedIonList></precursor></precursorList>\n");
            }
            spectra.append("<binaryDataArrayList count=\"2\">\n")
                    .append(array(mz, "MS:1000514", "m/z array"))
                    .append(array(intensity, "MS:1000515", "intensity array"))
                    .append("</binaryDataArrayList>\n</spectrum>\n");
            System.out.println("Converted scan " + scan);
        }
        if (count == 0) throw new IllegalArgumentException("No scans in the input file");
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(mzML, StandardCharsets.UTF_8))) {
            // The document holds only the run and its spectra; the cvList, fileDescription,
            // softwareList, instrumentConfigurationList and dataProcessingList that the real
            // converter writes ahead of the run are left out.
            writer.printf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">%n"
                    + "<run id=\"run\"><spectrumList count=\"%d\">%n%s</spectrumList></run>%n</mzML>%n", count, spectra);
        }
    }

    private static String require(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null) throw new IllegalArgumentException("Missing " + key + "= in a scan line");
        return value;
    }

    private static String cv(String accession, String name, String value, String unit) {
        return String.format("<cvParam cvRef=\"MS\" accession=\"%s\" name=\"%s\" value=\"%s\"%s/>%n", accession, name,
                value == null ? "" : value, unit == null ? "" : " unitCvRef=\"UO\" unitAccession=\"" + unit + "\"");
    }

    /** A binary data array: 64-bit little-endian floats, zlib-compressed, base64-encoded. */
    private static String array(double[] values, String accession, String name) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) buffer.putDouble(value);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
            deflater.write(buffer.array());
        }
        return "<binaryDataArray>\n" + cv("MS:1000523", "64-bit float", null, null)
                + cv("MS:1000574", "zlib compression", null, null) + cv(accession, name, null, null)
                + "<binary>" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</binary>\n</binaryDataArray>\n";
    }
}
