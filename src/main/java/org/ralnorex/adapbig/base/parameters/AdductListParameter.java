/*
 * Stores a list of adducts as a parameter value and converts it to and from XML. parseValue reads
 * every "adduct" element under the parameter element and builds one Adduct from five attributes
 * each, and toXmlElement writes the same five attributes back, so a list written by one can be
 * read by the other. The "adduct.list" type attribute is the key Parameter.newInstance uses to
 * pick this class when rebuilding a parameter from XML.
 */
package org.ralnorex.adapbig.base.parameters;

import java.util.ArrayList;
import java.util.List;

import org.ralnorex.adapbig.base.Adduct;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parameter to store a list of adducts.
 */
public class AdductListParameter extends Parameter<List<Adduct>> {

    /**
     * The tag doubles as the display name; the Parameter constructor rejects tags with anything
     * but lowercase letters, digits and dots.
     */
    public AdductListParameter(String tag) throws IllegalArgumentException {
        this(tag, tag);
    }

    public AdductListParameter(String tag, String name) throws IllegalArgumentException {
        super(tag, name);
    }

    @Override
    public void parseValue(Element xmlElement) throws IllegalStateException {
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList nodeList = xmlElement.getElementsByTagName("adduct");
        List<Adduct> adducts = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node adductNode = nodeList.item(i);
            if (adductNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element)adductNode;

            try {
                String name = element.getAttribute("name");
                // A missing attribute reads as an empty string, so parseInt or parseDouble throws
                // NumberFormatException, which the catch below turns into an
                // IllegalStateException.
                int numMolecules = Integer.parseInt(element.getAttribute("num.molecules"));
                double adductMass = Double.parseDouble(element.getAttribute("adduct.mass"));
                int charge = Integer.parseInt(element.getAttribute("charge"));
                // Any text other than "true" in any letter case gives false, including a missing
                // attribute.
                boolean quasiMolecularIon = Boolean.parseBoolean(element.getAttribute("quasi.molecular.ion"));

                adducts.add(new Adduct(name, numMolecules, adductMass, charge, quasiMolecularIon));
            } catch (NullPointerException | NumberFormatException e) {
                throw new IllegalStateException(
                        "Error during reading a list of adducts: " + e.getMessage(), e);
            }
        }
        // The value is replaced only after every adduct has parsed, so a failing element leaves
        // the previous list in place.
        setValue(adducts);
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "adduct.list");
        for (Adduct adduct : getValue()) {
            Element adductElement = document.createElement("adduct");
            adductElement.setAttribute("name", adduct.getName());
            adductElement.setAttribute("num.molecules", Integer.toString(adduct.getNumMolecules()));
            adductElement.setAttribute("adduct.mass", Double.toString(adduct.getAdductMass()));
            adductElement.setAttribute("charge", Integer.toString(adduct.getCharge()));
            adductElement.setAttribute("quasi.molecular.ion", adduct.isQuasiMolecularIon() ? "true" : "false");
            xmlElement.appendChild(adductElement);
        }
        return xmlElement;
    }
}
