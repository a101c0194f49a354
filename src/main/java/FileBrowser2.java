/*
 * Shows a scrollable list of folders and files for picking, saving, creating, renaming and
 * deleting. It works either over the device file system through FileConnection or over a numbered
 * set of bundled resources. openPath sets the mode and lists the start folder; loadEntries gathers
 * names as '/'-terminated strings, sortEntries orders them, and splitEntries fills dirNames and
 * fileNames. paint, handleKey, openEntry and currentName then read those arrays through the shared
 * cursorIndex and scrollOffset. While popupShown or dialogShown is set, the popup menu or message
 * box takes every key, and one shared TextBox, told apart by its title, collects typed names.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

class FileBrowser2 implements MenuCallback, CommandListener {

  /**
   * These MenuCallback methods have empty bodies, so the browser does nothing on these
   * notifications.
   */
  public void onFileChosen(String path, String file, String name) {
  }

  public void onSaveAsChosen(String path, String file) {
  }

  public void onColorsChosen(int[] colors) {
  }

  public void onFontChosen(int index) {
  }

  public void onDocumentChosen(int index) {
  }

  /*
   * Closes the context menu.
   */
  public void closeMenu() {
    // Clearing the flag sends later key presses and painting back to the file list instead of the
    // popup menu.
    popupShown = false;
  }

  /**
   * The three mode values double as indices into savedPositions, which is why that array has three
   * slots.
   */
  int MODE_DEVICE = 0;
  int MODE_RESOURCE = 1;
  int MODE_FILESYSTEM = 2;

  private MenuRenderer popupMenu;
  /**
   * Root of the popup menu tree; the items below name it or newMenu as parent, and onItemChosen
   * tells them apart by reference.
   */
  private TreeNode rootItem = new TreeNode(AppUtil.empty, null, 0, AppUtil.empty);

  private TreeNode newFileItem = new TreeNode(AppUtil.str(78), rootItem, 0, AppUtil.empty);
  private TreeNode openItem = new TreeNode(AppUtil.str(24), rootItem, 0, AppUtil.empty);
  private TreeNode newMenu = new TreeNode(AppUtil.str(87), rootItem, 0, AppUtil.empty);
  /**
   * These two are children of newMenu rather than rootItem, so they appear under that submenu.
   */
  private TreeNode createFileItem = new TreeNode(AppUtil.str(88), newMenu, 0, AppUtil.empty);
  private TreeNode createFolderItem = new TreeNode(AppUtil.str(89), newMenu, 0, AppUtil.empty);
  private TreeNode spacerA = new TreeNode("_", rootItem, 0, AppUtil.empty);
  private TreeNode deleteItem = new TreeNode(AppUtil.str(25), rootItem, 0, AppUtil.str(173));

  private TreeNode renameItem = new TreeNode(AppUtil.str(50), rootItem, 0, AppUtil.empty);
  private TreeNode spacerB = new TreeNode("_", rootItem, 0, AppUtil.empty);
  private TreeNode optionsItem = new TreeNode(AppUtil.str(179), rootItem, 0,
      AppUtil.str(96));

  private TreeNode spacerC = new TreeNode("_", rootItem, 0, AppUtil.empty);
  private TreeNode detailsItem = new TreeNode(AppUtil.str(26), rootItem, 0,
      AppUtil.str(55));

  /**
   * One TextBox serves rename, new file, create file and create folder. The title that
   * onItemChosen sets before showing it is what commandAction matches to choose a branch.
   * Constraint 0 is TextField.ANY, and input is capped at 255 characters.
   */
  private TextBox inputBox = new TextBox(AppUtil.empty, AppUtil.empty, 255, 0);
  private Command okCommand = new Command(AppUtil.str(54), Command.OK, 0);
  private Command backCommand = new Command(AppUtil.str(3), Command.CANCEL,
      0);

  private MenuCallback listener;

  private Image iconImage;
  private String[] fileNames = new String[0];
  private String[] dirNames = new String[0];
  private String currentPath = AppUtil.str(70);
  /**
   * cursorIndex is the row inside the visible window and scrollOffset the absolute index of the
   * top row, so cursorIndex + scrollOffset is the selected entry. Folders occupy absolute indices
   * 0 to dirNames.length - 1 and files follow them; entryCount is the total of both lists.
   */
  private int cursorIndex, entryCount = 0;
  private int lastIndex, fileSize;
  private int scrollOffset = 0;
  private int browseMode;
  private boolean popupShown;
  private boolean dialogShown;
  private MessageBox dialog;
  /**
   * Name waiting for confirmation in the str(80) dialog; onDialogClosed passes it to
   * onSaveAsChosen when button 0 is pressed.
   */
  private String pendingName;
  /**
   * Key handed to AppUtil.setKey before the resource list file is read; when it is non-empty, each
   * byte read goes through AppUtil.cipher.
   */
  private String cipherKey;

  /**
   * Selected absolute index remembered per mode. openEntry stores it when a file is chosen and
   * openPath restores it, falling back to 0 when the folder now has fewer entries.
   */
  private int[] savedPositions = new int[3];

  /**
   * Folder that openPath starts in; set to currentPath after a file is chosen or saved, so the
   * next opening returns to the same folder.
   */
  private String startPath;

  /**
   * Wires the shared TextBox, the message box and the popup menu to this object as their listener,
   * then loads the icon strip that drawIcon cuts up. If the image fails to load, the error is
   * logged and iconImage stays null.
   */
  FileBrowser2(String startPath) {
    this.startPath = startPath;

    inputBox.setCommandListener(this);
    inputBox.addCommand(backCommand);
    inputBox.addCommand(okCommand);
    dialog = new MessageBox();
    dialog.setListener(this);
    popupMenu = new MenuRenderer();
    popupMenu.setListener(this);
    try {
      iconImage = Image.createImage(getClass().getResourceAsStream(
          AppUtil.str(14)));
    } catch (Exception e) {
      AppUtil.logError(18, e);
    }
  }

  /**
   * Prepares the browser for one use: the mode decides which menu items are enabled, then the
   * start folder is listed and the cursor restored. In filesystem mode initialName is put into the
   * TextBox, and because onItemChosen sets only the title for newFileItem, this is the name
   * offered for editing.
   */
  void openPath(String initialName, int mode, String cipherKey) {
    this.cipherKey = cipherKey;
    browseMode = mode;
    if (mode == MODE_RESOURCE) {
      newFileItem.enabled = false;
      openItem.enabled = true;
      newMenu.enabled = false;
      createFileItem.enabled = false;
      createFolderItem.enabled = false;
      deleteItem.enabled = false;
    }
    if (mode == MODE_DEVICE) {
      newFileItem.enabled = false;
      openItem.enabled = true;
      newMenu.enabled = true;
      createFileItem.enabled = true;
      createFolderItem.enabled = true;
      deleteItem.enabled = true;
    }
    if (mode == MODE_FILESYSTEM) {
      inputBox.setString(initialName);
      newFileItem.enabled = true;
      openItem.enabled = false;
      newMenu.enabled = true;
      createFileItem.enabled = true;
      createFolderItem.enabled = true;
      deleteItem.enabled = true;
    }
    try {
      // This is a reference comparison, so only the AppUtil.empty instance itself selects the
      // default path str(70).
      if (startPath == AppUtil.empty) {
        currentPath = AppUtil.str(70);
      } else {
        currentPath = startPath;
      }
      // Resource mode fills fileNames, dirNames and entryCount inside loadEntries itself, so
      // sortEntries is skipped; the path argument is not used there.
      if (mode == MODE_RESOURCE) {
        loadEntries("/");
      } else {
        sortEntries(loadEntries(currentPath));
      }
    } catch (Exception e) {
      // If the start folder cannot be listed, the default path is tried instead, and currentPath
      // is set only after that listing succeeds.
      try {
        sortEntries(loadEntries(AppUtil.str(70)));
        currentPath = AppUtil.str(70);
      } catch (Exception inner) {
        AppUtil.logError(19, inner);
      }
    }

    // Sets cursor to saved position (or first index position if saved position
    // is past the number of items in directory)
    if (savedPositions[mode] >= dirNames.length + fileNames.length) {
      setCursor(0);
    } else {
      // setCursor puts the whole index into cursorIndex; paint later moves the part beyond the
      // visible rows into scrollOffset.
      setCursor(savedPositions[mode]);
    }
  }

  /**
   * The listener is dereferenced without a null check in handleKey, commandAction, onDialogClosed
   * and openEntry, so it has to be set before keys or commands arrive.
   */
  void setListener(MenuCallback listener) {
    this.listener = listener;
  }

  /**
   * While the popup or dialog is open, it receives every key and nothing else happens. Codes -5
   * and -4 open the selected entry, -6 opens the popup menu and -7 reports an all-empty choice to
   * the listener. Codes -1 and -2 move the selection, -3 goes to the parent folder and -8 asks to
   * delete; 0 and # run the details and options items.
   */
  void handleKey(int keyCode) {
    if (popupShown) {
      popupMenu.handleKey(keyCode);
      return;
    }
    if (dialogShown) {
      dialog.handleKey(keyCode);
      return;
    }
    if (keyCode == -5) {
      openEntry();
    }
    if (keyCode == -4) {
      openEntry();
    }
    if (keyCode == -6) {
      popupShown = true;
      popupMenu.open(rootItem, null, AppUtil.barHeight);
    }
    if (keyCode == -7) {
      listener.onFileChosen(AppUtil.empty, AppUtil.empty, AppUtil.empty);
    }
    // Visible rows are the view height in bars minus the title and softkey bars, at least 1 and no
    // more than entryCount. For example, viewHeight 200 and barHeight 20 give 10 - 2 = 8 rows.
    int elements = AppUtil.viewHeight / AppUtil.barHeight - 2;
    if (elements <= 0)
      elements = 1;
    if (elements > entryCount)
      elements = entryCount;
    if (keyCode == -1) {
      // Moving up from the top row scrolls one entry, or at the very top wraps to the end. With 20
      // entries and 8 rows, scrollOffset becomes 12 and cursorIndex 20 - 1 - 12 = 7, selecting
      // entry 19 on the last row.
      if (cursorIndex == 0) {
        if (scrollOffset == 0) {
          scrollOffset = entryCount - elements;
          cursorIndex = entryCount - 1 - scrollOffset;
        } else {
          scrollOffset--;
        }
      } else {
        cursorIndex--;
      }
    }
    if (keyCode == -2) {
      // Moving down scrolls when the cursor sits on the last visible row; past the final entry it
      // wraps back to entry 0.
      if (cursorIndex + scrollOffset < entryCount - 1) {
        if (cursorIndex == elements - 1) {
          scrollOffset++;
        } else {
          cursorIndex++;
        }
      } else {
        cursorIndex = 0;
        scrollOffset = 0;
      }
    }
    if (keyCode == Canvas.KEY_NUM0) {
      onItemChosen(detailsItem);
    }
    if (keyCode == Canvas.KEY_POUND) {
      // Options and the parent-folder key are ignored in resource mode, which has a single flat
      // list.
      if (browseMode != MODE_RESOURCE) {
        onItemChosen(optionsItem);
      }
    }
    if (keyCode == -3) {
      if (browseMode != MODE_RESOURCE) {
        // If listing the parent fails, currentPath is restored so the shown list and the path stay
        // in step; on success the folder just left is selected.
        String previousPath = currentPath;
        currentPath = parentPath(currentPath);
        try {
          sortEntries(loadEntries(currentPath));
          selectName(previousPath, currentPath);
        } catch (final Exception e) {
          currentPath = previousPath;
          AppUtil.logError(21, e);
        }
      }
    }
    if (keyCode == -8) {
      onItemChosen(deleteItem);
    }
  }

  // Main drawing method
  void paint(Graphics g) {
    // Draws the title bar, the visible slice of folders then files with icons and a selection bar,
    // the softkey bar, the scrollbar, and finally the popup or dialog on top. On the way it
    // corrects cursorIndex and scrollOffset, which setCursor and the key handling can leave
    // outside the window.
    g.setColor(AppUtil.colorBackground);
    g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.viewHeight);
    g.setColor(AppUtil.colorBar);
    // Colors status bar
    g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.barHeight);
    int elements = AppUtil.viewHeight / AppUtil.barHeight - 2;
    if (elements <= 0)
      elements = 1;
    if (elements > entryCount)
      elements = entryCount;

    // Keeps the scroll offset within the list.
    if (elements + scrollOffset > entryCount) {
      // The window is pulled back so it ends at the last entry, and the difference moves into
      // cursorIndex so the same entry stays selected. For example, 10 entries, 8 rows and
      // scrollOffset 5 give cursorIndex += 3 and scrollOffset 2.
      cursorIndex += scrollOffset - (entryCount - elements);
      scrollOffset = entryCount - elements;
    }

    // Fix for when cursor is past visible screen.
    if (cursorIndex >= elements) {
      // A cursor index of 12 with 8 rows adds 5 to scrollOffset and leaves cursorIndex 7, keeping
      // the same absolute entry selected.
      scrollOffset += cursorIndex - (elements - 1);
      cursorIndex = elements - 1;
    }

    // Draw the directories within the current folder.
    int dirCount = AppUtil.viewHeight / AppUtil.barHeight - 2;
    // dirCount is the row budget for folders, while row counts the rows actually drawn so that
    // files continue directly below the last folder.
    if (dirCount > dirNames.length)
      dirCount = dirNames.length;
    if (dirCount <= 0)
      dirCount = 1;
    try {
      int row = 0;
      if (dirNames.length > 0) {
        for (int i = scrollOffset; i < Math
            .min(dirNames.length, dirCount
                + scrollOffset); i++) {
          if (dirNames[i] != null) {

            // Draw selection cursor or not..
            if (cursorIndex == row) {
              g.setColor(AppUtil.colorAccent);
              g.fillRect(0, (row + 1)
                  * AppUtil.barHeight, AppUtil.viewWidth,
                  AppUtil.barHeight);
              g.setColor(AppUtil.colorAccentText);
            } else {
              g.setColor(AppUtil.colorText);
            }

            // We draw the text..
            g.drawString(dirNames[i], 14, (row + 1)
                * AppUtil.barHeight + 1, 0);

            // Draw the folder icon: root, up or regular.
            if (currentPath.length() == 8) {
              // A path of exactly eight characters is the top level, where loadEntries lists the
              // storage roots. Otherwise absolute entry 0 gets its own icon, because openEntry
              // treats it as the way up.
              drawIcon(0, g, 1, (row + 1) * AppUtil.barHeight
                  + 1);
            } else if (i == 0) {
              drawIcon(1, g, 1, (row + 1) * AppUtil.barHeight
                  + 1);
            } else {
              drawIcon(2, g, 1, (row + 1) * AppUtil.barHeight
                  + 1);
            }
            row++;
          }
        }
      }
      // Files get the rows left after the folders; once scrolled past every folder, fileIndexMin
      // skips the files above the window.
      int fileCount = AppUtil.viewHeight / AppUtil.barHeight - 2 - row;
      if (fileCount > fileNames.length)
        fileCount = fileNames.length;
      if (fileCount <= 0)
        fileCount = 1;
      int fileIndexMin = 0;
      if (scrollOffset >= dirNames.length)
        fileIndexMin = scrollOffset - dirNames.length;
      if (fileNames.length > 0) {
        for (int i = fileIndexMin; i < fileCount
            + fileIndexMin; i++) {
          if (fileNames[i] != null) {
            if (cursorIndex == row) {
              g.setColor(AppUtil.colorAccent);
              g.fillRect(0, (row + 1)
                  * AppUtil.barHeight, AppUtil.viewWidth,
                  AppUtil.barHeight);
              g.setColor(AppUtil.colorAccentText);
            } else {
              g.setColor(AppUtil.colorText);
            }
            g.drawString(fileNames[i], 14, (row + 1)
                * AppUtil.barHeight + 1, 0);
            // The icon index, 3 to 8, comes from the file's extension through classifyExtension.
            drawIcon(classifyExtension(getExtension(fileNames[i])), g, 1,
                (row + 1) * AppUtil.barHeight + 1);
            row++;
          }
        }
      }
      g.setColor(AppUtil.colorBarText);
      // The title shows str(73) at the top level and in resource mode, and otherwise the path
      // after its first eight characters.
      if (currentPath.length() == 8 || browseMode == MODE_RESOURCE) {
        g.drawString(AppUtil.str(73), 1, 1, 0);
      } else {
        g.drawString(currentPath.substring(8), 1, 1, 0);
      }
    } catch (final Exception e) {
      // Any exception while drawing the list is logged, and the bars, scrollbar and overlays below
      // are still drawn.
      AppUtil.logError(22, e);
    }
    g.setColor(AppUtil.colorBar);
    g.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);

    // Start Left Softkey
    g.setColor(AppUtil.colorBarText);
    g.drawString(AppUtil.str(15), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
    // End left softkey

    // Start Right Softkey
    g.drawString(AppUtil.str(3), AppUtil.viewWidth
        - AppUtil.stringWidth(AppUtil.str(3)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
    // End Right Softkey

    elements = AppUtil.viewHeight / AppUtil.barHeight - 2;
    if (elements <= 0)
      elements = 1;
    // elements was recomputed without the entryCount cap, so drawScrollbar compares the full
    // window against entryCount.
    drawScrollbar(g, AppUtil.barHeight, scrollOffset, entryCount, elements,
        AppUtil.viewWidth, AppUtil.textHeight);
    // end filelist

    if (popupShown) {
      popupMenu.paint(g);
    }
    if (dialogShown) {
      dialog.draw(g);
    }
  }

  /**
   * Handles OK or Cancel from the shared TextBox. The editor canvas is shown again first in every
   * case, then the TextBox title picks the operation; Cancel matches no branch and so only returns
   * to the editor. Paths are formed by appending the typed name to currentPath, which relies on it
   * ending with '/' as openEntry and parentPath leave it.
   */
  public void commandAction(Command c, Displayable s) {
    Display.getDisplay(MainMidlet.instance)
        .setCurrent(EditorCanvas.instance);

    // Rename
    if (c == okCommand && s.getTitle().equals(AppUtil.str(50))
        && inputBox.getString().length() > 0
        && !inputBox.getString().equals(currentName())) {
      // Rename runs only for a non-empty name that differs from the current one. Resource entries
      // are only relabelled: the name is stored under key str(74) plus the index, and loadEntries
      // reads that key back as an override.
      if (browseMode == MODE_RESOURCE) {
        fileNames[cursorIndex + scrollOffset] = inputBox
            .getString();
        MainMidlet.putValueDefault(AppUtil.str(74)
            + (cursorIndex + scrollOffset), inputBox.getString());
      } else if (fileExists(currentPath + inputBox.getString())) {
        showDialog(0, AppUtil.str(75), AppUtil.str(76) + currentPath
            + inputBox.getString() + AppUtil.str(77), 0);
      } else if (renameFile(currentPath + currentName(),
          inputBox.getString())) {
        // Reached after renameFile succeeded with the bare new name, since FileConnection.rename
        // keeps the file in its folder; the listing is reloaded to show the result.
        try {
          sortEntries(loadEntries(currentPath));
        } catch (final Exception e) {
          AppUtil.logError(23, e);
        }
      } else {
        showDialog(0, AppUtil.str(75), currentPath
            + inputBox.getString(), 0);
      }
    }
    // New File
    if (c == okCommand && s.getTitle().equals(AppUtil.str(78))
        && inputBox.getString().length() > 0) {
      if (fileExists(currentPath + inputBox.getString())) {
        pendingName = inputBox.getString();
        showDialog(1, AppUtil.str(80), AppUtil.str(81) + currentPath
            + inputBox.getString() + AppUtil.str(82), 2);
      } else if (createFile(currentPath + inputBox.getString())) {
        listener.onSaveAsChosen(currentPath, inputBox.getString());
        startPath = currentPath;
      } else {
        showDialog(0, AppUtil.str(79), currentPath
            + inputBox.getString(), 0);
      }
    }
    // Creating an empty file or folder from the menu only refreshes the listing; an existing name
    // produces a message and nothing is created.
    if (c == okCommand && s.getTitle().equals(AppUtil.str(83))
        && inputBox.getString().length() > 0) {
      if (fileExists(currentPath + inputBox.getString())) {
        showDialog(0, AppUtil.str(79), AppUtil.str(76) + currentPath
            + inputBox.getString() + AppUtil.str(77), 0);
      } else if (createFile(currentPath + inputBox.getString())) {
        try {
          sortEntries(loadEntries(currentPath));
        } catch (final Exception e) {
          AppUtil.logError(24, e);
        }
      } else {
        showDialog(0, AppUtil.str(79), currentPath
            + inputBox.getString(), 0);
      }
    }
    if (c == okCommand && s.getTitle().equals(AppUtil.str(84))
        && inputBox.getString().length() > 0) {
      if (fileExists(currentPath + inputBox.getString())) {
        showDialog(0, AppUtil.str(84), AppUtil.str(85) + currentPath
            + inputBox.getString() + AppUtil.str(77), 0);
      } else if (createDirectory(currentPath + inputBox.getString())) {
        try {
          sortEntries(loadEntries(currentPath));
        } catch (final Exception e) {
          AppUtil.logError(25, e);
        }
      } else {
        showDialog(0, AppUtil.str(79), currentPath
            + inputBox.getString(), 0);
      }
    }
  }


  /**
   * Presets the resource-mode cursor that the next openPath in that mode restores.
   */
  public void setResumeIndex(int i) {
    savedPositions[MODE_RESOURCE] = i;
  }

  // Callback from menu.
  public void onItemChosen(TreeNode item) {
    // Runs a popup menu choice; handleKey also calls this directly for the details, options and
    // delete keys. The menu is closed first, so the next key goes to the list or to a dialog
    // opened here.
    popupShown = false;
    if (item == deleteItem) {
      // Position 0 is refused: at the top level it is a root, and elsewhere it is the entry
      // openEntry uses to go up.
      if (cursorIndex + scrollOffset == 0) {
        return;
      }
      // Resource mode shows nothing here. In the other modes, deletion waits for button 0 in the
      // str(72) dialog, which onDialogClosed handles.
      if (browseMode != MODE_RESOURCE) {
        showDialog(1, AppUtil.str(72), currentPath + currentName(),
            2);
      }
    }
    if (item == createFileItem) {
      inputBox.setString(AppUtil.empty);
      inputBox.setTitle(AppUtil.str(83));
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    if (item == createFolderItem) {
      inputBox.setString(AppUtil.empty);
      inputBox.setTitle(AppUtil.str(84));
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    // Only the title is set, keeping the name that openPath put in the box for filesystem mode.
    if (item == newFileItem) {
      inputBox.setTitle(AppUtil.str(78));
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    if (item == renameItem) {
      inputBox.setString(currentName());
      inputBox.setTitle(AppUtil.str(50));
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    if (item == openItem) {
      openEntry();
    }
    if (item == detailsItem) {
      // A resource's size comes from InputStream.available() on the numbered resource. Folders
      // report -1, as does any failure.
      if (browseMode == MODE_RESOURCE) {
        try {
          InputStream is = getClass().getResourceAsStream(
              "/" + AppUtil.str(74) + (cursorIndex + scrollOffset)
                  + AppUtil.str(86));
          fileSize = is.available();
          is.close();
          is = null;
        } catch (final Exception e) {
          fileSize = -1;
          AppUtil.logError(26, e);
        }
      } else {
        if (cursorIndex + scrollOffset < dirNames.length) {
          fileSize = -1;
        } else if (fileNames.length > 0) {
          fileSize = fileSizeOf(currentPath + currentName());
        }
      }

      if (browseMode == MODE_RESOURCE) {
        showDialog(0, AppUtil.str(17), AppUtil.str(18) + "/"
            + '\n' + AppUtil.str(19) + AppUtil.str(74)
            + (cursorIndex + scrollOffset) + AppUtil.str(86) + '\n'
            + AppUtil.str(20) + currentName() + '\n'
            + AppUtil.str(23) + fileSize, 0);
      } else {
        showDialog(0, AppUtil.str(17), AppUtil.str(18) + currentPath
            + '\n' + AppUtil.str(19) + currentName() + '\n'
            + AppUtil.str(20) + currentName() + '\n'
            + AppUtil.str(23) + fileSize, 0);
      }

    }
  }

  /**
   * Acts on the button pressed in a dialog opened by showDialog, matching the dialog by its title.
   * Clearing dialogShown first returns keys and painting to the list.
   */
  public void onDialogClosed(int button, String title, String hint) {
    dialogShown = false;
    if (button == 0 && title.equals(AppUtil.str(72))) {
      deleteFile(currentPath + currentName());
      try {
        sortEntries(loadEntries(currentPath));
      } catch (final Exception e) {
        AppUtil.logError(27, e);
      }
      // After deleting the last entry, the cursor moves back to the new last entry; setCursor
      // resets scrollOffset and paint later rebalances the window.
      if (cursorIndex + scrollOffset >= dirNames.length
          + fileNames.length) {
        setCursor(dirNames.length + fileNames.length - 1);
      }
    }
    // For these titles, button 2 reopens the TextBox so the name can be edited again.
    if (button == 2 && title.equals(AppUtil.str(75))) {
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    if (button == 2 && title.equals(AppUtil.str(79))) {
      Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
    }
    // Mode filesystem response code
    if (title.equals(AppUtil.str(80))) {
      if (button == 0) {
        listener.onSaveAsChosen(currentPath, pendingName);
        startPath = currentPath;
      }
    }
  }

  /**
   * Acts on the selected entry. Positions below dirNames.length are folders: any position except 0
   * is entered, while 0 enters a root at the top level and otherwise goes to the parent folder.
   * Positions after the folders are files, reported to the listener in resource and device mode or
   * confirmed as the save target in filesystem mode. A failed listing restores the previous path.
   */
  private void openEntry() {
    if (cursorIndex + scrollOffset < dirNames.length) { // Folders
      String previousPath = currentPath;
      if (cursorIndex + scrollOffset != 0) { // Enter folder
        currentPath += dirNames[cursorIndex + scrollOffset]
            + "/";
        cursorIndex = 0;
        scrollOffset = 0;
        try {
          sortEntries(loadEntries(currentPath));
        } catch (final Exception e) {
          currentPath = previousPath;
          AppUtil.logError(28, e);
        }
      } else if (currentPath.length() == 8) { // Enter root
        currentPath += dirNames[cursorIndex + scrollOffset]
            + "/";
        cursorIndex = 0;
        scrollOffset = 0;
        try {
          sortEntries(loadEntries(currentPath));
        } catch (final Exception e) {
          currentPath = previousPath;
          AppUtil.logError(29, e);
        }
      } else {
        currentPath = parentPath(currentPath);
        try {
          sortEntries(loadEntries(currentPath));
          selectName(previousPath, currentPath);
        } catch (final Exception e) {
          currentPath = previousPath;
          cursorIndex = 0;
          scrollOffset = 0;
          AppUtil.logError(30, e);
        }
      }
    } /* End folders */else if (cursorIndex + scrollOffset >= dirNames.length
        && cursorIndex + scrollOffset < entryCount) { // Files
      // In resource mode the listener gets the numbered resource name str(74) + index + str(86)
      // together with the shown name. Device mode passes the folder and then the file name twice.
      if (browseMode == MODE_RESOURCE) {
        listener.onFileChosen(AppUtil.empty, AppUtil.str(74)
            + (cursorIndex + scrollOffset) + AppUtil.str(86),
            currentName());
        savedPositions[browseMode] = cursorIndex + scrollOffset;
      } else if (fileNames.length > 0) {
        if (browseMode == MODE_DEVICE) {
          listener.onFileChosen(
              currentPath,
              fileNames[cursorIndex + scrollOffset
                  - dirNames.length],
              fileNames[cursorIndex + scrollOffset
                  - dirNames.length]);
          savedPositions[browseMode] = cursorIndex + scrollOffset;
          startPath = currentPath;
        } else {
          // Filesystem mode picks an existing file as the save target, so overwriting is confirmed
          // first; the choice completes in onDialogClosed.
          pendingName = fileNames[cursorIndex + scrollOffset
              - dirNames.length];
          showDialog(1, AppUtil.str(80), AppUtil.str(81) + currentPath
              + fileNames[cursorIndex + scrollOffset
                  - dirNames.length]
              + AppUtil.str(82), 2);
          savedPositions[browseMode] = cursorIndex + scrollOffset;
          startPath = currentPath;
        }
      }
    }
  }

  /**
   * Selects the folder just left after going up. The name is previousPath with newPath's length
   * cut from the front and the trailing '/' from the end, so newPath + "docs/" gives "docs". If no
   * folder matches, entry 0 is selected.
   */
  private void selectName(String previousPath, String newPath) {
    String searchName = previousPath.substring(
        newPath.length(), previousPath.length() - 1);
    int n = 0;
    for (int i = 0; i <= dirNames.length; i++) {
      if (i == dirNames.length) {
        i = 0;
        break;
      }
      if (searchName.equals(dirNames[i])) {
        n = i;
        break;
      }
    }
    setCursor(n);
  }

  /**
   * Takes an absolute index. Resetting scrollOffset to 0 leaves paint to move any part beyond the
   * visible rows into scrollOffset.
   */
  private void setCursor(int i) {
    cursorIndex = i;
    scrollOffset = 0;
  }

  /**
   * Icons are 12x12 cells laid side by side in iconImage, so cell i starts at x = 12 * i: cells 0
   * to 2 are for folders and 3 to 8 for file types.
   */
  private void drawIcon(int i, Graphics g, int x, int y) {
    g.drawRegion(iconImage, 12 * i, 0, 12, 12,
        Sprite.TRANS_NONE, x, y, 0);
  }

  /**
   * Scans back from the last character for '.' and returns the text after it, so "notes.txt" gives
   * "txt". A name with no dot, or whose only dot is its first character such as ".cfg", gives
   * AppUtil.empty.
   */
  private static String getExtension(String fileName) {
    int i = fileName.length() - 1;
    while (!fileName.substring(i).startsWith(".")) {
      if (i != 0) {
        i--;
      } else {
        break;
      }
    }
    String ext;
    if (i == 0) {
      ext = AppUtil.empty;
    } else {
      ext = fileName.substring(i + 1, fileName.length());
    }
    return ext;
  }

  /**
   * Maps the lower-cased extension to an icon index: 3 to 7 for the groups of AppUtil strings
   * checked below, and 8 for anything else, including an empty extension.
   */
  private int classifyExtension(String ext) {
    ext = ext.toLowerCase();
    if (ext.equals(AppUtil.str(27))) {
      return 3;
    }
    if (ext.equals(AppUtil.str(28)) || ext.equals(AppUtil.str(29))
        || ext.equals(AppUtil.str(30)) || ext.equals(AppUtil.str(31))
        || ext.equals(AppUtil.str(32))) {
      return 4;
    }
    if (ext.equals(AppUtil.str(33)) || ext.equals(AppUtil.str(34))
        || ext.equals(AppUtil.str(35)) || ext.equals(AppUtil.str(36))
        || ext.equals(AppUtil.str(37))) {
      return 5;
    }
    if (ext.equals(AppUtil.str(38)) || ext.equals(AppUtil.str(39))
        || ext.equals(AppUtil.str(40)) || ext.equals(AppUtil.str(41))
        || ext.equals(AppUtil.str(42))) {
      return 6;
    }
    if (ext.equals(AppUtil.str(43)) || ext.equals(AppUtil.str(44))
        || ext.equals(AppUtil.str(45)) || ext.equals(AppUtil.str(46))
        || ext.equals(AppUtil.str(47)) || ext.equals(AppUtil.str(48))) {
      return 7;
    }
    return 8;
  }

  /**
   * Joins every root from FileSystemRegistry, each followed by '|'. loadEntries removes the bars
   * again, relying on each root name ending with '/' to keep the names apart.
   */
  private static String listRoots() {
    final StringBuffer roots = new StringBuffer();
    final Enumeration volumes = FileSystemRegistry.listRoots();
    while (volumes.hasMoreElements()) {
      roots.append(volumes.nextElement()).append('|');
    }
    return roots.toString();
  }


  // Prefix of the directory list.
  private static final String rootPrefix;

  static {
    // Builds rootPrefix by XOR-ing each character of the literal with a repeating five-value
    // pattern chosen by i % 5.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= (i % 5) == 0 ? 25 : (i % 5) == 1 ? 98 : (i % 5) == 2 ? 97
          : (i % 5) == 3 ? 35 : 92;
    }
    rootPrefix = new String(chars);
  }


  /**
   * Lists one folder as a pair of strings: [0] holds folder names each ending in '/', and [1]
   * holds file names each followed by '/', for sortEntries to split. At the top level, an
   * eight-character path, [0] holds the storage roots and [1] is empty. Resource mode returns no
   * names and fills fileNames, dirNames and entryCount directly.
   */
  private String[] loadEntries(String path) throws Exception {
    String[] ret = new String[2];
    if (browseMode != MODE_RESOURCE) {
      if (path.length() == 8) {
        String roots = listRoots();
        String dirs = AppUtil.empty;
        for (int i = 0; i < roots.length(); i++) {
          if (roots.charAt(i) != '|')
            dirs += roots.charAt(i);
        }
        ret[1] = AppUtil.empty;
        ret[0] = dirs;
      } else {
        // The connection is closed in finally even when list() throws; the exception then reaches
        // the caller, which restores its previous path.
        FileConnection fc = (FileConnection) Connector.open(path,
            Connector.READ);
        Enumeration names;
        try {
          names = fc.list();
        } finally {
          fc.close();
        }
        fc = null;

        ret[1] = AppUtil.empty;

        // The directory list starts with the prefix.
        ret[0] = rootPrefix;

        // Folder names end with '/'; file names get one as a separator.
        while (names.hasMoreElements()) {
          String name = (String) names.nextElement();
          if (!name.endsWith("/")) {
            ret[1] += name + "/";
          }
          if (name.endsWith("/")) {
            ret[0] += name;
          }
        }
      }
    } else {
      // Resource mode: count the bundled resources and read their names from
      // the list file.
      int i = 0;
      InputStream probe;
      // Resources named str(74) + i + str(86) are probed from 0 upward until one is missing, so
      // the first gap ends the count.
      while ((probe = getClass()
          .getResourceAsStream(
              AppUtil.str(74) + i + AppUtil.str(86))) != null) {
        probe.close();
        i++;

        // ret[0] becomes non-null only when at least one resource exists, and ret[1] stays null in
        // this mode.
        ret[0] = AppUtil.empty;
      }
      entryCount = i;

      fileNames = new String[entryCount];
      dirNames = new String[0];

      // Default names for the resources.
      for (i = 0; i < entryCount; i++) {
        fileNames[i] = "/" + AppUtil.str(74) + i + AppUtil.str(86);
      }

      final InputStream fis = getClass()
          .getResourceAsStream(AppUtil.str(90));
      try {
        String line = AppUtil.empty;
        int f = 0, j;

        // Decode the list with the given key, if any.
        if (cipherKey.length() > 0)
          AppUtil.setKey(cipherKey);

        // The list file is read byte by byte: each '\n' ends one name, '\r' is dropped, and
        // reading stops once entryCount names are set. Each line goes through
        // AppUtil.decodeString, and an AppUtil.empty result keeps the numbered default name.
        while ((j = fis.read()) != -1) {
          if (cipherKey.length() > 0)
            j = AppUtil.cipher(j);

          if (f == entryCount)
            break;
          if (j != '\r' && j != '\n') {
            line += (char) j;
            continue;
          }
          if (j == '\n') {
            fileNames[f] = AppUtil.decodeString(line);
            if (fileNames[f] == AppUtil.empty)
              fileNames[f] = "/" + AppUtil.str(74)
                  + f + AppUtil.str(86);
            line = AppUtil.empty;
            f++;
          }
        }
        // A last line without a trailing newline is stored here.
        if (f < entryCount) {
          fileNames[f] = AppUtil.decodeString(line);
          if (fileNames[f] == AppUtil.empty)
            fileNames[f] = "/" + AppUtil.str(74) + f
                + AppUtil.str(86);
          line = AppUtil.empty;
        }

        // Names saved by a resource rename take precedence over the list file; they are looked up
        // by str(74) plus the index.
        for (i = 0; i < entryCount; i++) {
          String overrideName = MainMidlet
              .getValueDefault(
                  AppUtil.str(74) + i, null);
          if (overrideName != null) {
            fileNames[i] = overrideName;
          }
        }
        fis.close();

        line = null;
      } catch (final Exception e) {
        // Any failure while reading the list, including a missing list file, is logged and leaves
        // the default names in place.
        AppUtil.logError(31, e);
      }
    }
    // Both halves are null only in resource mode when no resource was found, since the other paths
    // always set ret[1]; in that case rename and details are disabled.
    if (ret[0] == null && ret[1] == null) {
        // Nothing listed: hide rename and details.
        renameItem.enabled = false;
        detailsItem.enabled = false;
    }
    return ret;
  }

  // Bubble sort of the directories and files, then split into dirNames and
  // fileNames (splitEntries).
  private String[] sortEntries(String[] entries) {
    // Sorts both halves of a loadEntries result case-insensitively, rebuilds them, then calls
    // splitEntries to fill dirNames, fileNames and entryCount. Each entry keeps its trailing '/',
    // so counting and slicing both rely on that character.
    String dirs[];
    String files[];
    String[] contents = new String[2];
    int last = 0;
    int count = 0, f;
    String tmp;
    boolean swapped;

    // Content sorted into directories
    // counted the amount of directories we have
    for (int g = 0; g <= entries[0].length(); g++) {
      // Counts the '/' characters, one per entry: a prefix of length g ends with '/' exactly when
      // character g - 1 is one.
      if (entries[0].substring(0, g).endsWith("/"))
        count++;
    }
    dirs = new String[count];
    f = 0;

    // Added all of the directories and stored them nicely
    for (int g = 0; g <= entries[0].length(); g++) {
      if (entries[0].substring(0, g).endsWith("/")) {
        dirs[f] = entries[0].substring(last, g);
        f++;
        last = g;
      }
    }
    int dirCount = f; // #of dirs in our node
    f = dirCount;

    // Passes repeat until one whole pass makes no swap.
    do {
      swapped = false;
      // bubble sort centered around vector of strings.
      for (int g = 0; g < f - 1; g++) {
        // whether or not the char is less or greater than is determined by its
        // relation ship with the second char.
        boolean decided = false;
              // Characters are compared lower-cased until the first difference, which decides the
              // order. '/' (code 47) is below every digit and letter, so "ab/" sorts before
              // "abc/".
              for (int i = 0; i <= minLength(
                        dirs[g], dirs[g + 1]); i++) {
                  if (!decided) {

                if (dirs[g].toLowerCase().charAt(i) > dirs[g + 1]
                    .toLowerCase().charAt(i)) {
                  decided = true;
                  tmp = dirs[g];
                  dirs[g] = dirs[g + 1];
                  dirs[g + 1] = tmp;
                  swapped = true;
                }
                if (dirs[g].toLowerCase().charAt(i) < dirs[g + 1]
                    .toLowerCase().charAt(i)) {
                  decided = true;
                }
              }
            }
      }
    } while (swapped);

    contents[0] = AppUtil.empty;
    tmp = AppUtil.empty;
    for (int g = 0; g < f; g++) {
      contents[0] += dirs[g];
    }

    // Content sorted into files
    count = 0;
    f = 0;
    last = 0;

    for (int g = 0; g <= entries[1].length(); g++) {
      if (entries[1].substring(0, g).endsWith("/"))
        count++;
    }

    int fileCount = count;

    files = new String[count];
    f = 0;
    for (int g = 0; g <= entries[1].length(); g++) {
      if (entries[1].substring(0, g).endsWith("/")) {
        files[f] = entries[1].substring(last, g);
        f++;
        last = g;
      }
    }
    // Index of the last file.
    f--;
    // f now holds the last index, so each pass compares g with g + 1 for g below f; with no files
    // f is -1 and the loops do nothing.
    do {
      // Same sort as for the directories.
      swapped = false;
      for (int g = 0; g < f; g++) {
        boolean decided = false;
              for (int i = 0; i <= minLength(files[g], files[g + 1]); i++) {
          if (!decided) {
            if (files[g].toLowerCase().charAt(i) > files[g + 1]
                .toLowerCase().charAt(i)) {
              decided = true;
              tmp = files[g];
              files[g] = files[g + 1];
              files[g + 1] = tmp;
              swapped = true;
            }
            if (files[g].toLowerCase().charAt(i) < files[g + 1]
                .toLowerCase().charAt(i)) {
              decided = true;
            }
          }
        }
      }
    } while (swapped);
    contents[1] = AppUtil.empty;

    for (int g = 0; g <= f; g++) {
      contents[1] += files[g];
    }

    // now split into our containers that we generated before..
    splitEntries(contents, dirCount, fileCount);
    return contents;
  }

  // Length of the shorter string.
  private static int minLength(String f, String s) {
    if (f.length() > s.length()) {
      return s.length();
    } else {
      return f.length();
    }
  }

  /*
   * Splits each container into the appropriate fileNames and dirNames.
   */
  private void splitEntries(String[] content, int dirCount, int fileCount) {
    // Turns the '/'-separated strings back into arrays without the separators, sized from the
    // counts that sortEntries found; entryCount is reset to their sum.
    dirNames = new String[dirCount];
    fileNames = new String[fileCount];
    entryCount = dirCount + fileCount;
    int last = 0;
    int n;
    try {
      // for all characters in our string
      n = 0;
      // g is an end index: when character g - 1 is '/', the name runs from last to g - 1 and the
      // next one starts at g.
      for (int g = 1; g <= content[0].length(); g++) {
        if (content[0].substring(0, g).endsWith("/")) {
          dirNames[n] = content[0].substring(last, g - 1);
          last = g;
          n++;
        }
      }
      n = 0;
      last = 0;
      // parsing that string and adding the characters
      for (int g = 1; g <= content[1].length(); g++) {
        if (content[1].substring(0, g).endsWith("/")) {
          fileNames[n] = content[1].substring(last, g - 1);
          n++;
          last = g;
        }
      }
    } catch (final Exception e) {
      AppUtil.logError(32, e);
    }
  }

  /*
   * Returns the parent folder of a path that ends with '/'.
   */
  private static String parentPath(final String path) {
    // Starts at length - 2 to skip the trailing '/' and walks back to the previous '/', so
    // "x/docs/" gives "x/".
    int i = path.length() - 2;
    while (!path.substring(i).startsWith("/")) {
      i--;
    }
    return path.substring(0, i) + "/";
  }

  /**
   * Draws a 2-pixel bar at the right edge, from y down over height pixels, only when there are
   * more entries than rows. The thumb is shown/total of the height, at least 5 pixels, and its top
   * moves from y to y + height - thumb as first goes from 0 to total - shown. For example, height
   * 100 with 8 of 20 shown and first 6 gives a 40-pixel thumb at y + 6 * 60 / 12 = y + 30.
   */
  private void drawScrollbar(final Graphics g, final int y, final int first,
                            final int total, final int shown, final int width,
                            final int height) {
    if (total <= shown)
      return;
    boolean vertical = false;
    int x = width - 2;
    int shadowColor = AppUtil.colorBar;
    int color = AppUtil.colorBarText;
    int sizeX = 2;
    // Dotted track.
    g.setColor(shadowColor);
    // The dotted track is a short line drawn every second pixel.
    for (int i = 0; i < height; i += 2) {
      if (vertical)
        g.drawLine(i, x + y, i + 1, x + 1 + y);
      else
        g.drawLine(x, i + y, sizeX - 1 + x, i + 1 + y);
    }
    if (height * shown / total <= 5) {
      g.setColor(color);
      g.fillRect(x, (first * (height - 5) / (total - shown)) + y, sizeX, 5);
      g.setColor(shadowColor);
      // The inner fill in shadowColor starts one pixel in, leaving only the top and bottom pixel
      // rows of the thumb in the bar text colour.
      g.fillRect(x, 1 + (first * (height - 5) / (total - shown)) + y, sizeX, 3);
    } else {
      g.setColor(color);
      g.fillRect(x, (first * (height - height * shown / total) / (total - shown)) + y,
          sizeX, height * shown / total);
      g.setColor(shadowColor);
      g.fillRect(x, 1 + (first * (height - height * shown / total) / (total - shown)) + y,
          sizeX, height * shown / total - 2);
    }
  }

  /**
   * Returns the name under the cursor, or AppUtil.empty when the matching list is empty. In
   * resource mode it is the shown label, which may be an override saved by a rename.
   */
  private String currentName() {
    String currentSelection = AppUtil.empty;
    if (browseMode == MODE_RESOURCE) {
      currentSelection = fileNames[cursorIndex + scrollOffset];
    } else if (cursorIndex + scrollOffset < dirNames.length) {
      if (dirNames.length > 0) {
        currentSelection = dirNames[cursorIndex + scrollOffset];
      }
    } else {
      if (fileNames.length > 0) {
        currentSelection = fileNames[cursorIndex + scrollOffset
            - dirNames.length];
      }
    }
    return currentSelection;
  }

  /**
   * Setting dialogShown routes keys to the dialog and draws it over the list until onDialogClosed
   * clears the flag. onDialogClosed identifies the dialog by the title passed here.
   */
  private void showDialog(int buttons, String title, String message, int func) {
    dialogShown = true;
    dialog.setContent(buttons, title, message, func, AppUtil.empty);
  }

  /**
   * Each of the file helpers below opens one FileConnection for a single operation and closes it
   * in finally through closeConnection. A caught exception is logged and turned into false or -1.
   */
  private static boolean fileExists(String path) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path, Connector.READ);
      return fc.exists();
    } catch (final Exception e) {
      AppUtil.logError(33, e);
      return false;
    } finally {
      closeConnection(fc);
    }
  }

  private static int fileSizeOf(String path) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path, Connector.READ);
      // The long size is cast to int.
      return (int) fc.fileSize();
    } catch (final Exception e)
    {
      AppUtil.logError(34, e);
      return -1;
    } finally {
      closeConnection(fc);
    }
  }

  private static boolean createFile(String path) {
    FileConnection fc = null;
    try {
      // Connector.open without a mode opens for both reading and writing, which create, mkdir,
      // rename and delete need.
      fc = (FileConnection) Connector.open(path);
      fc.create();
      return true;
    } catch (final Exception e) {
      AppUtil.logError(35, e);
      return false;
    } finally {
      closeConnection(fc);
    }
  }

  private static boolean createDirectory(String path) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path);
      fc.mkdir();
      return true;
    } catch (final Exception e) {
      AppUtil.logError(36, e);
      return false;
    } finally {
      closeConnection(fc);
    }
  }

  private static boolean renameFile(String path, String newName) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path);
      fc.rename(newName);
      return true;
    } catch (final Exception e) {
      AppUtil.logError(37, e);
      return false;
    } finally {
      closeConnection(fc);
    }
  }

  private static boolean deleteFile(String path) {
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path);
      fc.delete();
      return true;
    } catch (IOException e) {
      AppUtil.logError(38, e);
      return false;
    } finally {
      closeConnection(fc);
    }
  }

  /**
   * Null-tolerant close used by the file helpers' finally blocks; a failure to close is only
   * logged.
   */
  private static void closeConnection(FileConnection fc) {
    try {
      if (fc != null)
        fc.close();
    } catch (final IOException e) {
      AppUtil.logError(39, e);
    }
  }
}
