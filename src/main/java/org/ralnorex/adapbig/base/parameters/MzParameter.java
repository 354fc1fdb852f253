package org.ralnorex.adapbig.base.parameters;

import java.util.Objects;

import org.ralnorex.adapbig.base.MzTolerance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MzParameter extends Parameter<Double> {

    public static final String DA = "Da";
    public static final String PPM = "ppm";

    private String unitValue;

    public MzParameter(String tag, String name, String description, MzParameter universalParameter) {
        super(tag, name, description, universalParameter);
    }

    public MzParameter(String tag, String name, String description) {
        this(tag, name, description, null);
    }

    public MzParameter(String tag, String name) {
        this(tag, name, null);
    }

    public MzParameter(String tag) {
        this(tag, tag);
    }

    @Override
    public void parseValue(Element xmlElement) {
        // The universal flag must be read first, because parseValue(String) below checks it to
        // decide whether to copy the universal value.
        super.parseValue(xmlElement);
        // Only the exact string "da" selects Da; anything else, including a missing attribute,
        // means ppm. Set before the value, so a copied universal value brings its own unit.
        unitValue = xmlElement.getAttribute("unit").equals("da") ? DA : PPM;
        parseValue(xmlElement.getAttribute("value"));
    }

    /**
     * The unit is not checked. Any string other than DA or PPM makes the unit getters and
     * getMzTolerance throw.
     */
    public void setValue(Double value, String unit) {
        super.setValue(value);
        unitValue = unit;
    }

    /**
     * Throws unless the unit is exactly DA; getValuePPM mirrors this for PPM.
     */
    public Double getValueDa() {
        if (Objects.equals(unitValue, DA)) {
            return getValue();
        }

        throw new IllegalStateException("M/Z specified in wrong unit.");
    }

    public Double getValuePPM() {
        if (Objects.equals(unitValue, PPM)) {
            return getValue();
        }

        throw new IllegalStateException("M/Z specified in wrong unit.");
    }

    /**
     * MzTolerance gets the value in one slot and null in the other: a Da value goes first, a ppm
     * value second.
     */
    public MzTolerance getMzTolerance() {
        if (Objects.equals(unitValue, PPM)) {
            return new MzTolerance(null, getValue());
        }
        if (Objects.equals(unitValue, DA)) {
            return new MzTolerance(getValue(), null);
        }
        throw new IllegalStateException("M/Z specified in wrong unit.");

    }

    @Override
    public void parseValue(String... strings) {
        if (strings.length > 0) {
            setValue(Double.parseDouble(strings[0]));

            // When flagged universal, the value just parsed is replaced with the universal
            // parameter's by a round trip through XML, which clears the flag, so it is set again.
            if (getUniversalParameter() != null && useUniversalValue()) {
                copy(getUniversalParameter(), this);
                setUseUniversalValue(true);
            }
        }
    }

    /**
     * Gets the unit value
     * @return the unit value
     */
    public String getUnit() {
        return unitValue;
    }

    /**
     * Sets the unit value
     * @param unit the unit value
     */
    public void setUnitValue(String unit) {
        this.unitValue = unit;
    }

    @Override
    public Element toXmlElement(Document document) {
        Element xmlElement = document.createElement(getTag());
        xmlElement.setAttribute("type", "mz");
        xmlElement.setAttribute("value", getValue().toString());
        // The unit must be set. Any unit other than DA is written as "ppm".
        xmlElement.setAttribute("unit", getUnit().equals(DA) ? "da" : "ppm");

        addUniversalAttribute(xmlElement);

        return xmlElement;
    }

    @Override
    public String toString() {
        return String.format("%s %s", getValue().toString(), getUnit());
    }
}
