/*
 * Checks the editor's menu navigation, scrolling and go-to, view-mode cycling, screen rotation and
 * the document info dialog. Most tests open the bundled document through openKeys, whose returned
 * rows are the first screenful and serve as the reference for later scroll positions. node walks
 * the menu tree by labels to read an item's selected flag, currentItem reads the highlighted menu
 * node, and hasScrollBar detects a bar by its colour in one pixel column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2-5 and 12: the menu, reading, view modes, rotation and document info. */
public class ViewingTest {
    @Before
    public void fresh() throws Exception {
        // Each test starts from a fresh phone, so the view mode, rotation and screen size are back
        // to their starting values.
        Phone.fresh();
    }

    static List<String> openKeys() throws Exception {
        Phone.menu("File", "Bundled");
        Phone.keys(-5);
        return Phone.rows();
    }

    /**
     * Walks menuRoot one label at a time; a label missing from a level runs k past the children
     * array and throws ArrayIndexOutOfBoundsException.
     */
    static TreeNode node(String... path) throws Exception {
        TreeNode n = (TreeNode) Phone.get(EditorCanvas.instance, "menuRoot");
        for (int i = 0; i < path.length; i++) {
            int k = 0;
            while (!n.children[k].label.equals(path[i])) k++;
            n = n.children[k];
        }
        return n;
    }

    static String currentItem() throws Exception {
        return ((TreeNode) Phone.get(Phone.get(EditorCanvas.instance, "menu"), "current")).label;
    }

    @Test
    public void menuMovesSkipsHiddenItemsAndActs() throws Exception {
        Phone.keys(-6, -2);
        assertEquals("Edit", currentItem());
        Phone.keys(-4, -2);
        // Moving down from an item skips entries whose node is hidden; the empty label is a
        // visible entry with no text.
        assertEquals("hidden Overwrite is skipped", "", currentItem());
        Phone.keys(-1, -1);
        assertEquals("up wraps past hidden Undo", "", currentItem());
        Phone.keys(-1);
        assertEquals("and skips hidden Paste", "Clipboard", currentItem());
        // The right soft key closes the menu, leaving no labels.
        Phone.keys(-7);
        assertTrue(Phone.labels().isEmpty());

        Phone.menu("Edit", "Edit mode");
        // Choosing Edit mode toggles its selected flag; while it is on, the status shows Abc.
        assertTrue(node("Edit", "Edit mode").selected);
        assertTrue(Phone.labels().contains("Abc"));
        Phone.menu("Edit", "Edit mode");
        assertFalse(node("Edit", "Edit mode").selected);
        assertTrue(Phone.labels().isEmpty());

        Phone.menu("View", "View mode", "Hex");
        Phone.menu("View", "View mode", "Grid");
        String[] modes = {"Wrapped", "Unwrapped", "Hex", "Grid"};
        for (int i = 0; i < modes.length; i++) {
            // View modes act as a radio group: after Hex then Grid, only Grid is selected.
            assertEquals(modes[i], i == 3, node("View", "View mode", modes[i]).selected);
        }

        Phone.menu("Settings", "Screen size");
        // On a 120x100 screen the file browser's menu cannot show all items at once, so reaching
        // Info must scroll it into view.
        Phone.ok(EditorCanvas.instance, "120", "100");
        Phone.menu("File", "Open");
        Phone.keys(-6, -2, -2, -2, -2, -2);
        Object browserMenu = Phone.get(Phone.get(EditorCanvas.instance, "fileBrowser"), "popupMenu");
        assertEquals("Info", ((TreeNode) Phone.get(browserMenu, "current")).label);
        assertTrue("a menu whose first item is hidden scrolls to its last one", Phone.labels().contains("Info"));
    }

    @Test
    public void readingScrollsByLineAndPageAndGoesTo() throws Exception {
        List<String> doc = openKeys();
        assertEquals("Reading", doc.get(0));
        // Key 56, the digit 8, scrolls one row, as does down below.
        Phone.keys(56);
        assertEquals(doc.get(1), Phone.rows().get(0));
        Phone.keys(-2);
        assertEquals(doc.get(2), Phone.rows().get(0));
        Phone.keys(50, -1);
        assertEquals(doc.get(0), Phone.rows().get(0));
        Phone.keys(54);
        // Page down stops with the last row at the bottom: with 27 rows and n fitting, the top
        // becomes row 27 - n, e.g. row 7 when 20 fit.
        assertEquals("page down stops at the last page of 27 rows", doc.get(27 - doc.size()), Phone.rows().get(0));
        Phone.keys(52);
        assertEquals(doc.get(0), Phone.rows().get(0));
        Phone.keys(55);
        List<String> end = Phone.rows();
        // Key 7 jumps to the end, where the second-to-last row reads "before the caret".
        assertEquals("before the caret", end.get(end.size() - 2));
        Phone.keys(49);
        assertEquals(doc, Phone.rows());
        Phone.keys(57);
        assertEquals("Go to %", Phone.current().getTitle());
        Phone.ok(EditorCanvas.instance, "25");
        // Key 9 asks for a percentage; 25% of 27 rows is 6.75, which rounds up to row 7 at the
        // top.
        assertEquals("25% of 27 rows rounds up to row 7", doc.get(7), Phone.rows().get(0));
        Phone.keys(57);
        Phone.ok(EditorCanvas.instance, new String());
        assertEquals("no digits go nowhere", doc.get(7), Phone.rows().get(0));
    }

    @Test
    public void keyFiveCyclesViewModesAndTheStatusBarFollows() throws Exception {
        int fit = openKeys().size();
        // Key 5 cycles Wrapped, Unwrapped, Hex and Grid, then back to Wrapped; each row checked
        // shows the new layout.
        Phone.keys(53);
        assertEquals("2 8 or up/down: scroll a line", Phone.rows().get(1));
        Phone.keys(53);
        assertEquals("5265 6164 696E 670A Reading\n", Phone.rows().get(0));
        Phone.keys(53);
        assertEquals("Reading\n2 8 or up/down: scrol", Phone.rows().get(0));
        Phone.keys(53);
        assertEquals("2 8 or up/down: scroll a ", Phone.rows().get(1));

        assertTrue("27 rows need a scroll bar", hasScrollBar());
        Phone.keys(53, 53, 53);
        // Grid mode has 17 rows, so a bar is drawn only when that is more than the screen holds.
        assertEquals("17 grid rows", 17 > fit, hasScrollBar());
        Phone.keys(53);

        String[] totals = {"Row: 1:27", "Row: 1:22", "Row: 1:60", "Row: 1:17"};
        Phone.keys(-10);
        for (int i = 0; i < totals.length; i++) {
            // Each pass checks one mode's row total in the status, then hides it, moves to the
            // next mode and shows it again.
            assertTrue(Phone.labels().get(1), Phone.labels().get(1).contains(totals[i]));
            Phone.keys(-10, 53, -10);
        }
    }

    /**
     * The bar is looked for by its colour in the column two pixels from the right edge.
     */
    static boolean hasScrollBar() throws Exception {
        int[] px = Phone.pixels();
        for (int y = 0; y < AppUtil.screenHeight; y++) {
            if ((px[y * AppUtil.screenWidth + AppUtil.screenWidth - 2] & 0xffffff) == AppUtil.colorBar) return true;
        }
        return false;
    }

    @Test
    public void rotationTurnsThePictureAndTheKeys() throws Exception {
        List<String> doc = openKeys();
        Phone.keys(35);
        int w = AppUtil.screenWidth;
        int h = AppUtil.screenHeight;
        int[] out = Phone.pixels();
        int[] off = new int[h * h];
        // The unrotated picture is read as an h-by-h square; at 90 degrees screen pixel (x, y)
        // must equal its row w-1-x, column y, checked every third pixel.
        Phone.screen.getRGB(off, 0, h, 0, 0, h, h);
        for (int y = 0; y < h; y += 3) {
            for (int x = 0; x < w; x += 3) {
                assertEquals(off[(w - 1 - x) * h + y], out[y * w + x]);
            }
        }
        List<String> turned = Phone.rows();
        assertTrue("fewer rows fit the turned screen", turned.size() < doc.size());
        Phone.keys(-3);
        // Keys turn with the picture, so left scrolls down and key 4 acts as 8.
        assertEquals("left is down when turned", turned.get(1), Phone.rows().get(0));
        Phone.keys(-4);
        assertEquals(turned.get(0), Phone.rows().get(0));
        Phone.keys(52);
        assertEquals("4 is 8 when turned", turned.get(1), Phone.rows().get(0));
        Phone.keys(54);
        assertEquals(turned.get(0), Phone.rows().get(0));

        Phone.menu("View", "Rotate", "180\u00b0");
        assertTrue(node("View", "Rotate", "180\u00b0").selected);
        assertFalse(node("View", "Rotate", "90\u00b0").selected);
        out = Phone.pixels();
        Phone.screen.getRGB(off, 0, h, 0, 0, h, h);
        for (int y = 0; y < h; y += 3) {
            for (int x = 0; x < w; x += 3) {
                // At 180 degrees screen pixel (x, y) comes from row h-1-y, column w-1-x, and up
                // scrolls down.
                assertEquals(off[(h - 1 - y) * h + w - 1 - x], out[y * w + x]);
            }
        }
        Phone.keys(-1);
        assertEquals("up is down when upside down", doc.get(1), Phone.rows().get(0));
    }

    @Test
    public void infoShowsThisDocumentsFigures() throws Exception {
        openKeys();
        // Scrolls one row first so the position figure is not zero, then key 0 opens Document
        // info.
        Phone.keys(56, 48);
        List<String> first = Phone.labels();
        assertEquals(java.util.Arrays.asList("Document info", "Path: ", "File: docs/0.txt"), first.subList(0, 3));
        List<String> last = first;
        java.util.Set<String> seen = new java.util.HashSet<String>(first);
        for (int i = 0; i < 12; i++) {
            Phone.keys(-2);
            last = Phone.labels();
            seen.addAll(last);
        }
        assertTrue(seen.containsAll(java.util.Arrays.asList("Name: Keys", "Size: 477", "Lines: 27", "Position %: 3",
            "Modified: false", "Encrypted: false")));
        // The last labels still include Path only if every line fit on the first screen; otherwise
        // the dialog has scrolled past it.
        assertEquals("the dialog scrolls to its last lines unless all fit", first.containsAll(seen), last.contains("Path: "));
        assertTrue(last.toString(), last.toString().contains(", Memory: "));
        Phone.keys(-5);
        assertTrue(Phone.labels().isEmpty());
    }
}
