/*
 * Parses command-line arguments with Apache Commons CLI and turns the parsed project, filename,
 * batch and feature-type options into locations of serialized files. It then loads those files as
 * raw data files, feature lists and chromatogram maps through WritableObject.fromFile.
 * parseArguments must run first: every method that calls checkCommandLineNotNull throws
 * IllegalStateException until a parsed CommandLine is stored. Paths are built as
 * project/batch/feature-type folder, either through FileUtils.find or by walking that folder for
 * ".ser" files. Chromatograms are kept in separate files whose names add ".Chromatograms", and the
 * addChromatograms methods copy them onto features by matching feature ids.
 */
package org.ralnorex.adapbig.base.commandline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.Chromatogram;
import org.ralnorex.adapbig.base.ChromatogramMap;
import org.ralnorex.adapbig.base.Exceptions.CmdLineException;
import org.ralnorex.adapbig.base.Feature;
import org.ralnorex.adapbig.base.FeatureList;
import org.ralnorex.adapbig.base.FeatureListIterator;
import org.ralnorex.adapbig.base.FeatureType;
import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.RawDataFileIterator;
import org.ralnorex.adapbig.base.commons.WritableObject;
import org.ralnorex.adapbig.base.utils.FileUtils;
import org.ralnorex.adapbig.base.utils.MetaDataUtils;

public class CmdLineHandler {

    private static final Logger LOGGER = LogManager.getLogger(CmdLineHandler.class);
    /**
     * Syntax header for HelpFormatter. It is printed on a parse failure, on a missing option in
     * getOptionValue, and by printHelp.
     */
    private static final String CMDLINE_SYNTAX = "java -jar module_name.jar [options] <FILE>\noptions:";

    /**
     * Options that the parser accepts. The constructor adds project, filename, multi-batch and
     * help to it, so a set passed in by the caller is extended in place.
     */
    private final Options options;

    private final CommandLineParser parser;
    private final HelpFormatter helpFormatter;

    /**
     * Null until parseArguments succeeds; checkCommandLineNotNull turns use before that into an
     * IllegalStateException.
     */
    private CommandLine commandLine;
    /**
     * Raw tokens, kept separately because getReferenceSampleOption scans them directly instead of
     * the parsed command line; the setter lets them be supplied without parsing.
     */
    private String[] commandLineArguments;

    public CmdLineHandler() {
        // With no caller options, only the project, filename, multi-batch and help options are
        // recognised.
        this(null);
    }

    public CmdLineHandler(Options options) {
        if (options == null) {
            options = new Options();
        }

        // Registered on every instance, so each module accepts these options in addition to its
        // own.
        options.addOption(CommandLineOptions.PROJECT_OPTION);
        options.addOption(CommandLineOptions.FILENAME_OPTION);
        options.addOption(CommandLineOptions.MULTI_BATCH_OPTION);
        options.addOption("h", "help", false, "Help information");

        this.options = options;
        this.parser = new DefaultParser();
        this.helpFormatter = new HelpFormatter();
        this.commandLine = null;
    }

    public String[] getCommandLineArguments() {
        return this.commandLineArguments;
    }

    public void setCommandLineArguments(final String[] commandLineArguments) {
        this.commandLineArguments = commandLineArguments;
    }

    public void parseArguments(@NotNull String[] args) {
        // Stored before parsing, so the raw tokens remain available even when parsing throws.
        this.commandLineArguments = args;
        try {
            this.commandLine = parser.parse(options, args);
        } catch (final ParseException e) {
            // The help printer is passed as a callback and is not run here; whoever catches the
            // CmdLineException decides whether to show usage.
            throw new CmdLineException(e.getMessage(), () -> helpFormatter.printHelp(CMDLINE_SYNTAX, this.options));
        }
    }

    public void printHelp() {
        this.helpFormatter.printHelp(CMDLINE_SYNTAX, this.options);
    }

    public Path getPathToProject() {
        checkCommandLineNotNull();

        // Without --project, the empty path makes every later resolve relative to the working
        // directory.
        if (this.commandLine.hasOption("project")) {
            return Paths.get(this.commandLine.getOptionValue("project"));
        } else {
            // Return an empty path (a current directory)
            return Paths.get("");
        }
    }

    public String getRawFileName() {
        checkCommandLineNotNull();

        // Returns null when --filename is absent; callers below also treat the literal text "null"
        // as absent.
        return this.commandLine.hasOption(CommandLineOptions.FILENAME_OPTION.getLongOpt()) ?
                this.commandLine.getOptionValue(CommandLineOptions.FILENAME_OPTION.getLongOpt()) : null;
    }

    /**
     * Looks up the raw data file by batch name string; a null file name is passed to
     * FileUtils.find as it is.
     */
    public RawDataFile getRawDataFile(final String batchName) {
        checkCommandLineNotNull();
        final Path pathToProject = getPathToProject();
        final String rawFileName = getRawFileName();

        final File file = FileUtils.find(pathToProject, batchName, FeatureType.RAW_DATA_FILE, rawFileName);

        return WritableObject.fromFile(file, RawDataFile.class);
    }

    public FeatureList getFeatures(final FeatureType featureType, final Batch batch, final boolean withChromatograms)
            throws IllegalStateException {
        checkCommandLineNotNull();
        Path pathToProject = getPathToProject();
        String rawFileName = getRawFileName();

        // Fallback to the feature type's default file name, so "-f null" behaves the same as
        // leaving -f out.
        if (rawFileName == null || rawFileName.equals("null"))
            rawFileName = featureType.getFilename();

        File file = FileUtils.find(pathToProject, batch, featureType, rawFileName);

        return getFeatures(file, withChromatograms);
    }

    public static FeatureList getFeatures(File file) {
        return getFeatures(file, false);
    }

    /**
     * Static, so it needs no parsed command line; the chromatogram file is located next to the
     * given file rather than through the project layout.
     */
    public static FeatureList getFeatures(File file, boolean withChromatograms) {
        FeatureList featureList = WritableObject.fromFile(file, FeatureList.class);

        if (withChromatograms) {
            ChromatogramMap chromatogramMap = getChromatogramMap(file);
            // Features with no entry in the map keep whatever chromatogram they already had.
            featureList = addChromatograms(featureList, chromatogramMap.getChromatograms());
        }

        return featureList;
    }

    public FeatureList getFeatures(final String type, final Batch batch, final boolean withChromatograms)
            throws IllegalStateException {

        final FeatureType featureType;
        try {
            // The input is upper-cased before valueOf, so any casing of a constant's name matches;
            // an unknown name becomes a CmdLineException without a help callback.
            featureType = FeatureType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // If need be, we can print out the list of allowed values
            throw new CmdLineException(String.format("Feature type '%s' is not supported", type));
        }

        return getFeatures(featureType, batch, withChromatograms);
    }

    /**
     * Uses the same "null" fallback as getFeatures; the parse check happens inside getRawFileName.
     */
    public ChromatogramMap getChromatogramMap(final FeatureType featureType, final Batch batch) throws IllegalStateException {
        String rawFileName = getRawFileName();
        if (rawFileName == null || rawFileName.equals("null"))
            rawFileName = featureType.getFilename();

        return getChromatogramMap(featureType, batch, rawFileName);
    }

    public ChromatogramMap getChromatogramMap(final FeatureList featureList, final Batch batch) {
        // The feature list's sample name serves as the base file name, so a list loaded for sample
        // S1 looks for "S1.Chromatograms".
        return getChromatogramMap(featureList.getFeatureType(), batch, featureList.getSampleName());
    }

    public ChromatogramMap getChromatogramMap(final FeatureType featureType, final Batch batch, String sampleName)
            throws IllegalStateException {

        checkCommandLineNotNull();
        Path pathToProject = getPathToProject();

        // Only the name gets the suffix, for example "S1" becomes "S1.Chromatograms";
        // FileUtils.find resolves the rest of the path.
        sampleName = sampleName + ".Chromatograms";

        File file = FileUtils.find(pathToProject, batch, featureType, sampleName);

        return WritableObject.fromFile(file, ChromatogramMap.class);
    }

    public static ChromatogramMap getChromatogramMap(File featureListFile) {
        // The chromatogram map is stored next to the feature list file as "<name>.Chromatograms.ser"
        String filename = featureListFile.getName();
        // The replacement is anchored at the end of the name, so "S1.ser" becomes
        // "S1.Chromatograms.ser", while a name without the trailing match stays unchanged.
        filename = filename.replaceFirst(String.format("%s$", ".ser"), ".Chromatograms.ser");
        // resolveSibling keeps the directory of the feature list file and swaps only the last path
        // element.
        Path chromatogramPath = featureListFile.toPath().resolveSibling(filename);
        return WritableObject.fromFile(chromatogramPath.toFile(), ChromatogramMap.class);
    }

    /**
     * Unlike getFeatures, the file name is taken exactly as given, with no fallback to the type's
     * default, and chromatograms are found through FileUtils.find under that name plus
     * ".Chromatograms".
     */
    public FeatureList getReferenceFeatureList(
            final FeatureType featureType,
            final Batch batch,
            final String rawFileName,
            final boolean withChromatograms) {

        checkCommandLineNotNull();
        final Path pathToProject = getPathToProject();

        final File file = FileUtils.find(pathToProject, batch, featureType, rawFileName);
        FeatureList featureList = WritableObject.fromFile(file, FeatureList.class);

        if (withChromatograms) {
            ChromatogramMap chromatogramFile =
                    getChromatogramMap(featureType, batch, rawFileName);
            featureList = addChromatograms(featureList, chromatogramFile.getChromatograms());
        }

        return featureList;
    }

    public ChromatogramMap getReferenceChromatogramMap(
            final FeatureType featureType,
            final Batch batch,
            String rawFileName) {

        checkCommandLineNotNull();
        final Path pathToProject = getPathToProject();

        // Same naming rule as the three-argument getChromatogramMap, for example "S1" becomes
        // "S1.Chromatograms".
        rawFileName = rawFileName + ".Chromatograms";

        final File file = FileUtils.find(pathToProject, batch, featureType, rawFileName);

        return WritableObject.fromFile(file, ChromatogramMap.class);
    }

    public String[] getArguments() {
        this.checkCommandLineNotNull();
        // getArgs returns the tokens that were not consumed as options or option values, such as
        // the <FILE> shown in the usage line.
        return this.commandLine.getArgs();
    }

    public FeatureList getFeaturesWithChromatograms(final String featureType, final Batch batch) {
        // Here valueOf is called directly, so an unknown name escapes as IllegalArgumentException
        // rather than CmdLineException.
        return getFeaturesWithChromatograms(FeatureType.valueOf(featureType.toUpperCase()), batch);
    }

    public FeatureList getFeaturesWithChromatograms(final FeatureType featureType, final Batch batch) {
        return getFeatures(featureType, batch, true);
    }

    public List<FeatureList> getAllFeatures(final String featureType, final String batchName) {
        return getAllFeatures(FeatureType.valueOf(featureType.toUpperCase()), batchName);
    }

    public List<FeatureList> getAllFeaturesWithChromatograms(final String featureType, final String batchName) {
        return getAllFeaturesWithChromatograms(FeatureType.valueOf(featureType.toUpperCase()), batchName);
    }

    /**
     * Reads every feature list under project/batch/feature-type folder, using the default batch
     * when batchName is null.
     */
    public List<FeatureList> getAllFeatures(final FeatureType featureType, final String batchName)
            throws IllegalStateException {

        checkCommandLineNotNull();

        final Path pathToProject = getPathToProject();
        final Path pathToFolder;
        if (batchName == null) {
            pathToFolder = pathToProject.resolve(Batch.DEFAULT_BATCH.getName()).resolve(featureType.getFolderName());
        } else {
            pathToFolder = pathToProject.resolve(batchName).resolve(featureType.getFolderName());
        }

        try {
            // Files.walk is recursive, so .ser files in subfolders are loaded too;
            // try-with-resources closes the directory stream.
            try (Stream<Path> folderPaths = Files.walk(pathToFolder)) {
                List<File> files = folderPaths.filter(path -> Files.isRegularFile(path))
                        .filter(p -> p.toString().endsWith(".ser"))
                        .map(Path::toFile)
                        .collect(Collectors.toList());

                // Sized to the number of .ser files, which still includes chromatogram files that
                // the loop skips.
                List<FeatureList> featureLists = new ArrayList<FeatureList>(files.size());
                for (File file : files)
                    if (!file.getName().contains(".Chromatograms"))//TODO UPDATE THIS TO A MORE RELIABLE well formed regEx check
                        featureLists.add(WritableObject.fromFile(file, FeatureList.class));

                return featureLists;
            }
        } catch (IOException e) {
            // A failure while walking the folder is rethrown unchecked, with the IOException kept
            // as the cause.
            throw new IllegalStateException("Cannot read features", e);
        }
    }

    /**
     * Loads feature lists and chromatogram maps from the same folder and pairs them by sample
     * name. Samples listed as excluded in the batch metadata are dropped by a substring test on
     * the file name, so excluding "S1" also drops "S10.ser".
     */
    public List<FeatureList> getAllFeaturesWithChromatograms(final FeatureType featureType, final String batchName) {

        checkCommandLineNotNull();
        final Path pathToProject = getPathToProject();


        final Path pathToFolder;
        if (batchName == null) {
            pathToFolder = pathToProject.resolve(Batch.DEFAULT_BATCH.getName())
                                        .resolve(featureType.getFolderName());
        } else {
            pathToFolder = pathToProject.resolve(batchName).resolve(featureType.getFolderName());
        }

        try {
            try (final Stream<Path> folderPaths = Files.walk(pathToFolder)) {
                final String[] excludedSamples = MetaDataUtils.getExcludedSamplesFromBatch(pathToProject, batchName);

                final List<File> files = folderPaths.filter(path -> Files.isRegularFile(path)).filter(p -> {
                    for (String sample : excludedSamples) {
                        if (p.getFileName().toString().contains(sample)) {
                            return false;
                        }
                    }
                    return true;
                }).filter(p -> p.toString().endsWith(".ser")).map(Path::toFile).collect(Collectors.toList());

                final List<FeatureList> featureLists = new ArrayList<>(files.size());
                final List<ChromatogramMap> chromatogramMaps = new ArrayList<>(files.size());

                // Each .ser file goes to exactly one of the two lists, depending on whether its
                // name contains ".Chromatograms".
                for (final File file : files) {
                    if (!file.getName().contains(".Chromatograms")) {//TODO UPDATE THIS TO A MORE RELIABLE well formed regEx check
                        featureLists.add(WritableObject.fromFile(file, FeatureList.class));
                    } else {
                        chromatogramMaps.add(WritableObject.fromFile(file, ChromatogramMap.class));
                    }
                }

                return addChromatograms(featureLists, chromatogramMaps);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read features", e);
        }
    }

    /**
     * Sets chromatograms on the list's own Feature objects and returns the same list instance that
     * was passed in.
     */
    public static FeatureList addChromatograms(FeatureList featureList, Map<Long, Chromatogram> chromatogramMap) {
        List<Feature> features = featureList.getFeatures();
        for (Feature feature : features) {
            if (chromatogramMap.containsKey(feature.getFeatureId())) {
                feature.setChromatogram(chromatogramMap.get(feature.getFeatureId()));
            }
        }
        featureList.setFeatures(features);
        return featureList;
    }

    /**
     * Mutates the given feature lists in place and returns the same list object; the cost is lists
     * times maps comparisons.
     */
    public List<FeatureList> addChromatograms(List<FeatureList> featureLists, List<ChromatogramMap> chromatogramMaps) {

        for (FeatureList featureList : featureLists) {
            for (ChromatogramMap chromatogramMap : chromatogramMaps) {
                // Pairing is by sample name, which a feature list and its chromatogram map share.
                // Lists with no match are returned without chromatograms.
                if (chromatogramMap.getSampleName().equals(featureList.getSampleName())) {
                    Map<Long, Chromatogram> chromatograms = chromatogramMap.getChromatograms();
                    List<Feature> features = featureList.getFeatures();

                    for (Feature feature : features) {
                        if (chromatograms.containsKey(feature.getFeatureId())) {
                            feature.setChromatogram(chromatograms.get(feature.getFeatureId()));
                        }
                    }

                    // Stops at the first map with a matching sample name, so at most one map is
                    // applied to each feature list.
                    break;
                }
            }
        }

        return featureLists;
    }

    public List<FeatureList> getAllFeatures(final String type) throws IllegalStateException
    {
        // Always reads the default batch; an unknown type name becomes a CmdLineException.
        return getAllFeatures(stringToFeatureType(type), null);
    }

    public FeatureListIterator getAllFeaturesIterator(final FeatureType featureType, final String batchName) {
        return getAllFeaturesIterator(featureType, Batch.fromBatchName(batchName));
    }

    /**
     * Collects the file paths of the feature lists, with the same folder layout and exclusion rule
     * as above, and hands them to FeatureListIterator instead of loading them here.
     */
    public FeatureListIterator getAllFeaturesIterator(final FeatureType featureType, Batch batch) {
        checkCommandLineNotNull();

        if (batch == null) {
            batch = Batch.DEFAULT_BATCH;
        }

        final Path pathToProject = getPathToProject();
        final Path pathToFolder = pathToProject.resolve(batch.getName())
                .resolve(featureType.getFolderName());

        List<File> files;
        try {
            try (Stream<Path> folderPaths = Files.walk(pathToFolder)) {
                final String[] excludedSamples = MetaDataUtils.getExcludedSamplesFromBatch(pathToProject, batch.getName());

                files = folderPaths.filter(path -> Files.isRegularFile(path)).filter(p -> {
                    // A null exclusion array keeps every file.
                    if (excludedSamples == null) {
                        return true;
                    }
                    for (final String sample : excludedSamples) {
                        if (p.getFileName().toString().contains(sample)) {
                            return false;
                        }
                    }
                    // The "Chromatograms" test is on the whole path string, so it also matches
                    // folder names along the path.
                    return true;
                }).filter(p -> p.toString().endsWith(".ser") && !p.toString().contains("Chromatograms"))
                        .map(Path::toFile)
                        .collect(Collectors.toList());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read features from " + pathToFolder, e);
        }

        return new FeatureListIterator(files);
    }

    /**
     * Walks the whole project instead of one batch folder, gathering feature list files from every
     * batch the project metadata lists as included.
     */
    public FeatureListIterator getAllFeaturesAllBatchesIterator(final FeatureType featureType) {
        checkCommandLineNotNull();

        final Path pathToProject = getPathToProject();

        final List<String> includedBatch = MetaDataUtils.getIncludedBatches(pathToProject);
        final List<File> files;
        try (final Stream<Path> folderPaths = Files.walk(pathToProject.toAbsolutePath())) {
            files = folderPaths.filter(path -> Files.isRegularFile(path))
                    .filter(path -> {
                        // Assumes the layout project/batch/feature-type folder/file: the parent is
                        // the feature-type folder and the grandparent is the batch.
                        final Path pathToFeatureType = path.getParent();
                        final Path pathToBatch = pathToFeatureType.getParent();

                        final String batchName = pathToBatch.getFileName().toString();

                        // The folder name is compared ignoring case, while the batch name must
                        // also pass Batch.checkBatchName and appear in the included list.
                        return pathToFeatureType.getFileName().toString()
                                .equalsIgnoreCase(featureType.getFolderName()) && Batch.checkBatchName(batchName) &&
                                includedBatch.contains(batchName);
                    })
                    .filter(p -> p.toString().endsWith(".ser") && !p.toString()
                            .contains("Chromatograms")).map(Path::toFile).collect(Collectors.toList());
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot read features from " + pathToProject, e);
        }

        return new FeatureListIterator(files);
    }

    public List<Batch> getAllBatches() {
        checkCommandLineNotNull();
        final Path pathToProject = getPathToProject();

        try {
            try (final Stream<Path> paths = Files.walk(pathToProject)) {
                // Every path in the tree, at any depth and whether file or folder, becomes a Batch
                // when its last name element passes checkBatchName.
                return paths.map(path -> path.getFileName().toString()).filter(Batch::checkBatchName)
                        .map(Batch::fromBatchName).collect(Collectors.toList());
            }
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot find batches in " + pathToProject, e);
        }
    }


    /**
     * Lists the raw file names of the batch chosen by --multi-batch and resolves each one to a
     * file; the parse check happens inside getPathToProject and getBatch.
     */
    public RawDataFileIterator getRawDataFileIterator() {
        final String[] rawFileNames = FileUtils.findAllRawDataFileNames(getPathToProject(), getBatch());
        final List<File> files = Arrays.stream(rawFileNames).map(f -> FileUtils.find(getPathToProject(), getBatch(), FeatureType.RAW_DATA_FILE, f)).collect(Collectors.toList());

        return new RawDataFileIterator(files);
    }

    public FeatureListIterator getAllFeaturesIterator(final String type) {
        return getAllFeaturesIterator(stringToFeatureType(type), (Batch) null);
    }


    /**
     * Throws when the option is absent or has no value; the exception carries a callback that
     * prints usage.
     */
    public String getOptionValue(String optionName) throws CmdLineException
    {
        checkCommandLineNotNull();
        String value = commandLine.getOptionValue(optionName);
        if (value == null)
            throw new CmdLineException(String.format("Option '--%s' is missing",optionName),
                    () -> helpFormatter.printHelp(CMDLINE_SYNTAX, options));
        return value;
    }

    /**
     * Needs the raw tokens from parseArguments or the setter, not the parsed command line.
     */
    public String getReferenceSampleOption(final Batch batch) {
        String referenceSample = null;
        String referenceBatchName = null;
        for (int i = 0; i < commandLineArguments.length; i++) {
            // The reference option is read from the raw arguments, not the parsed command line,
            // because it is written as a triple. "--reference S1 batch2" sets the sample to S1
            // only when the token after it equals this batch's name. Only the long form is
            // matched, and a later match overrides an earlier one. An option without its values is
            // passed over.
            if (commandLineArguments[i].equals("--" + CommandLineOptions.REFERENCE_SAMPLE.getLongOpt()) && i + 2 < commandLineArguments.length
                    && commandLineArguments[i + 2].equals(batch.getName())) {
                referenceSample = commandLineArguments[i + 1];
            } else if (commandLineArguments[i].equals("--" + CommandLineOptions.MULTI_BATCH_OPTION.getLongOpt()) && i + 1 < commandLineArguments.length) {
                // Keeps the value after the last --multi-batch token; this is the batch for which
                // a reference sample may apply.
                referenceBatchName = commandLineArguments[i + 1];
            }
        }
        // A blank sample name is treated as absent.
        if (referenceSample != null && referenceSample.trim().isEmpty()) referenceSample = null;
        // Example: with "--multi-batch b2 --reference S1 b2" and batch b2, the result is "S1".
        // Without --multi-batch, referenceBatchName stays null, so any non-null batch gets null.
        if (batch != null && !batch.getName().equals(referenceBatchName)) referenceSample = null;
        if (referenceSample == null)
            LOGGER.warn("Cannot find the Reference Sample option");
        return referenceSample;
    }

    /**
     * Builds project/batch/feature-type folder/sample.ser directly, without FileUtils.find, so the
     * returned File may not exist; returns null when no reference sample applies.
     */
    public File getReferenceFile(final Batch batch, final FeatureType featureType) {
        final String referenceSample = getReferenceSampleOption(batch);
        if (referenceSample == null) return null;

        final Path pathToProject = getPathToProject();

        return pathToProject.resolve(batch.getName())
                .resolve(featureType.getFolderName())
                .resolve(referenceSample + ".ser").toFile();
    }

    public String getMultiBatchOption() {
        checkCommandLineNotNull();
        if (this.commandLine.hasOption(CommandLineOptions.MULTI_BATCH_OPTION.getLongOpt())) {
            return this.commandLine.getOptionValue(CommandLineOptions.MULTI_BATCH_OPTION.getLongOpt());
        } else {
            return null;
        }
    }

    /**
     * Without --multi-batch the default batch is used; otherwise the value is turned into a Batch
     * by fromBatchName.
     */
    public Batch getBatch() {
        checkCommandLineNotNull();
        if (this.commandLine.hasOption(CommandLineOptions.MULTI_BATCH_OPTION.getLongOpt())) {
            final String batchName = this.commandLine.getOptionValue(CommandLineOptions.MULTI_BATCH_OPTION.getLongOpt());
            return Batch.fromBatchName(batchName);
        } else {
            return Batch.DEFAULT_BATCH;
        }
    }

    public String getOpenProjectPath() {
        checkCommandLineNotNull();
        // The constructor does not register "open-project", so this returns a value only when the
        // caller's Options include that option.
        if (this.commandLine.hasOption("open-project")) {
            return this.commandLine.getOptionValue("open-project");
        } else {
            return null;
        }
    }

    /**
     * True only when the option is present and has a value, so a flag option with no argument
     * gives false.
     */
    public boolean hasOptionValue(String optionName) {
        checkCommandLineNotNull();
        String value = commandLine.getOptionValue(optionName);
        return value != null;
    }

    public boolean hasOption(final String optionName) {
        this.checkCommandLineNotNull();
        return this.commandLine.hasOption(optionName);
    }

    public boolean hasOption(final Option option) {
        return hasOption(option.getLongOpt());
    }

    /**
     * Returns the default when --type is absent; otherwise the conversion is case-insensitive and
     * an unknown name throws CmdLineException.
     */
    public FeatureType getFeatureType(final FeatureType defaultFeatureType) {
        if (!this.commandLine.hasOption(CommandLineOptions.FEATURE_TYPE_OPTION.getLongOpt())) {
            return defaultFeatureType;
        }

        final String featureTypeString = this.commandLine.getOptionValue(CommandLineOptions.FEATURE_TYPE_OPTION.getLongOpt());
        return stringToFeatureType(featureTypeString);
    }

    private void checkCommandLineNotNull() throws IllegalStateException {
        if (this.commandLine == null)
            throw new IllegalStateException("Command line options have not been parsed. " +
                    "Run method parseArguments()");
    }

    /**
     * Shared by the String overloads so that an unknown type is reported as a CmdLineException
     * instead of IllegalArgumentException.
     */
    private FeatureType stringToFeatureType(final String type) throws CmdLineException {
        try {
            return FeatureType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // If need be, we can print out the list of allowed values
            throw new CmdLineException(String.format("Feature type '%s' is not supported", type));
        }
    }

    /**
     * "ALL_BATCHES" in any case maps to Batch.ALL_BATCHES, null maps to the default batch, and any
     * other name goes through fromBatchName.
     */
    private Batch stringToBatch(final String batchName) {
        if (batchName == null) {
            return Batch.DEFAULT_BATCH;
        } else if (batchName.equalsIgnoreCase("ALL_BATCHES")) {
            return Batch.ALL_BATCHES;
        } else {
            return Batch.fromBatchName(batchName);
        }
    }
}
