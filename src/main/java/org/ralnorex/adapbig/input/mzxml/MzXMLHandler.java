/*
 * Parses an mzXML document through SAX callbacks into a RawDataFile of MS1 scans, each carrying
 * the later higher-level scans attached to it. startElement builds a Scan from scan attributes and
 * records how the following peaks block is encoded. characters collects element text, and
 * endElement decodes that text into m/z and intensity arrays or into a precursor m/z. Progress is
 * shared across callbacks in fields, so one handler holds the state of one document. The result
 * exists only after the closing msRun tag has been processed.
 */
package org.ralnorex.adapbig.input.mzxml;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Precursor;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Scan;
import org.ralnorex.adapbig.input.InputUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MzXMLHandler extends DefaultHandler {
	/**
	 * Captures the number and the single character before the end of the value; for "PT12.5S"
	 * group 1 is "12.5" and group 2 is "S".
	 */
	private static final String RET_TIME_REGEX_PATTERN = "([0-9]+[.]?[0-9]*)(.)$";
	private static final Base64.Decoder base64Decoder = Base64.getDecoder();

	private static final Logger LOGGER = LogManager.getLogger(MzXMLHandler.class);

	private final Sample sample;
	/**
	 * Latest MS1 scan seen; scans of a higher level that follow it are attached to it.
	 */
	private Scan ms1scan = null;

	private RawDataFile rawDataFile;
	private List<Scan> scans;
	private Scan currentScan;
	private List<Double> mzValues;
	private List<Double> intensities;

	/**
	 * Text seen since the last start tag; the parser may deliver one element's text in several
	 * chunks, so characters appends to it and startElement clears it.
	 */
	private final StringBuilder charBuffer = new StringBuilder();

	/**
	 * Values from the latest msRun and peaks start tags, read back when the matching end tag is
	 * processed; null means the attribute was absent.
	 */
	private Integer msRunScanCount = null;
	private String peaksCompressionType = null;
	private Integer peaksPrecision = null;
	private String peaksContentType = null;

	public MzXMLHandler(Sample sample) {
		this.sample = sample;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equalsIgnoreCase("msRun")) {
			// Reset so a scanCount from an earlier msRun is not used in this run's check.
			msRunScanCount = null;
			scans = new ArrayList<>();
			final int numAttributes = attributes.getLength();

			for (int i = 0; i < numAttributes; i++) {
				String attributeName = attributes.getQName(i);
				String attributeValue = attributes.getValue(i);
				checkAttributeType(attributes.getType(i));
				if (attributeName.equalsIgnoreCase("scanCount")) {
					msRunScanCount = Integer.parseInt(attributeValue);
				}
			}

		} else if (qName.equalsIgnoreCase("scan")) {
			currentScan = new Scan();
			final int numAttributes = attributes.getLength();

			for (int i = 0; i < numAttributes; i++) {
				String attributeName = attributes.getQName(i);
				String attributeValue = attributes.getValue(i);
				checkAttributeType(attributes.getType(i));

				if (attributeName.equalsIgnoreCase("num")) { // scan number
					currentScan.setScanNumber(Long.parseLong(attributeValue));
				} else if (attributeName.equalsIgnoreCase("msLevel")) {
					// An empty msLevel counts as level 1.
					currentScan.setMsLevel(!attributeValue.isEmpty() ? Integer.parseInt(attributeValue) : 1);
				} else if (attributeName.equalsIgnoreCase("peaksCount")) {
					currentScan.setLength(Integer.parseInt(attributeValue));
				} else if (attributeName.equalsIgnoreCase("polarity")) {
					currentScan.setPolarity(attributeValue.charAt(0));
				} else if (attributeName.equalsIgnoreCase("retentionTime")) {
					Pattern pattern = Pattern.compile(RET_TIME_REGEX_PATTERN);
					Matcher matcher = pattern.matcher(attributeValue);
					if (!matcher.find()) {
						throw new IllegalStateException("Cannot read retention time: " + attributeValue);
					}

					currentScan.setRetTime(Float.parseFloat(matcher.group(1)));
					// Seconds become minutes, so "PT12.5S" gives 12.5 / 60 ≈ 0.208; any other
					// final character leaves the number as read.
					if (matcher.group(2).equalsIgnoreCase("s")) {
						currentScan.setRetTime(currentScan.getRetTime() / 60.0f);
					}
				}
			}


			// Checked after all attributes are read, so attribute order does not matter. A scan
			// without peaks clears currentScan, which makes its peaks and precursorMz elements be
			// skipped.
			if (currentScan.getLength() > 0) {
				if (currentScan.getMsLevel() == 1) {
					ms1scan = currentScan;
					scans.add(ms1scan);
				} else if (ms1scan != null) {
					ms1scan.addMs2Scan(currentScan);
				}

				// initialize lists for m/z and intensity values
				mzValues = new ArrayList<>();
				intensities = new ArrayList<>();
			} else {
				currentScan = null;
				mzValues = null;
				intensities = null;
			}
		} else if (qName.equalsIgnoreCase("peaks")) {

			// Cleared so settings from an earlier peaks element are not reused when this one omits
			// them.
			peaksCompressionType =  null;
			peaksPrecision = null;
			peaksContentType = null;

			int numAttributes = attributes.getLength();

			for (int i = 0; i < numAttributes; i++) {

				String attributeName = attributes.getQName(i);
				String attributeValue = attributes.getValue(i);
				checkAttributeType(attributes.getType(i));

				if (attributeName.equalsIgnoreCase("compressionType")) {
					peaksCompressionType = attributeValue;
				} else if (attributeName.equalsIgnoreCase("precision")) {
					peaksPrecision = Integer.parseInt(attributeValue);
				} else if (attributeName.equalsIgnoreCase("contentType")
						|| attributeName.equalsIgnoreCase("pairOrder")) {
					// pairOrder is accepted as another name for the same setting.
					peaksContentType = attributeValue;
				}
			}
		} else if (qName.equalsIgnoreCase("precursorMz") && currentScan != null) {
			// Created at the start tag because the m/z arrives later as element text and is set in
			// endElement.
			Precursor scanPrecursor = new Precursor();
			currentScan.setPrecursor(scanPrecursor);

			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeName = attributes.getQName(i);
				String attributeValue = attributes.getValue(i);
				checkAttributeType(attributes.getType(i));

				if (attributeName.equalsIgnoreCase("precursorScanNum")) {
					long precursorScanNumber = Long.parseLong(attributeValue);
					// A scan number of zero or less falls back to the most recent MS1 scan, if any.
					scanPrecursor.setScan(
							precursorScanNumber > 0 || ms1scan == null ? precursorScanNumber : ms1scan.getScanNumber()
					);
				} else if (attributeName.equalsIgnoreCase("precursorIntensity")) {
					scanPrecursor.setIntensity(Double.parseDouble(attributeValue));
				} else if (attributeName.equalsIgnoreCase("precursorCharge")) {
					scanPrecursor.setCharge(Integer.parseInt(attributeValue));
				}
			}
		}

		// Runs for every start tag, so at an end tag the buffer holds only the text after the last
		// opening tag, such as the base64 payload of peaks.
		charBuffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equalsIgnoreCase("msRun")) {
			// A run with no scans fails the parse; a count that differs from scanCount only logs a
			// warning.
			if (scans == null || InputUtils.getScanCount(scans) == 0) {
				throw new SAXException("List of scans is empty or not complete");
			} else if (msRunScanCount != null && InputUtils.getScanCount(scans) != msRunScanCount) {
				LOGGER.warn("Number of read scans does not match the expected amount!");
			}

			// Built only here, so getRawDataFile fails unless an msRun element was closed.
			rawDataFile = new RawDataFile(sample, scans);
		} else if (qName.equalsIgnoreCase("peaks")) {

			// Null lists mean the scan was dropped for having no peaks, so its payload is ignored.
			if (currentScan != null && mzValues != null && intensities != null) {

				if (peaksCompressionType != null && !peaksCompressionType.equalsIgnoreCase("none")
						&& !peaksCompressionType.equalsIgnoreCase("zlib")) {
					throw new SAXException("Compression type is not supported");
				}
				if (peaksPrecision == null || (peaksPrecision != 32 && peaksPrecision != 64)) {
					throw new SAXException("Cannot read files with precision other than 64");
				}
				if (peaksContentType == null || !peaksContentType.equalsIgnoreCase("m/z-int")) {
					throw new SAXException("Cannot read files with contentType other than 'm/z-int'");
				}

				// The basic base64 decoder rejects characters outside its alphabet, such as line
				// breaks, with an IllegalArgumentException.
				byte[] peaksBytes = base64Decoder.decode(charBuffer.toString());

				try (InputStream inputStream = new ByteArrayInputStream(peaksBytes)) {

					// DataInputStream reads big-endian values; zlib data is inflated as it is
					// read, and otherwise the decoded bytes are read directly.
					DataInputStream peaksStream = new DataInputStream(
							peaksCompressionType != null && peaksCompressionType.equalsIgnoreCase("zlib") ?
									new InflaterInputStream(inputStream) : inputStream);

					try {
						// Reads m/z and intensity pairs until the stream ends and readFloat or
						// readDouble throws EOFException; at precision 64 each pair takes 16
						// bytes, so 32 decoded bytes give two pairs, while at 32 each pair takes 8
						// bytes.
						while (true) {
							switch (peaksPrecision) {
								case 32:
									mzValues.add((double) peaksStream.readFloat());
									intensities.add((double) peaksStream.readFloat());
									break;
								case 64:
									mzValues.add(peaksStream.readDouble());
									intensities.add(peaksStream.readDouble());
									break;
							}
						}

					} catch (EOFException ex) {
						// We have reached the end of the input

						peaksStream.close();
					}
				} catch (IOException e) {
					throw new SAXException("Cannot read peaks information: " + e.getMessage());
				}

				// Fewer values than peaksCount fail the parse; extra values are dropped, because
				// the copy below takes only the first peaksCount of each list.
				if (this.mzValues.size() < currentScan.getLength()
						|| this.intensities.size() < currentScan.getLength()) {
					throw new SAXException("Number of peaks is less than peaksCount");
				}

				double[] mzValues = new double[currentScan.getLength()];
				double[] intensities = new double[currentScan.getLength()];

				for (int i = 0; i < currentScan.getLength(); i++) {
					mzValues[i] = this.mzValues.get(i);
					intensities[i] = this.intensities.get(i);
				}

				currentScan.setMzAndIntensities(mzValues, intensities);
			}
		} else if (qName.equalsIgnoreCase("precursorMz") && currentScan != null) {
			if (currentScan.getPrecursor() == null) {
				throw new SAXException("Something is wrong with Precursor");
			}
			// The collected text must parse as a double, or NumberFormatException propagates.
			currentScan.getPrecursor().setMz(Double.parseDouble(charBuffer.toString()));
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		charBuffer.append(ch, start, length);
	}

	@NotNull
	public RawDataFile getRawDataFile() {
		// Throws NullPointerException with this message if no msRun element was closed.
		return Objects.requireNonNull(rawDataFile, "Raw data file is missing");
	}

	private void checkAttributeType(@NotNull String type) throws SAXException {
		// Any declared attribute type other than CDATA, such as ID or NMTOKEN from a DTD, fails
		// the parse.
		if (!type.equalsIgnoreCase("CDATA")) {
			throw new SAXException("Unknown attribute type");
		}
	}
}
