/*
 * Reads and writes XML settings and workflow files through the DOM API. A settings file has a
 * settings root with one child per module, universal plus fully qualified module class names,
 * holding parameter elements. Loading merges these stored parameters with the defaults a module
 * declares through its ModuleDescriptor parameters class, and saving writes them back through an
 * XSLT stylesheet. A workflow file has a single workflow element whose child elements name the
 * modules. Other methods read that element's type attribute or rewrite the reference and
 * multi-batch-list elements inside its modules, one per batch.
 */
package org.ralnorex.adapbig.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.annotations.ModuleDescriptor;
import org.ralnorex.adapbig.base.parameters.Parameter;
import org.ralnorex.adapbig.base.parameters.UniversalParameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtils
{
    private static final Logger LOGGER = LogManager.getLogger(XMLUtils.class);
    /**
     * Tag of the element whose child elements list the workflow's modules.
     */
    public static final String WORKFLOW_TAG = "workflow";
    public static final String SETTINGS_TAG = "settings";
    /**
     * Pseudo-module name for the universal parameters; it is both a settings child tag and a key
     * in loadAllParameters.
     */
    public static final String UNIVERSAL_TAG = "universal";

    /**
     * Gets the child nodes of the single element with the given tag name
     * @param xmlFile
     * @param name
     * @return
     */
    public static NodeList findXmlElementChildrenByName(File xmlFile, String name) throws IllegalStateException
    {
        // External general and parameter entities are switched off before parsing. Every failure
        // is turned into IllegalStateException: a missing file, a parse error, or a tag that
        // appears zero times or more than once. getParametersFromXML treats that exception as
        // meaning the module has no stored parameters.
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

        try 
        {
            documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            if (!xmlFile.exists())
                throw new IllegalStateException("Cannot find file " + xmlFile.getAbsolutePath());

            Document xmlDocument = documentBuilder.parse(xmlFile);

            // Normalizing merges adjacent text nodes before the children are returned.
            xmlDocument.getDocumentElement().normalize();


            // getting the module node for given name
            NodeList nodeList = xmlDocument.getElementsByTagName(name);
            if (nodeList == null || nodeList.getLength() != 1)
                throw new IllegalStateException(String.format("File %s does not contain module %s", 
                        xmlFile.getName(), 
                        name));

            // The child list includes whitespace text nodes, so callers keep only ELEMENT_NODE
            // entries.
            return nodeList.item(0).getChildNodes();
        } 
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new IllegalStateException("Cannot read file " + xmlFile.getAbsolutePath(), e);
        }
    }

    /**
     * Loads stored parameters of all modules from the XML file
     * @param xmlFile
     * @return
     */
    public static Map<String, List<Parameter<?>>> loadAllParameters(File xmlFile)
    {
        // Module keys are fully qualified class names, since getParametersFromModuleClass loads
        // them with Class.forName.
        List<String> moduleNames = org.ralnorex.adapbig.base.commons.Module.IMPLEMENTING_CLASSES
                .stream()
                .map(Class::getName)
                .collect(Collectors.toList());

        // Putting universal first makes it the first entry of the insertion-ordered map below.
        moduleNames.add(0, UNIVERSAL_TAG);

        Map<String, List<Parameter<?>>> settings = new LinkedHashMap<>();
        // Each module parses the file again through loadModuleParameters.
        for (String moduleName : moduleNames)
            settings.put(moduleName, loadModuleParameters(xmlFile, moduleName));

        return settings;
    }

    //
    // load workflow 
    //
    
    /**
     * Loads the tag names of the modules listed in the workflow element
     * @param xmlFile
     * @return
     */
    public static List<String> loadWorkflowModules(File xmlFile)
    {
        List<String> workflowModules = new ArrayList<>();

        // Throws IllegalStateException when the file lacks exactly one workflow element.
        NodeList moduleNodes = findXmlElementChildrenByName(xmlFile, WORKFLOW_TAG);
        for (int i = 0; i < moduleNodes.getLength(); i++) 
        {
            Node moduleNode = moduleNodes.item(i);

            // Only element children count; each element's tag name is taken as a module name.
            if (moduleNode.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element moduleElement = (Element) moduleNode;
                String moduleName = moduleElement.getTagName();
                
                workflowModules.add(moduleName);
            }
        }

        return workflowModules;
    }

    //
    // load module's parameters
    //
    
    /**
     * Load parameters for a given module from user parameter file
     * @param xmlFile
     * @param moduleName
     * @return
     */
    public static List<Parameter<?>> loadModuleParameters(File xmlFile, String moduleName)
    {
        // Defaults come from UniversalParameters for the universal tag, otherwise from the module
        // class's annotated parameters class.
        List<Parameter<?>> moduleParameters = Objects.equals(moduleName, UNIVERSAL_TAG) ? 
                UniversalParameters.getParameters() : getParametersFromModuleClass(moduleName);

        List<Parameter<?>> xmlParameters = getParametersFromXML(xmlFile, moduleName);

        List<Parameter<?>> mergedParameters = new ArrayList<>(moduleParameters.size());
        for (Parameter<?> moduleParameter : moduleParameters)
        {
            Parameter<?> xmlParameter = null;
            // Matching is by tag. If the file holds the same tag twice, the later one is used, and
            // stored parameters with unknown tags are ignored.
            for (Parameter<?> parameter : xmlParameters)
                if (parameter.getTag().equals(moduleParameter.getTag()))
                    xmlParameter = parameter;

            Parameter<?> mergedParameter;
            // Three cases: no stored value keeps the module default. A parameter with no universal
            // counterpart, or a stored value not flagged to use the universal value, is built from
            // the stored value. Otherwise the universal parameter's value is used and the flag is
            // set again.
            if (xmlParameter == null)
                mergedParameter = moduleParameter;
            else if (moduleParameter.getUniversalParameter() == null || !xmlParameter.useUniversalValue())
                mergedParameter = Parameter.copy(xmlParameter, moduleParameter);
            else
            {
                mergedParameter = Parameter.copy(moduleParameter.getUniversalParameter(), moduleParameter);
                mergedParameter.setUseUniversalValue(true);
            }

            mergedParameters.add(mergedParameter);
        }

        // The result follows the module's declared parameter order, not the file's order.
        return mergedParameters;
    }

    /**
     * Loads parameters defined in a given class based on parameter set annotation 
     * @param moduleName
     * @return
     */
    public static List<Parameter<?>> getParametersFromModuleClass(String moduleName)
    {
        // Stays empty when the class cannot be loaded or lacks ModuleDescriptor; a missing class
        // is logged, not thrown.
        List<Parameter<?>> moduleParameters = Collections.emptyList();
        try 
        {
            Class<?> module = Class.forName(moduleName);
            ModuleDescriptor moduleDescriptor = module.getAnnotation(ModuleDescriptor.class);
            if (moduleDescriptor != null)
            {
                Class<?> moduleParametersClass = moduleDescriptor.parameters();
                // Only static fields are read, since field.get(null) needs no instance. Fields
                // whose values cannot be read are logged and dropped by the nonNull filter.
                moduleParameters = Arrays.stream(moduleParametersClass.getDeclaredFields())
                        .filter(f -> Modifier.isStatic(f.getModifiers()))
                        .map(f -> {
                            try {
                                return (Parameter<?>) f.get(null);
                            } catch (IllegalAccessException e1) {
                                LOGGER.warn(String.format("Cannot find parameter %s: %s", f.getName(), e1.getMessage()), e1);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        } 
        catch (ClassNotFoundException e) 
        {
            LOGGER.warn(String.format("Cannot find module %s: %s", moduleName, e.getMessage()), e);
        }

        return moduleParameters;
    }

    /**
     * Loads parameters for the given module from XML defined by filename 
     * @param xmlFile
     * @param moduleName
     * @return
     */
    public static List<Parameter<?>> getParametersFromXML(File xmlFile, String moduleName)
    {
        NodeList parameterNodes;
        try
        {
            // A missing file, a parse failure or a missing or repeated module element all mean no
            // stored parameters, rather than an error.
            parameterNodes = findXmlElementChildrenByName(xmlFile, moduleName);
        }
        catch (IllegalStateException e)
        {
            return Collections.emptyList();
        }

        List<Parameter<?>> parameters = new ArrayList<>();
        for (int i = 0; i < parameterNodes.getLength(); i++) 
        {
            Node parameterNode = parameterNodes.item(i);

            if (parameterNode.getNodeType() == Node.ELEMENT_NODE) 
            {
                Element parameterElement = (Element)parameterNode;
                // Parameter.newInstance builds the parameter from the element, once for each
                // element child of the module element.
                Parameter<?> parameter = Parameter.newInstance(parameterElement);
                parameters.add(parameter);
            }
        }

        return parameters;
    }

    /**
     * Text after the last dot: "a.b.Module" gives "Module". With no dot, lastIndexOf is -1 and the
     * whole string is returned.
     */
    public static String getSimpleName(String name)
    {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Save all parameters to bulk parameter file
     * @param xmlFile
     * @param moduleNameToParametersMap
     */
    public static void saveAllParameters(File xmlFile, Map<String, List<Parameter<?>>> moduleNameToParametersMap)
    {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setValidating(true);
        documentFactory.setIgnoringElementContentWhitespace(true);

        try
        {
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            // One child per map entry under the settings root, in the map's iteration order, with
            // each key used as the element's tag name.
            Element root = document.createElement(SETTINGS_TAG);
            document.appendChild(root);

            for (Map.Entry<String, List<Parameter<?>>> entry : moduleNameToParametersMap.entrySet())
            {
                Element moduleElement = document.createElement(entry.getKey());
                for (Parameter<?> parameter : entry.getValue())
                    moduleElement.appendChild(parameter.toXmlElement(document));
                root.appendChild(moduleElement);
            }

            writeXml(xmlFile, document);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("Cannot save settings to file " + xmlFile.getAbsolutePath(), e);
        }
    }

    /**
     * Writes the document to an XML file using the xml_style.xslt stylesheet.
     *
     * @param file the file to write to
     * @param document the document to write
     */
    protected static void writeXml(File file, Document document)
    {
        // The stylesheet stream is closed by try-with-resources. Transformer and I/O failures
        // become IllegalStateException naming the target file.
        try (InputStream stylesheet = XMLUtils.class.getResourceAsStream("xml_style.xslt"))
        {
            StreamResult streamResult = new StreamResult(file.getAbsolutePath());
            // The stylesheet is loaded from the classpath next to XMLUtils and formats the output.
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet));
            transformer.transform(new DOMSource(document), streamResult);
        }
        catch (TransformerException | IOException e)
        {
            throw new IllegalStateException(String.format("Cannot save file '%s'", file.getAbsolutePath()), e);
        }
    }

    /**
     * Writes the reference sample of each batch to the "reference" elements of the workflow XML file
     * @param xmlFilePath
     * @param batches
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     * @throws TransformerException
     */
    public static void addReferenceSampleNameToXMLFile(String xmlFilePath, List<Batch> batches) throws ParserConfigurationException, IOException, SAXException, TransformerException
    {
        // Only reference elements directly inside a child of the first workflow element are
        // updated. batches must not be empty, because batch 0 is read as soon as such an element
        // is found. Batches with a null reference sample get no element, and the first batch then
        // leaves the existing element unchanged.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(xmlFilePath);
        NodeList workflowNodeList = document.getElementsByTagName(WORKFLOW_TAG);
        // Starts at the first child of the first workflow element and walks its siblings.
        // Text-node siblings have no children, so they are passed over.
        Node curSibling = workflowNodeList.item(0).getFirstChild();
        String reference;

        while (curSibling != null)
        {
            // Each workflow child is searched for its first reference element.
            NodeList childNodes = curSibling.getChildNodes();

            for (int j = 0; j < childNodes.getLength(); j++)
            {
                if (childNodes.item(j).getNodeName().equals("reference"))
                {
                    reference = batches.get(0).getReferenceSample();
                    if(reference != null)
                    {
                        ((Element)childNodes.item(j)).setAttribute("batch", batches.get(0).getName());
                        ((Element)childNodes.item(j)).setAttribute("value", batches.get(0).getReferenceSample());
                    }
                    // The elements an earlier call appended are replaced
                    for (int k = childNodes.getLength() - 1; k > j; k--)
                        if (childNodes.item(k).getNodeName().equals("reference"))
                            curSibling.removeChild(childNodes.item(k));

                    // New elements for batches 1 and later are appended after the removal pass, so
                    // that pass cannot remove them.
                    for (int i = 1; i < batches.size(); i++)
                    {
                        reference = batches.get(i).getReferenceSample();
                        if(reference != null)
                        {
                            Node node = document.createElement("reference");

                            ((Element)node).setAttribute("batch", batches.get(i).getName());
                            ((Element)node).setAttribute("value", batches.get(i).getReferenceSample());
                            curSibling.appendChild(node);
                        }
                    }

                    // Only the first reference element in a module is processed; the loop stops
                    // before reaching the elements just appended.
                    break;
                }
            }
            curSibling = curSibling.getNextSibling();
        }

        // The default identity transformer writes the changed document back over the same path,
        // without the stylesheet that writeXml applies.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(xmlFilePath);
        transformer.transform(domSource, streamResult);
    }

    /**
     * Writes the names of the batches to the "multi-batch-list" elements of the workflow XML file.
     * @param xmlFilePath
     * @param batches
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     * @throws TransformerException
     */
    public static void addMultiBatchListToXMLFile(String xmlFilePath, List<Batch> batches) throws ParserConfigurationException, IOException, SAXException, TransformerException
    {
        // Mirrors addReferenceSampleNameToXMLFile, but every batch name is written, since names
        // have no null check. The first batch reuses the existing multi-batch-list element and
        // each further batch gets an appended one. batches must not be empty.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(xmlFilePath);
        NodeList workflowNodeList = document.getElementsByTagName(WORKFLOW_TAG);
        Node curSibling = workflowNodeList.item(0).getFirstChild();

        while (curSibling != null)
        {
            NodeList childNodes = curSibling.getChildNodes();

            for (int j = 0; j < childNodes.getLength(); j++)
            {
                if (childNodes.item(j).getNodeName().equals("multi-batch-list"))
                {
                    ((Element)childNodes.item(j)).setAttribute("value", batches.get(0).getName());
                    // The elements an earlier call appended are replaced
                    for (int k = childNodes.getLength() - 1; k > j; k--)
                        if (childNodes.item(k).getNodeName().equals("multi-batch-list"))
                            curSibling.removeChild(childNodes.item(k));

                    // Appended after the removal loop so the new elements survive it.
                    for (int i = 1; i < batches.size(); i++)
                    {
                        Node node = document.createElement("multi-batch-list");
                        ((Element)node).setAttribute("value", batches.get(i).getName());
                        curSibling.appendChild(node);
                    }
                    break;
                }
            }

            curSibling = curSibling.getNextSibling();
        }

        // Writes the document back to the file it was read from.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(new File(xmlFilePath));
        transformer.transform(domSource, streamResult);
    }
    
    /**
     * Reads the type attribute of the first workflow element and returns null when that attribute
     * is absent. Parse and configuration errors are wrapped in RuntimeException.
     */
    public static String getWorkflowType(File xmlFile) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document document = null;
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			document = db.parse(xmlFile);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RuntimeException(e);
		}
		NodeList nodeList = document.getElementsByTagName(WORKFLOW_TAG);
		Node node = nodeList.item(0).getAttributes().getNamedItem("type");
		return node != null ? node.getNodeValue() : null;
    }
}
