/*
 * Boots MainMidlet inside MicroEmulator's headless runner in a private folder and steers it
 * through the emulator's own Display. Key codes go to keyPressed and keyReleased, commands go to
 * commandAction, and sync waits on the event thread after each step. The editor's off-screen image
 * is swapped for a Screen that records every drawString and every glyph taken from a 16-wide font
 * sheet. rows, marked and labels can then read the text back after a fresh paint. Private fields
 * are reached by reflection. start or fresh must run before anything else, since every other
 * method goes through the running MIDlet.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MainMidlet in MicroEmulator's headless phone, as a user would: keys go through the
 * emulator's event queue, and what the editor draws is read back from its screen.
 */
class Phone {
    static File home;
    static Screen screen;

    /** Starts the MIDlet with a fresh phone folder (record store and file system). */
    static void start() throws Exception {
        // nanoTime keeps each run in its own folder under target/phones.
        home = new File("target/phones/" + System.nanoTime()).getAbsoluteFile();
        home.mkdirs();
        launch();
    }

    /** Closes the MIDlet as the host would and starts it again on an empty record store. */
    static void fresh() throws Exception {
        if (home == null) {
            start();
            return;
        }
        // The running MIDlet is closed before its record store file and the file-system root are
        // deleted, so the new one starts on empty state.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        new File(home, ".microemulator/suite-null/editor.rs").delete();
        delete(file(""));
        file("").mkdirs();
        launch();
    }

    static void delete(File f) {
        File[] inner = f.listFiles();
        for (int i = 0; inner != null && i < inner.length; i++) delete(inner[i]);
        f.delete();
    }

    /** A file in the phone's first file-system root. */
    static File file(String name) {
        // Root c below the emulator folder in home, which launch makes user.home.
        return new File(home, ".microemulator/filesystem/c/" + name);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        // ISO-8859-1 writes each char as one byte, and read turns each byte back into one char.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /** Starts the MIDlet again in the same phone folder. */
    static void launch() throws Exception {
        // MicroEmulator places its record store and file system below user.home, so this ties both
        // to home.
        System.setProperty("user.home", home.getPath());
        // Cleared so the wait below ends only once the new MIDlet has made its own instance.
        EditorCanvas.instance = null;
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--appclassloader", "system", "MainMidlet"});
        // Polls up to 200 times at 50 ms, ten seconds in all, for the editor to become the current
        // screen.
        for (int i = 0; i < 200 && current() != EditorCanvas.instance; i++) Thread.sleep(50);
        if (EditorCanvas.instance == null) throw new IllegalStateException("editor did not start");
        screen = new Screen(AppUtil.screenWidth, AppUtil.screenHeight);
        set(EditorCanvas.instance, "offscreenImage", screen);
        sync();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** Presses and releases each key in turn. */
    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            DisplayAccess d = display();
            d.keyPressed(codes[i]);
            d.keyReleased(codes[i]);
            sync();
        }
    }

    /** Holds a key down long enough to repeat. */
    static void hold(int code) throws Exception {
        display().keyPressed(code);
        display().keyRepeated(code);
        display().keyReleased(code);
        sync();
    }

    /** Waits until the event queue has run what was put on it so far. */
    static void sync() throws Exception {
        // Runs twice: the first task runs after the queued events, and the second after anything
        // those events queued in turn.
        onEventThread(null);
        onEventThread(null);
    }

    /** Runs the task on the phone's event thread, after what is queued, and waits for it. */
    static void onEventThread(final Runnable task) throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        DisplayAccess access = display();
        if (access == null) return; // a key ended the MIDlet
        Display d = access.getDisplay();
        // done is held from queueing until the wait, so the task cannot notify before the wait
        // starts. ran stops a wait after the task has already finished, and the wait gives up
        // after 5 s.
        synchronized (done) {
            d.callSerially(new Runnable() {
                public void run() {
                    if (task != null) task.run();
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            if (!ran[0]) done.wait(5000);
        }
    }

    /** Paints the current screen and returns what the phone shows, pixel by pixel. */
    static int[] pixels() throws Exception {
        // rows, marked and labels call this first, so screen's record comes from a fresh paint.
        final Image img = Image.createImage(AppUtil.screenWidth, AppUtil.screenHeight);
        onEventThread(new Runnable() {
            public void run() {
                display().paint(img.getGraphics());
            }
        });
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Paints the editor and returns its text rows as drawn from the bitmap font. */
    static List<String> rows() throws Exception {
        pixels();
        return screen.rows();
    }

    /** Paints the editor and returns the characters it draws highlighted (found or selected). */
    static String marked() throws Exception {
        pixels();
        Image[] glyphs = (Image[]) get(EditorCanvas.instance, "glyphImages");
        StringBuffer sb = new StringBuffer();
        // Glyph ops carry their source image in op[3]; highlighted text is drawn from the last
        // glyph image, so its characters are collected in drawing order.
        for (Object[] op : screen.ops) if (op.length > 3 && op[3] == glyphs[glyphs.length - 1]) sb.append(op[0]);
        return sb.toString();
    }

    /** Presses a digit key the given number of times and lets the editor take the character. */
    static void type(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) keys(code);
        // -4 moves the caret right, which ends the multi-tap cycle and keeps the character.
        keys(-4);
    }

    /** Paints the editor and returns every label it draws with the device font. */
    static List<String> labels() throws Exception {
        pixels();
        List<String> out = new ArrayList<String>();
        // Only drawString ops hold a String; glyph ops hold a Character.
        for (Object[] op : screen.ops) if (op[0] instanceof String) out.add((String) op[0]);
        return out;
    }

    /** Opens the editor's menu with the left soft key and chooses the items by their labels. */
    static void menu(String... path) throws Exception {
        menuOf(get(EditorCanvas.instance, "menu"), path);
    }

    /** Opens the menu of a list screen and chooses the items by their labels. */
    static void menuOf(Object renderer, String... path) throws Exception {
        // Finds the raw key that means down under the current rotation, stepping from index 2
        // until keyMap gives -2. For rotation 1, index 2 holds -4 and index 3 holds -2, so down is
        // -3.
        int[] turned = AppUtil.keyMap[((Integer) get(EditorCanvas.instance, "rotation")).intValue()];
        int down = -2;
        while (turned[-down] != -2) down--;
        // -6 opens the menu. Each label is sought with at most 20 downs, and -5 chooses whatever
        // is current even if the label never came up.
        keys(-6);
        for (int i = 0; i < path.length; i++) {
            for (int n = 0; n < 20 && !path[i].equals(((TreeNode) get(renderer, "current")).label); n++) {
                keys(down);
            }
            keys(-5);
        }
    }

    /** Fills the fields of the current text box or form and presses the OK command of its owner. */
    static void ok(Object owner, String... values) throws Exception {
        Displayable d = current();
        for (int i = 0; i < values.length; i++) {
            // A text box has one field, so each value overwrites the last; a form gets value i in
            // item i.
            if (d instanceof javax.microedition.lcdui.TextBox) ((javax.microedition.lcdui.TextBox) d).setString(values[i]);
            else ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) d).get(i)).setString(values[i]);
        }
        // RecordListScreen names its confirm command saveCommand, while other owners use
        // okCommand.
        command(owner, owner instanceof RecordListScreen ? "saveCommand" : "okCommand");
    }

    /** Presses one of the owner's commands on the current screen. */
    static void command(Object owner, String name) throws Exception {
        display().commandAction((javax.microedition.lcdui.Command) get(owner, name), current());
        sync();
    }

    /** File connections that the MIDlet has opened and not closed, as MicroEmulator counts them. */
    static int openFiles() throws Exception {
        // Reflects into MicroEmulator's file connection implementation for its list of open
        // connections.
        return ((List<?>) get(org.microemu.microedition.ImplFactory.getCGFImplementation("file:///"), "openConnection")).size();
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields cannot be
        // reached this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The editor's off-screen buffer, recording the strings and glyphs drawn into it. */
    static class Screen extends J2SEMutableImage {
        final List<Object[]> ops = new ArrayList<Object[]>();

        Screen(int w, int h) {
            // Square and sized by the longer side, so the buffer fits either orientation.
            super(Math.max(w, h), Math.max(w, h));
        }

        public Graphics getGraphics() {
            // Every new Graphics clears the record, so ops hold only what was drawn since the last
            // getGraphics call.
            ops.clear();
            return new J2SEDisplayGraphics(((J2SEDisplayGraphics) super.getGraphics()).getGraphics(), this) {
                public void drawString(String s, int x, int y, int anchor) {
                    // Stores the label with its translated position; labels reads only the string.
                    ops.add(new Object[] {s, new Integer(x + getTranslateX()), new Integer(y + getTranslateY())});
                    super.drawString(s, x, y, anchor);
                }

                public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                    // A source 16 glyphs wide is taken as the font sheet, and the code is row * 16
                    // + column. With 6x8 glyphs, a region at sx 6, sy 32 is 4 * 16 + 1 = 65, 'A'.
                    // The position is stored as a cell column and row.
                    if (src.getWidth() == w * 16 && w > 0) {
                        char c = (char) (sy / h * 16 + sx / w);
                        ops.add(new Object[] {new Character(c), new Integer(x / w), new Integer(y / h), src});
                    }
                    super.drawRegion(src, sx, sy, w, h, t, x, y, a);
                }
            };
        }

        /** Glyph rows of the last paint, each a string of the characters drawn in it. */
        List<String> rows() {
            List<StringBuffer> rows = new ArrayList<StringBuffer>();
            for (Object[] op : ops) {
                if (!(op[0] instanceof Character)) continue;
                int x = ((Integer) op[1]).intValue();
                int y = ((Integer) op[2]).intValue();
                while (rows.size() <= y) rows.add(new StringBuffer());
                StringBuffer row = rows.get(y);
                while (row.length() <= x) row.append(' ');
                row.setCharAt(x, ((Character) op[0]).charValue());
            }
            List<String> out = new ArrayList<String>();
            for (StringBuffer row : rows) out.add(row.toString());
            return out;
        }
    }
}
