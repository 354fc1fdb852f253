/*
 * Reads a CSV factors file to build a Sample for one named raw data file, and offers checks on the
 * resulting property map. Rows are matched on column 1, the file name, ignoring case; column 0
 * becomes the injection and columns from 2 on become properties keyed by their header. readFactors
 * opens the file and reads the header, then createSamplesWithInjectionOrder scans the remaining
 * rows and fills the Sample, whose properties containsBatch and checkFileSubFolder can inspect
 * later.
 */
package org.ralnorex.adapbig.base.utils;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Batch;
import org.ralnorex.adapbig.base.Sample;

public class FactorsUtils {
    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger(FactorsUtils.class);

    /**
     * Header names used as keys; map lookups on them are case-sensitive, while
     * findSampleNameColumnIndex matches its header ignoring case.
     */
    public static final String SAMPLE_TYPE_HEADER    = "sample_type";
    public static final String BATCH_HEADER          = "batch";
    public static final String SUBFOLDER_HEADER      = "subfolder";
    public static final String SAMPLE_NAME_HEADER    = "sample_name";
    public static final String INJECTION_ORDER_HEADER = "injection_order";

    /**
     * <p>Reads sample information from a factors file, and returns the sample with the given name.</p>
     */
    public static Sample readFactors(Path pathToFactors, String sampleName, String sampleType) throws IllegalArgumentException, IllegalStateException{
        Sample returnedSample;

        // Normalised the same way as each row's column 1 before the case-insensitive comparison.
        sampleName = FileUtils.removeRawDataFileExtension(sampleName).trim();

        try (FileReader fileReader = new FileReader(pathToFactors.toFile())) {
            // get header and samples from the file
            final CSVReader csvReader = new CSVReader(fileReader);

            final String[] header = csvReader.readNext();
            if (header == null) {
                throw new IllegalStateException("Cannot find header in file " + pathToFactors);
            }
            returnedSample = createSamplesWithInjectionOrder(sampleName, header, csvReader, sampleType);

            csvReader.close();
        }catch (IOException e) {
            // Read failures surface as IllegalArgumentException; try-with-resources still closes
            // the reader.
            throw new IllegalArgumentException("Cannot read file " + pathToFactors, e);
        }
        return returnedSample;
    }

    public static Sample readFactors(Path pathToFactors, String sampleName){
        return readFactors(pathToFactors,sampleName,null);
    }

    /**
     * Leaves line on the matching row, or null once the file ends without a match.
     */
    private static Sample createSamplesWithInjectionOrder(String sampleName, String[] header, CSVReader csvReader, String sampleType) throws IOException{
        String[] line;
        Map<String,String> factors = new HashMap<String, String>();
        Sample sample = new Sample();
        while ((line = csvReader.readNext()) != null) {
            // Such rows have no column 1 to compare.
            if (line.length <= 1) { // skip incomplete rows
                continue;
            }
            String filename = FileUtils.removeRawDataFileExtension(line[1]);
            if (filename.trim().equalsIgnoreCase(sampleName)) break;
        }
        // An unmatched name still returns a Sample, just without any of the fields set below.
        if (line == null){
            LOGGER.warn(String.format("Cannot find factors for sample %s",sampleName));
            return sample;
        }
        // Both bounds apply, so a short row drops trailing factors: header [inj, file, batch,
        // sample_type] with row [3, a.mzML, 2] gives {batch=2}.
        for (int i = 2;i<header.length&&i<line.length;i++){
            factors.put(header[i],line[i]);
        }
        // A type passed by the caller wins over the file's sample_type column.
        if (sampleType == null && factors.containsKey(SAMPLE_TYPE_HEADER)){
            sampleType = factors.get(SAMPLE_TYPE_HEADER);
        }
        if (factors.containsKey(BATCH_HEADER)){
            try {
                int batchNumber = Integer.parseInt(factors.get(BATCH_HEADER));
                Batch batch = new Batch(batchNumber);
                sample.setBatchName(batch.getName());
            }
            catch (NumberFormatException e){
                // A non-integer batch is only logged; the remaining fields are still filled.
                LOGGER.warn(String.format("Cannot parse batch number %s for sample %s"
                        ,factors.get(BATCH_HEADER),sampleName));
            }
        }
        sample.setInjection(line[0]);
        // Kept exactly as written in the CSV, unlike the normalised copy used for matching.
        sample.setFileName(line[1]);
        sample.setProperties(factors);
        sample.setSampleType(sampleType);
        return sample;
    }

    /**
     * True only when a batch value exists and parses as an int: "2" gives true, while "2a" or no
     * entry gives false.
     */
    public static boolean containsBatch(Map<String,String> properties){
        if (properties == null){
            return false;
        }
        String batchString = properties.get(BATCH_HEADER);
        if (batchString == null){
            return false;
        }
        try{
            Integer.parseInt(batchString);
            return true;
        }
        catch (NumberFormatException e){
            return false;
        }
    }

    /**
     * Without a subfolder property any file passes; otherwise the file's parent directory name
     * must equal it, ignoring case.
     */
    public static boolean checkFileSubFolder(File file, Map<String,String> properties){
        if (properties == null){
            return true;
        }
        String subFolderString = properties.get(SUBFOLDER_HEADER);
        if (subFolderString == null){
            return true;
        }
        return file.getParentFile().getName().equalsIgnoreCase(subFolderString);
    }

    /**
     * Returns the first column whose header is "sample_name" in any case, or -1; ["file",
     * "Sample_Name"] gives 1.
     */
    public static int findSampleNameColumnIndex(String[] header) {
        final OptionalInt idx = IntStream.range(0, header.length)
                .filter(i -> header[i].equalsIgnoreCase(SAMPLE_NAME_HEADER))
                .findFirst();
        if (!idx.isPresent()) {
            return -1;
        } else {
            return idx.getAsInt();
        }
    }
}
