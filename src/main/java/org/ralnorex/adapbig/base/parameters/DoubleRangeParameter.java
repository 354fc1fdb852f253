/*
 * Holds a closed range of doubles, stored in XML as "start" and "end" attributes, under the
 * "double.range" type that Parameter.newInstance maps to this class.
 */
package org.ralnorex.adapbig.base.parameters;

import com.google.common.collect.Range;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parameter for storing a range of double values.
 */
public class DoubleRangeParameter extends Parameter<Range<Double>> {

    public DoubleRangeParameter(String tag) {
        this(tag, tag);
    }

    public DoubleRangeParameter(String tag, String name) {
        this(tag, name, null);
    }

    public DoubleRangeParameter(String tag, String name, String description) {
        super(tag, name, description);
    }

    @Override
    public void parseValue(Element xmlElement) {
        String strStart = xmlElement.getAttribute("start");
        String strEnd = xmlElement.getAttribute("end");
        parseValue(strStart, strEnd);
    }

    @Override
    public void parseValue(String...strings) {
        // Fewer than two strings leave the value unchanged, and any extra strings are ignored.
        if (strings.length > 1) {
            double start = Double.parseDouble(strings[0]);
            double end = Double.parseDouble(strings[1]);
            // Guava's Range.closed throws IllegalArgumentException when start exceeds end; "1.5"
            // and "3" give [1.5..3.0], with both ends included.
            setValue(Range.closed(start, end));
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "double.range");
        // Writes the endpoints at full precision through Double.toString, unlike the rounded
        // toString, so reading them back restores the exact values.
        xmlElement.setAttribute("start", getValue().lowerEndpoint().toString());
        xmlElement.setAttribute("end", getValue().upperEndpoint().toString());
        return xmlElement;
    }

    @Override
    public String toString() {
        Range<Double> value = getValue();
        // Rounded to three decimals: 0.12345 prints as 0.123. Without a value, N/A as for others.
        if (value == null) {
            return super.toString();
        }
        // Uses the default locale, so the decimal separator may differ from the one in the XML
        // form.
        return String.format("[%.3f, %.3f]", value.lowerEndpoint(), value.upperEndpoint());
    }
}
