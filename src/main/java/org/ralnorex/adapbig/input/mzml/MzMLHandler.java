package org.ralnorex.adapbig.input.mzml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.Precursor;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Scan;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one RawDataFile from an mzML stream. MS/MS scans are attached to the MS1
 * scan before them, as in MzXMLHandler. Use one instance per parse.
 */
public class MzMLHandler extends DefaultHandler {

    private static final Pattern SCAN_NUMBER_PATTERN = Pattern.compile("scan=(\\d+)");

    private final Sample sample;
    private final List<Scan> scans = new ArrayList<>();
    private final StringBuilder charBuffer = new StringBuilder();

    private RawDataFile rawDataFile;
    private Scan ms1scan = null;
    private Scan currentScan = null;
    private double[] mzValues;
    private double[] intensities;

    // State of the current binaryDataArray
    private boolean inBinaryDataArray = false;
    private boolean is64bit;
    private boolean isZlib;
    private String arrayType;

    public MzMLHandler(Sample sample) {
        this.sample = sample;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals("spectrum")) {
            currentScan = new Scan();
            currentScan.setMsLevel(1);
            mzValues = null;
            intensities = null;
            Matcher matcher = SCAN_NUMBER_PATTERN.matcher(Objects.toString(attributes.getValue("id"), ""));
            currentScan.setScanNumber(matcher.find() ? Long.parseLong(matcher.group(1))
                    : Long.parseLong(attributes.getValue("index")) + 1);
        } else if (currentScan == null) {
            return;
        } else if (qName.equals("precursor")) {
            Precursor precursor = new Precursor();
            Matcher matcher = SCAN_NUMBER_PATTERN.matcher(Objects.toString(attributes.getValue("spectrumRef"), ""));
            if (matcher.find()) {
                precursor.setScan(Long.parseLong(matcher.group(1)));
            } else if (ms1scan != null) {
                precursor.setScan(ms1scan.getScanNumber());
            }
            currentScan.setPrecursor(precursor);
        } else if (qName.equals("binaryDataArray")) {
            inBinaryDataArray = true;
            is64bit = false;
            isZlib = false;
            arrayType = null;
        } else if (qName.equals("cvParam")) {
            readCvParam(attributes.getValue("accession"), attributes.getValue("value"),
                    attributes.getValue("unitAccession"));
        }
        charBuffer.setLength(0);
    }

    private void readCvParam(String accession, String value, String unitAccession) throws SAXException {
        if (accession == null) {
            return;
        }
        if (inBinaryDataArray) {
            switch (accession) {
                case "MS:1000521": is64bit = false; break; // 32-bit float
                case "MS:1000523": is64bit = true; break; // 64-bit float
                case "MS:1000574": isZlib = true; break; // zlib compression
                case "MS:1000576": isZlib = false; break; // no compression
                case "MS:1000514": arrayType = "mz"; break;
                case "MS:1000515": arrayType = "intensity"; break;
                default: break;
            }
            return;
        }
        switch (accession) {
            case "MS:1000511": // ms level
                currentScan.setMsLevel(Integer.parseInt(value));
                break;
            case "MS:1000130": // positive scan
                currentScan.setPolarity('+');
                break;
            case "MS:1000129": // negative scan
                currentScan.setPolarity('-');
                break;
            case "MS:1000016": // scan start time, in minutes unless the unit is seconds
                float retTime = Float.parseFloat(value);
                currentScan.setRetTime("UO:0000010".equals(unitAccession) ? retTime / 60.0f : retTime);
                break;
            case "MS:1000744": // selected ion m/z
                precursor().setMz(Double.parseDouble(value));
                break;
            case "MS:1000042": // peak intensity
                precursor().setIntensity(Double.parseDouble(value));
                break;
            case "MS:1000041": // charge state
                precursor().setCharge(Integer.parseInt(value));
                break;
            default:
                break;
        }
    }

    private Precursor precursor() throws SAXException {
        if (currentScan.getPrecursor() == null) {
            throw new SAXException("Precursor values outside of a precursor element");
        }
        return currentScan.getPrecursor();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("mzML")) {
            if (scans.isEmpty()) {
                throw new SAXException("List of scans is empty");
            }
            rawDataFile = new RawDataFile(sample, scans);
        } else if (currentScan == null) {
            return;
        } else if (qName.equals("binary") && inBinaryDataArray) {
            double[] values = decode(charBuffer.toString().trim());
            if ("mz".equals(arrayType)) {
                mzValues = values;
            } else if ("intensity".equals(arrayType)) {
                intensities = values;
            }
        } else if (qName.equals("binaryDataArray")) {
            inBinaryDataArray = false;
        } else if (qName.equals("spectrum")) {
            if (mzValues == null || intensities == null) {
                throw new SAXException("Spectrum " + currentScan.getScanNumber() + " has no m/z or intensity array");
            }
            currentScan.setMzAndIntensities(mzValues, intensities);
            // Empty scans are dropped, and MS/MS scans before any MS1 scan are not stored
            if (currentScan.getLength() > 0) {
                if (currentScan.getMsLevel() == 1) {
                    ms1scan = currentScan;
                    scans.add(ms1scan);
                } else if (ms1scan != null) {
                    ms1scan.addMs2Scan(currentScan);
                }
            }
            currentScan = null;
        }
    }

    /**
     * Decodes a base64 array of little-endian 32- or 64-bit floats, zlib-compressed or not.
     */
    private double[] decode(String text) throws SAXException {
        byte[] bytes = Base64.getDecoder().decode(text);
        if (isZlib) {
            Inflater inflater = new Inflater();
            inflater.setInput(bytes);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count == 0 && inflater.needsInput()) {
                        throw new SAXException("Compressed data array is incomplete");
                    }
                    outputStream.write(buffer, 0, count);
                }
            } catch (DataFormatException e) {
                throw new SAXException("Cannot decompress data array: " + e.getMessage());
            } finally {
                inflater.end();
            }
            bytes = outputStream.toByteArray();
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        double[] values = new double[bytes.length / (is64bit ? 8 : 4)];
        for (int i = 0; i < values.length; i++) {
            values[i] = is64bit ? byteBuffer.getDouble() : byteBuffer.getFloat();
        }
        return values;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        charBuffer.append(ch, start, length);
    }

    @NotNull
    public RawDataFile getRawDataFile() {
        return Objects.requireNonNull(rawDataFile, "Raw data file is missing");
    }
}
