/*
 * Walks a collection of files and reads each one as a RawDataFile through WritableObject.fromFile
 * only when next is called, so one file is loaded per call.
 */
package org.ralnorex.adapbig.base;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.commons.WritableObject;

public class RawDataFileIterator {

    private static final Logger LOGGER = LogManager.getLogger(RawDataFileIterator.class);

    private final Collection<File> files;
    private final Iterator<File> fileIterator;

    public RawDataFileIterator(Collection<File> files) throws IllegalArgumentException {
        if (files == null) {
            throw new IllegalArgumentException("List of files is null");
        }

        fileIterator = files.iterator();
        this.files = files;
    }

    public boolean hasNext() {
        return fileIterator.hasNext();
    }

    public RawDataFile next() {
        // Past the last file the underlying iterator throws NoSuchElementException.
        File file = fileIterator.next();
        return WritableObject.fromFile(file, RawDataFile.class);
    }

    public int size() {
        // Counts all files, including those already returned.
        return files.size();
    }

}
