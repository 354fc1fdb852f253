/*
 * Shared Commons CLI option definitions, built once as static constants so modules and
 * CmdLineHandler refer to the same Option objects and long names. Options built with hasArg take
 * one value, and the rest are flags that are either present or absent. CmdLineHandler registers
 * project, filename and multi-batch itself; the other options take effect only when a module adds
 * them to the Options it passes in.
 */
package org.ralnorex.adapbig.base.commandline;

import org.apache.commons.cli.Option;

public class CommandLineOptions
{
    /**
     * Every file lookup in CmdLineHandler resolves against this folder, or against the working
     * directory when the option is absent.
     */
    public static final Option PROJECT_OPTION = Option.builder("p")
            .longOpt("project")
            .hasArg(true)
            .desc("Path to the project folder")
            .build();

    /**
     * Read by getRawFileName; the literal value "null" is treated there the same as leaving the
     * option out.
     */
    public static final Option FILENAME_OPTION = Option.builder("f")
            .longOpt("filename")
            .hasArg(true)
            .desc("Name of a raw data file")
            .build();

    public static final Option OUTPUT_FILENAME_OPTION = Option.builder()
            .longOpt("output-filename")
            .hasArg(true)
            .desc("Filename for saving the feature list to")
            .build();

    public static final Option INPUT_OPTION = Option.builder("i")
            .longOpt("input")
            .hasArg(true)
            .desc("Path to a raw data file")
            .build();

    public static final Option OUTPUT_OPTION = Option.builder("o")
            .longOpt("output")
            .hasArg(true)
            .desc("Name (path) of the output file")
            .build();

    public static final Option OUTPUT_LEVEL_OPTION = Option.builder("ol")
            .longOpt("outputlevel")
            .hasArg(true)
            .desc("Output level (ms1 or ms2)")
            .required(false)
            .build();

    /**
     * A flag with no argument, so its presence alone switches the behaviour on.
     */
    public static final Option CSV_WITH_IONS_OPTION = Option.builder()
            .longOpt("with_ions")
            .desc("Output peak m/z and intensity values for each ion in a spectrum")
            .required(false)
            .build();

    public static final Option CSV_WITH_IDENTITIES_OPTION = Option.builder()
            .longOpt("with_identities")
            .desc("Output identities for each component")
            .required(false)
            .build();

    public static final Option SAMPLE_FACTOR = Option.builder()
            .longOpt("factor")
            .hasArg()
            .desc("Name of the factor, the significance test is performed on. If no factor is specified, all factors are used")
            .required(false)
            .build();

    /**
     * Read by getFeatureType, which upper-cases the value before matching it to a FeatureType
     * constant.
     */
    public static final Option FEATURE_TYPE_OPTION = Option.builder("t")
            .longOpt("type")
            .hasArg()
            .desc("Type of features, this module is applied to")
            .required(false)
            .build();

    public static final Option UNIT_MASS_RESOLUTION = Option.builder()
            .longOpt("unit-mass-resolution")
            .desc("Treat the data as the unit mass resolution")
            .required(false)
            .build();

    public static final Option FACTORS = Option.builder()
            .longOpt("factors")
            .hasArg()
            .desc("CSV file with factor values")
            .required(false)
            .build();

    /**
     * CmdLineHandler reads this from the raw tokens as "--reference <sample> <batch>", so only the
     * long form counts there. When the option is registered, the parser consumes only the sample,
     * and the batch token is left as a plain argument.
     */
    public static final Option REFERENCE_SAMPLE = Option.builder("s")
            .longOpt("reference")
            .desc("Reference Sample Name")
            .hasArg()
            .required(false)
            .build();
    /**
     * Selects the batch through getBatch, and its last value also decides which batch a reference
     * sample applies to.
     */
    public static final Option MULTI_BATCH_OPTION = Option.builder("m")
            .longOpt("multi-batch")
            .desc("Multi Batch String")
            .hasArg()
            .required(false)
            .build();
    /**
     * Marked required, so once added to an Options set, parsing fails without it, and
     * parseArguments reports that as a CmdLineException.
     */
    public static final Option MULTI_BATCH_LIST_OPTION = Option.builder("ml")
            .longOpt("multi-batch-list")
            .desc("All batches in project")
            .hasArg()
            .required(true)
            .build();
    public static final Option POOL_BLANK_FILTER = Option.builder()
            .longOpt("pool-blank-filter")
            .desc("Applies the pool-blank filter")
            .hasArg(false)
            .required(false)
            .build();

    public static final Option POOL_RSD_FILTER = Option.builder()
            .longOpt("pool-rsd-filter")
            .desc("Applies the pool-RSD filter")
            .hasArg(false)
            .required(false)
            .build();
    /**
     * Its long name is the key that getOpenProjectPath looks up.
     */
    public static final Option OPEN_PROJECT = Option.builder("o")
            .longOpt("open-project")
            .desc("opens specified project path")
            .hasArg()
            .required(false)
            .build();
    public static final Option INJECTION_ORDER = Option.builder("inj")
            .longOpt("injection-order")
            .desc("injection order for batches with no factors")
            .hasArg()
            .required(false)
            .build();

    public static final Option SAMPLE_TYPE_OPTION = Option.builder("st")
            .longOpt("sample-type")
            .desc("select the sample type for sample")
            .hasArg()
            .required(false)
            .build();
}
