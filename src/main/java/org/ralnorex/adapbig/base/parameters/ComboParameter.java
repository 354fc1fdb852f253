/*
 * Holds a list of choices and the one selected, stored in XML as a "selected" attribute plus one
 * "combo" child per choice. parseValue rebuilds the choice list from the children and selects the
 * entry equal to "selected"; toXmlElement writes both back, keeping the list order.
 */
package org.ralnorex.adapbig.base.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Allows the user to select a single value from a combo box.
 */
public class ComboParameter extends Parameter<String> {

    /**
     * getComboList returns this list itself, so changes made through it show up in the written
     * XML.
     */
    private List<String> combos = new ArrayList<>();

    public ComboParameter(String tag) throws IllegalArgumentException {
        this(tag, tag);
    }

    public ComboParameter(String tag, String name) throws IllegalArgumentException {
        this(tag, name, null);
    }

    public ComboParameter(String tag, String name, String description) throws IllegalArgumentException {
        super(tag, name, description);
    }

    @Override
    public void parseValue(Element xmlElement) throws IllegalStateException {
        String selectedString = xmlElement.getAttribute("selected");
        NodeList nodeList = xmlElement.getElementsByTagName("combo");
        // Cleared first so that reading replaces the previous choices instead of appending to
        // them.
        combos.clear();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node comboNode = nodeList.item(i);
            if (comboNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element)comboNode;

            try {
                String value = element.getAttribute("value");
                combos.add(value);

                // If "selected" matches no choice, the earlier value stays; if several match, the
                // last one wins.
                if (value.equals(selectedString)) {
                    setSelected(value);
                }
            } catch (NullPointerException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void setSelected(String selection) {
        setValue(selection);
    }

    public List<String> getComboList() {
        return combos;
    }

    /**
     * A call with a single String resolves to the inherited setValue(String), so the call below
     * does not recurse. For example, setValue("a", "b") makes the choices [a, b] and selects "a";
     * no arguments clears the value but keeps the choices.
     */
    public void setValue(String ... values) {
        if (values.length == 0) {
            super.setValue(null);
        } else {
            combos = Arrays.stream(values).collect(Collectors.toList());
            setValue(values[0]);
        }
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("selected", getValue());
        xmlElement.setAttribute("type", "combo.list");

        for (String combo : combos) {
            Element comboElement = document.createElement("combo");
            comboElement.setAttribute("value", combo);
            xmlElement.appendChild(comboElement);
        }

        return xmlElement;
    }

}
