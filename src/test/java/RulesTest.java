import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: wrapping, the font's coverage of the texts, the string table, matching, ranking. */
public class RulesTest {
    @BeforeClass
    public static void texts() throws IOException {
        StringTable.load("/lng");
    }

    static int width(String s, int size) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += LocalizedText.charWidth(c, size);
        }
        return w;
    }

    @Test
    public void wrappingBreaksAtNewlinesSpacesAndAtSigns() {
        assertNull(MainCanvas.wrapTextBySize(null, 100, 2));
        assertArrayEquals(new String[] {"аб", "", "вг"}, MainCanvas.wrapTextBySize("аб\n\nвг", 100, 2));
        int w = width("ааа б", 2);
        assertArrayEquals(new String[] {"ааа", "ббб"}, MainCanvas.wrapTextBySize("ааа ббб", w, 2));
        assertArrayEquals(new String[] {"ааа@", "ббб"}, MainCanvas.wrapTextBySize("ааа@ббб", w, 2));
        // with no break point the line is cut hard, but punctuation stays on the line it ends
        assertArrayEquals(new String[] {"аааа.", "бб"}, MainCanvas.wrapTextBySize("аааа.бб", width("аааа", 2) + 1, 2));
    }

    @Test
    public void everyTextFitsTheFontOfTheSizeItIsDrawnIn() {
        int[] small = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 28, 29, 31,
            34, 35, 41, 42, 43, 45, 46, 49, 50, 76};
        for (int i : small) {
            assertFalse("text " + i, StringTable.strings[i].isEmpty());
            for (int size = 0; size < 2; size++) {
                width(StringTable.strings[i], size);
            }
        }
        for (int i = 21; i < 92; i++) {
            width(LocalizedText.transliterate(StringTable.strings[i]).toLowerCase(), 2);
        }
        assertEquals("" + '\u0441' + '\u0442' + "d", LocalizedText.transliterate("ctd"));
        // the main strip of every size holds the Latin letters that transliterate leaves
        for (int size = 0; size < 3; size++) {
            width("dfgijlnqrsuvwyz", size);
        }
    }

    @Test
    public void stringTableRefusesAMissingFileAndAWrongCount() throws IOException {
        try {
            StringTable.load("/missing");
            fail();
        } catch (IOException e) {
            assertEquals("/missing: File not found", e.getMessage());
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/short-lng"))) {
            out.writeUTF("ab");
            out.writeUTF("\u0001\u0001");
        }
        try {
            StringTable.load("/short-lng");
            fail();
        } catch (IOException e) {
            assertEquals("Wrong string count: 2", e.getMessage());
        }
    }

    @Test
    public void piecesMatchByColourOrShapeAndTheJokerMatchesAll() throws Exception {
        Method match = GameScreen.class.getDeclaredMethod("canConnect", int.class, int.class);
        match.setAccessible(true);
        int[][] cases = {{0x11, 0, 1}, {0x11, 0x21, 1}, {0x11, 0x12, 1}, {0x11, 0x22, 0}, {0x11, 0x2f, 1}, {0x2f, 0x13, 1}};
        for (int[] c : cases) {
            assertEquals(c[0] + " ~ " + c[1], c[2] == 1, match.invoke(null, c[0], c[1]));
        }
    }

    @Test
    public void aScoreBelowTheTableTakesNoRank() throws Exception {
        Method insert = GameScreen.class.getDeclaredMethod("insertScore");
        insert.setAccessible(true);
        int[] table = {50, 40, 30, 20, 10, 9, 8, 7, 6, 5};
        System.arraycopy(table, 0, MainCanvas.scores, 0, 10);
        GameScreen.score = 4;
        assertEquals(0, insert.invoke(null));
        assertArrayEquals(table, MainCanvas.scores);
        GameScreen.score = 45;
        assertEquals(2, insert.invoke(null));
        assertArrayEquals(new int[] {50, 45, 40, 30, 20, 10, 9, 8, 7, 6}, MainCanvas.scores);
    }
}
