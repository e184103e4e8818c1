/*
 * Checks that Utils.listSortedFiles orders numeric file names by value and returns an empty array
 * for a directory that does not exist.
 */
package eu.galrezo.bi.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsChartFilesInNumericOrderAndNeverNull() throws Exception {
        // Created out of order; plain string order would give 0, 10, 2, 9.
        for (String name : new String[] {"10", "2", "9", "0"}) {
            folder.newFile(name);
        }
        assertArrayEquals(new String[] {"0", "2", "9", "10"},
                Arrays.stream(Utils.listSortedFiles(folder.getRoot())).map(File::getName).toArray());
        // listFiles gives null for a missing directory, which becomes an empty array.
        assertEquals(0, Utils.listSortedFiles(new File(folder.getRoot(), "missing")).length);
    }
}
