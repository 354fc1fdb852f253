/*
 * Holds a Boolean parameter that is stored in XML as a "value" attribute of "true" or "false",
 * under the "boolean" type that Parameter.newInstance maps to this class.
 */
package org.ralnorex.adapbig.base.parameters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parameter for storing Boolean values.
 */
public class BooleanParameter extends Parameter<Boolean> {
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public BooleanParameter(String tag) {
        this(tag, tag);
    }

    public BooleanParameter(String tag, String name) {
        this(tag, name, null);
    }

    public BooleanParameter(String tag, String name, String description) {
        super(tag, name, description);
    }

    @Override
    public void parseValue(Element xmlElement) {
        String strValue = xmlElement.getAttribute("value");
        parseValue(strValue);
    }

    @Override
    public void parseValue(String... strings) {
        // With no strings, the current value stays unchanged.
        if (strings.length == 0) {
            return;
        }

        // Matching ignores case, so "TRUE" and "False" both parse; anything else, including the
        // empty string from a missing attribute, throws.
        if (strings[0].equalsIgnoreCase(TRUE)) {
            setValue(true);
        } else if (strings[0].equalsIgnoreCase(FALSE)) {
            setValue(false);
        } else {
            throw new IllegalArgumentException("Cannot parse string " + strings[0]);
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "boolean");
        // The value is unboxed here, so one must be set before writing.
        xmlElement.setAttribute("value", getValue() ? TRUE : FALSE);
        return xmlElement;
    }
}
