/*
 * Renders and steers a cascading popup menu over a TreeNode tree. open picks the first enabled
 * child of the root, handleKey moves the cursor, opens or closes levels and reports leaf choices
 * to the MenuCallback, and paint draws a bottom bar and then calls drawLevel recursively from the
 * root. The highlighted node current, the per-level cursorIndexes and scrollOffsets, and the
 * expanded flags on nodes are the state shared between key handling and drawing. open must run
 * before paint or handleKey, since both read current and the arrays. drawLevel may also rewrite a
 * level's offset and cursor row to keep its visible window inside the child list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a TreeNode tree as cascading popups. Each open level has its own entry in cursorIndexes
 * and scrollOffsets, indexed by stackDepth. Ancestors of open submenus are marked expanded.
 */
class MenuRenderer {

    /**
     * Top of the tree: drawLevel draws the background image only for this node and never moves it
     * vertically, and the collapse loops in handleKey climb up to it.
     */
    private TreeNode root;
    /**
     * Highlighted entry; its hint is centered in the bottom bar, and its parent's child count
     * sizes the window during key handling.
     */
    private TreeNode current;
    private Image background;
    private MenuCallback listener;
    /**
     * Per level, the child index of the first visible row; offset plus cursor row gives the child
     * index of the cursor.
     */
    private int[] scrollOffsets;
    /**
     * Per level, the cursor's row within the visible window, from 0 to visibleRows - 1 after
     * drawLevel clamps it.
     */
    private int[] cursorIndexes;
    /**
     * Level that holds current and indexes both arrays; 0 is the list of the root's children.
     */
    private int stackDepth;
    private int style;

    /**
     * Resets navigation to the root's first child and drops any deeper levels from the arrays.
     */
    void open(TreeNode root, Image background, int style) {
        this.style = style;
        this.background = background;
        this.root = root;
        if (root.children.length > 0 && root.children[0] != null)
            current = root.children[0];
        // Steps forward past disabled entries; stopping after one full cycle keeps an all-disabled
        // menu from looping forever.
        TreeNode i = current;
        while (!i.enabled) {
            i = i.next(true);
            if (i == current)
                break;
        }
        current = i;
        stackDepth = 0;
        // The arrays restart with one level; handleKey copies them into longer ones as submenus
        // open.
        cursorIndexes = new int[1];
        scrollOffsets = new int[1];
        // The row is set to the entry's index with offset 0; if that index lies past the visible
        // rows, drawLevel scrolls so the same entry stays under the cursor.
        cursorIndexes[stackDepth] = current.index;
        scrollOffsets[stackDepth] = 0;
    }

    void setListener(MenuCallback listener) {
        this.listener = listener;
    }

    /**
     * Draws a 5-pixel marker: type 0 is a right-pointing triangle for submenus, type 1 a tick and
     * type 2 a filled dot for selected items. Color 0 uses the text color, any other value the
     * accent text color, both made opaque through the alpha byte.
     */
    private void drawArrow(Graphics g, int arrowType, int color, int x, int y) {
        int fg;
        if (color == 0)
            fg = 0xff000000 | AppUtil.colorText;
        else
            fg = 0xff000000 | AppUtil.colorAccentText;
        g.setColor(fg);

        if (arrowType == 0) {
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x + 1, y + 1, x + 1, y + 3);
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
        }
        if (arrowType == 1) {
            g.drawLine(x, y + 2, x, y + 3);
            g.drawLine(x + 1, y + 3, x + 1, y + 4);
            g.drawLine(x + 2, y + 2, x + 2, y + 3);
            g.drawLine(x + 3, y + 1, x + 3, y + 2);
            g.drawLine(x + 4, y + 0, x + 4, y + 1);
        }
        if (arrowType == 2) {
            g.drawLine(x, y + 1, x, y + 3);
            g.drawLine(x + 1, y, x + 1, y + 4);
            g.drawLine(x + 2, y, x + 2, y + 4);
            g.drawLine(x + 3, y, x + 3, y + 4);
            g.drawLine(x + 4, y + 1, x + 4, y + 3);
        }
    }

    /**
     * Draws the popup for node's children at x, y, keeps the level's window in range, moves the
     * popup back on screen when needed, then recurses into expanded children. Style bits pick the
     * direction: 4 opens rightwards, 8 leftwards, 0x10 downwards and 0x20 upwards, as the child
     * offsets below show.
     */
    private void drawLevel(Graphics g, TreeNode node, int x, int y, int style, int stackDepth) {
        boolean inverted = AppUtil.inverted;
        if (node == root && background != null)
            g.drawImage(background, 0, 0, 0);
        if (node.childCount == 0)
            return;
        // Rows that fit above the bottom bar, clamped to 1..childCount; for example a view height
        // of 320 with a bar height of 20 gives 15 rows.
        int visibleRows = AppUtil.viewHeight / AppUtil.barHeight - 1;
        if (visibleRows <= 0)
            visibleRows = 1;
        if (visibleRows > node.childCount)
            visibleRows = node.childCount;
        // A window running past the end is pulled back, with the row moved down by the same amount
        // so the same child stays selected: 10 children, 5 rows and offset 7 become offset 5 and
        // row + 2.
        if (visibleRows + scrollOffsets[stackDepth] > node.childCount) {
            cursorIndexes[stackDepth] += scrollOffsets[stackDepth] - (node.childCount - visibleRows);
            scrollOffsets[stackDepth] = node.childCount - visibleRows;
        }
        // A row beyond the window scrolls it instead: row 8 with 5 visible rows becomes offset + 4
        // and row 4, which is still child 8.
        if (cursorIndexes[stackDepth] >= visibleRows) {
            scrollOffsets[stackDepth] += cursorIndexes[stackDepth] - (visibleRows - 1);
            cursorIndexes[stackDepth] = visibleRows - 1;
        }
        int drawRows = AppUtil.viewHeight / AppUtil.barHeight - 1;
        if (drawRows > node.childCount)
            drawRows = node.childCount;
        if (drawRows <= 0)
            drawRows = 1;
        int rowY = 0;
        // The width adds a 1-pixel border on each side.
        int blockW = node.width + 2;
        // Starts at 2 for the top and bottom border; each visible row then adds its span plus 2.
        int blockH = 2;
        int i = scrollOffsets[stackDepth];
        while (i < scrollOffsets[stackDepth] + drawRows) {
            blockH += node.children[i].span + 2;
            i++;
            if (inverted)
                break;
        }
        // open towards the other side when the menu would leave the screen
        horizontal: {
            // A rightward popup keeps x if it fits with a 5-pixel margin. Otherwise its right edge
            // is placed 5 pixels from the screen edge, or at 0 when it is too wide, and it opens
            // leftwards from then on. Example: width 240, blockW 100 and x 150 need 255 pixels, so
            // x becomes 135.
            if ((style & 4) == 4) {
                if (x + blockW + 5 < AppUtil.viewWidth)
                    break horizontal;
                if (AppUtil.viewWidth - blockW - 5 > 0) {
                    x = AppUtil.viewWidth - blockW - 5;
                    if (inverted)
                        x = 0;
                } else {
                    x = 0;
                }
                // ^ binds tighter than |, so this clears bit 4 and sets bit 8. The case below
                // does the reverse.
                style = 8 | 4 ^ style;
                if (!inverted)
                    break horizontal;
            }
            // A leftward popup that comes within 5 pixels of the left edge is pinned at 5 and
            // switched back to opening rightwards.
            if ((style & 8) == 8 && x <= 5) {
                x = 5;
                style = 8 ^ style | 4;
            }
        }
        vertical: {
            if ((style & 0x10) == 16) {
                // The root level is never shifted, and a popup whose bottom stays on screen keeps
                // its y. Otherwise it is lifted so its bottom sits 5 pixels above the screen edge
                // (or placed at 5 if too tall), and it opens upwards.
                if (node == root || y + blockH < AppUtil.viewHeight)
                    break vertical;
                if (AppUtil.viewHeight - blockH - 5 > 0) {
                    y = AppUtil.viewHeight - blockH - 5;
                    if (inverted)
                        y = 5;
                } else {
                    y = 5;
                }
                style = 0x20 | 0x10 ^ style;
                if (!inverted)
                    break vertical;
            }
            // An upward popup reaching within 5 pixels of the top is pinned there and switched
            // back to downwards.
            if ((style & 0x20) == 32 && y <= 5) {
                y = 5;
                style = 0x20 ^ style | 0x10;
            }
        }
        // The frame is a text-colored rectangle with the background filled 1 pixel inside it,
        // which leaves a 1-pixel border.
        g.setColor(AppUtil.colorText);
        g.fillRect(x, y, blockW, blockH);
        g.setColor(AppUtil.colorBackground);
        g.fillRect(x + 1, y + 1, blockW - 2, blockH - 2);
        i = scrollOffsets[stackDepth];

        while (i < scrollOffsets[stackDepth] + drawRows) {
            entry: {
                // An entry labelled exactly "_" is a separator: an accent line replaces the
                // highlight, markers and text, but the row still advances by its span.
                if (node.children[i].label.equals("_")) {
                    g.setColor(AppUtil.colorAccent);
                    g.fillRect(x + 2, y + rowY + 2, blockW - 2 - 2, 1);
                    if (!inverted)
                        break entry;
                }
                // Only enabled entries get the accent bar, and only when they are the cursor or
                // lie on the path to an open submenu.
                if (node.children[i].enabled)
                    if (node.children[i] == current || node.children[i].expanded) {
                        g.setColor(AppUtil.colorAccent);
                        g.fillRect(x + 1, y + rowY + 1, blockW - 2, node.children[i].span + 2);
                    }
                arrows: {
                    // Entries marked expanded stay highlighted as the path to the open submenu.
                    if (node.children[i] == current || node.children[i].expanded) {
                        // On a highlighted row, markers use the accent text color: a submenu arrow
                        // at the right edge, and a tick or a dot at the left for selected items of
                        // type 1 or 2.
                        if (node.children[i].childCount > 0)
                            drawArrow(g, 0, 1, x + blockW - 2 - 3, y + rowY + (AppUtil.unit - 5) / 2);
                        if (node.children[i].type == 1 && node.children[i].selected)
                            drawArrow(g, 1, 1, x + 2, y + rowY + (AppUtil.unit - 5) / 2);
                        if (node.children[i].type != 2 || !node.children[i].selected)
                            break arrows;
                        drawArrow(g, 2, 1, x + 2, y + rowY + AppUtil.unit / 2 - 3);
                        if (!inverted)
                            break arrows;
                    }
                    // The same markers on a plain row, in the normal text color.
                    if (node.children[i].childCount > 0)
                        drawArrow(g, 0, 0, x + blockW - 2 - 3, y + rowY + (AppUtil.unit - 5) / 2);
                    if (node.children[i].type == 1 && node.children[i].selected)
                        drawArrow(g, 1, 0, x + 2, y + rowY + (AppUtil.unit - 5) / 2);
                    if (node.children[i].type == 2 && node.children[i].selected)
                        drawArrow(g, 2, 0, x + 2, y + rowY + AppUtil.unit / 2 - 3);
                }

                textColor: {
                    if (!node.children[i].enabled) {
                        // Disabled entries are drawn in a fixed color.
                        g.setColor(11315353);
                        if (!inverted)
                            break textColor;
                    }
                    if (node.children[i] == current || node.children[i].expanded) {
                        g.setColor(AppUtil.colorAccentText);
                        if (inverted)
                            g.setColor(AppUtil.colorText);
                    } else {
                        g.setColor(AppUtil.colorText);
                    }
                }
                // The text starts 8 pixels right of the frame, which leaves room for the tick or
                // dot markers.
                g.drawString(node.children[i].label, x + 1 + 7, y + rowY + 1 + 1, 0);
            }
            // Rows vary in height: each takes its span plus 2 pixels.
            rowY += node.children[i].span + 2;
            i++;
            if (inverted)
                break;
        }

        // draw the opened submenus on top
        rowY = 0;
        i = scrollOffsets[stackDepth];
        // Submenus of enabled, expanded children start 3 pixels below their row. Rightwards they
        // start 12 pixels inside this block's right edge; leftwards they end at x. Upwards they
        // are raised by the child's extent plus 2 pixels per grandchild.
        while (i < scrollOffsets[stackDepth] + drawRows) {
            TreeNode ch = node.children[i];
            if (ch.expanded && ch.childCount > 0 && ch.enabled) {
                down: {
                    if ((style & 0x10) == 16) {
                        if ((style & 8) == 8) {
                            drawLevel(g, ch, x - ch.width, y + rowY + 3, style, stackDepth + 1);
                            if (!inverted)
                                break down;
                        }
                        if ((style & 4) == 4)
                            drawLevel(g, ch, x + blockW - 2 - 10, y + rowY + 3, style, stackDepth + 1);
                    }
                }
                if ((style & 0x20) == 32) {
                    if ((style & 8) == 8)
                        drawLevel(g, ch, x - ch.width, y + rowY + 3 - (ch.extent + ch.childCount * 2), style, stackDepth + 1);
                    if ((style & 4) == 4)
                        drawLevel(g, ch, x + blockW - 2 - 10, y + rowY + 3 - (ch.extent + ch.childCount * 2), style, stackDepth + 1);
                }
            }
            rowY += ch.span + 2;
            i++;
            if (inverted)
                break;
        }
    }

    /**
     * Draws the bottom bar first, with str(2) on the left, the current hint centered and str(3)
     * right-aligned, then the whole menu from the top-left corner, opening right and down.
     */
    void paint(Graphics g) {
        g.setColor(AppUtil.colorBar);
        g.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
        g.setColor(AppUtil.colorBarText);
        g.drawString(AppUtil.str(2), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        String hint = current.hint;
        g.drawString(hint, (AppUtil.viewWidth - AppUtil.stringWidth(hint)) / 2 - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
        g.drawString(AppUtil.str(3), AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(3)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);

        drawLevel(g, root, 0, 0, 0x10 | 4, 0);
    }

    /**
     * Key -1 moves up, -2 down, -4 opens a submenu, -3 closes one, -5 and -6 open a submenu or
     * choose a leaf, and -7 collapses everything and asks the listener to close. The window size
     * repeats drawLevel's formula for current's level.
     */
    void handleKey(int key) {
        int visibleRows = AppUtil.viewHeight / AppUtil.barHeight - 1;
        if (visibleRows <= 0)
            visibleRows = 1;
        if (visibleRows > current.parent.childCount)
            visibleRows = current.parent.childCount;
        if (key == -1) {
            TreeNode prev = current;
            // Skips disabled entries, but moves the row and offset on every step so they
            // still match the entry index. The loop stops after a full circle if nothing is shown.
            do {
                prev = prev.previous(true);
                // Moving up from the first child jumps to the last child: 10 children with 5 rows
                // give offset 5 and row 4, which is child 9. Otherwise the window scrolls back, or
                // the row goes up by one.
                if (cursorIndexes[stackDepth] == 0) {
                    if (scrollOffsets[stackDepth] == 0) {
                        scrollOffsets[stackDepth] = prev.parent.childCount - visibleRows;
                        cursorIndexes[stackDepth] = prev.parent.childCount - 1 - scrollOffsets[stackDepth];
                    } else {
                        scrollOffsets[stackDepth]--;
                    }
                } else {
                    cursorIndexes[stackDepth]--;
                }
            } while (prev != current && !prev.enabled);
            current = prev;
        } else if (key == -2) {
            TreeNode next = current;
            do {
                next = next.next(true);
                // Moving down below the last visible row scrolls the window. Past the last child
                // it wraps to row 0 at offset 0: row 4 at offset 5 with 10 children gives 9, which
                // is not below 9, so it wraps.
                if (cursorIndexes[stackDepth] + scrollOffsets[stackDepth] < next.parent.childCount - 1) {
                    if (cursorIndexes[stackDepth] == visibleRows - 1)
                        scrollOffsets[stackDepth]++;
                    else
                        cursorIndexes[stackDepth]++;
                } else {
                    cursorIndexes[stackDepth] = 0;
                    scrollOffsets[stackDepth] = 0;
                }
            } while (next != current && !next.enabled);
            current = next;
        } else if (key == -4) {
            if (current.childCount > 0 && current.enabled) {
                // The arrays are copied into longer ones so the new level starts at row 0 and
                // offset 0 while the outer levels keep their positions.
                int cursors[] = new int[cursorIndexes.length + 1];
                System.arraycopy(cursorIndexes, 0, cursors, 0, cursorIndexes.length);
                cursorIndexes = cursors;
                int offsets[] = new int[cursorIndexes.length + 1];
                System.arraycopy(scrollOffsets, 0, offsets, 0, scrollOffsets.length);
                scrollOffsets = offsets;
                scrollOffsets[scrollOffsets.length - 1] = 0;
                cursorIndexes[cursorIndexes.length - 1] = 0;
                stackDepth++;
                // Marking the parent expanded makes drawLevel keep it highlighted and draw its
                // submenu.
                current.expanded = true;
                current = current.children[0];
                TreeNode i = current;
                while (!i.enabled) {
                    i = i.next(true);
                    if (i == current)
                        break;
                }
                current = i;
                cursorIndexes[stackDepth] = current.index;
            }
        } else if (key == -3) {
            // The top level is never closed. Closing clears the parent's expanded flag and resets
            // this level's position before stepping back one level; the arrays keep their length.
            if (current.parent != root) {
                current = current.parent;
                current.expanded = false;
                scrollOffsets[stackDepth] = 0;
                cursorIndexes[stackDepth] = 0;
                stackDepth--;
            }
        } else if (key == -5 || key == -6) {
            // Disabled entries ignore these keys; an enabled entry with children opens exactly as
            // with key -4.
            if (current.enabled) {
                if (current.childCount > 0) {
                    int cursors[] = new int[cursorIndexes.length + 1];
                    System.arraycopy(cursorIndexes, 0, cursors, 0, cursorIndexes.length);
                    cursorIndexes = cursors;
                    int offsets[] = new int[cursorIndexes.length + 1];
                    System.arraycopy(scrollOffsets, 0, offsets, 0, scrollOffsets.length);
                    scrollOffsets = offsets;
                    scrollOffsets[scrollOffsets.length - 1] = 0;
                    cursorIndexes[cursorIndexes.length - 1] = 0;
                    stackDepth++;
                    current.expanded = true;
                    current = current.children[0];
                    TreeNode i = current;
                    while (!i.enabled) {
                        i = i.next(true);
                        if (i == current)
                            break;
                    }
                    current = i;
                    cursorIndexes[stackDepth] = current.index;
                } else {
                    // Choosing a leaf clears expanded up the path, so the menu opens collapsed next
                    // time. Items with a non-zero type toggle selected before the listener is
                    // called.
                    TreeNode p = current;
                    while (p != root) {
                        p = p.parent;
                        p.expanded = false;
                    }
                    if (current.type != 0)
                        current.setSelected(!current.selected);
                    listener.onItemChosen(current);
                }
            }
        } else if (key == -7) {
            // Collapses the whole path as a leaf choice does, but calls closeMenu instead of
            // reporting an item.
            TreeNode p = current;
            while (p != root) {
                p = p.parent;
                p.expanded = false;
            }
            listener.closeMenu();
        }
    }
}
