/*
 * Draws a centred modal dialog and turns raw key codes into a chosen button for a MenuCallback.
 * setContent fills the title, text, mode and selection and resets scrolling. draw word-wraps the
 * text by pixel width, sizes and centres the box, shows the visible lines with scroll arrows when
 * the text overflows, then one button in mode 0 or three selectable ones otherwise, plus a bottom
 * bar with soft-key labels. handleKey changes scroll and selection, which the next draw clamps and
 * shows, and reports the closing button with title and hint to the listener, so setListener must
 * be called before a select or back key arrives.
 */
import javax.microedition.lcdui.Graphics;

class MessageBox {
    /**
     * Button indexes used for selection and for the result passed to onDialogClosed.
     */
    static int BUTTON_LEFT = 0;
    static int BUTTON_MID = 1;
    static int BUTTON_RIGHT = 2;
    /**
     * Index of the first visible wrapped line; handleKey may push it past either end and draw
     * clamps it back.
     */
    private int scroll;
    /**
     * Holds 0 to 2, one of the BUTTON constants; kept at 0 in mode 0.
     */
    private int selection;
    private String title;
    private String text;
    /**
     * 0 means a single-button dialog; any other value shows three buttons.
     */
    private int mode;
    /**
     * Returned unchanged with the result so the listener can tell which dialog closed.
     */
    private String hint;
    private MenuCallback target;

    void setContent(int m, String t, String s, int sel, String hint) {
        mode = m;
        title = t;
        text = s;
        selection = sel;
        // A single-button dialog ignores sel.
        if (mode == 0) selection = 0;
        this.hint = hint;
        // New content always starts at its first line.
        scroll = 0;
    }

    void setListener(MenuCallback listener) {
        target = listener;
    }

    void draw(Graphics g) {
        boolean inverted = AppUtil.inverted;
        // h counts rows, three for the title and button area plus one per wrapped line; margin is
        // one tenth of the view width.
        int h = 4, w = 0, i, boxY, margin = AppUtil.viewWidth / 10;
        String[] lines = {AppUtil.empty};
        for (i = 0; i < text.length();) {
            // A line breaks when the next char would reach the usable width or at '\n' or '\r'; a
            // line-break char is skipped and not drawn, while a char that did not fit is examined
            // again on the new line.
            if (((w + AppUtil.charWidth(text.charAt(i))) >= (AppUtil.viewWidth - margin - 4)) ||
                    (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
                if (text.charAt(i) == '\n' || text.charAt(i) == '\r') i++;
                h++;
                w = 0;
                // lines grows by one slot per break, each new line starting empty.
                String[] tmp = new String[lines.length + 1];
                System.arraycopy(lines, 0, tmp, 0, lines.length);
                lines = tmp;
                lines[lines.length - 1] = AppUtil.empty;
                if (!inverted) {
                    continue;
                }
                MainMidlet.toggle = !MainMidlet.toggle;
            }
            lines[lines.length - 1] = lines[lines.length - 1] + text.charAt(i);
            w = w + AppUtil.charWidth(text.charAt(i));
            i++;
            if (inverted) {
                break;
            }
        }
        // from here on h is the box height in pixels
        h = h * AppUtil.barHeight;
        if (h > (AppUtil.textHeight - 6)) {
            // Capping the height to AppUtil.textHeight - 6 keeps the box on screen; lines beyond
            // it are reached by scrolling.
            h = AppUtil.textHeight - 6;
        }
        boxY = (AppUtil.viewHeight - h) / 2;
        g.setColor(AppUtil.colorBar);
        // The bar-coloured rectangle forms the title bar and outline; the background fill below it
        // leaves a one-pixel frame.
        g.fillRect(margin / 2, boxY, AppUtil.viewWidth - margin, h + 1);
        g.setColor(AppUtil.colorBackground);
        g.fillRect(margin / 2 + 1, boxY + AppUtil.barHeight, AppUtil.viewWidth - margin - 2, h - AppUtil.barHeight);
        g.setColor(AppUtil.colorBarText);
        g.drawString(title, margin / 2 + 1, boxY + 1, 0);
        g.setColor(AppUtil.colorText);
        // Visible text rows are the box rows minus the three non-text rows, at most the line count
        // and at least 1.
        int rows = h / AppUtil.barHeight - 3;
        if (rows > lines.length) rows = lines.length;
        if (rows <= 0) rows = 1;
        if (scroll < 0) scroll = 0;
        // Keeps the last page full: with 10 lines and 4 rows, a scroll of 8 becomes 6.
        if ((scroll + rows) >= lines.length) scroll = lines.length - rows;
        for (i = scroll; i < (rows + scroll); i++) {
            g.drawString(lines[i], margin / 2 + 2, boxY + (i - scroll + 1) * AppUtil.barHeight + 1, 0);
            if (inverted) {
                break;
            }
        }
        // buttonY is relative to boxY, two bar heights above the box's bottom edge.
        int buttonY = h - AppUtil.barHeight * 2;
        int buttonW = AppUtil.stringWidth(AppUtil.str(3)) + 2;
        // buttonX places the middle button centred; the side buttons sit buttonW + 5 pixels to
        // either side.
        int buttonX = (AppUtil.viewWidth / 2) - 1 - buttonW / 2;
        String leftLabel = AppUtil.str(63);
        String midLabel = AppUtil.str(64);
        String rightLabel = AppUtil.str(3);
        // too narrow for the labels: use small buttons with icons instead
        if ((buttonX + buttonW + 5 - 1 + buttonW + 4) - (buttonX - buttonW - 5 - 1) > (AppUtil.viewWidth - 24)) {
            // The test reduces to 3 * buttonW + 14 > viewWidth - 24; with viewWidth 128 and
            // buttonW 40, 134 > 104 switches to 14-pixel buttons.
            buttonW = 14;
            buttonX = (AppUtil.viewWidth / 2) - 1 - buttonW / 2;
            // All three labels share the same "" literal, which the later reference tests use to
            // choose icons.
            leftLabel = "";
            midLabel = leftLabel;
            rightLabel = leftLabel;
        }
        // The up and down arrows appear only when some lines are hidden above or below.
        if (rows < lines.length) {
            if (scroll > 0) drawIcon(g, 3, margin / 2 + 2 + 2, boxY + buttonY + 1 + AppUtil.barHeight / 2);
            if ((scroll + rows) < lines.length) drawIcon(g, 4, margin / 2 + 2 + 2, boxY + buttonY + 1 + AppUtil.barHeight / 2 + 5);
        }
        // Mode 0 draws one outlined button labelled by AppUtil.str(54) and the matching soft-key
        // labels.
        if (mode == 0) {
            g.setColor(AppUtil.colorText);
            g.fillRect(buttonX - 2, -2 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 4, AppUtil.barHeight + 2);
            g.setColor(AppUtil.colorBackground);
            g.fillRect(buttonX, boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW, AppUtil.unit);
            g.setColor(AppUtil.colorText);
            g.drawString(AppUtil.str(54), buttonX + (buttonW - AppUtil.stringWidth(AppUtil.str(54))) / 2, boxY + buttonY + 1 + AppUtil.barHeight / 2, 0);
            g.setColor(AppUtil.colorBar);
            g.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
            g.setColor(AppUtil.colorBarText);
            g.drawString(AppUtil.str(54), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
            g.drawString(AppUtil.str(3), AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(3)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        } else {
            // Each of the three buttons gets a text-coloured outline, and the selected one a
            // thicker outline two pixels larger.
            g.setColor(AppUtil.colorText);
            g.fillRect(buttonX, -1 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 2, AppUtil.barHeight);
            g.fillRect(buttonX - buttonW - 5, -1 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 2, AppUtil.barHeight);
            g.fillRect(buttonX + buttonW + 5, -1 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 2, AppUtil.barHeight);
            if (selection == BUTTON_LEFT) g.fillRect(buttonX - buttonW - 5 - 1, -2 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 4, AppUtil.barHeight + 2);
            if (selection == BUTTON_MID) g.fillRect(buttonX - 1, -2 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 4, AppUtil.barHeight + 2);
            if (selection == BUTTON_RIGHT) g.fillRect(buttonX + buttonW + 5 - 1, -2 + boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW + 4, AppUtil.barHeight + 2);
            g.setColor(AppUtil.colorBackground);
            // The inner background fills leave only the outline visible around each button face.
            g.fillRect(buttonX + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW, AppUtil.unit);
            g.fillRect(buttonX - buttonW - 5 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW, AppUtil.unit);
            g.fillRect(buttonX + buttonW + 5 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, buttonW, AppUtil.unit);
            g.setColor(AppUtil.colorText);
            // True after the narrow-screen switch, when icons 0, 1 and 2 stand in for the three
            // labels.
            if (leftLabel == "") {
                drawIcon(g, 0, buttonX - buttonW - 5 + (buttonW - AppUtil.stringWidth(leftLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2);
                drawIcon(g, 1, buttonX + (buttonW - AppUtil.stringWidth(midLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2);
                drawIcon(g, 2, buttonX + buttonW + 5 + (buttonW - AppUtil.stringWidth(rightLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2);
            }
            if (leftLabel != "" || inverted) {
                g.drawString(leftLabel, buttonX - buttonW - 5 + (buttonW - AppUtil.stringWidth(leftLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, 0);
                g.drawString(midLabel, buttonX + (buttonW - AppUtil.stringWidth(midLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, 0);
                g.drawString(rightLabel, buttonX + buttonW + 5 + (buttonW - AppUtil.stringWidth(rightLabel)) / 2 + 1, boxY + buttonY + 1 + AppUtil.barHeight / 2, 0);
            }
            g.setColor(AppUtil.colorBar);
            g.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
            g.setColor(AppUtil.colorBarText);
            // Soft-key labels come from AppUtil.str(2) on the left and AppUtil.str(3)
            // right-aligned.
            g.drawString(AppUtil.str(2), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
            g.drawString(AppUtil.str(3), AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(3)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        }
    }

    /**
     * Draws one of five small glyphs with line segments in the text colour, two pixels below y: 0
     * a check mark, 1 a cross, 2 a ring, 3 an up arrow and 4 a down arrow; any other index draws
     * nothing.
     */
    private void drawIcon(Graphics g, int i, int x, int y) {
        g.setColor(AppUtil.colorText);
        y++;
        y++;
        switch (i) {
            case 0:
                g.drawLine(x, y + 3, x, y + 4);
                g.drawLine(x + 1, y + 4, x + 1, y + 5);
                g.drawLine(x + 2, y + 5, x + 2, y + 6);
                g.drawLine(x + 3, y + 4, x + 3, y + 5);
                g.drawLine(x + 4, y + 3, x + 4, y + 4);
                g.drawLine(x + 5, y + 2, x + 5, y + 3);
                g.drawLine(x + 6, y + 1, x + 6, y + 2);
                g.drawLine(x + 7, y + 0, x + 7, y + 1);
                break;
            case 1:
                x++;
                g.drawLine(x + 0, y + 0, x + 0, y + 1);
                g.drawLine(x + 0, y + 6, x + 0, y + 7);
                g.drawLine(x + 1, y + 1, x + 1, y + 2);
                g.drawLine(x + 1, y + 5, x + 1, y + 6);
                g.drawLine(x + 2, y + 2, x + 2, y + 5);
                g.drawLine(x + 3, y + 3, x + 3, y + 4);
                g.drawLine(x + 4, y + 2, x + 4, y + 5);
                g.drawLine(x + 5, y + 1, x + 5, y + 2);
                g.drawLine(x + 5, y + 5, x + 5, y + 6);
                g.drawLine(x + 6, y + 0, x + 6, y + 1);
                g.drawLine(x + 6, y + 6, x + 6, y + 7);
                break;
            case 2:
                g.drawLine(x + 0, y + 3, x + 0, y + 5);
                g.drawLine(x + 1, y + 1, x + 1, y + 2);
                g.drawLine(x + 1, y + 6, x + 1, y + 7);
                g.drawLine(x + 2, y + 1, x + 2, y + 2);
                g.drawLine(x + 2, y + 7, x + 2, y + 7);
                g.drawLine(x + 3, y + 0, x + 3, y + 0);
                g.drawLine(x + 3, y + 2, x + 3, y + 3);
                g.drawLine(x + 3, y + 8, x + 3, y + 8);
                g.drawLine(x + 4, y + 0, x + 4, y + 0);
                g.drawLine(x + 4, y + 3, x + 4, y + 4);
                g.drawLine(x + 4, y + 8, x + 4, y + 8);
                g.drawLine(x + 5, y + 0, x + 5, y + 0);
                g.drawLine(x + 5, y + 4, x + 5, y + 5);
                g.drawLine(x + 5, y + 8, x + 5, y + 8);
                g.drawLine(x + 6, y + 1, x + 6, y + 1);
                g.drawLine(x + 6, y + 5, x + 6, y + 7);
                g.drawLine(x + 7, y + 1, x + 7, y + 2);
                g.drawLine(x + 7, y + 6, x + 7, y + 7);
                g.drawLine(x + 8, y + 3, x + 8, y + 5);
                break;
            case 3:
                g.drawLine(x + 2, y, x + 2, y);
                g.drawLine(x + 1, y + 1, x + 3, y + 1);
                g.drawLine(x, y + 2, x + 4, y + 2);
                break;
            case 4:
                g.drawLine(x + 0, y + 0, x + 4, y + 0);
                g.drawLine(x + 1, y + 1, x + 3, y + 1);
                g.drawLine(x + 2, y + 2, x + 2, y + 2);
                break;
        }
    }

    // raw key codes: -1/-2 scroll, -3/-4 move the selection, -5/-6/-7 report a button
    void handleKey(int key) {
        if (key == -1) scroll--;
        if (key == -2) scroll++;
        // In mode 0 arrow keys only scroll; the selection stays 0.
        if (mode == 0 && key >= -4 && key <= -1) {
            return;
        }
        // Left moves the selection down and wraps from 0 to 2.
        if (key == -3) {
            if (selection == 0) {
                selection = 2;
            } else
                selection--;
        }
        // Right moves the selection up and wraps from 2 to 0.
        if (key == -4) {
            if (selection == 2) {
                selection = 0;
            } else
                selection++;
        }
        if (key == -6 || key == -5) {
            // A single-button dialog reports BUTTON_RIGHT whatever the selection.
            if (mode == 0) {
                target.onDialogClosed(BUTTON_RIGHT, title, hint);
            } else {
                target.onDialogClosed(selection, title, hint);
            }
        }
        if (key == -7) {
            // Key -7 always reports BUTTON_RIGHT, in every mode.
            target.onDialogClosed(BUTTON_RIGHT, title, hint);
        }
    }
}
