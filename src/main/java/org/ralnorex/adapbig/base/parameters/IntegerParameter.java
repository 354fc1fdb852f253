/*
 * Holds an integer parameter stored in XML as a "value" attribute, under the "int" type that
 * Parameter.newInstance maps to this class.
 */
package org.ralnorex.adapbig.base.parameters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parameter for storing integer values.
 */
public class IntegerParameter extends Parameter<Integer> {

    public IntegerParameter(String tag) {
        this(tag, tag);
    }

    public IntegerParameter(String tag, String name) {
        this(tag, name, null);
    }

    public IntegerParameter(String tag, String name, String description) {
        super(tag, name, description);
    }

    @Override
    public void parseValue(Element xmlElement) {
        String strValue = xmlElement.getAttribute("value");
        parseValue(strValue);
    }

    @Override
    public void parseValue(String ...strings) {
        if (strings.length > 0) {
            // Integer.parseInt accepts only whole numbers within int range, so "3.0", "" or
            // "3000000000" throw NumberFormatException; with no strings, the value stays
            // unchanged.
            setValue(Integer.parseInt(strings[0]));
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "int");
        // A value must be set before writing.
        xmlElement.setAttribute("value", getValue().toString());
        return xmlElement;
    }
}
