/*
 * Checks document and file handling end to end. This covers opening through the file browser,
 * making, renaming and deleting files, bundled documents and their names in the record store,
 * saving with and without a password, and state kept across exit, pause and restart. fresh puts
 * three files in the phone's root c, so the browser lists the folders sub and zeta before
 * notes.txt. Yes/No/Cancel dialogs open on Cancel: -5 picks it, -3 -5 picks No and -3 -3 -5 picks
 * Yes. Tests also check that every file connection ends up closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 13-20, 24 and 25: documents, files, the record store. */
public class FilesTest {
    /**
     * 25 bytes: 10 for "Notes file", 11 for "second line" and two line ends of two bytes each, the
     * size the details screen reports.
     */
    static final String NOTES = "Notes file\r\nsecond line\r\n";

    @Before
    public void fresh() throws Exception {
        Phone.fresh();
        Phone.write(Phone.file("notes.txt"), NOTES);
        Phone.write(Phone.file("sub/inner.txt"), "inner");
        Phone.write(Phone.file("zeta/z.txt"), "z");
    }

    static Object browser() throws Exception {
        // Reads the editor's private browser screen by reflection, so tests can open its menu and
        // press its commands.
        return Phone.get(EditorCanvas.instance, "fileBrowser");
    }

    static void browserMenu(String... path) throws Exception {
        Phone.menuOf(Phone.get(browser(), "popupMenu"), path);
    }

    /** Opens notes.txt through the file browser. */
    static void openNotes() throws Exception {
        Phone.menu("File", "Open");
        // -5 enters root c, two downs skip sub and zeta, and -5 opens notes.txt.
        Phone.keys(-5, -2, -2, -5);
    }

    static String first() throws Exception {
        return Phone.rows().get(0);
    }

    @Test
    public void openWalksRootsAndFoldersAndRemembersTheFolder() throws Exception {
        Phone.menu("File", "Open");
        // The root list, followed by the title and the two soft-key labels.
        assertEquals(Arrays.asList("c", "Files", "Menu", "Cancel"), Phone.labels());
        Phone.keys(-5);
        // Folders come first, then files, each group in name order, followed by the current path.
        assertEquals(Arrays.asList("sub", "zeta", "notes.txt", "c/"), Phone.labels().subList(0, 4));
        Phone.keys(-2, -5);
        assertEquals(Arrays.asList("z.txt", "c/zeta/"), Phone.labels().subList(0, 2));
        // Back in c/ the selection rests on zeta, so one down reaches notes.txt.
        Phone.keys(-3, -2, -5);
        assertEquals("Notes file", first());
        Phone.menu("File", "Open");
        // Reopening starts in c/, the folder used last.
        assertEquals("c/", Phone.labels().get(3));
        Phone.file("notes.txt").delete();
        Phone.keys(-5);
        // The selection still points at the deleted notes.txt, and the document opens with the
        // caret cell as its only row.
        assertEquals("a file that can't be read opens empty", Arrays.asList(" "), Phone.rows());
    }

    @Test
    public void browserMakesRenamesDeletesAndDetailsFiles() throws Exception {
        Phone.menu("File", "Open");
        Phone.keys(-5);
        browserMenu("New", "File");
        assertEquals("File name", Phone.current().getTitle());
        Phone.ok(browser(), "made.txt");
        assertTrue(Phone.file("made.txt").isFile());
        browserMenu("New", "Folder");
        Phone.ok(browser(), "box");
        assertTrue(Phone.file("box").isDirectory());
        // The new folder sorts among the folders and the new file among the files.
        assertEquals(Arrays.asList("box", "sub", "zeta", "made.txt", "notes.txt"), Phone.labels().subList(0, 5));

        // Three downs reach made.txt at index 3.
        Phone.keys(-2, -2, -2);
        browserMenu("Rename");
        assertEquals("made.txt", ((javax.microedition.lcdui.TextBox) Phone.current()).getString());
        Phone.ok(browser(), "notes.txt");
        // Renaming onto an existing name is refused, with a message naming the full file URL.
        assertTrue(Phone.labels().contains("Rename failed"));
        assertTrue(String.join("", Phone.labels()).contains("File file:///c/notes.txt already exists"));
        Phone.keys(-5);
        assertEquals("OK goes back to the rename box", "Rename", Phone.current().getTitle());
        Phone.ok(browser(), "renamed.txt");
        assertTrue(Phone.file("renamed.txt").isFile());
        assertFalse(Phone.file("made.txt").exists());

        // After the rename the list is box, sub, zeta, notes.txt, renamed.txt, so index 3 is now
        // notes.txt and key '0' shows its details.
        Phone.keys(48);
        assertTrue(Phone.labels().containsAll(Arrays.asList("Details", "File: notes.txt", "Size: 25")));
        Phone.keys(-5);
        browserMenu("New", "File");
        // There is no folder named none under c, so creation fails and OK returns to the name box.
        Phone.ok(browser(), "none/x.txt");
        assertTrue(Phone.labels().contains("Create failed"));
        Phone.keys(-5);
        assertEquals("File name", Phone.current().getTitle());
        Phone.command(browser(), "backCommand");
        // -8 on notes.txt asks whether to delete it, and the Yes below removes it.
        Phone.keys(-8);
        assertTrue(Phone.labels().contains("Delete file?"));
        Phone.keys(-3, -3, -5);
        assertFalse(Phone.file("notes.txt").exists());
        assertEquals("every connection is closed", 0, Phone.openFiles());
    }

    @Test
    public void bundledDocumentsOpenRenameAndShowDetails() throws Exception {
        Phone.menu("File", "Bundled");
        assertEquals(Arrays.asList("Keys", "Sample", "Files"), Phone.labels().subList(0, 3));
        Phone.keys(-2, 48);
        // Bundled documents report / as their path and their resource as the file; Sample is
        // docs/1.txt at 172 bytes.
        assertTrue(Phone.labels().containsAll(Arrays.asList("Path: /", "File: docs/1.txt", "Name: Sample", "Size: 172")));
        Phone.keys(-5);
        browserMenu("Rename");
        // The new name is kept in the record store under the resource name without .txt, "docs/1",
        // and replaces the label in the list.
        Phone.ok(browser(), "My sample");
        Phone.keys(-5);
        assertEquals("A short sample document.", first());
        Phone.menu("File", "Bundled");
        assertEquals("My sample", Phone.labels().get(1));
        assertEquals("My sample", MainMidlet.getValueDefault("docs/1", null));
    }

    @Test
    public void saveAndSaveAsWithOverwriteQuestion() throws Exception {
        openNotes();
        // Edit mode on, one right, delete before the caret, edit mode off: the leading 'N' is
        // gone.
        Phone.keys(-10, -4, -7, -10);
        Phone.menu("File", "Save");
        assertEquals("Saved", Phone.labels().get(0));
        Phone.keys(-5);
        // Saving writes the bytes back with their line ends intact.
        assertEquals("otes file\r\nsecond line\r\n", Phone.read(Phone.file("notes.txt")));

        Phone.menu("File", "Save as");
        // Save as offers the current file name.
        assertEquals("notes.txt", ((javax.microedition.lcdui.TextBox) Phone.get(browser(), "inputBox")).getString());
        // Moves down to zeta and enters it, so the new file is made there.
        Phone.keys(-2, -5);
        browserMenu("New file");
        Phone.ok(browser(), "copy.txt");
        assertEquals("Saved", Phone.labels().get(0));
        Phone.keys(-5);
        assertEquals("otes file\r\nsecond line\r\n", Phone.read(Phone.file("zeta/copy.txt")));

        Phone.menu("File", "Save as");
        browserMenu("New file");
        Phone.ok(browser(), "z.txt");
        // With the labels joined, the dialog's title runs into its question, which names the full
        // target URL.
        assertTrue(String.join("", Phone.labels()).contains("Save here?Save to file:///c/zeta/z.txt?"));
        // Yes to overwrite, then -5 closes the Saved message.
        Phone.keys(-3, -3, -5, -5);
        assertEquals("otes file\r\nsecond line\r\n", Phone.read(Phone.file("zeta/z.txt")));

        Phone.menu("File", "Save as");
        browserMenu("New file");
        Phone.ok(browser(), new String());
        assertEquals("an empty name asks nothing", Arrays.asList("copy.txt", "z.txt", "c/zeta/", "Menu", "Cancel"),
            Phone.labels());
        // The order of list() is not fixed, so the names are sorted before comparing.
        String[] names = Phone.file("zeta").list();
        Arrays.sort(names);
        assertEquals("and changes nothing on disk", Arrays.asList("copy.txt", "z.txt"), Arrays.asList(names));
        assertEquals("saving closes its files", 0, Phone.openFiles());
    }

    @Test
    public void passwordEncryptsOnSaveAndOpensWithTheSameKey() throws Exception {
        openNotes();
        Phone.menu("File", "Password");
        assertEquals("Enter password", Phone.current().getTitle());
        Phone.ok(EditorCanvas.instance, "secret");
        Phone.menu("File", "Save");
        assertEquals("Encrypt?", Phone.labels().get(0));
        // Yes to encrypt, then -5 past the Saved message.
        Phone.keys(-3, -3, -5, -5);
        String disk = Phone.read(Phone.file("notes.txt"));
        // The cipher turns each byte into exactly one byte, so the length stays 25 while the
        // content changes.
        assertEquals(NOTES.length(), disk.length());
        assertNotEquals(NOTES, disk);
        // The key stays set, so reopening deciphers the file back to plain text.
        openNotes();
        assertEquals("Notes file", first());

        Phone.menu("File", "Save");
        // -3 -5 answers No, then -5 dismisses the Saved message.
        Phone.keys(-3, -5, -5);
        assertEquals("No saves it plain", NOTES, Phone.read(Phone.file("notes.txt")));
    }

    @Test
    public void newAsksToSaveAModifiedDocument() throws Exception {
        openNotes();
        // The same edit as in the save test, which leaves the document modified.
        Phone.keys(-10, -4, -7, -10);
        Phone.menu("File", "New");
        assertEquals("Save changes?", Phone.labels().get(0));
        // -5 answers Cancel, keeping the edited document open.
        Phone.keys(-5);
        assertEquals("cancel stays", "otes file", first());
        Phone.menu("File", "New");
        Phone.keys(-3, -5);
        assertEquals("no drops the changes", Arrays.asList(" "), Phone.rows());
        assertEquals(NOTES, Phone.read(Phone.file("notes.txt")));

        openNotes();
        Phone.keys(-10, -4, -7, -10);
        Phone.menu("File", "New");
        // Yes writes notes.txt before the new empty document opens.
        Phone.keys(-3, -3, -5);
        assertEquals("yes saves first", "Saved", Phone.labels().get(0));
        Phone.keys(-5);
        assertEquals(Arrays.asList(" "), Phone.rows());
        assertEquals("otes file\r\nsecond line\r\n", Phone.read(Phone.file("notes.txt")));
    }

    @Test
    public void defaultTextOpensFromTheRootMenu() throws Exception {
        Phone.menu("Default text");
        // Key '0' on the default text shows its details: no file, the name Default and size 0.
        Phone.keys(48);
        assertTrue(Phone.labels().containsAll(Arrays.asList("File: (default)", "Name: Default", "Size: 0")));
    }

    @Test
    public void documentsListSwitchesShowsInfoAndCloses() throws Exception {
        openNotes();
        Phone.menu("File", "Bundled");
        Phone.keys(-5);
        Phone.menu("File", "Documents");
        // Every open document, the untitled one first, in the order they were opened.
        assertEquals(Arrays.asList("Untitled", "notes.txt", "Keys"), Phone.labels().subList(0, 3));
        // -1 moves up from Keys to notes.txt, and '0' shows its info.
        Phone.keys(-1, 48);
        assertTrue(Phone.labels().containsAll(Arrays.asList("Path: file:///c/", "File: notes.txt", "Name: notes.txt")));
        // The first -5 closes the info and the second switches to notes.txt.
        Phone.keys(-5, -5);
        assertEquals("Notes file", first());
        Phone.menu("File", "Documents");
        // -8 closes the selected notes.txt and removes it from the list.
        Phone.keys(-8);
        assertEquals(Arrays.asList("Untitled", "Keys", "Documents"), Phone.labels().subList(0, 3));
        Phone.keys(-7);
        assertEquals("Reading", first());
    }

    @Test
    public void exitAsksToSaveAndTheNextStartRestores() throws Exception {
        Phone.menu("File", "Bundled");
        // Keys, the first bundled document, is docs/0.txt; the keys after it move through the text
        // and then change it.
        Phone.keys(-5, 56, 56, -10, -4, -7, -10);
        Phone.menu("Exit");
        assertEquals("Save changes?", Phone.labels().get(0));
        // No exits without saving, yet the document and its place are kept for the next start.
        Phone.keys(-3, -5);
        Phone.launch();
        assertEquals("restored at its line", "line", first());
        // str(137) is "doc.file", the record store key that holds the last document's file.
        assertEquals("docs/0.txt", MainMidlet.getValueDefault(AppUtil.str(137), null));
    }

    @Test
    public void pauseAndResumeKeepTheDocument() throws Exception {
        openNotes();
        Phone.keys(56);
        List<String> before = Phone.rows();
        // Calls the MIDlet's lifecycle methods the way the emulator's host would on pause and
        // resume.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.sync();
        assertEquals(EditorCanvas.instance, Phone.current());
        assertEquals(before, Phone.rows());
    }
}
