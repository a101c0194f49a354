/*
 * Drives the running editor through Phone with raw key codes and menu labels, then checks what it
 * painted. Text rows are read from glyphs, marked returns highlighted glyphs, and labels returns
 * device-font strings. Each test starts from Phone.fresh, so the record store and file system are
 * empty. openSample loads the bundled Sample document, whose first row is "A short sample
 * document.". Digit keys are sent as character codes: 48 for '0' to 57 for '9', 35 for '#' and 42
 * for '*'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6-11 and 26: typing, the character grid, hex entry, the clipboard, undo, find, memory. */
public class EditingTest {
    @Before
    public void fresh() throws Exception {
        Phone.fresh();
    }

    static String firstRow() throws Exception {
        return Phone.rows().get(0);
    }

    static void openSample() throws Exception {
        Phone.menu("File", "Bundled");
        // -2 moves the list from Keys down to Sample and -5 opens it.
        Phone.keys(-2, -5);
    }

    @Test
    public void multiTapTypesInEachKeySetAndDeletes() throws Exception {
        Phone.keys(-10);
        assertTrue(Phone.labels().contains("Abc"));
        // Key 52 is '4' ("GHI4"): two presses give 'H' and three give 'I', typed lower-case after
        // the first letter; Phone.type commits each with -4.
        Phone.type(52, 2);
        Phone.type(52, 3);
        assertEquals("sentence case: upper, then lower", "Hi ", firstRow());
        Phone.keys(35);
        assertTrue("# switches case", Phone.labels().contains("ABC"));
        Phone.type(50, 1);
        Phone.hold(35);
        assertTrue("held # switches the input mode", Phone.labels().contains("\u0410\u0411\u0412"));
        Phone.type(50, 1);
        Phone.hold(35);
        assertTrue(Phone.labels().contains("123"));
        Phone.type(50, 1);
        Phone.hold(35);
        assertTrue(Phone.labels().contains("Hex"));
        // In hex mode key 51 ('3') cycles through "3DEF", so two presses give 'D'.
        Phone.type(51, 2);
        Phone.hold(35);
        Phone.type(48, 1);
        assertEquals("HiA\u00c02D  ", firstRow());
        // Key 0's second character is the down arrow, which the editor turns into a line break,
        // leaving two rows.
        Phone.type(48, 2);
        assertEquals("0 0 is a new line", java.util.Arrays.asList("HiA\u00c02D ", " "), Phone.rows());

        // The two left moves between the deletes place the caret after '2', so the second delete
        // removes it.
        Phone.keys(-7, -3, -3, -7);
        assertEquals("-7 deletes before the caret", "HiA\u00c0D  ", firstRow());
        Phone.menu("Edit", "Overwrite");
        // Key 54 ('6', "MNO6") pressed twice gives 'N', lower-case here, which takes the place of
        // 'D'.
        Phone.type(54, 2);
        assertEquals("overwrite replaces the character under the caret", "HiA\u00c0n  ", firstRow());
    }

    @Test
    public void characterGridPutsThePickedCode() throws Exception {
        // Two presses of '*' in edit mode open the character grid, headed by the 16 hex digits.
        Phone.keys(-10, 42, 42);
        assertTrue(Phone.rows().toString().contains("0123456789ABCDEF"));
        Phone.keys(-2, -2, -2, -2, -4, -5);
        // Four downs and one right land on row 4, column 1, which is code 4 * 16 + 1 = 0x41, 'A'.
        assertEquals("row 4, column 1", "A ", firstRow());
    }

    @Test
    public void hexEntryMakesOneByteOfTwoDigits() throws Exception {
        openSample();
        Phone.keys(53, 53, -10, 42, 42);
        assertTrue(Phone.labels().contains("Hex"));
        // Each pair of hex digits makes one byte: '4' then '1' give 0x41. Key 2 pressed twice
        // ("2ABC") gives 'A', then '2', making 0xA2.
        Phone.type(52, 1);
        Phone.type(49, 1);
        Phone.type(50, 2);
        Phone.type(50, 1);
        // The row shows the first eight bytes as hex, 41 A2 followed by the sample's 41 20 73 68
        // 6F 72, and then the same bytes as glyphs.
        assertEquals("41A2 4120 7368 6F72 A\u00a2A shor", firstRow());
    }

    @Test
    public void selectionCopiesCutsAndReplacesAndTheClipboardIsEditable() throws Exception {
        openSample();
        // Two rights put the caret on 's'; -5 starts the mark, and five more rights plus -5 end it
        // after "short".
        Phone.keys(-10, -4, -4, -5, -4, -4, -4, -4, -4, -5);
        assertEquals("short", Phone.marked());
        assertTrue(Phone.labels().containsAll(java.util.Arrays.asList("Paste", "Copy", "Cut")));
        Phone.keys(-5);
        // The second mark covers "sample", and -6 puts the clipboard's "short" in its place.
        Phone.keys(-4, -5, -4, -4, -4, -4, -4, -4, -5, -6);
        assertEquals("replaced with the clipboard", "A short short document.", firstRow());

        Phone.menu("Edit", "Clipboard");
        assertEquals("short", ((javax.microedition.lcdui.TextBox) Phone.current()).getString());
        // The box is edited in escaped form, so this text pastes as a, a tab, b and one backslash.
        Phone.ok(EditorCanvas.instance, "a\\tb\\\\");
        Phone.menu("Edit", "Paste");
        assertEquals("escapes read back: a tab and a backslash", "A short shorta  b\\ document.", firstRow());

        // Marks back over b and the backslash and cuts them with -7, which also puts them on the
        // clipboard.
        Phone.keys(-5, -3, -3, -5, -7);
        assertEquals("A short shorta   document.", firstRow());
        Phone.menu("Edit", "Clipboard");
        // The box shows the clipboard through formatOutput, so its single backslash appears
        // doubled.
        assertEquals("b\\\\", ((javax.microedition.lcdui.TextBox) Phone.current()).getString());
    }

    @Test
    public void undoRestoresTheTextBeforeTheLastChange() throws Exception {
        openSample();
        // -7 deletes the space before the caret, which is the change Undo reverts.
        Phone.keys(-10, -4, -4, -7);
        assertEquals("Ashort sample document.", firstRow());
        Phone.menu("Edit", "Undo");
        assertEquals("A short sample document.", firstRow());
    }

    @Test
    public void findWithEachOptionAndFindNext() throws Exception {
        openSample();
        // The second item of the find form holds the options: index 0 match case, 1 from cursor
        // and 2 hex bytes. The test sets them directly between searches.
        Form form = (Form) Phone.get(EditorCanvas.instance, "findForm");
        ChoiceGroup options = (ChoiceGroup) form.get(1);
        Phone.menu("Edit", "Find");
        // Without match case, "LINE" finds the lower-case "line".
        Phone.ok(EditorCanvas.instance, "LINE");
        assertEquals("line", Phone.marked());
        // Key 51 ('3') finds the next match, which starts at character 78.
        Phone.keys(51);
        assertEquals("line", Phone.marked());
        assertEquals(78, ((Integer) Phone.get(EditorCanvas.instance, "matchStart")).intValue());
        // Past the last match the search reports nothing, and -5 closes that dialog.
        Phone.keys(51, 51);
        List<String> dialog = Phone.labels();
        assertEquals("Search", dialog.get(0));
        assertEquals("Search found nothing", dialog.get(1));
        Phone.keys(-5);

        options.setSelectedIndex(0, true);
        Phone.menu("Edit", "Find");
        Phone.ok(EditorCanvas.instance, "line");
        assertEquals("case sensitive", "line", Phone.marked());
        Phone.menu("Edit", "Find");
        Phone.ok(EditorCanvas.instance, "A short");
        assertEquals("A short", Phone.marked());
        Phone.menu("Edit", "Find");
        Phone.ok(EditorCanvas.instance, "a SHORT");
        assertEquals("Search found nothing", Phone.labels().get(1));
        Phone.keys(-5);

        options.setSelectedIndex(0, false);
        options.setSelectedIndex(2, true);
        Phone.menu("Edit", "Find");
        // Matches the bytes 74 61 62, "tab", even though the query's last group holds a non-hex
        // letter.
        Phone.ok(EditorCanvas.instance, "74 61 6g2");
        assertEquals("hex bytes", "tab", Phone.marked());

        options.setSelectedIndex(2, false);
        options.setSelectedIndex(1, true);
        // The three downs move the caret past the first match, so the from-cursor search lands on
        // the one at 78.
        Phone.keys(-10, -2, -2, -2);
        Phone.menu("Edit", "Find");
        Phone.ok(EditorCanvas.instance, "line");
        assertEquals("from the cursor", 78, ((Integer) Phone.get(EditorCanvas.instance, "matchStart")).intValue());

        options.setSelectedIndex(1, false);
        Phone.menu("Edit", "Clipboard");
        // In "ababc" the attempt at 0 fails on its third character; the match found starts at 2,
        // inside that attempt.
        Phone.ok(EditorCanvas.instance, "ababc");
        Phone.menu("Edit", "Paste");
        Phone.menu("Edit", "Find");
        Phone.ok(EditorCanvas.instance, "abc");
        assertEquals("a match that begins inside a failed one", "abc", Phone.marked());
    }

    @Test
    public void rightSoftKeyOutsideEditModeFreesMemory() throws Exception {
        // A large array that is then dropped gives the collector something to free, so the count
        // shown after "Freed: " is above zero.
        byte[] garbage = new byte[20000000];
        garbage[0] = 1;
        garbage = null;
        Phone.keys(-7, -10);
        String status = Phone.labels().get(1);
        // Seven is the length of "Freed: "; the rest of the label is parsed as the number.
        int freed = Integer.parseInt(status.substring(status.indexOf("Freed: ") + 7));
        assertTrue(status, freed > 0);
    }
}
