/*
 * Drives the editor through its Settings menu and checks that colour, font and screen-size changes
 * show on screen and survive a restart. Each test starts from a fresh phone with the bundled
 * document open. shows scans the framebuffer for one colour, and exitAndStart destroys and
 * relaunches the MIDlet, so later checks see the state the app restores at start-up. Dialog steps
 * are checked through the on-screen labels and the AppUtil fields the app reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Jobs 21-23: colours, fonts and screen size, each kept in the record store. */
public class SettingsTest {
    /**
     * Every test needs the bundled document open, so there are text rows and glyphs whose colour
     * and wrapping can be checked.
     */
    @Before
    public void fresh() throws Exception {
        Phone.fresh();
        Phone.menu("File", "Bundled");
        Phone.keys(-5);
    }

    static boolean shows(int rgb) throws Exception {
        int[] px = Phone.pixels();
        // The alpha byte is masked off so only the 24-bit RGB is compared; one matching pixel
        // anywhere is enough.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == rgb) return true;
        return false;
    }

    static void exitAndStart() throws Exception {
        // Destroying with true and launching again means the asserts that follow see the values
        // the app reloads at start, not edits still pending in the dialog.
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        Phone.launch();
    }

    @Test
    public void colourEditorChangesThePaletteAndKeepsIt() throws Exception {
        Phone.menu("Settings", "Colours");
        // The dialog opens on Background, white, with its three channels at 255.
        assertEquals(Arrays.asList("Colours", "Select", "Cancel", "Background FFFFFF", "255", "255", "255"), Phone.labels());
        Phone.keys(-4);
        assertEquals("Text 000000", Phone.labels().get(3));
        Phone.keys(-2, -4);
        Phone.hold(-4);
        // The first press adds 1 to red, and a hold counts as a press plus five repeats, so red
        // goes 0 to 1 to 7, hex 07.
        assertEquals("1 a press, 5 more when held", "Text 070000", Phone.labels().get(3));
        Phone.keys(-5);
        assertEquals(0x070000, AppUtil.colorText);
        assertTrue("text glyphs are redrawn", shows(0x070000));

        Phone.menu("Settings", "Colours");
        // Reaches the found-text entry, whose starting value is 939393; down then right below adds
        // 1 to red, giving 949393.
        Phone.keys(-1, -4, -4, -4, -4, -4, -4);
        assertEquals("Found text 939393", Phone.labels().get(3));
        Phone.keys(-2, -4, -5);
        Phone.menu("Edit", "Find");
        // Finding a word draws it highlighted, so the new found-text colour must appear in the
        // pixels.
        Phone.ok(EditorCanvas.instance, "Reading");
        assertTrue("found glyphs are redrawn", shows(0x949393));

        Phone.menu("Settings", "Colours");
        // These steps take red of Background from FF down one to FE, which the label confirms
        // before the edit is cancelled.
        Phone.keys(-1, -3, -3, -3, -3, -3, -3, -3, -2, -3);
        assertEquals("Background FEFFFF", Phone.labels().get(3));
        Phone.keys(-7);
        assertEquals("right soft key drops the edit", 0xffffff, AppUtil.colorBackground);

        exitAndStart();
        assertEquals(0x070000, AppUtil.colorText);
        assertEquals(0x949393, AppUtil.colorHighlightText);
        assertTrue(shows(0x070000));
    }

    @Test
    public void fontListPreviewsRenamesAndChoosesAFont() throws Exception {
        Phone.menu("Settings", "Fonts");
        // The first two labels name the bundled fonts with their sizes, followed by the list
        // title.
        assertEquals(Arrays.asList("Mono small 96x176", "Mono large 128x256", "Fonts"), Phone.labels().subList(0, 3));
        Object list = Phone.get(EditorCanvas.instance, "fontList");
        Phone.keys(-2, 48, -2);
        Image preview = (Image) Phone.get(list, "previewImage");
        // The preview is 130x258, two pixels more each way than the 128x256 in the label, and is
        // drawn centred on the screen.
        assertEquals(130, preview.getWidth());
        int[] want = new int[130 * 258];
        preview.getRGB(want, 0, 130, 0, 0, 130, 258);
        int[] px = Phone.pixels();
        int x0 = AppUtil.screenWidth / 2 - 65;
        int y0 = AppUtil.screenHeight / 2 - 129;
        for (int y = 0; y < 258; y++) {
            for (int x = 0; x < 130; x++) {
                // Rows above or below the screen are skipped, since a 258-pixel-tall preview can
                // be taller than the screen.
                if (y + y0 >= 0 && y + y0 < AppUtil.screenHeight) {
                    assertEquals(want[y * 130 + x], px[(y + y0) * AppUtil.screenWidth + x + x0]);
                }
            }
        }
        Phone.keys(48);
        assertFalse(((Boolean) Phone.get(list, "previewShown")).booleanValue());

        // Rename is reached through the font list's own menu, not the editor's.
        Phone.menuOf(Phone.get(list, "menu"), "Rename");
        Phone.ok(list, "Big");
        assertEquals("Big", Phone.labels().get(1));
        Phone.keys(-7);
        Phone.menu("Settings", "Fonts");
        assertEquals("the name is kept", "Big", Phone.labels().get(1));

        // Picks the second font; the row text shows the document wrapping to the new glyph width.
        Phone.keys(-2, -5);
        assertEquals("wrapped at 21 columns of 8 pixels", "2 8 or up/down: ", Phone.rows().get(1));
        exitAndStart();
        assertEquals("2 8 or up/down: ", Phone.rows().get(1));
    }

    @Test
    public void screenSizeLaysTheTextOutAgainAndIsKept() throws Exception {
        // Row count at the full screen size, the baseline the smaller view must beat.
        int full = Phone.rows().size();
        Phone.menu("Settings", "Screen size");
        assertEquals("Screen size", Phone.current().getTitle());
        Phone.ok(EditorCanvas.instance, "120", "100");
        int rows = Phone.rows().size();
        assertTrue("fewer rows fit 100 pixels", rows < full);
        assertEquals("wrapped at 19 columns", "2 8 or up/down: ", Phone.rows().get(1));

        Phone.menu("Settings", "Screen size");
        // A zero width and an empty height are rejected and the 120x100 set just before is kept,
        // so the row count is unchanged.
        Phone.ok(EditorCanvas.instance, "0", "");
        assertEquals("falls back to the current size", rows, Phone.rows().size());
        assertEquals(120, AppUtil.viewWidth);

        Phone.menu("Settings", "Screen size");
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.current();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("50");
        // Leaving with back drops the typed 50: the field shows 120 again and the layout stays as
        // it was.
        Phone.command(EditorCanvas.instance, "backCommand");
        assertEquals("120", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        assertEquals(rows, Phone.rows().size());

        exitAndStart();
        assertEquals(rows, Phone.rows().size());
        assertEquals(100, AppUtil.viewHeight);
    }
}
