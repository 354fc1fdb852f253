/*
 * Holds a double parameter stored in XML as a "value" attribute, under the "double" type that
 * Parameter.newInstance maps to this class.
 */
package org.ralnorex.adapbig.base.parameters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parameter for storing double values.
 */
public class DoubleParameter extends Parameter<Double> {

    public DoubleParameter(String tag) {
        this(tag, tag);
    }

    public DoubleParameter(String tag, String name) {
        this(tag, name, null);
    }

    public DoubleParameter(String tag, String name, String description) {
        super(tag, name, description);
    }

    @Override
    public void parseValue(Element xmlElement) {
        String strValue = xmlElement.getAttribute("value");
        // A missing attribute gives an empty string, which Double.parseDouble rejects with
        // NumberFormatException.
        parseValue(strValue);
    }

    @Override
    public void parseValue(String ... strings) {
        if (strings.length > 0) {
            setValue(Double.parseDouble(strings[0]));
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "double");
        // Double.toString output such as "1.0E-7" parses back to the same value; a value must be
        // set first.
        xmlElement.setAttribute("value", getValue().toString());
        return xmlElement;
    }

}
