/*
 * Reads an mzXML file by running a SAX parser with MzXMLHandler over it and returning the
 * RawDataFile that the handler built.
 */
package org.ralnorex.adapbig.input.mzxml;

import java.io.File;
import java.io.IOException;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.input.RawDataFileReader;
import org.xml.sax.SAXException;

public class MzXMLReader implements RawDataFileReader {

	@Override
	public RawDataFile readFile(@NotNull File file, @NotNull Sample sample) {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			// A new handler for each call, since the handler keeps its parse state in fields.
			MzXMLHandler handler = new MzXMLHandler(sample);
			saxParser.parse(file, handler);

			return handler.getRawDataFile();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Parser setup, XML and I/O failures all surface as one unchecked exception that names
			// the file and keeps the cause.
			throw new IllegalStateException(
					String.format("Cannot read file \"%s\": %s", file.getName(), e.getMessage()), e);
		}
	}
}
