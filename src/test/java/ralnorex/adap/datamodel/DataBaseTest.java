/*
 * Builds one DataBase from an mzXML and an mzML file that hold the same spectra, clusters it with
 * each of the three distance choices, and checks the Newick text that saveTree writes. Leaves are
 * quoted as file name plus scan number. A second test shows processData refusing an empty
 * database.
 */
package ralnorex.adap.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralnorex.adapbig.TestData;

import ralnorex.adap.common.parsers.Parser;

/**
 * DataBase used as the database window uses it: one readDataFiles call per table row, then
 * processData with the chosen distance and saveTree.
 */
class DataBaseTest {

    @TempDir
    Path dir;

    @Test
    void createsAndSavesTheTreeWithEachDistance() throws Exception {
        String mzXML = TestData.mzXML(dir.resolve("a.mzXML")).toString();
        String mzML = TestData.mzML(dir.resolve("b.mzML")).toString();

        DataBase dataBase = new DataBase();
        // Entries of Parser.ALL_FILE_FORMATS pick the parser, here one for each file.
        dataBase.readDataFiles(Parser.ALL_FILE_FORMATS[0], new String[] {mzXML});
        dataBase.readDataFiles(Parser.ALL_FILE_FORMATS[1], new String[] {mzML});
        // A row left at the placeholder, and a file that cannot be read, are skipped
        dataBase.readDataFiles("Choose File Format...", new String[] {mzXML});
        dataBase.readDataFiles("mzML", new String[] {dir.resolve("missing.mzML").toString()});
        // Two entries come from each readable file; the placeholder row and the missing file add
        // nothing.
        assertEquals(4, dataBase.size());

        Path treeFile = dir.resolve("tree.nwk");
        // There is no tree to save before processData has run.
        assertThrows(IllegalStateException.class, () -> dataBase.saveTree(treeFile.toString()));

        String[] trees = new String[3];
        for (int distance = 0; distance < 3; distance++) {
            dataBase.processData(distance);
            // Progress reaches 1.0 once processData returns.
            assertEquals(1.0, dataBase.getProgress());
            dataBase.saveTree(treeFile.toString());
            trees[distance] = Files.readString(treeFile).trim();
        }
        for (String tree : trees) {
            assertTrue(tree.endsWith(";"), tree);
            // A binary tree over four leaves has three inner nodes, hence three opening brackets.
            assertEquals(3, tree.chars().filter(c -> c == '(').count(), tree);
            for (String leaf : new String[] {"'a.mzXML scan 1'", "'a.mzXML scan 3'", "'b.mzML scan 1'", "'b.mzML scan 3'"}) {
                assertTrue(tree.contains(leaf), tree);
            }
        }
        // The same spectra in both files are joined first, at distance 0
        assertTrue(trees[0].contains("('a.mzXML scan 1':0.0,'b.mzML scan 1':0.0)"), trees[0]);
        // Distance 0 and distance 2 must give different trees.
        assertNotEquals(trees[0], trees[2]);
    }

    @Test
    void emptyDatabaseCannotBeProcessed() {
        DataBase dataBase = new DataBase();
        dataBase.readDataFiles("mzXML", new String[] {dir.resolve("missing.mzXML").toString()});
        // A database left empty by an unreadable file is refused, with "empty" in the message.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> dataBase.processData(0));
        assertTrue(e.getMessage().contains("empty"));
    }
}
