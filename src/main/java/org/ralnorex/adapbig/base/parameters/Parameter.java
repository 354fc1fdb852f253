package org.ralnorex.adapbig.base.parameters;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a single parameter and its value.
 * @param <T> A data type of the tag value.
 */
public abstract class Parameter<T> {

    private static final Logger LOGGER = LogManager.getLogger(Parameter.class);

    private final String tag;
    private final String name;
    private final String description;
    private final Parameter<T> universalParameter;
    private T value;
    private boolean useUniversalValue = false;

    public Parameter(String tag, String name, String description,
              Parameter<T> universalParameter) throws IllegalArgumentException {
        // The tag must be non-empty lowercase letters, digits and dots. "mz.tolerance" passes,
        // while "MzTol" or "mz-tol" throw, and a null tag fails with NullPointerException.
        if (!tag.matches("^[0-9a-z.]+$"))
            throw new IllegalArgumentException("Parameter name should contain only letters, numbers, and '.'");
        this.tag = tag;
        this.name = name;
        this.description = description;
        this.universalParameter = universalParameter;
    }

    public Parameter(String tag, String name, String description) {
        this(tag, name, description, null);
    }

    public Parameter(String tag, String name) {
        this(tag, name, null);
    }

    /**
     * Gets the tag of the parameter
     * @return the parameter tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the name of the parameter
     * @return the parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the description of the parameter
     * @return the parameter description
     */
    public String getDescription() {
        return description;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public boolean useUniversalValue() {
        return useUniversalValue;
    }

    public void setUseUniversalValue(boolean useUniversalValue) {
        this.useUniversalValue = useUniversalValue;
    }

    public Parameter<T> getUniversalParameter() {
        return universalParameter;
    }

    /**
     * Reads only the universal flag; a missing attribute gives "" and so false. Subclasses must
     * call this to pick the flag up.
     */
    public void parseValue(Element xmlElement) {
        String universalString = xmlElement.getAttribute("universal");
        useUniversalValue = !universalString.isEmpty() && Boolean.parseBoolean(universalString);
    }

    /**
     * Parses a string into a single parameter.
     * @param strings A string representing a list of available user-defined values to set.
     */
    public void parseValue(String ... strings) {
        // Subclasses that accept text input override this; all others reject it.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a node containing all values of the parameter in an XML document.
     * @param document The XML document where a new node will be created.
     * @return A new XML node with information contained by the parameter.
     */
    abstract public Element toXmlElement(Document document);

    /**
     * Returns the current value of the parameter
     * @return the current value
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // "N/A" marks a parameter whose value was never set.
        return value != null ? value.toString() : "N/A";
    }

    protected void addUniversalAttribute(Element xmlElement) {
        // The attribute is written only when a universal parameter exists. Elements without it
        // parse back with the flag false.
        if (universalParameter != null) {
            xmlElement.setAttribute("universal", Boolean.toString(useUniversalValue));
        }
    }

    /**
     * Creates a definition of parameter depending on its type
     * @param type The type of the parameter (int, double, double.range, mz)
     * @param name The name of the parameter
     * @return a definition of parameter depending on the type
     */
    public static Parameter<?> newInstance(String type, String name) {
        Parameter<?> parameter;
        // Keys must match the "type" attribute each subclass writes in toXmlElement. The name
        // becomes the tag, so it must pass the tag check in the constructor.
        switch(type) {
            case "double":
                parameter = new DoubleParameter(name);
                break;
            
            case "int":
                parameter =  new IntegerParameter(name);
                break;

            case "text":
                parameter =  new TextParameter(name);
                break;
            
            case "double.range":
                parameter =  new DoubleRangeParameter(name);
                break;

            case "boolean":
                parameter =  new BooleanParameter(name);
                break;

            case "adduct.list":
                parameter =  new AdductListParameter(name);
                break;

            case "mz":
                parameter =  new MzParameter(name);
                break;

            case "combo.list":
                parameter = new ComboParameter(name);
                break;

            case "exclusion.mz.ranges":
                parameter = new RangeListParameter(name);
                break;

            default:
                throw new IllegalStateException("Unknown parameter type: " + type);
        }

        return parameter;
    }

    /**
     * Return a definition of parameter depending on its type
     * @param xmlElement A node containing all values of the parameter.
     * @param parameter An existing parameter to use. Can be null.
     * @return a definition of parameter depending on the type
     */
    public static Parameter<?> newInstance(Element xmlElement, Parameter<?> parameter) {
        // With no parameter given, the node name becomes the tag and the "type" attribute picks
        // the class. A given parameter is reused and must understand this element's layout.
        if (parameter == null) {
            String name = xmlElement.getNodeName();
            String type = xmlElement.getAttribute("type");
            parameter = newInstance(type, name);
        }
        parameter.parseValue(xmlElement);
        return parameter;
    }

    /**
     * Return a definition of parameter depending on its type
     * @param xmlElement A node containing all values of the parameter.
     * @return a definition of parameter depending on the type
     */
    public static Parameter<?> newInstance(Element xmlElement) {
        return newInstance(xmlElement, null);
    }

    /**
     * Copies source parameter to the target parameter
     * @param source The source parameter
     * @param target The target parameter
     * @return the target parameter
     */
    public static <S, T> Parameter<T> copy(Parameter<S> source, Parameter<T> target) {
        // The copy goes through XML. The source's value must be set, and the target's parseValue
        // must understand the source's element. If no document can be built, a warning is logged
        // and the target is returned unchanged.
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            LOGGER.warn("Error when parsing parameters: " + e.getMessage(), e);
            return target;
        }
        // The element is never attached to the document; it only carries the source's values.
        target.parseValue(source.toXmlElement(document));
        return target;
    }
}
