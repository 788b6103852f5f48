/*
 * Unit tests pin down the app.game behaviour the game relies on: RecordStorage's record ids, its
 * defaults for a missing store and its reset; TextRenderer's rounding division and the heights and
 * scrolling of wrapped text; Dialog's mapping of soft keys and taps to listener calls; Scene's
 * index shifts and selection on removal; Rect's inclusive edges; and the pixels Sprite.drawRotated
 * gives for each rotation. Phone.setUp runs once before all tests. Stores are named by string and
 * TextRenderer.scrollY is static, so each test resets or sets up what it reads.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.setUp();
    }

    @Test
    public void recordStorageKeepsBytesAndStrings() {
        RecordStorage storage = new RecordStorage();
        // Reset first so records left by an earlier run cannot shift the ids: the byte becomes
        // record 1, the string record 2.
        storage.resetStore("engine");
        storage.appendByte("engine", (byte) 5);
        storage.appendString("engine", "ab");
        assertEquals(2, storage.getRecordCount("engine"));
        assertEquals(5, storage.getRecordByte("engine", 1));
        assertEquals("ab", storage.getRecordString("engine", 2));
        storage.setRecordByte("engine", 1, (byte) 7);
        storage.setRecordString("engine", 2, "cd");
        assertEquals(7, storage.getRecordByte("engine", 1));
        assertEquals("cd", storage.getRecordString("engine", 2));
        storage.deleteRecord("engine", 2);
        assertEquals(1, storage.getRecordCount("engine"));
        // Resetting an existing store empties it.
        storage.resetStore("engine");
        assertTrue(storage.storeExists("engine"));
        assertEquals(0, storage.getRecordCount("engine"));
    }

    @Test
    public void recordStorageMissingStoreGivesDefaults() {
        RecordStorage storage = new RecordStorage();
        // Created and then deleted, so the store is sure to be missing before the reads.
        storage.resetStore("gone");
        storage.deleteStore("gone");
        assertFalse(storage.storeExists("gone"));
        // A missing store reads as byte 0, string null and count 0 rather than throwing, and
        // appending to it does not create it.
        assertEquals(0, storage.getRecordByte("gone", 1));
        assertNull(storage.getRecordString("gone", 1));
        assertEquals(0, storage.getRecordCount("gone"));
        storage.appendByte("gone", (byte) 1);
        assertFalse(storage.storeExists("gone"));
        // Reading or setting a record id that is not there leaves the store closed, so it can
        // still be deleted.
        storage.resetStore("gone");
        assertEquals(0, storage.getRecordByte("gone", 3));
        storage.deleteStore("gone");
        assertFalse(storage.storeExists("gone"));
        storage.setRecordByte("gone", 3, (byte) 1);
        storage.deleteStore("gone");
        assertFalse(storage.storeExists("gone"));
    }

    @Test
    public void ceilDivRoundsUp() {
        assertEquals(4, TextRenderer.ceilDiv(7, 2));
        assertEquals(3, TextRenderer.ceilDiv(6, 2));
        // A zero divisor gives 0 instead of an ArithmeticException.
        assertEquals(0, TextRenderer.ceilDiv(5, 0));
        assertEquals(-2, TextRenderer.ceilDiv(-7, 2));
    }

    /**
     * Builds n copies of s, giving text of a known character count.
     */
    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    @Test
    public void textHeightsCountWrappedLines() {
        // An off-screen 240 x 320 image supplies a Graphics to draw on; only the returned heights
        // and scrollY are checked.
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Each wrapped line takes the font height plus 1 px of spacing.
        int line = TextRenderer.FONT_HEIGHT + 1;
        // Ten characters fit a line, eleven do not.
        int width = TextRenderer.DEFAULT_FONT.stringWidth(repeat("字", 10)) + 1;
        assertEquals(line, TextRenderer.drawWrappedText(g, 0, 0, width, 300, "短"));
        // 30 characters at ten a line make three lines; one line of scrollable text returns the
        // bare font height, without the spacing.
        assertEquals(3 * line, TextRenderer.drawWrappedText(g, 0, 0, width, 300, repeat("字", 30)));
        assertEquals(TextRenderer.FONT_HEIGHT, TextRenderer.drawScrollableText(g, 0, 0, width, 300, "短"));
        // '$' breaks the line: 5, then 10, 10 and 5.
        assertEquals(4 * line, TextRenderer.drawScrollableText(g, 0, 0, width, 300, repeat("字", 5) + "$" + repeat("字", 25)));
        // Short text is centred; text taller than the box scrolls up 3 px a call.
        assertEquals((300 - 4 * line) / 2 - 300, TextRenderer.scrollY);
        String tall = repeat("高", 200);
        // 200 characters in a 20 px high box overflow it, so each further call scrolls.
        TextRenderer.drawScrollableText(g, 0, 0, width, 20, tall);
        int before = TextRenderer.scrollY;
        TextRenderer.drawScrollableText(g, 0, 0, width, 20, tall);
        assertEquals(before - 3, TextRenderer.scrollY);
    }

    /**
     * Records each callback as dialogId * 100 + choice, so 308 reads as dialog 3, choice 8.
     */
    private static class Choices implements Dialog.ActionListener {
        List<Integer> got = new ArrayList<Integer>();

        public void onChoice(int dialogId, int choice) {
            got.add(dialogId * 100 + choice);
        }
    }

    @Test
    public void dialogSoftKeysAndTapsCallTheListener() {
        Choices choices = new Choices();
        Dialog dialog = new Dialog();
        // -6 is reported as taken and closes the dialog; each later open reuses the same Dialog
        // and listener.
        dialog.open(3, "继续？", Dialog.BUTTON_YES | Dialog.BUTTON_NO, choices);
        assertTrue(dialog.onKey(-6));
        assertFalse(dialog.isVisible());
        dialog.open(3, "继续？", Dialog.BUTTON_YES | Dialog.BUTTON_NO, choices);
        dialog.onKey(-7);
        dialog.open(3, "继续？", Dialog.BUTTON_YES | Dialog.BUTTON_NO, choices);
        dialog.onPointer(30, 315);
        dialog.open(3, "继续？", Dialog.BUTTON_YES | Dialog.BUTTON_NO, choices);
        dialog.onPointer(200, 315);
        // OK is the left action, cancel the right one.
        dialog.open(3, "好", Dialog.BUTTON_OK, choices);
        dialog.onKey(-6);
        assertFalse(dialog.isVisible());
        dialog.open(3, "好", Dialog.BUTTON_BOTH, choices);
        dialog.onPointer(30, 315);
        dialog.open(3, "好", Dialog.BUTTON_BOTH, choices);
        dialog.onKey(-7);
        // In order: for yes/no the left key, right key, left tap and right tap give 8, 16, 8, 16;
        // OK by the left key gives 1; BUTTON_BOTH gives 1 for a left tap and 2 for the right key.
        assertEquals("[308, 316, 308, 316, 301, 301, 302]", choices.got.toString());
    }

    @Test
    public void dialogStaysOpenForKeysWithoutButton() {
        Choices choices = new Choices();
        Dialog dialog = new Dialog();
        dialog.openDefault("返回", Dialog.BUTTON_BACK, choices);
        // No 是 button, and fire is no soft key: the dialog still takes the key.
        assertTrue(dialog.onKey(-6));
        assertTrue(dialog.onKey(-5));
        // A tap at (120, 100) reaches no button either, and nothing is recorded.
        dialog.onPointer(120, 100);
        assertTrue(dialog.isVisible());
        assertTrue(choices.got.isEmpty());
        dialog.onKey(-7);
        assertEquals("[-96]", choices.got.toString());
        // Once closed the dialog no longer takes keys, which is how GameCanvas.keyPressed knows to
        // handle them itself.
        assertFalse(dialog.onKey(-7));
    }

    /**
     * Smallest concrete Sprite: a 10 x 10 box that draws nothing.
     */
    private static class Box extends Sprite {
        Box(int x, int y) {
            super(new Rect(x, y, 10, 10));
        }

        public void paint(Graphics g) {
        }
    }

    @Test
    public void sceneRemoveShiftsLaterChildren() {
        Scene scene = new Scene(new Rect(0, 0));
        Box a = new Box(0, 0);
        Box b = new Box(10, 0);
        Box c = new Box(20, 0);
        scene.addChild(a);
        scene.addChild(b);
        scene.addChild(c);
        scene.setSelectedChild(b);
        // Removing the selected child clears the selection to -1 and shifts c down to index 1,
        // leaving index 2 empty.
        scene.removeChild(b);
        assertEquals(2, scene.getCount());
        assertSame(c, scene.getChild(1));
        assertNull(scene.getChild(2));
        assertEquals(-1, scene.getSelected());
        // A re-added child goes to the end, after a and c.
        scene.addChild(b);
        assertSame(b, scene.getChild(2));
        // Removing a child before the selected one keeps the selection on the same child.
        scene.setSelectedChild(b);
        scene.removeChild(a);
        assertSame(b, scene.getSelectedChild());
        scene.clear();
        assertEquals(0, scene.getCount());
    }

    @Test
    public void rectEdgesAreInclusive() {
        Rect rect = new Rect(10, 10, 20, 20);
        // Rect(10, 10, 20, 20) covers x and y from 10 to 30 inclusive, so 30 is in and 31 out.
        assertTrue(rect.contains(30, 30));
        assertFalse(rect.contains(31, 30));
        // A rect whose corner (30, 30) sits on the edge counts; one starting at (5, 15), left of
        // the rect, does not, though it overlaps from x 10 to 15.
        assertTrue(rect.containsCorner(new Rect(30, 30, 50, 50)));
        assertFalse(rect.containsCorner(new Rect(5, 15, 10, 10)));
    }

    @Test
    public void drawRotatedMirrorsAndTurnsTheCell() {
        // A 2x2 source: A B over C D.
        final int a = 0xFF0000, b = 0x00FF00, c = 0x0000FF, d = 0xFFFF00;
        Image source = Image.createRGBImage(new int[] {0xFF000000 | a, 0xFF000000 | b, 0xFF000000 | c, 0xFF000000 | d}, 2, 2, false);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // Each rotation draws at its own 10 px column so the five results do not overlap; pixels
        // are read left to right, top row then bottom.
        Sprite.drawRotated(g, source, 0, 0, 2, 2, Sprite.ROT_0_MIRROR, 10, 10);
        Sprite.drawRotated(g, source, 0, 0, 2, 2, Sprite.ROT_90, 20, 10);
        Sprite.drawRotated(g, source, 0, 0, 2, 2, Sprite.ROT_270, 30, 10);
        Sprite.drawRotated(g, source, 0, 0, 2, 2, Sprite.ROT_180, 40, 10);
        Sprite.drawRotated(g, source, 0, 0, 2, 2, Sprite.ROT_0, 50, 10);
        // Mirror swaps the columns (B A over D C), ROT_90 gives B D over A C, ROT_270 C A over D
        // B, ROT_180 swaps both ways (D C over B A), and ROT_0 copies.
        int[][] expected = {{b, a, d, c}, {b, d, a, c}, {c, a, d, b}, {d, c, b, a}, {a, b, c, d}};
        for (int i = 0; i < expected.length; i++) {
            int x = 10 + i * 10;
            int[] got = {Phone.pixel(screen, x, 10), Phone.pixel(screen, x + 1, 10), Phone.pixel(screen, x, 11), Phone.pixel(screen, x + 1, 11)};
            for (int p = 0; p < 4; p++) {
                assertEquals("rotation " + i + " pixel " + p, expected[i][p], got[p]);
            }
        }
        // The cell at (1, 1) turned half round shows itself.
        Sprite.drawRotated(g, source, 1, 1, 1, 1, Sprite.ROT_180, 70, 10);
        assertEquals(d, Phone.pixel(screen, 70, 10));
        // A cell of a strip: only the 1x1 cell at x 1 of a 2x1 image shows, mirrored in place.
        Image strip = Image.createRGBImage(new int[] {0xFF000000 | a, 0xFF000000 | b}, 2, 1, false);
        // Only the 1x1 cell at x 1 is drawn; mirroring a single pixel keeps it B, and its
        // neighbour at x 61 keeps the blank image's white.
        Sprite.drawRotated(g, strip, 1, 0, 1, 1, Sprite.ROT_0_MIRROR, 60, 10);
        assertEquals(b, Phone.pixel(screen, 60, 10));
        assertEquals(0xFFFFFF, Phone.pixel(screen, 61, 10));
    }
}
