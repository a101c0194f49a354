/*
 * Holds the editor's shared static state and the small helpers its screens call directly. str(n)
 * looks up a fixed string table by position, so str(137) gives "doc.file". The font fields derive
 * line heights from one monospace font, and keyChars and keyMap turn key presses into characters
 * and rotated directions. A byte stream cipher is keyed by setKey and then fed one byte at a time
 * through cipher. Its permutation and two indices are shared state, so every byte of a file must
 * pass through cipher in order after a single setKey or reset. The text helpers convert between
 * escaped input, one-byte-per-char strings and UTF-8.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Shared state of the editor's screens: the string table, the font and its measures, the view
 * size, the palette, the key tables and the password cipher.
 */
class AppUtil {
    static final String empty = "";
    static final String separator = " ";

    /**
     * Entries are reached only by position through str, so inserting or removing one shifts every
     * later index; entries may repeat, such as "New" at 87 and 99.
     */
    private static final String[] table = {
        empty, "Colours", "Select", "Cancel", empty,
        "Background", "Text", "Bar", "Bar text", "Selection", "Selected text", "Found background", "Found text", "Caret",
        "/icons.png", "Menu", "Documents", "Details", "Path: ", "File: ", "Name: ", "Modified: ", "Encrypted: ", "Size: ",
        "Open", "Remove", "Info", "txt",
        "png", "jpg", "jpeg", "gif", "bmp",
        "mp3", "wav", "mid", "amr", "aac",
        "3gp", "mp4", "avi", "mpg", "wmv",
        "jar", "jad", "zip", "rar", "gz", "7z",
        "Fonts", "Rename", "font", "Document info", "Preview", "OK", "0", ".fnt", "GMT",
        "Search", "found nothing", "Enter password", "Go to %", "Copy", "Yes", "No", "Cut", "editor",
        "Lines: ", "Position %: ", "Freed: ", "file:///", "Pos: ", "Delete file?", "Files", "docs/",
        "Rename failed", "File ", " already exists", "New file", "Create failed", "Save here?", "Save to ", "?",
        "File name", "Folder name", "Folder ", ".txt", "New", "File", "Folder", "docs/names.txt",
        "1", "3", "7", "9", empty, "#", "Call", "-50",
        "New", "Bundled", "Documents", "Save", "Save as", "Password", "Edit", "Edit mode", "Overwrite",
        "Find", "next", "Clipboard", "Paste", "Undo", "View", "View mode",
        "Wrapped", "Unwrapped", "Hex", "Grid", "Rotate", "0\u00b0", "90\u00b0", "180\u00b0", "270\u00b0",
        "Go to", "Percent", "Start", "End", "Settings", "Colours", "Fonts", "Screen size", "Default text", "Exit",
        "Abc\u0410\u0431\u0432abc\u0430\u0431\u0432ABC\u0410\u0411\u0412123Hex",
        "Row: ", "doc.path", "doc.file", "doc.name", "Time: ", "Memory: ", "view.width", "view.height",
        "colour.0", "colour.1", "colour.2", "colour.3", "colour.4", "colour.5", "colour.6", "colour.7", "colour.8",
        "top", "caret", "encrypted", "Untitled", "Match case", "From cursor", "Hex bytes", "folder",
        "Encrypt?", "Save ", " encrypted?", "Saved", "Save failed", "(default)", "#bundled", "Save changes?",
        "#file", "Default", "#close", "#exit", "#new", "C", empty, "Col: ", "false", "true", "Chr: ", "Options"
    };

    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of one text line in pixels; barHeight adds two pixels to it.
     */
    static int unit = font.getHeight();
    static int barHeight = unit + 2;
    /**
     * Zero until assigned; Phone builds its capture image from screenWidth and screenHeight after
     * launch.
     */
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static int viewHeight;
    static int textHeight;

    static int colorBackground;
    static int colorText;
    static int colorBar;
    static int colorBarText;
    static int colorAccent;
    static int colorAccentText;
    static int colorHighlight;
    static int colorHighlightText;
    static int colorCursor;

    // always false: a set flag only bends the loops that read it
    static boolean inverted;
    static boolean active;
    static int freedMemory;
    static char[] defaultText = new char[1];

    // filled by MainMidlet.startApp from its resources
    static String[] names;
    static int count;
    static char[] chars;

    /**
     * What a pressed key means with the screen turned, one row per rotation: [1]-[4] the arrows
     * -1 to -4, [5]-[13] the keys '1' to '9', [14] and [15] the raw keys that move the caret left
     * and right.
     */
    static final int[][] keyMap = {
        {0, -1, -2, -3, -4, 49, 50, 51, 52, 53, 54, 55, 56, 57, -3, -4},
        {0, -3, -4, -2, -1, 55, 52, 49, 56, 53, 50, 57, 54, 51, -1, -2},
        {0, -2, -1, -4, -3, 57, 56, 55, 54, 53, 52, 51, 50, 49, -4, -3},
        {0, -4, -3, -1, -2, 51, 54, 57, 50, 53, 56, 49, 52, 55, -2, -1}
    };

    /**
     * Multi-tap characters of keys 0-9: 0 and 1 upper- and lower-case Latin, 2 and 3 the Cyrillic
     * letters as the byte codes of Windows-1251, 4 and 5 the same letters as shown, 6 digits and
     * 7 hex digits.
     */
    static final String[][] keyChars = new String[8][10];

    static {
        // Digit key k maps to latin[k]: key 0 holds space, a down arrow, a not sign and 0, and key
        // 1 holds the punctuation.
        String[] latin = {" \u2193\u00ac0", ".,?!'\"-:;()@/1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        for (int k = 0; k < 10; k++) {
            keyChars[0][k] = latin[k];
            keyChars[1][k] = latin[k].toLowerCase();
            // empty + k turns the int into its decimal digit, so sets 6 and 7 start with one
            // character per key.
            keyChars[6][k] = empty + k;
            keyChars[7][k] = empty + k;
            for (int set = 2; set < 6; set++) {
                // Keys 0 and 1 share their Latin symbols with all four Cyrillic sets; keys 2-9
                // start empty and get their letters below.
                keyChars[set][k] = k < 2 ? latin[k] : empty;
            }
            // Each of keys 2-9 gets four consecutive letter numbers: key 2 takes 0-3 and key 9
            // takes 28-31. The 32 letters therefore fill 0xC0-0xDF in set 2, 0xE0-0xFF in set 3,
            // 0x410-0x42F in set 4 and 0x430-0x44F in set 5.
            for (int c = 0; k >= 2 && c < 4; c++) {
                int letter = (k - 2) * 4 + c;
                keyChars[2][k] += (char) (0xC0 + letter);
                keyChars[3][k] += (char) (0xE0 + letter);
                keyChars[4][k] += (char) (0x410 + letter);
                keyChars[5][k] += (char) (0x430 + letter);
            }
            for (int set = 2; k >= 2 && set < 6; set++) {
                // Appending the int adds its digit, so keyChars[2][2] ends as the four codes
                // 0xC0-0xC3 followed by '2'.
                keyChars[set][k] += k;
            }
        }
        // Only keys 2 and 3 of the hex set carry letters, placed after their own digit: three
        // presses of key 3 type 'E'.
        keyChars[7][2] = "2ABC";
        keyChars[7][3] = "3DEF";
    }

    /**
     * Id of the last trace or checkpoint call; logError prints it to show where an exception
     * happened.
     */
    private static int lastTrace;
    private static String key = empty;
    /**
     * Cipher state: a permutation of 0-255 plus two running indices, all rebuilt from key by
     * reset.
     */
    private static int[] box = new int[256];
    private static int boxI;
    private static int boxJ;

    static String str(int n) {
        return table[n];
    }

    static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    static int charWidth(char c) {
        return font.charWidth(c);
    }

    static void trace(int id) {
        lastTrace = id;
    }

    static void checkpoint(int id) {
        trace(id);
    }

    /**
     * Writes only to standard error and does not rethrow, so the caller carries on.
     */
    static void logError(int code, Exception e) {
        System.err.println("error " + code + " after " + lastTrace + ": " + e);
    }

    static void init() {
        active = true;
    }

    /** Keys the byte stream cipher; an empty key lets bytes pass unchanged. */
    static void setKey(String k) {
        // Changing the key always restarts the stream, so the next file begins at the first stream
        // byte.
        key = k;
        reset();
    }

    static void setSource(String s) {
        setKey(s);
    }

    /** Restarts the cipher's stream from its key. */
    static void reset() {
        // Zeroing both indices and rebuilding the permutation makes the stream repeat exactly,
        // which is what lets one pass decipher what another enciphered.
        boxI = 0;
        boxJ = 0;
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        // Mixes the key into the permutation, cycling through its characters: with a 6-char key,
        // position 7 uses key char 1. Whole char values are added and then masked to 8 bits. The
        // length test skips the mixing for an empty key, which leaves the identity permutation.
        for (int i = 0, j = 0; i < 256 && key.length() > 0; i++) {
            j = (j + box[i] + key.charAt(i % key.length())) & 255;
            swap(i, j);
        }
    }

    private static void swap(int i, int j) {
        int t = box[i];
        box[i] = box[j];
        box[j] = t;
    }

    /** The next byte of the stream, enciphered or deciphered alike. */
    static int cipher(int b) {
        // With no key the byte comes back exactly as given, unmasked, and the stream state does
        // not move.
        if (key.length() == 0) {
            return b;
        }
        // Every call advances both indices and swaps, so one byte value enciphers differently at
        // each position. XOR with the stream byte means running the same stream twice gives the
        // input back.
        boxI = (boxI + 1) & 255;
        boxJ = (boxJ + box[boxI]) & 255;
        swap(boxI, boxJ);
        return (b ^ box[(box[boxI] + box[boxJ]) & 255]) & 255;
    }

    /** The text of a resource, one char a byte; empty when there is none. */
    static String loadText(String name) {
        StringBuffer sb = new StringBuffer();
        try {
            // A missing resource gives null, so read throws, the error is logged under code 40 and
            // the empty buffer is returned. A failure partway through returns the bytes read so
            // far.
            InputStream in = AppUtil.class.getResourceAsStream(name);
            for (int b = in.read(); b != -1; b = in.read()) {
                // Each byte 0-255 becomes the char of the same value, which is the form
                // decodeString expects.
                sb.append((char) b);
            }
            in.close();
        } catch (Exception e) {
            logError(40, e);
        }
        return sb.toString();
    }

    /** Turns UTF-8 bytes held one per char into a String. */
    static String decodeString(String s) {
        if (s.length() == 0) {
            return empty;
        }
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits of each char, so chars above 255 lose their high
            // byte.
            bytes[i] = (byte) s.charAt(i);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // If the UTF-8 conversion throws, the one-byte-per-char input is returned unchanged.
            return s;
        }
    }

    /** Backslash escapes typed in a text box to the characters they stand for. */
    static String parseInput(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape needs a following character, so a lone trailing backslash is kept. Only n,
            // r, t and backslash are escapes, so backslash-x stays as two characters.
            if (c == '\\' && i + 1 < s.length()) {
                int e = "nrt\\".indexOf(s.charAt(i + 1));
                if (e >= 0) {
                    c = "\n\r\t\\".charAt(e);
                    // Steps over the escape letter, so the typed text a\tb\\ becomes a, a tab, b
                    // and one backslash.
                    i++;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The characters that parseInput reads back, written as escapes. */
    static String formatOutput(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Inverse of parseInput: a tab becomes backslash-t and a backslash doubles, so
            // parseInput(formatOutput(s)) gives s back.
            int e = "\n\r\t\\".indexOf(s.charAt(i));
            if (e >= 0) {
                sb.append('\\').append("nrt\\".charAt(e));
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** Lower case for Latin letters and for the upper-case Cyrillic byte codes. */
    static char foldCase(char c) {
        // Adding 32 moves 'A'-'Z' to 'a'-'z' and 0xC0-0xDF to 0xE0-0xFF, the same offset as
        // between keyChars sets 2 and 3. Every other char, including those of sets 4 and 5, is
        // left alone.
        if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDF)) {
            return (char) (c + 32);
        }
        return c;
    }

    static String toHex(int v) {
        // Masks to the low byte first, so -1 gives "FF" and 10 gives "A", padded to "0A".
        String s = Integer.toHexString(v & 255).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }

    static TreeNode[] growArray(TreeNode[] old, int length) {
        // length must be at least old.length or arraycopy throws; the extra slots start null.
        TreeNode[] grown = new TreeNode[length];
        System.arraycopy(old, 0, grown, 0, old.length);
        return grown;
    }
}
