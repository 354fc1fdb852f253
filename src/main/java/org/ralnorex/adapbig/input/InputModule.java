package org.ralnorex.adapbig.input;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.annotations.ModuleDescriptor;
import org.ralnorex.adapbig.base.commandline.CommandLineOptions;
import org.ralnorex.adapbig.base.commons.Module;
import org.ralnorex.adapbig.base.utils.FactorsUtils;

import ralnorex.adap.common.parsers.Parser;

/**
 * Imports a raw data file (mzXML, mzML, netCDF or Thermo RAW) into a project: the file is read by
 * the reader for its extension and written as a RawDataFile under the batch's raw data folder.
 */
@ModuleDescriptor(name = "Input", description = "Imports a raw data file into the project",
        outputFeatureType = FeatureType.RAW_DATA_FILE)
public class InputModule extends Module {

    private static final Logger LOGGER = LogManager.getLogger(InputModule.class);

    public InputModule(String[] args) {
        super(args, new Options()
                .addOption(CommandLineOptions.INPUT_OPTION)
                .addOption(CommandLineOptions.FACTORS)
                .addOption(CommandLineOptions.SAMPLE_TYPE_OPTION)
                .addOption(CommandLineOptions.INJECTION_ORDER));
    }

    @Override
    protected void run() {
        if (cmdLineHandler.hasOption("help")) {
            cmdLineHandler.printHelp();
            return;
        }
        File file = new File(cmdLineHandler.getOptionValue(CommandLineOptions.INPUT_OPTION.getLongOpt()));
        RawDataFileReader reader = Parser.getReader(FilenameUtils.getExtension(file.getName()));
        if (reader == null) {
            throw new IllegalArgumentException("Unsupported raw data file format: " + file.getName());
        }

        Sample sample = null;
        String sampleType = cmdLineHandler.hasOption(CommandLineOptions.SAMPLE_TYPE_OPTION)
                ? cmdLineHandler.getOptionValue(CommandLineOptions.SAMPLE_TYPE_OPTION.getLongOpt()) : null;
        if (cmdLineHandler.hasOption(CommandLineOptions.FACTORS)) {
            Path pathToFactors = new File(cmdLineHandler.getOptionValue(CommandLineOptions.FACTORS.getLongOpt())).toPath();
            sample = FactorsUtils.readFactors(pathToFactors, file.getName(), sampleType);
        }
        // Without a factors file, or when it does not name the file, the sample is made from the
        // file name and the options
        if (sample == null || sample.getFileName() == null) {
            sample = new Sample(file.toPath());
            if (sampleType != null) {
                sample.setSampleType(sampleType);
            }
            if (cmdLineHandler.hasOption(CommandLineOptions.INJECTION_ORDER)) {
                sample.setInjection(cmdLineHandler.getOptionValue(CommandLineOptions.INJECTION_ORDER.getLongOpt()));
            }
        }
        if (sample.getBatchName() == null) {
            sample.setBatchName(cmdLineHandler.getBatch().getName());
        }

        LOGGER.info(String.format("Reading %s...", file));
        RawDataFile rawDataFile = reader.readFile(file, sample);
        LOGGER.info(String.format("Read %d scans", rawDataFile.getScans().size()));
        rawDataFile.toFile(cmdLineHandler.getPathToProject());
    }
}
