/*
 * Creates projects in a temporary folder from the workflow templates, each with a settings
 * template. It reads back the workflow type, the module list and the universal tolerance through
 * XMLUtils. It writes reference samples and a batch list into a multi-batch workflow twice and
 * checks that one entry per batch remains. It saves one parameter of each listed type under a
 * module tag and reads them back in order with their values, units and options.
 */
package org.ralnorex.adapbig.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.base.Adduct;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.ResourceFile;
import org.ralnorex.adapbig.base.parameters.AdductListParameter;
import org.ralnorex.adapbig.base.parameters.BooleanParameter;
import org.ralnorex.adapbig.base.parameters.ComboParameter;
import org.ralnorex.adapbig.base.parameters.DoubleParameter;
import org.ralnorex.adapbig.base.parameters.DoubleRangeParameter;
import org.ralnorex.adapbig.base.parameters.IntegerParameter;
import org.ralnorex.adapbig.base.parameters.MzParameter;
import org.ralnorex.adapbig.base.parameters.Parameter;
import org.ralnorex.adapbig.base.parameters.RangeListParameter;
import org.ralnorex.adapbig.base.parameters.TextParameter;
import org.ralnorex.adapbig.input.InputModule;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Projects made from the workflow and settings templates, and settings written and read back.
 */
class ProjectTest {

    @TempDir
    Path dir;

    @Test
    void projectsFromEachTemplate() throws Exception {
        Map<ResourceFile, String> types = Map.of(ResourceFile.GC_MS_WORKFLOW, "GC-MS",
                ResourceFile.LC_MSMS_WORKFLOW, "LC-MS/MS", ResourceFile.NEW_LC_MSMS_WORKFLOW, "Multi-batch LC-MS/MS");
        // The counter gives each project its own name (p0, p1, p2). Map.of iterates in no fixed
        // order, so which template gets which name varies; the names only need to differ.
        int i = 0;
        for (Map.Entry<ResourceFile, String> entry : types.entrySet()) {
            Path project = FileUtils.createProject("p" + i++, dir, entry.getKey(), ResourceFile.UNIT_MASS_SETTINGS);
            File workflow = project.resolve("workflow.xml").toFile();
            assertEquals(entry.getValue(), XMLUtils.getWorkflowType(workflow));
            assertEquals(List.of(InputModule.class.getName()), XMLUtils.loadWorkflowModules(workflow));
            // The unit-mass settings template gives a universal m/z tolerance of 0.5 Da.
            MzParameter tolerance = (MzParameter) XMLUtils.getParametersFromXML(project.resolve("settings.xml").toFile(), XMLUtils.UNIVERSAL_TAG).get(0);
            assertEquals(0.5, tolerance.getValueDa());
        }
        // The lowercase name resolves to the same constant.
        assertEquals(ResourceFile.GC_MS_WORKFLOW, ResourceFile.valueOf("gc_ms_workflow"));
        // p0 already exists from the loop, so creating it again throws IOException.
        assertThrows(IOException.class,
                () -> FileUtils.createProject("p0", dir, ResourceFile.GC_MS_WORKFLOW, ResourceFile.DEFAULT_SETTINGS));
    }

    @Test
    void multiBatchProjectRecordsReferenceSamplesAndBatches() throws Exception {
        Batch batch1 = new Batch(1);
        batch1.setReferenceSample("S1");
        Batch batch2 = new Batch(2);
        batch2.setReferenceSample("S7");
        Path project = FileUtils.createMultiBatchProject("multi", dir, ResourceFile.NEW_LC_MSMS_WORKFLOW,
                ResourceFile.DEFAULT_SETTINGS, List.of(batch1, batch2));
        // Written a second time, the references and batches replace those written before
        XMLUtils.addReferenceSampleNameToXMLFile(project.resolve("workflow.xml").toString(), List.of(batch1, batch2));
        XMLUtils.addMultiBatchListToXMLFile(project.resolve("workflow.xml").toString(), List.of(batch1, batch2));

        // Creating a multi-batch project also creates the folder for all batches.
        assertTrue(Files.isDirectory(project.resolve(Batch.ALL_BATCHES.getName())));
        NodeList module = XMLUtils.findXmlElementChildrenByName(project.resolve("workflow.xml").toFile(), InputModule.class.getName());
        List<String> references = new ArrayList<>();
        List<String> batches = new ArrayList<>();
        // The instanceof check skips non-element nodes such as whitespace text. Elements tagged
        // "reference" give batch=value, and any other element is taken as a batch entry.
        for (int i = 0; i < module.getLength(); i++) {
            if (module.item(i) instanceof Element) {
                Element element = (Element) module.item(i);
                if (element.getTagName().equals("reference")) {
                    references.add(element.getAttribute("batch") + "=" + element.getAttribute("value"));
                } else {
                    batches.add(element.getAttribute("value"));
                }
            }
        }
        // Only one reference and one batch entry per batch remain after the second write.
        assertEquals(List.of("BATCH000001=S1", "BATCH000002=S7"), references);
        assertEquals(List.of("BATCH000001", "BATCH000002"), batches);
    }

    @Test
    void everyParameterTypeIsWrittenAndReadBack() throws Exception {
        DoubleParameter doubleParameter = new DoubleParameter("a.double");
        doubleParameter.setValue(2.5);
        IntegerParameter integerParameter = new IntegerParameter("an.int");
        integerParameter.setValue(7);
        TextParameter textParameter = new TextParameter("a.text");
        textParameter.setValue("some text");
        DoubleRangeParameter rangeParameter = new DoubleRangeParameter("a.range");
        rangeParameter.setValue(Range.closed(1.0, 2.0));
        BooleanParameter booleanParameter = new BooleanParameter("a.boolean");
        booleanParameter.setValue(true);
        AdductListParameter adductParameter = new AdductListParameter("adducts");
        adductParameter.setValue(List.of(new Adduct("M+Na", 1, 22.98922, 1, true), new Adduct("2M+H", 2, 1.00728, 1)));
        MzParameter mzParameter = new MzParameter("an.mz");
        mzParameter.setValue(5.0, MzParameter.PPM);
        ComboParameter comboParameter = new ComboParameter("a.combo");
        comboParameter.setValue("mean", "median");
        comboParameter.setSelected("median");
        RangeListParameter rangeListParameter = new RangeListParameter("ranges");
        // The ranges overlap and are out of order. After reading back, 100-150 and 140-160 merge
        // into 100-160, and all ranges are sorted: "100-160, 200, 300-310".
        rangeListParameter.setValue("300-310, 100-150, 140-160, 200");
        List<Parameter<?>> parameters = List.of(doubleParameter, integerParameter, textParameter, rangeParameter,
                booleanParameter, adductParameter, mzParameter, comboParameter, rangeListParameter);

        File file = dir.resolve("settings.xml").toFile();
        Map<String, List<Parameter<?>>> settings = new LinkedHashMap<>();
        settings.put("some.module", parameters);
        XMLUtils.saveAllParameters(file, settings);
        // The module element is written on its own line, indented four spaces.
        assertTrue(Files.readString(file.toPath()).contains("\n    <some.module>"));
        // Saving into a folder that does not exist throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> XMLUtils.saveAllParameters(dir.resolve("missing").resolve("settings.xml").toFile(), settings));

        List<Parameter<?>> read = XMLUtils.getParametersFromXML(file, "some.module");
        // Tags come back in the order they were saved.
        assertEquals(parameters.stream().map(Parameter::getTag).collect(Collectors.toList()),
                read.stream().map(Parameter::getTag).collect(Collectors.toList()));
        for (int i = 0; i < parameters.size(); i++) {
            // Values are compared through toString because their types differ by parameter. The
            // tag is the failure message, so a failing parameter is named.
            assertEquals(parameters.get(i).getValue().toString(), read.get(i).getValue().toString(), parameters.get(i).getTag());
        }
        // The m/z unit is kept, so 5.0 still reads as ppm.
        assertEquals(MzParameter.PPM, ((MzParameter) read.get(6)).getUnit());
        // The combo keeps its full option list, not just the selected option.
        assertEquals(List.of("mean", "median"), ((ComboParameter) read.get(7)).getComboList());
        assertEquals("100-160, 200, 300-310", ((RangeListParameter) read.get(8)).getValueAsString());
        // The adduct list comes back with each adduct's name, which is checked on the first one.
        assertEquals("M+Na", ((List<Adduct>) read.get(5).getValue()).get(0).getName());
    }
}
