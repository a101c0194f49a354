/*
 * Starts the phone once for the whole class and checks the first screen. The editor canvas is
 * current, the empty document shows as one blank row on white, and key -6 opens the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void editorShowsTheEmptyDocumentAndItsMenu() throws Exception {
        assertSame(EditorCanvas.instance, Phone.current());
        assertEquals(Arrays.asList(" "), Phone.rows());
        // Samples the pixel at (20, 20) with alpha masked off; it must be the white background.
        assertEquals(0xffffff, Phone.pixels()[AppUtil.screenWidth * 20 + 20] & 0xffffff);
        Phone.keys(-6);
        assertEquals(Arrays.asList("Select", "", "Cancel", "File", "Edit", "View", "Go to", "Settings",
            "Default text", "Exit"), Phone.labels());
    }
}
