/*
 * Stores a plain string value, read from and written to the value attribute of an XML element
 * whose type attribute is "text".
 */
package org.ralnorex.adapbig.base.parameters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextParameter extends Parameter<String> {
    public TextParameter(String tag) {
        this(tag, tag);
    }

    public TextParameter(String tag, String name) {
        super(tag, name);
    }

    @Override
    public void parseValue(Element xmlElement) {
        String strValue = xmlElement.getAttribute("value");
        parseValue(strValue);
    }

    @Override
    public void parseValue(String... strings) {
        // Only the first string is used; an empty call leaves the current value unchanged.
        if (strings.length > 0) {
            setValue(strings[0]);
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        final Element xmlElement = document.createElement(getTag());

        xmlElement.setAttribute("type", "text");
        xmlElement.setAttribute("value", getValue());

        return xmlElement;
    }
}
