/*
 * Converts a Thermo RAW file to mzML while the constructor runs. It extracts a ZIP resource of
 * converter executables into a new temporary folder, picks the binary for the current OS, runs it
 * on the input with its output going into that same folder, and waits for it to exit. On exit code
 * 0 the expected mzML path is stored for getMzMLFile; any other outcome throws
 * IllegalStateException. The temporary folder is shared state set by the unzip step, and
 * deleteTemporaryFiles removes it, so callers should call it only after reading the mzML.
 */
package org.ralnorex.adapbig.input.thermoraw;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.utils.FileUtils;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts a Thermo RAW file into an mzML file by running ThermoRawFileParser
 * extracted into a temporary folder
 */
public class ThermoRawHandler extends DefaultHandler {

    private static final Logger LOGGER = LogManager.getLogger(ThermoRawHandler.class);

    private final Sample sample;
    /**
     * Set only on a zero exit code; every other path throws from the constructor, so a built
     * handler always has this path, though the file's existence is never checked.
     */
    private final File mzMLFile;

    // Temporary folder where ThermoRawFileParser is extracted
    private File thermoRawFileParserFolder;

    /**
     * All work is done eagerly, so the conversion has finished or failed before the constructor
     * returns.
     */
    public ThermoRawHandler(File file, Sample sample) throws IOException, IllegalStateException {
        this.sample = sample;

        // Must run first: it also sets thermoRawFileParserFolder, which deleteTemporaryFiles
        // relies on even when a later step throws.
        File thermoRawFileParserDir = unzipThermoRawFileParser();

        String thermoRawFileParserCommand;
        // Uses JNA platform checks; any OS other than Windows, Linux or macOS throws before a
        // process starts, after the folder has already been extracted.
        if (Platform.isWindows())
            thermoRawFileParserCommand = thermoRawFileParserDir + File.separator + "ThermoRawFileParser.exe";
        else if (Platform.isLinux())
            thermoRawFileParserCommand = thermoRawFileParserDir + File.separator + "ThermoRawFileParserLinux";
        else if (Platform.isMac())
            thermoRawFileParserCommand = thermoRawFileParserDir + File.separator + "ThermoRawFileParserMac";
        else
            throw new IllegalStateException("Unsupported platform: JNA ID " + Platform.getOSType());

        // Output and working directory are both the extracted folder, so the mzML lands beside the
        // binaries and is deleted with them.
        String[] cmdLine = new String[] {
                thermoRawFileParserCommand,
                "--output=" + thermoRawFileParserDir,
                "-f=1",
                "-i",
                file.getAbsolutePath()
        };

        // The output path is predicted from the input's base name rather than read back from the
        // process.
        String simpleName = FileUtils.removeRawDataFileExtension(file.getName());

        // start a new process; its progress output is discarded, so it cannot fill the pipe and
        // block the converter
        Process thermoProcess = new ProcessBuilder(cmdLine).directory(thermoRawFileParserDir)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

        if (checkIfProcessTerminated(thermoProcess)) {
            // For example, a simpleName of run01 gives the temporary folder path followed by
            // run01.mzML.
            mzMLFile = new File(thermoRawFileParserDir + File.separator + simpleName + ".mzML");
            thermoProcess.destroy();
            LOGGER.info("Parsing Complete");
        } else {
            // Only the first stderr line becomes the message; if stderr is empty, readLine returns
            // null and the exception carries a null message.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(thermoProcess.getErrorStream()));
            throw new IllegalStateException(bufferedReader.readLine());
        }
    }

    /**
     * Blocks until the process exits. Returns true only for exit code 0; an interruption is logged,
     * kept for the caller, ends the process and counts as failure.
     */
    private boolean checkIfProcessTerminated(Process process) {
        try {
            // Waits with no timeout, so a converter that hangs blocks the caller indefinitely.
            int exitCode = process.waitFor();
            if (exitCode != 0 ) {
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            LOGGER.info(e.getMessage());
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            process.destroy();
            return false;
        }
    }

    public File getMzMLFile() {
        return mzMLFile;
    }

    public void deleteTemporaryFiles() {
        // The folder is null only if creating the temporary directory failed. A failed delete is
        // logged and not thrown, so this is safe to call from finally blocks.
        if (thermoRawFileParserFolder != null && thermoRawFileParserFolder.exists()) {
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(thermoRawFileParserFolder);
            } catch (IOException e) {
                LOGGER.warn("Cannot delete directory " + thermoRawFileParserFolder);
            }
        }
    }

    private File unzipThermoRawFileParser() throws IOException {
        thermoRawFileParserFolder = Files.createTempDirectory("adap_big_thermo_raw_parser").toFile();

        // The name resolves relative to this class's package.
        InputStream zipStream = getClass().getResourceAsStream("ThermoRawFileParser.zip");
        if (zipStream == null)
            throw new IOException("Failed to open thermo resource ThermoRawFileParser.zip");

        ZipInputStream zipInputStream = new ZipInputStream(zipStream);

        unzipStream(zipInputStream, thermoRawFileParserFolder);
        zipInputStream.close();
        // Registers deletion at JVM exit as a fallback in case deleteTemporaryFiles is never
        // called.
        org.apache.commons.io.FileUtils.forceDeleteOnExit(thermoRawFileParserFolder);

        return thermoRawFileParserFolder;
    }

    private static void unzipStream(ZipInputStream zipStream, File destinationFolder) throws IOException {

        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }

        // A single 10,000,000-byte buffer is reused for every entry.
        byte[] readBuffer = new byte[10_000_000];

        ZipEntry entry;

        // getNextEntry positions the stream at that entry's data, and read returns -1 at the end
        // of the entry, so the inner loop copies exactly one file.
        while ((entry = zipStream.getNextEntry()) != null) {
            File extractedFile = new File(destinationFolder, entry.getName());

            if (entry.isDirectory()) {
                extractedFile.mkdirs();
                continue;
            }

            try (FileOutputStream outputStream = new FileOutputStream(extractedFile)) {
                int bytesIn;
                while ((bytesIn = zipStream.read(readBuffer)) != -1) {
                    outputStream.write(readBuffer, 0, bytesIn);
                }
                outputStream.close();
                // Every extracted file is marked executable so that whichever binary is chosen can
                // be launched.
                extractedFile.setExecutable(true);
            }
        }
    }
}
