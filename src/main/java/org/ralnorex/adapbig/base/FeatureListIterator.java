package org.ralnorex.adapbig.base;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commandline.CmdLineHandler;
import org.ralnorex.adapbig.base.utils.MetaDataUtils;

/**
 * This class iterates over a collection of feature files one by one and returns a {@linkplain FeatureList}
 *
 */
public class FeatureListIterator {

    private static final Logger LOGGER = LogManager.getLogger(FeatureListIterator.class);

    /**
     * The caller's list is kept, not copied, so sort() reorders the caller's own list in place.
     */
    private final List<File> files;
    private Iterator<File> fileIterator;

    /**
     * Creates an instance of iterator
     * @param files list of files with {@linkplain FeatureList}
     * @throws IllegalArgumentException if files is null
     */
    public FeatureListIterator(List<File> files) throws IllegalArgumentException {
        if (files == null) {
            throw new IllegalArgumentException("List of files is null");
        }

        fileIterator = files.iterator();
        this.files = files;
    }

    /**
     * Counts every file, including those already returned by next().
     */
    public int size() {
        return files.size();
    }

    /**
     * Returns whether there are more files to iterate over
     * @return true if there are more files to iterate over
     */
    public boolean hasNext() {
        return fileIterator.hasNext();
    }

    /**
     * Deserializes the next {@linkplain FeatureList} object and returns it
     * @return next FeatureList object
     * @see CmdLineHandler#getFeatures(File, boolean)
     */
    public FeatureList next() {
        return next(false);
    }

    /**
     * Deserializes the next {@linkplain FeatureList} object and returns it
     * @return next FeatureList object
     * @see CmdLineHandler#getFeatures(File, boolean)
     */
    public FeatureList next(boolean withChromatograms) {
        // Throws NoSuchElementException once all files have been returned.
        File file = fileIterator.next();
        return CmdLineHandler.getFeatures(file, withChromatograms);
    }

    public Collection<File> getFiles() {
        return files;
    }

    /**
     * Sort the features files with respect to the injection order
     */
    public void sort(Path pathToProject) {
        // The key drops a trailing .ser so a feature file matches its sample, e.g. sample1.ser
        // sorts as sample1.
        MetaDataUtils.sortByInjectionOrder(pathToProject, files, f -> {
            String filename = f.getName();
            if (filename.endsWith(".ser")) {
                filename = filename.substring(0, filename.length() - ".ser".length());
            }
            return filename;
        });
        // A fresh iterator is needed after reordering, so iteration restarts at the first file
        // even if next() was already called.
        fileIterator = files.iterator();
    }

}
