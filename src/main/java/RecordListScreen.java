/*
 * Shows a scrollable list of entries, one per numbered resource, with an icon and a name, plus a
 * popup menu to select, rename or preview the entry under the cursor. handleKey sends keys to the
 * open MenuRenderer first, then to an open preview, and otherwise to list navigation; paint draws
 * the list and a scroll bar, with the menu or the preview on top. Selecting reports the absolute
 * index, selectedIndex + scrollOffset, to the listener through onFontChosen, and key -7 reports
 * -1. Renames go through a TextBox and are stored under str(51) plus the index. reloadEntries must
 * run before paint, which reads entryNames.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the MenuRenderer's own callback, so menu choices come back to onItemChosen and
 * closeMenu here.
 */
class RecordListScreen
        implements MenuCallback, CommandListener {

    private MenuRenderer menu;

    /**
     * The three items below name rootItem as their parent; onItemChosen tells them apart by
     * identity.
     */
    private TreeNode rootItem = new TreeNode(AppUtil.empty, null, 0, AppUtil.empty);
    private TreeNode selectItem = new TreeNode(AppUtil.str(24), rootItem, 0, AppUtil.empty);
    private TreeNode renameItem = new TreeNode(AppUtil.str(50), rootItem, 0, AppUtil.empty);
    private TreeNode previewItem = new TreeNode(AppUtil.str(53), rootItem, 0, AppUtil.str(55));
    /**
     * Rename editor, limited to 255 characters; its commands come back to commandAction.
     */
    private TextBox renameBox = new TextBox(AppUtil.empty, AppUtil.empty, 255, TextField.ANY);
    private Command saveCommand = new Command(AppUtil.str(54), Command.OK, 0);
    private Command backCommand = new Command(AppUtil.str(3), Command.CANCEL, 0);

    private MenuCallback listener;
    private Image icon;

    private String entryNames[];
    /**
     * Cursor row within the visible window; the entry index is this plus scrollOffset.
     */
    private int selectedIndex;
    private int scrollOffset = 0;
    private int entryCount = 0;
    /**
     * While set, every key goes to the menu, and menu.paint draws over the list.
     */
    private boolean menuOpen;
    /**
     * Entry index restored by reloadEntries; each selection updates it.
     */
    private int lastSelected;
    private Image previewImage;
    private boolean previewShown;

    /**
     * Builds the rename box and menu wiring. If the icon fails to load, the error is logged with
     * code 2 and icon stays unset.
     */
    RecordListScreen(int resumeIndex) {
        lastSelected = resumeIndex;
        renameBox.setCommandListener(this);
        renameBox.addCommand(backCommand);
        renameBox.addCommand(saveCommand);
        menu = new MenuRenderer();
        menu.setListener(this);

        try {
            icon = Image.createImage(this.getClass().getResourceAsStream(AppUtil.str(14)));
        } catch (Exception e) {
            AppUtil.logError(2, e);
        }
    }

    /**
     * Re-enables the menu items before loadEntries, which disables rename and preview again for an
     * empty list. A remembered index no longer in range falls back to 0.
     */
    void reloadEntries() {
        selectItem.enabled = true;
        renameItem.enabled = true;
        previewItem.enabled = true;
        loadEntries();
        if (lastSelected >= entryNames.length)
            resetCursor(0);
        else
            resetCursor(lastSelected);
    }

    void setListener(MenuCallback l) {
        listener = l;
    }

    /**
     * The open menu takes precedence over the preview, and the preview over the list.
     */
    void handleKey(int key) {
        if (menuOpen) {
            menu.handleKey(key);
            return;
        }
        if (previewShown) {
            // Only these four keys close the preview; any other key is swallowed while it is
            // shown.
            if (key == -5 || key == -6 || key == -7 || key == 48) {
                previewShown = false;
                previewImage = null;
            }
            return;
        }
        // Keys -5 and -4 both select the entry under the cursor.
        if (key == -5)
            selectCurrent();
        if (key == -4)
            selectCurrent();
        if (key == -6) {
            menuOpen = true;
            menu.open(rootItem, null, AppUtil.barHeight);
        }
        if (key == -7)
            listener.onFontChosen(-1);
        // Two bars, title and bottom, are taken from the rows available to the list.
        int visibleRows = AppUtil.viewHeight / AppUtil.barHeight - 2;
        if (visibleRows <= 0)
            visibleRows = 1;
        if (visibleRows > entryCount)
            visibleRows = entryCount;
        // Up from the first entry jumps to the last one, in the same way as
        // MenuRenderer.handleKey.
        if (key == -1)
            if (selectedIndex == 0) {
                if (scrollOffset == 0) {
                    scrollOffset = entryCount - visibleRows;
                    selectedIndex = (entryCount - 1) - scrollOffset;
                } else {
                    scrollOffset--;
                }
            } else {
                selectedIndex--;
            }
        if (key == -2)
            if (selectedIndex + scrollOffset < entryCount - 1) {
                if (selectedIndex == visibleRows - 1)
                    scrollOffset++;
                else
                    selectedIndex++;
            } else {
                selectedIndex = 0;
                scrollOffset = 0;
            }
        // Key 48 opens the preview directly, skipping the menu.
        if (key == 48)
            onItemChosen(previewItem);
    }

    /**
     * Draws the background, the title bar, the visible rows, the bottom bar with str(15) and
     * str(3), then the scroll bar.
     */
    void paint(Graphics g) {
        boolean inverted = AppUtil.inverted;

        g.setColor(AppUtil.colorBackground);
        g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.viewHeight);

        g.setColor(AppUtil.colorBar);
        g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.barHeight);
        int visibleRows = AppUtil.viewHeight / AppUtil.barHeight - 2;
        if (visibleRows <= 0)
            visibleRows = 1;
        if (visibleRows > entryCount)
            visibleRows = entryCount;
        // Same window clamping as MenuRenderer.drawLevel. Example: 20 entries, 8 rows and a
        // remembered row 12 give offset 5 and row 7, still entry 12.
        if (visibleRows + scrollOffset > entryCount) {
            selectedIndex += scrollOffset - (entryCount - visibleRows);
            scrollOffset = entryCount - visibleRows;
        }
        if (selectedIndex >= visibleRows) {
            scrollOffset += selectedIndex - (visibleRows - 1);
            selectedIndex = visibleRows - 1;
        }
        int listRows = AppUtil.viewHeight / AppUtil.barHeight - 2;
        if (listRows > entryNames.length)
            listRows = entryNames.length;
        if (listRows <= 0)
            listRows = 1;
        if (entryNames.length > 0) {
            int i = scrollOffset;
            // When AppUtil.inverted is set, this loop and the others in these files run at most
            // once.
            do {
                if (i >= listRows + scrollOffset)
                    break;
                if (entryNames[i] != null) {
                    int screenRow = i - scrollOffset;
                    if (selectedIndex == screenRow) {
                        g.setColor(AppUtil.colorAccent);
                        // Rows start one bar below the top, under the title bar.
                        g.fillRect(0, (screenRow + 1) * AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
                        g.setColor(AppUtil.colorAccentText);
                        if (inverted)
                            g.setColor(AppUtil.colorText);
                    } else {
                        g.setColor(AppUtil.colorText);
                    }
                    g.drawString(entryNames[i], 14, (screenRow + 1) * AppUtil.barHeight + 1, 0);
                    // Copies a 12x12 region from x 48 of the icon image to the left of each row,
                    // which is why the text starts at x 14.
                    g.drawRegion(icon, 48, 0, 12, 12, 0, 1, (screenRow + 1) * AppUtil.barHeight + 1, 0);
                }
                i++;
            } while (!inverted);
        }

        g.setColor(AppUtil.colorBar);
        g.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
        g.setColor(AppUtil.colorBarText);
        g.drawString(AppUtil.str(49), 1, 1, 0);
        g.drawString(AppUtil.str(15), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        g.drawString(AppUtil.str(3), AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(3)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        int scrollRows = AppUtil.viewHeight / AppUtil.barHeight - 2;
        if (scrollRows <= 0)
            scrollRows = 1;
        // The track starts below the title bar and is textHeight pixels long.
        drawScrollBar(g, AppUtil.barHeight, scrollOffset, entryCount, scrollRows, AppUtil.viewWidth, AppUtil.textHeight);

        if (menuOpen)
            menu.paint(g);
        // The preview is centered over everything else, including the menu.
        if (previewShown)
            g.drawImage(previewImage, AppUtil.viewWidth / 2, AppUtil.viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The MenuCallback methods below have empty bodies because this screen only reacts to item
     * choices and closing.
     */
    public void onDocumentChosen(int index) {}

    public void onColorsChosen(int colors[]) {}

    public void onDialogClosed(int button, String title, String hint) {}

    public void onSaveAsChosen(String path, String file) {}

    public void onFileChosen(String path, String file, String name) {}

    public void onFontChosen(int index) {}

    public void closeMenu() {
        menuOpen = false;
    }

    /**
     * Every command returns the display to the editor canvas. Only Save on the rename box, with
     * text that is non-empty and changed, updates the name in the list and stores it under the
     * same key loadEntries reads in its last pass.
     */
    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(MainMidlet.instance).setCurrent(EditorCanvas.instance);
        if (c == saveCommand && d.getTitle().equals(AppUtil.str(50)) && renameBox.getString().length() > 0 && !renameBox.getString().equals(entryNames[selectedIndex + scrollOffset])) {
            entryNames[selectedIndex + scrollOffset] = renameBox.getString();
            MainMidlet.putValueDefault(AppUtil.str(51) + (selectedIndex + scrollOffset), renameBox.getString());
        }
    }

    /**
     * The menu is closed first, so the rename box or the preview replaces it.
     */
    public void onItemChosen(TreeNode item) {
        menuOpen = false;
        if (item == renameItem) {
            renameBox.setString(entryNames[selectedIndex + scrollOffset]);
            renameBox.setTitle(AppUtil.str(50));
            Display.getDisplay(MainMidlet.instance).setCurrent(renameBox);
        }
        if (item == selectItem)
            selectCurrent();
        if (item == previewItem) {
            loadPreview(selectedIndex + scrollOffset);
            // The preview is shown only if loadPreview produced an image.
            previewShown = previewImage != null;
        }
    }

    /**
     * Does nothing when the cursor is at or past entryCount, which covers an empty list.
     */
    private void selectCurrent() {
        if (selectedIndex + scrollOffset >= entryCount)
            return;
        listener.onFontChosen(selectedIndex + scrollOffset);
        lastSelected = selectedIndex + scrollOffset;
    }

    /**
     * Sets the row to the index with offset 0; paint then scrolls so the row falls inside the
     * window.
     */
    private void resetCursor(int index) {
        selectedIndex = index;
        scrollOffset = 0;
    }

    /**
     * Counts resources named str(51)+n+str(56) from 0 up to the first missing one, so a gap ends
     * the list. Names are filled in three passes, each overriding the last: a default, then the
     * resource header, then a saved name.
     */
    private void loadEntries() {
        boolean inverted = AppUtil.inverted;
        entryCount = 0;
        InputStream probe;
        while ((probe = this.getClass().getResourceAsStream(AppUtil.str(51) + entryCount + AppUtil.str(56))) != null) {
            try {
                probe.close();
            } catch (Exception e) {
                AppUtil.logError(3, e);
            }
            entryCount++;
            if (inverted)
                break;
        }
        // Each default name is str(51) plus the index, kept wherever a later pass gives no other
        // name.
        entryNames = new String[entryCount];
        InputStream font = null;
        String s = AppUtil.empty;
        int i = 0;
        while (i < entryCount) {
            entryNames[i] = AppUtil.str(51) + i;
            i++;
            if (inverted)
                break;
        }
        try {
            int n = 0;
            while (n < entryCount) {
                // header: 16-bit width, 16-bit height, then a length-prefixed name
                font = this.getClass().getResourceAsStream(AppUtil.str(51) + n + AppUtil.str(56));
                // Width and height are read high byte first.
                int w = font.read() * 256 + font.read();
                int h = font.read() * 256 + font.read();
                int len = font.read();
                s = AppUtil.empty;
                while (len > 0) {
                    s += (char) font.read();
                    len--;
                    if (inverted)
                        break;
                }
                // The header name is joined with the separator and a "WxH" size and then passed
                // through decodeString.
                entryNames[n] = AppUtil.decodeString(s + AppUtil.separator + w + 'x' + h);
                font.close();
                n++;
                if (inverted)
                    break;
            }
        } catch (Exception e) {
            AppUtil.logError(3, e);
        }
        s = null;
        int j = 0;
        while (j < entryCount) {
            String name = MainMidlet.getValueDefault(AppUtil.str(51) + j, null);
            if (name != null)
                entryNames[j] = name;
            j++;
            if (inverted)
                break;
        }
        // With no entries, rename and preview are disabled because both index entryNames.
        if (entryNames == null || entryNames.length == 0) {
            renameItem.enabled = false;
            previewItem.enabled = false;
            if (!inverted)
                return;
        }
        renameItem.enabled = true;
        previewItem.enabled = true;
    }

    /**
     * Returns when every row fits. Otherwise it draws a dotted track 2 pixels from the right edge
     * and a hollow thumb whose length is panelHeight * screen / total, with a minimum of 5.
     * Example: panelHeight 100, screen 8 and total 40 give a 20-pixel thumb; offset 16 puts its
     * top 16 * 80 / 32 = 40 pixels down.
     */
    private void drawScrollBar(Graphics g, int y, int offset, int total, int screen, int panelWidth, int panelHeight) {
        if (total <= screen)
            return;
        boolean left = false;
        int gap = 2;
        int bg = AppUtil.colorBar;
        int fg = AppUtil.colorBarText;
        g.setColor(bg);

        // dotted track
        int i = 0;
        while (i < panelHeight) {
            if (left)
                g.drawLine(i, panelWidth - gap + y, i + 1, panelWidth - gap + 1 + y);
            else
                g.drawLine(panelWidth - gap, i + y, panelWidth - gap + 1, i + 1 + y);
            // Steps 2 pixels, so every other pixel pair forms the dots.
            i += 1 + 1;
        }
        if (panelHeight * screen / total <= 5) {
            g.setColor(fg);
            g.fillRect(panelWidth - gap, offset * (panelHeight - 5) / (total - screen) + y, 2, 5);
            g.setColor(bg);
            g.fillRect(panelWidth - gap, offset * (panelHeight - 5) / (total - screen) + 1 + y, 2, 3);
        } else {
            g.setColor(fg);
            g.fillRect(panelWidth - gap, offset * (panelHeight - panelHeight * screen / total) / (total - screen) + y, 2, panelHeight * screen / total);
            g.setColor(bg);
            g.fillRect(panelWidth - gap, offset * (panelHeight - panelHeight * screen / total) / (total - screen) + 1 + y, 2, panelHeight * screen / total - 2);
        }
    }

    /**
     * Builds an image 2 pixels larger than the bitmap, draws a 1-pixel frame, skips the name bytes
     * and plots the bitmap inside the frame. Errors are logged with code 4.
     */
    private void loadPreview(int index) {
        InputStream stream = this.getClass().getResourceAsStream("/" + AppUtil.str(51) + index + AppUtil.str(56));
        try {
            int w = stream.read() * 256 + stream.read();
            int h = stream.read() * 256 + stream.read();
            previewImage = Image.createImage(w + 2, h + 2);
            Graphics g = previewImage.getGraphics();
            int len = stream.read();
            g.drawLine(0, 0, w + 1, 0);
            g.drawLine(0, 0, 0, h + 1);
            g.drawLine(w + 1, h + 1, 0, h + 1);
            g.drawLine(w + 1, h + 1, w + 1, 0);
            for (; len > 0; len--)
                stream.read();
            // 1-bit bitmap, a cleared bit is drawn as a pixel
            int byteIndex = 0;
            int bit;
            // Bits are read from the high bit down and laid out row by row with width w. With w
            // 10, bit 3 of byte 1 is pixel 11, drawn at (2, 2) after the frame offset.
            while ((bit = stream.read()) != -1) {
                for (int i = 0; i < 8; i++) {
                    // Subtracting each set bit leaves the lower bits for the next, smaller test.
                    if (bit >= 128 >> i)
                        bit -= 128 >> i;
                    else
                        g.drawLine((byteIndex * 8 + i) % w + 1, (byteIndex * 8 + i) / w + 1, (byteIndex * 8 + i) % w + 1, (byteIndex * 8 + i) / w + 1);
                }
                byteIndex++;
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
            AppUtil.logError(4, e);
        }
    }
}
