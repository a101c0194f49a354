/*
 * Starts the MIDlet, reads a bundled resource of names and characters through AppUtil, and keeps
 * every setting in one string, data, saved as a single UTF record in a record store. startApp
 * decodes the resource, restores data from record 1 or starts it as a lone carriage return, then
 * shows an EditorCanvas. putValue and getValue edit and read data as carriage-return-led key=value
 * entries, whose key is an optional section joined to the parameter by AppUtil.separator.
 * saveRecords rebuilds the store from data. destroyApp saves the canvas settings and records
 * before exiting when unconditional, and otherwise asks the canvas to confirm closing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainMidlet extends MIDlet {
    static MainMidlet instance;
    static Display display;
    /**
     * Opened and closed around each load and save; set to null after a failure or after a save
     * that closes it.
     */
    private static RecordStore store;
    /**
     * Every entry starts with '\r', and data starts as "\r", so any key, the first included, is
     * found by searching for '\r' plus the key.
     */
    private static String data;
    private EditorCanvas canvas;
    /**
     * Holds the last serialized form of data, as read in startApp or written in saveRecords.
     */
    static byte[] recordBytes;

    public void startApp() {
        boolean inverted = AppUtil.inverted;
        // A resume after pauseApp keeps the loaded state; only the first start reads the resource,
        // the store and builds the canvas.
        if (paused) {
            paused = false;
            return;
        }
        AppUtil.trace(501);
        instance = this;
        display = Display.getDisplay(instance);
        // The stream holds AppUtil.count names first, then raw characters, each byte passed
        // through AppUtil.cipher.
        InputStream is = this.getClass().getResourceAsStream(strings[2]);
        String s = AppUtil.loadText(strings[1]);
        AppUtil.setSource(s);
        try {
            int i = 0;
            int m, n = 0;

            AppUtil.names = new String[AppUtil.count];
            String accum = AppUtil.empty;
            // Decoded values build up in accum until a decoded 1 ends a name, which is then stored
            // through AppUtil.decodeString into the next slot of names.
            for (i = is.read(); i != -1; i = is.read()) {
                m = AppUtil.cipher(i);
                // a decoded 1 ends a name
                if (m == 1) {
                    AppUtil.names[n] = AppUtil.decodeString(accum);
                    accum = AppUtil.empty;
                    n++;
                }
                if (m != 1 || inverted)
                    accum = accum + (char) m;
                // Stopping right after the last name leaves the rest of the stream for the
                // character loop.
                if (n == AppUtil.count) break;
            }
            // chars is sized by what available() reports for the remaining stream, and each later
            // byte fills one slot.
            AppUtil.chars = new char[is.available()];
            n = 0;
            for (i = is.read(); i != -1; i = is.read()) {
                m = AppUtil.cipher(i);
                AppUtil.chars[n++] = (char) m;
                if (inverted) break;
            }
            is.close();
            is = null;
        } catch (Exception e) {
            // A read failure is logged with code 5 and startup goes on with whatever names and
            // characters were filled.
            AppUtil.logError(5, e);
        }
        AppUtil.reset();
        try {
            // The store name from AppUtil.str(66) is the same one saveRecords deletes and
            // recreates.
            store = RecordStore.openRecordStore(AppUtil.str(66), true);
            // A next record ID of 1 means no record was ever added, so there is nothing to read.
            boolean fresh = store.getNextRecordID() == 1;
            if (fresh) {
                data = "\r";
            }
            if (!fresh || inverted) {
                // Settings live only in record 1, written as one writeUTF string.
                recordBytes = store.getRecord(1);
                if (recordBytes != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordBytes));
                    data = dis.readUTF();
                    dis.close();
                    dis = null;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On any store error the store is closed if possible, cleared, and data falls back to
            // "\r", an empty set of settings.
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                AppUtil.logError(6, ex);
            }
            store = null;
            data = "\r";
            AppUtil.logError(6, e);
        }
        canvas = new EditorCanvas(instance);
        Display.getDisplay(instance).setCurrent(canvas);
    }

    public void pauseApp() {
        // Only marks the pause, so the next startApp returns at once.
        paused = true;
        AppUtil.trace(502);
    }

    public void destroyApp(boolean unconditional) {
        AppUtil.trace(503);
        if (unconditional) {
            // Each of the canvas's three settings groups is saved before the records, so values
            // they put into data are included.
            canvas.saveSettings(0);
            canvas.saveSettings(1);
            canvas.saveSettings(2);
            saveRecords(true);
            instance.notifyDestroyed();
        } else {
            // A conditional destroy does not exit here; the canvas decides through its
            // confirmation.
            canvas.confirmClose(false);
        }
    }

    /**
     * Deletes and recreates the store so data lands again in record 1, the record startApp reads.
     * With close false the store stays open in store. Errors are logged with code 7 and leave
     * store null.
     */
    static void saveRecords(boolean close) {
        AppUtil.trace(504);
        try {
            if (RecordStore.listRecordStores().length > 0) RecordStore.deleteRecordStore(AppUtil.str(66));
            store = RecordStore.openRecordStore(AppUtil.str(66), true);
            if (store != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(data);
                recordBytes = baos.toByteArray();
                store.addRecord(recordBytes, 0, recordBytes.length);
                if (close) {
                    store.closeRecordStore();
                    store = null;
                }
            }
        } catch (Exception e) {
            AppUtil.logError(7, e);
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                AppUtil.logError(7, ex);
            }
            store = null;
        }
    }

    /**
     * Builds the key and replaces the value after its '=' up to the next '\r', or appends a new
     * entry. Example: on data "\r", putValue of empty section, "w", "5" appends "\rw=" giving
     * "\r\rw=5"; a later value "7" finds the key at 1, sets n to 4, finds no '\r', and yields
     * "\r\rw=7".
     */
    static void putValue(String section, String param, String value) {
        AppUtil.trace(505);
        String separator = AppUtil.separator;
        int n;
        String str;
        // section is compared by reference with AppUtil.empty; only that instance drops the
        // separator, so an equal but distinct empty string still gets one.
        if (section == AppUtil.empty) {
            str = '\r' + section + param + '=';
        } else {
            str = '\r' + section + separator + param + '=';
        }
        n = data.indexOf(str);
        if (n == -1)
            data = data + str + value;
        else {
            n = n + str.length();
            // A value runs to the next '\r' or to the end of data, so a value holding '\r' would
            // be cut there when read back.
            int m = data.indexOf("\r", n);
            if (m == -1) m = data.length();
            data = data.substring(0, n) + value + data.substring(m);
        }
    }

    static void putValueDefault(String param, String value) {
        putValue(AppUtil.empty, param, value);
    }

    /**
     * Builds the key as putValue does and returns the text between its '=' and the next '\r' or
     * the end; notfound comes back when the key is absent. Example: data "\r\rw=7" with param "w"
     * gives "7".
     */
    static String getValue(String section, String param, String notfound) {
        AppUtil.trace(506);
        String separator = AppUtil.separator;
        int n;
        String str;
        if (section == AppUtil.empty) {
            str = '\r' + section + param + '=';
        } else {
            str = '\r' + section + separator + param + '=';
        }
        String result = notfound;
        n = data.indexOf(str);
        if (n != -1) {
            n = n + str.length();
            int m = data.indexOf("\r", n);
            if (m == -1) m = data.length();

            result = data.substring(n, m);
        }
        return result;
    }

    static String getValueDefault(String param, String notfound) {
        return getValue(AppUtil.empty, param, notfound);
    }

    /**
     * Filled once by the static block: entry 0 titles error alerts, entry 1 names the text loaded
     * in startApp and entry 2 the resource stream read there.
     */
    private static final String[] strings;

    static {
        String[] packed = {"", "", ""};
        String[] decoded = new String[3];
        for (int j = 0; j < packed.length; j++) {
            char[] c = packed[j].toCharArray();
            // decode strings to its final form
            for (int i = 0; i < c.length; i++) {
                char m = c[i];
                // Each char is XORed with one of five fixed keys chosen by its position modulo 5,
                // so the pattern repeats every five characters.
                switch (i % 5) {
                    case 0:
                        m ^= '+';
                        break;
                    case 1:
                        m ^= 15;
                        break;
                    case 2:
                        m ^= '}';
                        break;
                    case 3:
                        m ^= '~';
                        break;
                    default:
                        m ^= 'o';
                }
                c[i] = m;
            }
            decoded[j] = new String(c);
        }
        strings = decoded;
    }

    /**
     * Flipped only inside MessageBox.draw while wrapping lines.
     */
    public static boolean toggle;
    private boolean paused;

    /**
     * Shows an error alert titled by strings[0] that stays until the user dismisses it.
     */
    private void showError(String message) {
        Alert alert;
        alert = new Alert(strings[0], message, null, AlertType.ERROR);

        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }
}
