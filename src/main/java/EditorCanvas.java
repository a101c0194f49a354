/*
 * Implements a full-screen MIDP editor that shows one document in wrapped, unwrapped, hex or
 * glyph-grid view, drawn from a bitmap font onto an offscreen image that can be turned in quarter
 * steps. The text is one char array whose low byte is the character and whose upper bits hold
 * layout flags. Painting, cursor moves and scrolling all read these flags, so every edit re-marks
 * the touched lines and corrects the per-mode row totals. keyPressed serves any open overlay first
 * and otherwise scrolls, moves or edits the text. A 200 ms timer thread commits multi-tap letters
 * under the same lock.
 */
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the canvas, its own timer Runnable, the listener for the menu, colour picker, message
 * box, font list and both browsers, and the CommandListener for each form and text box it builds.
 * All callbacks therefore land on this one object and share its fields. The boolean "open" flags
 * decide which of these screens paint and keyPressed serve, and both methods check them in a fixed
 * order.
 */
class EditorCanvas extends Canvas implements Runnable, MenuCallback, CommandListener
{
	/**
	 * The menu is a tree of TreeNode items built in field order; each node gets a label, a parent,
	 * a kind number and a hint string. onItemChosen recognises items by object identity, so these
	 * fields themselves act as the command identifiers.
	 */
	private TreeNode menuRoot = new TreeNode(AppUtil.empty, null, 0, AppUtil.empty);

	private TreeNode fileMenuRoot = new TreeNode(AppUtil.str(88), menuRoot, 0, AppUtil.empty);
		private TreeNode newItem = new TreeNode(AppUtil.str(99), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode openItem = new TreeNode(AppUtil.str(24), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode bundledItem = new TreeNode(AppUtil.str(100), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode documentsItem = new TreeNode(AppUtil.str(101), fileMenuRoot, 0, AppUtil.str(98));
		private TreeNode saveItem = new TreeNode(AppUtil.str(102), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode saveAsItem = new TreeNode(AppUtil.str(103), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode spacerA = new TreeNode("", fileMenuRoot, 0, AppUtil.empty);
		private TreeNode passwordItem = new TreeNode(AppUtil.str(104), fileMenuRoot, 0, AppUtil.empty);
		private TreeNode spacerB = new TreeNode("", fileMenuRoot, 0, AppUtil.empty);
		private TreeNode infoItem = new TreeNode(AppUtil.str(26), fileMenuRoot, 0, AppUtil.str(55));
	private TreeNode editMenuRoot = new TreeNode(AppUtil.str(105), menuRoot, 0, AppUtil.empty);
		/**
		 * Kind 1 appears only on editModeItem and overwriteItem. The constructor disables
		 * overwriteItem and pasteItem, and they are enabled only while edit mode is on.
		 */
		private TreeNode editModeItem = new TreeNode(AppUtil.str(106), editMenuRoot, 1, AppUtil.str(97));
		private TreeNode overwriteItem = new TreeNode(AppUtil.str(107), editMenuRoot, 1, AppUtil.empty);
		private TreeNode spacerC = new TreeNode("", editMenuRoot, 0, AppUtil.empty);
		private TreeNode findItem = new TreeNode(AppUtil.str(108), editMenuRoot, 0, AppUtil.str(92));
		private TreeNode findNextItem = new TreeNode(AppUtil.str(108) + AppUtil.separator + AppUtil.str(109), editMenuRoot, 0, AppUtil.str(92));
		private TreeNode spacerD = new TreeNode("", editMenuRoot, 0, AppUtil.empty);
		private TreeNode clipboardItem = new TreeNode(AppUtil.str(110), editMenuRoot, 0, AppUtil.empty);
		private TreeNode pasteItem = new TreeNode(AppUtil.str(111), editMenuRoot, 0, AppUtil.empty);
		private TreeNode spacerE = new TreeNode("", editMenuRoot, 0, AppUtil.empty);
		private TreeNode undoItem = new TreeNode(AppUtil.str(112), editMenuRoot, 0, AppUtil.empty);

	private TreeNode viewMenuRoot = new TreeNode(AppUtil.str(113), menuRoot, 0, AppUtil.empty);
		private TreeNode viewModeGroup = new TreeNode(AppUtil.str(114), viewMenuRoot, 0, AppUtil.empty);
			/**
			 * The four view-mode items and the four rotation items are kind 2, and these are the
			 * only items onItemChosen marks with setSelected(true). Choosing the item that is
			 * already active returns early and does not reselect it.
			 */
			private TreeNode wrappedItem = new TreeNode(AppUtil.str(115), viewModeGroup, 2, AppUtil.empty);
			private TreeNode unwrappedItem = new TreeNode(AppUtil.str(116), viewModeGroup, 2, AppUtil.empty);
			private TreeNode hexItem = new TreeNode(AppUtil.str(117), viewModeGroup, 2, AppUtil.empty);
			private TreeNode gridItem = new TreeNode(AppUtil.str(118), viewModeGroup, 2, AppUtil.empty);
		private TreeNode rotateGroup = new TreeNode(AppUtil.str(119), viewMenuRoot, 0, AppUtil.str(96));
			private TreeNode rotate0Item = new TreeNode(AppUtil.str(120), rotateGroup, 2, AppUtil.empty);
			private TreeNode rotate90Item = new TreeNode(AppUtil.str(121), rotateGroup, 2, AppUtil.empty);
			private TreeNode rotate180Item = new TreeNode(AppUtil.str(122), rotateGroup, 2, AppUtil.empty);
			private TreeNode rotate270Item = new TreeNode(AppUtil.str(123), rotateGroup, 2, AppUtil.empty);

	private TreeNode gotoMenuRoot = new TreeNode(AppUtil.str(124), menuRoot, 0, AppUtil.empty);
		private TreeNode percentItem = new TreeNode(AppUtil.str(125), gotoMenuRoot, 0, AppUtil.str(94));
		private TreeNode startItem = new TreeNode(AppUtil.str(126), gotoMenuRoot, 0, AppUtil.str(91));
		private TreeNode endItem = new TreeNode(AppUtil.str(127), gotoMenuRoot, 0, AppUtil.str(93));

	private TreeNode settingsMenuRoot = new TreeNode(AppUtil.str(128), menuRoot, 0, AppUtil.empty);
		private TreeNode colorsItem = new TreeNode(AppUtil.str(129), settingsMenuRoot, 0, AppUtil.empty);
		private TreeNode fontsItem = new TreeNode(AppUtil.str(130), settingsMenuRoot, 0, AppUtil.empty);
		private TreeNode screenSizeItem = new TreeNode(AppUtil.str(131), settingsMenuRoot, 0, AppUtil.empty);
	private TreeNode defaultTextItem = new TreeNode(AppUtil.str(132), menuRoot, 0, AppUtil.empty);
	private TreeNode exitItem = new TreeNode(AppUtil.str(133), menuRoot, 0, AppUtil.empty);
	/**
	 * Set by the constructor so other classes can reach the canvas; it is overwritten if another
	 * EditorCanvas is constructed.
	 */
	static EditorCanvas instance;
	private FileBrowser2 fileBrowser;
	private ColorPicker colorPicker;
	private MenuRenderer menu;

	private Form findForm = new Form(AppUtil.empty);
	private Form sizeForm = new Form(AppUtil.str(131));

	/**
	 * Both size fields allow three characters with constraint 2, the LCDUI NUMERIC constraint, so
	 * the screen size can only be entered as a whole number up to 999. commandAction still rejects
	 * values that do not parse or are not positive.
	 */
	private TextField widthField = new TextField(AppUtil.empty, AppUtil.empty, 3, 2);
	private TextField heightField = new TextField(AppUtil.empty, AppUtil.empty, 3, 2);
	/**
	 * Holds up to 5120 characters of clipboard text for viewing and editing. The text passes
	 * through AppUtil.formatOutput when shown and through AppUtil.parseInput when accepted.
	 */
	private TextBox clipboardBox = new TextBox(AppUtil.str(110), AppUtil.empty, 5 * 1024, 0);
	private TextField findField = new TextField(AppUtil.empty, AppUtil.empty, 255, 0);
	private TextBox passwordBox = new TextBox(AppUtil.empty, AppUtil.empty, 255, 0);
	/**
	 * At most two NUMERIC digits, so the goto percentage entered here ranges from 0 to 99.
	 */
	private TextBox gotoBox = new TextBox(AppUtil.empty, AppUtil.empty, 2, 2);
	/**
	 * Option 0 makes the search case-sensitive. Option 1 is passed as searchAhead from the find
	 * form. Option 2 switches the query to hex-digit input. The options are appended in the
	 * constructor.
	 */
	private ChoiceGroup searchOptions = new ChoiceGroup(AppUtil.empty, Choice.MULTIPLE);

	private Command okCommand = new Command(AppUtil.str(54), Command.OK, 0);
	private Command backCommand = new Command(AppUtil.str(3), Command.CANCEL, 0);
	private MessageBox messageBox;

	private RecordListScreen fontList;
	private FileBrowser documentList;

	/**
	 * Holds three-character labels back to back. The label for key set k is substring(3k, 3k + 3),
	 * and it is drawn at the right of the top bar in edit mode.
	 */
	private String keyLabels = AppUtil.str(134);

	/**
	 * The four mode numbers index topRows and totals. modeLines (1) and modeScroll (2) also equal
	 * the flag value that wrapKind extracts. So wrapKind(c, viewMode) == viewMode tests bit 8
	 * (soft wrap) in wrapped view and bit 9 (line end) in unwrapped view.
	 */
	private int modeGrid = 0;
	private int modeLines = 1;
	private int modeScroll = 2;
	private int modeHex = 3;
	/**
	 * Entry 0 holds the glyph sheet in normal colours and the last entry holds it in highlight
	 * colours. Painting uses glyphIndex for ordinary text and the last entry for search hits and
	 * selections.
	 */
	private Image[] glyphImages = new Image[2];
	private Image offscreenImage;
	private Image rotatedImage;

	private int glyphIndex = 0;
	/**
	 * Kept after loading so that colour changes can recolour the sheet in place without reading
	 * the font resource again. It is overwritten for each derived image and then reused.
	 */
	private int[] pixelBuffer;
	/**
	 * Each of these flags marks an overlay or mode that takes over painting and keys. paint and
	 * keyPressed test them one after another and serve the first one that is set.
	 */
	private boolean menuOpen;
	private boolean gridOpen;
	private boolean colorPickerOpen;
	private boolean fileBrowserOpen;
	private boolean selectionActive;
	private boolean fontListOpen;
	private boolean documentListOpen;
	private boolean messageOpen;
	/**
	 * Holds the action hint passed with a save-before-continuing dialog. onDialogClosed runs that
	 * action after the save reports success, then clears it.
	 */
	private String pendingAction;
	private int fontIndex;
	private int glyphHeight;
	private int glyphWidth;

	/**
	 * Multi-tap state. digitPending is true while the last digit press can still be cycled,
	 * lastKey is its key code, digitOffset is the index of the next character to offer, and
	 * digitValue is the digit shown in the top-bar preview.
	 */
	private boolean digitPending;
	/**
	 * When true, the next typed character is inserted. setCharAt clears it after the insert, so
	 * further taps on the same key overwrite that character instead of adding more.
	 */
	private boolean insertNext;
	private char[] clipboard;

	/**
	 * keyHeld is set by every press, synthetic ones included, and cleared on release. idleTicks
	 * counts 200 ms ticks in edit mode since the last key press that reached the editor, and run
	 * uses it for the multi-tap timeouts.
	 */
	private boolean keyHeld;
	private int digitOffset;
	private int digitValue;
	private int lastKey;
	private int idleTicks;

	/**
	 * Number of rows between the top of the view and the cursor. It is remembered before a mode or
	 * size change so scrollAligned can put the cursor back on the same screen row.
	 */
	private int cursorRowOffset;
	/**
	 * pickLeft and pickTop scroll the visible window of the 16 by 16 glyph table, and pickCol and
	 * pickRow select a cell within that window. matchStart and matchEnd bound the highlighted
	 * search hit. lastMatch is the end of the last hit reported.
	 */
	private int pickCol, pickRow, pickLeft, pickTop, matchStart, matchEnd, lastMatch;

	/**
	 * Quarter turns, from 0 to 3. It selects the row of AppUtil.keyMap used to translate keys and
	 * the transform that drawBuffer applies.
	 */
	private int rotation;
	/**
	 * True after '*', so the next digit, '#', soft key or '*' acts as a shortcut. keyPressed
	 * clears it after any key other than '*'.
	 */
	private boolean starPending;
	/**
	 * Letter-case state from 0 to 2. caseStateAt recomputes it after cursor moves, toggleFlag
	 * flips it, and currentKeySet uses it to choose a key set.
	 */
	private int caseState;
	/**
	 * In hex entry, 0 means the high digit of the byte at the cursor is being edited and 1 means
	 * the low digit.
	 */
	private int nibble;
	/**
	 * Selection bounds as text positions, -1 when unset. selectionActive is true only from the
	 * press that completes a selection until the next key.
	 */
	private int selectionStart;
	private int selectionEnd;

	private boolean editMode;
	private boolean hexEntry;
	private int viewMode;
	/**
	 * Key layouts 0 to 3. Layouts 2 and 3 take characters from currentKeySet(2). Hex entry forces
	 * layout 3 and keeps the previous layout in savedKeyLayout.
	 */
	private int keyLayout;
	private int savedKeyLayout;
	/**
	 * Width in columns of the longest hard line, plus one for lines that end in a line break.
	 * Horizontal scrolling is clamped to maxWidth - columnsPerRow.
	 */
	private int maxWidth;
	private boolean overwrite;
	private boolean insideWord;
	int recordIndex;
	/**
	 * Text columns and rows that fit in the view. They are recomputed whenever the size, font or
	 * edit mode changes, and two pixels are held back in each direction for the scrollbars.
	 */
	private int columnsPerRow;
	private int rowsPerScreen;
	/**
	 * Open documents, shared statically; recordIndex selects the one whose text is loaded.
	 */
	static Record[] records;

	/**
	 * A single-level undo: the whole text array, its length, the first drawn position and the
	 * cursor, as they were before the last edit.
	 */
	private char[] undoText;
	private int undoAnchor;
	private int undoCursor;
	private int undoLength;
	/**
	 * totals holds the document's row count per mode and topRows the row shown at the top per
	 * mode, both indexed by the mode numbers. viewStart is the text position at the top-left of
	 * the view.
	 */
	private int[] totals;
	/**
	 * These four are set as side effects of paint. screenStart is the first position of the second
	 * visible row, screenEnd the first position after the last visible row, lastRowStart the first
	 * position of the last visible row, and lineStart the first position drawn.
	 */
	private int screenEnd;
	private int screenStart;
	private int lastRowStart;
	/**
	 * Sticky column for vertical moves. paint records the cursor column while this is 0, and left
	 * or right moves and edits set it back to 0.
	 */
	private int cursorCol;
	/**
	 * Text position the view should keep on screen across mode and size changes. 0 means not yet
	 * chosen, and the next such change fills it from the current view.
	 */
	private int anchor;
	private int[] topRows;
	private int viewStart;
	private int lineStart;
	private int cursorPos;
	/**
	 * In unwrapped view, scrollOffset is the first visible column and cursorX is the column of the
	 * cursor on its line.
	 */
	private int scrollOffset;
	private int cursorX;
	/**
	 * The document plus one sentinel slot at the end. Layout flags share each char with the byte
	 * value, and textLength equals text.length once an edit has finished.
	 */
	private char[] text;
	private int textLength;
	private boolean textModified;
	/**
	 * Empty means files are read and written as plain bytes. Otherwise reads pass each byte
	 * through AppUtil.cipher and saves ask whether to encrypt.
	 */
	private String cipherKey = AppUtil.empty;
	/**
	 * charMask strips the layout flags to recover the byte. maskHigh and maskLow keep the high and
	 * low hex digit of a byte.
	 */
	private int charMask = 255;
	private int maskHigh = 240;
	private int maskLow = 15;
	private int colorWhite = 0xffffff;
	private int colorBlack = 0x000000;
	private int colorDarkRed = 0x800000;
	private int colorBlue = 0x000080;
	private int colorLightGrey = 0xf7f7f7;
	private int colorGrey = 0x939393;
	private int colorRed = 0xff0000;
	/**
	 * Index of the last ink pixel found while loading the font. The value stored there is the
	 * reference that recolouring uses to tell ink from background.
	 */
	private int lastGlyphIndex;
	private String statusText = AppUtil.empty;
	/**
	 * Visible size of the glyph picker in cells, each between 1 and 16. It is recomputed from the
	 * text area whenever the picker is painted or moved.
	 */
	int gridCols;
	int gridRows;

	// decodes the obfuscated string table
	static
	{
		// Fills the three slots of parts in turn, then hands the array to keywords. Each pass
		// turns encoded into chars and changes them one per trip round the inner loop until pos
		// reaches the end.
		String[] parts = new String[3];
		String[] partsOut = parts;
		int partIndex = 0;
		String encoded = "";
		int state = -1;

		decode:
		while (true)
		{
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] chars1 = chars;
			int useXor;

			if (length == 1)
				useXor = 0;
			else
				useXor = 1;

			while (true)
			{
				if (useXor == 0)
				{
					char[] chars2 = chars1;
					int idx = pos;

					while (true)
					{
						char ch = chars2[idx];
						int key;

						// The key applied to each char is chosen by its position modulo 5 and
						// combined by XOR.
						switch (pos % 5)
						{
							case 0: key = 41; break;
							case 1: key = 99; break;
							case 2: key = 93; break;
							case 3: key = 17; break;
							default: key = 79; break;
						}

						chars2[idx] = (char)(ch ^ key);
						pos++;

						if (end != 0)
						{
							break;
						}

						chars2 = chars1;
						idx = end;
					}
					useXor = 1;
					continue;
				}

				if (end <= pos)
				{
					String decoded = new String(chars1);

					// state records which pass is running: -1 writes slot 0, 0 writes slot 1, and
					// 1 writes slot 2 and leaves the loop.
					switch (currentState)
					{
						case 0:
							partsOut[partIndex] = decoded;
							partsOut = parts;
							partIndex = 2;
							encoded = "";
							state = 1;
							continue decode;

						case 1:
							partsOut[partIndex] = decoded;
							keywords = parts;
							break decode;

						default:
							partsOut[partIndex] = decoded;
							partsOut = parts;
							partIndex = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				useXor = 0;
			}
		}
	}
	/**
	 * Three strings filled by the static block. Entries 0 and 2 are the title and text of the
	 * notice shown when a document is cut short for lack of memory.
	 */
	private static final String[] keywords;

	/**
	 * Builds the editor in dependency order. Stored colours come first because loadFont paints
	 * glyph ink in AppUtil.colorText. The font must be loaded before columnsPerRow and
	 * rowsPerScreen divide by the glyph size. The records are created and loaded last because
	 * loading lays the text out in those columns. Each stored colour or size falls back to the
	 * built-in default when nothing was saved.
	 */
	EditorCanvas(MIDlet midlet)
	{
		AppUtil.active = false;

		AppUtil.trace(1);
		AppUtil.checkpoint(507);

		viewMode = modeLines;

		AppUtil.colorBackground = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(143), colorWhite + AppUtil.empty));
		AppUtil.colorText = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(144), colorBlack + AppUtil.empty));
		AppUtil.colorBar = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(145), colorDarkRed + AppUtil.empty));
		AppUtil.colorBarText = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(146), colorWhite + AppUtil.empty));
		AppUtil.colorAccent = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(147), colorBlue + AppUtil.empty));
		AppUtil.colorAccentText = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(148), colorWhite + AppUtil.empty));
		AppUtil.colorHighlight = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(149), colorLightGrey + AppUtil.empty));
		AppUtil.colorHighlightText = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(150), colorGrey + AppUtil.empty));
		AppUtil.colorCursor = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(151), colorRed + AppUtil.empty));
		fontIndex = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(51), "0"));

		savedKeyLayout = 0;
		// One slot per view mode.
		topRows = new int[4];
		totals = new int[4];

		loadFont(true, 0);

		resetSearch();

		AppUtil.init();

		instance = this;

		// Replaces the Form made by the field initializer with one titled for searching, before
		// the field and the options are added.
		findForm = new Form(AppUtil.str(108));

		findForm.append(findField);
		findField.setString(AppUtil.empty);
		findForm.append(searchOptions);

		findForm.addCommand(backCommand);
		findForm.addCommand(okCommand);
		findForm.setCommandListener(this);

		clipboardBox.addCommand(okCommand);
		clipboardBox.addCommand(backCommand);
		clipboardBox.setCommandListener(this);

		searchOptions.append(AppUtil.str(156), null);
		searchOptions.append(AppUtil.str(157), null);
		searchOptions.append(AppUtil.str(158), null);
		passwordBox.setCommandListener(this);
		passwordBox.addCommand(backCommand);
		passwordBox.addCommand(okCommand);

		gotoBox.setCommandListener(this);
		gotoBox.addCommand(backCommand);
		gotoBox.addCommand(okCommand);

		// The timer thread starts here. It only acts once edit mode is on and a digit is pending,
		// so it does nothing during the rest of construction.
		new Thread(this).start();

		// Full-screen mode is set before getWidth and getHeight are called, so the sizes read are
		// those of the whole display; a stored view size overrides them.
		setFullScreenMode(true);
		AppUtil.screenWidth = getWidth();
		AppUtil.screenHeight = getHeight();
		AppUtil.viewWidth = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(141), AppUtil.screenWidth + AppUtil.empty));
		AppUtil.viewHeight = Integer.parseInt(MainMidlet.getValueDefault(AppUtil.str(142), AppUtil.screenHeight + AppUtil.empty));

		// space left for the text between the top and bottom bars
		AppUtil.textHeight = AppUtil.viewHeight - AppUtil.barHeight * 2;

		widthField.setString(AppUtil.viewWidth + AppUtil.empty);
		heightField.setString(AppUtil.viewHeight + AppUtil.empty);

		sizeForm = new Form(AppUtil.str(131));
		sizeForm.append(widthField);
		sizeForm.append(heightField);
		sizeForm.addCommand(backCommand);
		sizeForm.addCommand(okCommand);
		sizeForm.setCommandListener(this);

		colorPicker = new ColorPicker();
		colorPicker.setListener(this);
		messageBox = new MessageBox();
		messageBox.setListener(this);
		menu = new MenuRenderer();
		menu.setListener(this);

		fileBrowser = new FileBrowser2(MainMidlet.getValueDefault(AppUtil.str(159), AppUtil.empty));

		fileBrowser.setListener(this);

		pasteItem.enabled = false;
		overwriteItem.enabled = false;
		fontList = new RecordListScreen(fontIndex);
		fontList.setListener(this);

		documentList = new FileBrowser();
		documentList.setListener(this);

		// The offscreen image is a square whose side is the longer screen dimension. drawBuffer
		// can therefore cut either a portrait or a landscape region out of it for any rotation.
		if (AppUtil.screenHeight > AppUtil.screenWidth)
			offscreenImage = Image.createImage(AppUtil.screenHeight, AppUtil.screenHeight);
		else
			offscreenImage = Image.createImage(AppUtil.screenWidth, AppUtil.screenWidth);

		// Two pixels are reserved for the vertical scrollbar. For example, a 240-pixel view with
		// 6-pixel glyphs gives (240 - 2) / 6 = 39 columns.
		columnsPerRow = (AppUtil.viewWidth - 2) / glyphWidth;
		rowsPerScreen = (AppUtil.viewHeight - 2) / glyphHeight;

		// A single record is created, then loadRecord(false) fills it from the stored
		// last-document settings before reading that document.
		initRecords(true);
		loadRecord(false);

		pendingAction = AppUtil.empty;

		repaint();
	}
	/**
	 * With first true, the list is replaced by one new record. Otherwise the array grows by one, a
	 * new record is appended and made current, so opening a file always adds a document rather
	 * than replacing the current one.
	 */
	private void initRecords(boolean first)
	{
		AppUtil.trace(2);
		if (first)
		{
			records = new Record[1];
			records[0] = new Record(this);
		}
		else
		{
			Record[] temp = new Record[records.length + 1];
			System.arraycopy(records, 0, temp, 0, records.length);
			records = temp;

			records[records.length - 1] = new Record(this);

			recordIndex = records.length - 1;
		}
	}

	/**
	 * Reads the current record's document into text, then resets editing state, lays out the whole
	 * text and restores the saved view. An empty title means a non-file source chosen by subtitle:
	 * one value gives an empty document, another the built-in default text, and anything else
	 * names a bundled resource. A non-empty title is a directory joined with subtitle into a file
	 * URL. With recordSet false, the record is first filled from stored settings.
	 */
	private void loadRecord(boolean recordSet)
	{
		AppUtil.trace(3);
		if (!recordSet)
		{
			records[recordIndex].title = MainMidlet.getValueDefault(AppUtil.str(136), "");
			records[recordIndex].subtitle = MainMidlet.getValueDefault(AppUtil.str(137), AppUtil.str(155));
			records[recordIndex].value = MainMidlet.getValueDefault(AppUtil.str(138), AppUtil.str(155));
			if (!records[recordIndex].subtitle.equals(AppUtil.str(155)) && !records[recordIndex].subtitle.equals(AppUtil.str(165)))
				fileBrowser.setResumeIndex(Integer.parseInt(records[recordIndex].subtitle.substring(5, records[recordIndex].subtitle.length() - 4)));
		}

		// percentage of free memory kept in reserve
		int MEMORYCAP = 10;
		if (records[recordIndex].title.equals(""))
		{
			if (records[recordIndex].subtitle.equals(AppUtil.str(155)))
			{
				// The one slot is the sentinel, which layoutText turns into the end-of-text
				// marker, so an empty document still has a position for the cursor.
				textLength = 1;
				text = new char[1];
			}
			else if (records[recordIndex].subtitle.equals(AppUtil.str(165)))
			{
				// The default-text array is assigned as it is, not copied. layoutText and any
				// in-place overwrite therefore write into that shared array itself.
				textLength = AppUtil.defaultText.length;
				text = AppUtil.defaultText;
			}
			else
			{
				InputStream in = getClass().getResourceAsStream("" + records[recordIndex].subtitle);

				if (cipherKey.length() > 0)
				{
					// The key is set before any byte is read, so AppUtil.cipher starts from it for
					// this document.
					AppUtil.setKey(cipherKey);
				}
				try
				{
					int i = 0;
					// One extra slot for the end-of-text sentinel.
					textLength = in.available() + 1;

					System.gc();

					long freeMemory = Runtime.getRuntime().freeMemory();
					// Ten percent of free memory is held back and each char takes two bytes. With
					// 1,000,000 bytes free the limit is 900,000 / 2 = 450,000 chars, and a larger
					// document is cut to that length with a notice. Collecting garbage just before
					// makes freeMemory reflect what the new array can actually use.
					if (freeMemory - freeMemory * MEMORYCAP / 100L < textLength * 2)
					{
						textLength = (int)((freeMemory - freeMemory * MEMORYCAP / 100L) / 2L);
						showMessage(0, keywords[0], keywords[2], 0, AppUtil.empty);
					}
					text = new char[textLength];

					int read;
					while ((read = in.read()) != -1)
					{
						if (cipherKey.length() > 0)
						{
							writeChar(i, AppUtil.cipher(read));
						}
						else
						{
							writeChar(i, read);
						}
						i++;
						// Stops one slot short of the array end so the last slot stays free for
						// the sentinel. For a truncated document this is also where reading ends.
						if (i + 1 >= textLength)
							break;
					}
					in.close();
					in = null;
				}
				catch (Exception e)
				{
					AppUtil.logError(8, e);
				}
			}
		}
		else
		{
			FileConnection fh = null;
			InputStream in = null;
			try
			{
				// Read-only connection to title + subtitle; fileSize plus one again leaves room
				// for the sentinel.
				fh =
				(FileConnection) Connector.open(records[recordIndex].title + records[recordIndex].subtitle, Connector.READ);

				if (cipherKey.length() > 0)
				{
					AppUtil.setKey(cipherKey);
				}

				in = fh.openInputStream();
				int i = 0;
				textLength = (int) fh.fileSize() + 1;

				System.gc();

				long freeMemory = Runtime.getRuntime().freeMemory();
				if (freeMemory - freeMemory * MEMORYCAP / 100L < textLength * 2)
				{
					textLength = (int)((freeMemory - freeMemory * MEMORYCAP / 100L) / 2L);
					showMessage(0, keywords[0], keywords[2], 0, AppUtil.empty);
				}

				text = new char[textLength];

				int read;
				while ((read = in.read()) != -1)
				{
					if (cipherKey.length() > 0)
					{
						writeChar(i, AppUtil.cipher(read));
					}
					else
					{
						writeChar(i, read);
					}
					i++;
					if (i + 1 >= textLength)
						break;
				}
				fh.close();
				fh = null;
				in.close();
				in = null;
			}
			catch (Exception e)
			{
				AppUtil.logError(9, e);
				// an unreadable file opens empty, not with the previous document's text
				textLength = 1;
				text = new char[1];
				// Both closes are attempted because the failure may come after either stream was
				// opened.
				try
				{
					if (in != null)
						in.close();
					if (fh != null)
						fh.close();
				}
				catch (Exception ex)
				{
					AppUtil.logError(9, ex);
				}
			}
		}
		AppUtil.checkpoint(508);
		// Per-document state starts fresh: no selection, no search highlight, no undo, no pending
		// multi-tap, and the next typed character is inserted.
		nibble = 0;
		selectionStart = -1;
		selectionEnd = -1;
		cursorCol = 0;
		anchor = 0;
		resetSearch();
		textModified = false;
		undoItem.enabled = false;
		idleTicks = 0;
		digitPending = false;
		insertNext = true;

		// The window end lies past the text, so layoutText only stops on reaching the last slot.
		// It marks every row and counts the totals again.
		layoutText(0, textLength + 10, true);

		// Per-document settings are keyed by the decimal hash of title plus value, so the same
		// path and name find the same saved caret next time.
		String documentKey = (records[recordIndex].title + records[recordIndex].value).hashCode() + AppUtil.empty;

		AppUtil.checkpoint(509);
		// A missing saved top gives -1, which skips the restore. The saved caret defaults to the
		// saved top.
		int savedTop = Integer.parseInt(MainMidlet.getValue(documentKey, AppUtil.str(152), "-1"));
		boolean savedEncrypted = MainMidlet.getValue(documentKey, AppUtil.str(154), AppUtil.str(176)).equals(AppUtil.str(177));
		int savedCaret = Integer.parseInt(MainMidlet.getValue(documentKey, AppUtil.str(153), savedTop + AppUtil.empty));

		// The saved position is used only for a real document that was not encrypted when saved.
		// No key may be set now, and the position must still lie inside the text.
		if (savedTop >= 0 && !documentKey.equals(("" + AppUtil.str(155)).hashCode() + AppUtil.empty) &&
			!savedEncrypted && cipherKey.length() <= 0 && savedTop < textLength)
		{
			restoreCaret(savedTop, savedCaret);
		}
		else
		{
			cursorPos = 0;
			anchor = 0;
			// Without a saved position, the cursor and the anchor go to the start and the view
			// scrolls there. The horizontal scroll starts at the cursor's column, which is 0.
			scrollAligned(viewMode, false, cursorPos);
			cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
			scrollOffset = cursorX;
			ensureVisible(cursorX, 0);
		}

		// The case state is derived from the text before the cursor, so the next typed letter gets
		// the right case.
		caseState = caseStateAt(cursorPos);
	}

	/**
	 * Places the view using the saved first-drawn position, then moves the cursor to the saved
	 * caret if that lies inside the text. In the text views the cursor never rests on the LF of a
	 * CR LF pair: in "a\r\nb", position 2 becomes 3. scrollAligned runs while cursorPos still
	 * equals the anchor, so the view is placed by the anchor. In edit mode, adjustCursor then
	 * pulls the caret into that view.
	 */
	private void restoreCaret(int anchorPos, int caretPos)
	{
		AppUtil.trace(4);
		cursorPos = anchorPos;
		if (cursorPos > 0 && cursorPos < textLength && (readChar(cursorPos - 1) & charMask) == 13 &&
			(readChar(cursorPos) & charMask) == 10 &&
			(viewMode == modeLines || viewMode == modeScroll))
		{
			cursorPos++;
		}
		anchor = anchorPos;
		scrollAligned(viewMode, false, 0);

		if (caretPos < textLength)
			cursorPos = caretPos;

		if (cursorPos > 0 && cursorPos < textLength && (readChar(cursorPos - 1) & charMask) == 13 &&
			(readChar(cursorPos) & charMask) == 10 &&
			(viewMode == modeLines || viewMode == modeScroll))
		{
			cursorPos++;
		}
		if (viewMode == modeScroll)
		{
			// In unwrapped view, the horizontal scroll starts at the anchor's column.
			// ensureVisible then centres it if it falls outside the visible columns.
			scrollOffset = scrollTo(anchor, -1, 0, viewMode)[1];
		}
		if (viewMode == modeScroll)
		{
			cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
		}
		if (editMode)
		{
			adjustCursor();
		}
		if (viewMode == modeScroll)
		{
			ensureVisible(scrollOffset, 0);
		}
	}

	/**
	 * With a key set, nothing is written here. A dialog asks how to save, and onDialogClosed
	 * writes the file encrypted or plain according to the button. Otherwise the text is written
	 * plain, the modified flag and undo are cleared, and a message reports success or failure with
	 * the path.
	 */
	private void saveToFile(String path)
	{
		AppUtil.trace(5);
		if (cipherKey.length() > 0)
		{
			showMessage(1, AppUtil.str(160), AppUtil.str(161) + path + AppUtil.str(162), 2, AppUtil.empty);
			return;
		}
		try
		{
			writeFile(path, text, false);

			textModified = false;
			undoItem.enabled = false;
			showMessage(0, AppUtil.str(163), path, 0, AppUtil.empty);
		}
		catch (Exception e)
		{
			AppUtil.logError(10, e);
			showMessage(0, AppUtil.str(164), path, 0, AppUtil.empty);
		}
	}
	/**
	 * Replaces the file at path with text minus its last slot, which is the sentinel. The plain
	 * path casts each char to a byte, keeping only the low eight bits and dropping the layout
	 * flags, so a line end stored as 10 | 512 is written as 10. The cipher path writes
	 * AppUtil.cipher of each char, and OutputStream.write keeps the low eight bits of each result.
	 * An existing file is deleted and created again so no old bytes remain past the new end. The
	 * connection is closed in every case.
	 */
	private void writeFile(String path, char[] text, boolean useCipher) throws Exception
	{
		AppUtil.trace(6);
		byte[] tempBytes = null;

		if (useCipher)
		{
			AppUtil.setKey(cipherKey);
		}
		else
		{
			tempBytes = new byte[text.length - 1];
			for (int w = 0; w < text.length - 1; w++)
				tempBytes[w] = (byte) text[w];
		}
		FileConnection fh = (FileConnection) Connector.open(path, Connector.READ_WRITE);
		try
		{
			if (fh.exists())
			{
				fh.delete();
			}
			fh.create();

			if (useCipher)
			{
				OutputStream out = fh.openOutputStream();
				try
				{
					for (int i = 0; i < text.length - 1; i++)
						out.write(AppUtil.cipher(text[i]));
					out.flush();
				}
				finally
				{
					out.close();
				}
			}
			else
			{
				DataOutputStream dos = fh.openDataOutputStream();
				try
				{
					dos.write(tempBytes, 0, tempBytes.length);
					dos.flush();
				}
				finally
				{
					dos.close();
				}
			}
		}
		finally
		{
			fh.close();
		}
	}
	/**
	 * Called by a file browser when a document is picked. An empty path and file, compared by
	 * reference with AppUtil.empty, mean the browser was left without a choice. The current
	 * document's caret is stored before a new record is appended and filled. The chosen directory
	 * becomes the default browse path when there is one, and the new record is then loaded.
	 */
	public void onFileChosen(String path, String file, String name)
	{
		AppUtil.trace(7);
		fileBrowserOpen = false;
		if (path == AppUtil.empty && file == AppUtil.empty)
			return;

		saveSettings(2);
		initRecords(false);

		records[recordIndex].value = name;
		records[recordIndex].title = path;
		records[recordIndex].subtitle = file;
		if (!records[recordIndex].title.equals(""))
			MainMidlet.putValueDefault(AppUtil.str(159), records[recordIndex].title);
		loadRecord(true);
	}
	/**
	 * Points the current record at the chosen directory and file and uses the file name as its
	 * display name. It remembers the directory for browsing, then saves through saveToFile, which
	 * may still ask about encryption.
	 */
	public void onSaveAsChosen(String path, String file)
	{
		AppUtil.trace(8);
		fileBrowserOpen = false;
		records[recordIndex].title = path;
		records[recordIndex].subtitle = file;
		records[recordIndex].value = file;
		if (!records[recordIndex].title.equals(""))
			MainMidlet.putValueDefault(AppUtil.str(159), records[recordIndex].title);
		saveToFile(records[recordIndex].title + records[recordIndex].subtitle);
	}

	// measures the next word from startPos: [0] = characters taken, [1] = extra tab padding
	private int[] wrapSegment(int startPos, int limit, int currentWidth, boolean marking)
	{
		AppUtil.trace(9);
		int i = 0;
		int[] list = new int[2];
		list[1] = 0;
		list[0] = 0;
		// A word ends after its first space or tab, which it includes, or just before a CR or LF,
		// which it leaves out, so a call that starts on a line break returns 0 chars taken. A word
		// is also cut at limit characters. The raw char is compared, so the flag bits at these
		// positions must be clear: markLines clears them before calling, and marking clears each
		// one as it is read.
		while (startPos + i < textLength)
		{
			if (marking)
				writeChar(startPos + i, readChar(startPos + i) & charMask);
			if (readChar(startPos + i) == 32 || readChar(startPos + i) == 9)
			{
				i++;
				if (readChar(startPos + i - 1) == 9)
				{
					// Extra cells the tab needs beyond its own one to reach the next multiple of
					// 4. With currentWidth 5 and the word "ab\t", the tab sits at column 7, so (3
					// + 5 - 1) % 4 = 3 and the padding is 0; a lone tab at column 0 gets 3.
					list[1] = 4 - (i + currentWidth - 1) % 4 - 1;
				}
				break;
			}
			if (readChar(startPos + i) == 10 || readChar(startPos + i) == 13 || ++i == limit)
			{
				break;
			}
		}
		list[0] = i;
		return list;
	}

	/**
	 * Renders the whole screen into the offscreen image and hands it to drawBuffer. An open colour
	 * picker, file browser, font list or document list draws alone. Otherwise the text is laid out
	 * from viewStart row by row in the current mode, followed by scrollbars, the glyph picker, the
	 * status bars and any menu or message. While drawing it records screenStart, screenEnd,
	 * lastRowStart, lineStart and sometimes cursorCol, so those values describe the last painted
	 * frame.
	 */
	public void paint(Graphics gPaint)
	{
		// Throughout, a draw followed by "if (!inverted) break" works like this: with
		// AppUtil.inverted false only the first draw of the block happens, and with it true the
		// later draw runs as well.
		boolean inverted = AppUtil.inverted;
		AppUtil.trace(10);
		int cursorY = 0;
		Graphics offscreenG = offscreenImage.getGraphics();
		offscreenG.setFont(AppUtil.font);

		if (colorPickerOpen)
		{
			colorPicker.paint(offscreenG);
			drawBuffer(gPaint);
			return;
		}
		if (fileBrowserOpen)
		{
			fileBrowser.paint(offscreenG);
			drawBuffer(gPaint);
			return;
		}
		if (fontListOpen)
		{
			fontList.paint(offscreenG);
			drawBuffer(gPaint);
			return;
		}
		if (documentListOpen)
		{
			documentList.paint(offscreenG);
			drawBuffer(gPaint);
			return;
		}

		lineStart = -1;
		int x = 0;
		int y = 0;
		int textpos = viewStart;

		offscreenG.setColor(0);
		// The whole square is cleared to black, using its height for both sides, and then the view
		// rectangle is filled with the background colour. Any area outside the configured view
		// size stays black.
		offscreenG.fillRect(0, 0, offscreenImage.getHeight(), offscreenImage.getHeight());
		offscreenG.setColor(AppUtil.colorBackground);
		offscreenG.fillRect(0, 0, AppUtil.viewWidth, AppUtil.viewHeight);
		if (editMode)
		{
			offscreenG.setColor(AppUtil.colorBar);
			offscreenG.fillRect(0, 0, AppUtil.viewWidth, AppUtil.barHeight);
			offscreenG.setColor(AppUtil.colorBarText);
			keyLabel:
			{
				if (keyLayout == 2 || keyLayout == 3)
				{
					// The label of the current key set is drawn right-aligned in the top bar.
					// Layouts 2 and 3 show currentKeySet(2), the others currentKeySet(3).
					offscreenG.drawString(keyLabels.substring(currentKeySet(2) * 3, currentKeySet(2) * 3 + 3), AppUtil.viewWidth - AppUtil.stringWidth(keyLabels.substring(currentKeySet(2) * 3, currentKeySet(2) * 3 + 3)) - 1, 1, 0);
					if (!inverted)
						break keyLabel;
				}
				offscreenG.drawString(keyLabels.substring(currentKeySet(3) * 3, currentKeySet(3) * 3 + 3), AppUtil.viewWidth - AppUtil.stringWidth(keyLabels.substring(currentKeySet(3) * 3, currentKeySet(3) * 3 + 3)) - 1, 1, 0);
			}
			// While a multi-tap letter is pending, all characters of that key are drawn from the
			// left of the top bar. typeKey advances digitOffset after typing, so the character in
			// use is at index digitOffset - 1; it is drawn in white and the rest in black.
			if (digitPending)
			{
				int tapX = 0;
				String tapChars;
				if (keyLayout == 2 || keyLayout == 3)
				{
					tapChars = AppUtil.keyChars[currentKeySet(2)][digitValue];
					if (inverted)
					{
						tapChars = AppUtil.keyChars[currentKeySet(0)][digitValue];
					}
				}
				else
				{
					tapChars = AppUtil.keyChars[currentKeySet(0)][digitValue];
				}
				int i = 0;
				do
				{
					if (i >= tapChars.length())
						break;
					if (digitOffset == i + 1)
					{
						offscreenG.setColor(colorWhite);
						if (inverted)
						{
							offscreenG.setColor(0);
						}
					}
					else
						offscreenG.setColor(0);
					offscreenG.drawChar(tapChars.charAt(i), tapX + 1, 1, 0);
					tapX += AppUtil.charWidth(tapChars.charAt(i)) + 1;
					i++;
				} while (!inverted);
			}
		}

		int caretCol = -1;
		if (editMode)
		{
			// Text rows are drawn below the top bar in edit mode; the translation is undone before
			// the bottom bar is drawn.
			offscreenG.translate(0, AppUtil.barHeight);
		}
		lastRowStart = 0;

		do
		{
			// cursorY is the cursor's 1-based screen row; it is added to topRows for the row
			// number in the status bar.
			if (cursorPos == textpos)
			{
				cursorY = y + 1;
			}
			// Row 0 keeps overwriting screenStart, and the first position of row 1 replaces it, so
			// screenStart ends as the start of the second row. moveCursor treats positions before
			// it as being on the top row.
			if (y == 0)
			{
				screenStart = textpos;
			}
			if (y == 1 && x == 0)
			{
				screenStart = textpos;
			}
			int ch = readChar(textpos) & charMask;
			if (viewMode == modeScroll)
			{
				// In unwrapped view every position still advances x, but only columns scrollOffset
				// to scrollOffset + columnsPerRow - 1 are drawn, shifted left by scrollOffset.
				if (x >= scrollOffset && x < scrollOffset + columnsPerRow)
				{
					if (lineStart == -1)
						lineStart = textpos;
					scrollGlyph:
					{
						// Line breaks and tabs are not drawn as glyphs; they only move x and y.
						if (ch != 10 && ch != 13 && ch != 9)
						{
							if (textpos >= matchStart && textpos < matchEnd || textpos >= selectionStart && textpos < selectionEnd)
							{
								// The glyph sheet is a 16 by 16 grid indexed by byte value.
								// Character 65 is taken from column 65 % 16 = 1 and row 65 / 16 =
								// 4.
								offscreenG.drawRegion(glyphImages[glyphImages.length - 1], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x - scrollOffset), glyphHeight * y, 0);
								if (!inverted)
									break scrollGlyph;
							}
							offscreenG.drawRegion(glyphImages[glyphIndex], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x - scrollOffset), glyphHeight * y, 0);
						}
					}
					if (cursorPos == textpos)
					{
						caretCol = x;
						if (editMode)
						{
							offscreenG.setColor(AppUtil.colorCursor);
							if (inverted)
							{
								offscreenG.setColor(AppUtil.colorBackground);
							}
						}
						else
						{
							offscreenG.setColor(AppUtil.colorBackground);
						}
						scrollCaret:
						{
							// Caret shape: in insert mode, a bar at the left edge of the cell, or
							// at the right edge while a multi-tap letter is pending, since that
							// letter sits in the cell and can still change. In overwrite mode, an
							// underline.
							if (!overwrite)
							{
								if (!digitPending)
								{
									offscreenG.drawLine(glyphWidth * (x - scrollOffset), glyphHeight * y, glyphWidth * (x - scrollOffset), glyphHeight * y + glyphHeight - 1);
									if (!inverted)
										break scrollCaret;
								}
								offscreenG.drawLine(glyphWidth * (x - scrollOffset) + glyphWidth - 1, glyphHeight * y, glyphWidth * (x - scrollOffset) + glyphWidth - 1, glyphHeight * y + glyphHeight - 1);
								if (!inverted)
									break scrollCaret;
							}
							offscreenG.drawLine(glyphWidth * (x - scrollOffset), glyphHeight * y + glyphHeight - 1, glyphWidth * (x - scrollOffset) + glyphWidth - 1, glyphHeight * y + glyphHeight - 1);
						}
						// The first column the cursor is drawn at becomes the sticky column for
						// later up and down moves.
						if (cursorCol == 0)
							cursorCol = x;
					}
				}

				if (ch == 9)
				{
					// A tab moves x to the next multiple of 4 above it: from x = 5 it goes to 5 +
					// 4 - 1 = 8, and from x = 8 to 12.
					x += 4 - (x + 4) % 4;
					if (inverted)
					{
						x++;
					}
				}
				else
					x++;

				// Unwrapped rows end only at flagged line ends, never at soft wraps.
				if (wrapKind(readChar(textpos), 2) == 2)
				{
					y++;
					x = 0;
				}
				textpos++;
				// At the end of the text the loop stops early, leaving the remaining rows blank.
				if (textpos >= textLength)
				{
					break;
				}
			}

			// Hex rows hold eight bytes. x steps through 0, 2, 5, 7, 10, 12, 15 and 17, adding 3
			// instead of 2 after each x where x % 5 is 2, so pairs of bytes are separated by a
			// gap; when x passes 18 a new row starts. The character for the byte at x is drawn at
			// column x % 5 / 2 + x * 2 / 5 + 20, which maps those eight x values to columns 20 to
			// 27.
			if (viewMode == modeHex)
			{
				if (lineStart == -1)
					lineStart = textpos;
				char dig1 = AppUtil.toHex(ch).charAt(0);
				char dig2 = AppUtil.toHex(ch).charAt(1);
				hexDigits:
				{
					// The sentinel, which carries the end flag, shows no hex digits but still
					// occupies a character cell.
					if (wrapKind(readChar(textpos), 4) != 4)
					{
						if (textpos >= matchStart && textpos < matchEnd || textpos >= selectionStart && textpos < selectionEnd)
						{
							offscreenG.drawRegion(glyphImages[glyphImages.length - 1], dig1 % 16 * glyphWidth, dig1 / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
							offscreenG.drawRegion(glyphImages[glyphImages.length - 1], dig2 % 16 * glyphWidth, dig2 / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x + 1), glyphHeight * y, 0);
							if (!inverted)
								break hexDigits;
						}
						offscreenG.drawRegion(glyphImages[glyphIndex], dig1 % 16 * glyphWidth, dig1 / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
						offscreenG.drawRegion(glyphImages[glyphIndex], dig2 % 16 * glyphWidth, dig2 / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x + 1), glyphHeight * y, 0);
					}
				}
				hexChar:
				{
					if (textpos >= matchStart && textpos < matchEnd || textpos >= selectionStart && textpos < selectionEnd)
					{
						offscreenG.drawRegion(glyphImages[glyphImages.length - 1], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x % 5 / 2 + x * 2 / 5 + 20), glyphHeight * y, 0);
						if (!inverted)
							break hexChar;
					}
					offscreenG.drawRegion(glyphImages[glyphIndex], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * (x % 5 / 2 + x * 2 / 5 + 20), glyphHeight * y, 0);
				}

				if (cursorPos == textpos)
				{
					// hexCol is the byte's index within the row, 0 to 7, so the caret in the
					// character pane sits at column hexCol + 20.
					int hexCol = x % 5 / 2 + x * 2 / 5;
					if (!hexEntry)
					{
						offscreenG.setColor(AppUtil.colorCursor);
						if (inverted)
						{
							offscreenG.setColor(AppUtil.colorBar);
						}
					}
					else
					{
						offscreenG.setColor(AppUtil.colorBar);
					}
					if (!editMode)
					{
						offscreenG.setColor(AppUtil.colorBackground);
					}
					hexCaret:
					{
						if (!overwrite)
						{
							if (!digitPending)
							{
								offscreenG.drawLine(glyphWidth * (hexCol + 20), glyphHeight * y, glyphWidth * (hexCol + 20), glyphHeight * y + glyphHeight - 1);
								if (!inverted)
									break hexCaret;
							}
							offscreenG.drawLine(glyphWidth * (hexCol + 20) + glyphWidth - 1, glyphHeight * y, glyphWidth * (hexCol + 20) + glyphWidth - 1, glyphHeight * y + glyphHeight - 1);
							if (!inverted)
								break hexCaret;
						}
						offscreenG.drawLine(glyphWidth * (hexCol + 20), glyphHeight * y + glyphHeight - 1, glyphWidth * (hexCol + 20) + glyphWidth, glyphHeight * y + glyphHeight - 1);
					}
					if (hexEntry)
					{
						offscreenG.setColor(AppUtil.colorCursor);
						if (inverted)
						{
							offscreenG.setColor(AppUtil.colorBar);
						}
					}
					else
					{
						offscreenG.setColor(AppUtil.colorBar);
					}
					if (!editMode)
					{
						offscreenG.setColor(AppUtil.colorBackground);
					}
					// Converts the byte index back to its hex-digit column by doubling it and
					// adding one gap column at 4, 9 and 14. hexCol 3 gives 6, then 7; hexCol 7
					// gives 14, 15, 16, then 17, matching the x steps above.
					caretCol = hexCol * 2;
					if (caretCol >= 4)
					{
						caretCol++;
					}
					if (caretCol >= 9)
					{
						caretCol++;
					}
					if (caretCol >= 14)
					{
						caretCol++;
					}
					// An underline under the hex digit being entered; nibble chooses the high or
					// the low digit.
					offscreenG.drawLine(glyphWidth * caretCol + glyphWidth * nibble, glyphHeight * y + glyphHeight - 1, glyphWidth * caretCol + glyphWidth * (nibble + 1), glyphHeight * y + glyphHeight - 1);
				}
				textpos++;
				if (x % 5 == 2)
				{
					x += 3;
					if (inverted)
					{
						x += 2;
					}
				}
				else
				{
					x += 2;
				}
				if (textpos >= textLength)
				{
					break;
				}
				if (x > 18)
				{
					y++;
					x = 0;
				}
			}

			// Wrapped rows end at soft wraps as well as at line ends.
			if (viewMode == modeLines)
			{
				if (lineStart == -1)
					lineStart = textpos;
				linesGlyph:
				{
					if (ch != 10 && ch != 13 && ch != 9)
					{
						if (textpos >= matchStart && textpos < matchEnd || textpos >= selectionStart && textpos < selectionEnd)
						{
							offscreenG.drawRegion(glyphImages[glyphImages.length - 1], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
							if (!inverted)
								break linesGlyph;
						}
						offscreenG.drawRegion(glyphImages[glyphIndex], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
					}
				}
				if (cursorPos == textpos)
				{
					caretCol = x;
					if (editMode)
					{
						offscreenG.setColor(AppUtil.colorCursor);
						if (inverted)
						{
							offscreenG.setColor(AppUtil.colorBackground);
						}
					}
					else
					{
						offscreenG.setColor(AppUtil.colorBackground);
					}
					linesCaret:
					{
						if (!overwrite)
						{
							if (!digitPending)
							{
								offscreenG.drawLine(glyphWidth * x, glyphHeight * y, glyphWidth * x, glyphHeight * y + glyphHeight - 1);
								if (!inverted)
									break linesCaret;
							}
							offscreenG.drawLine(glyphWidth * x + glyphWidth - 1, glyphHeight * y, glyphWidth * x + glyphWidth - 1, glyphHeight * y + glyphHeight - 1);
							if (!inverted)
								break linesCaret;
						}
						offscreenG.drawLine(glyphWidth * x, glyphHeight * y + glyphHeight - 1, glyphWidth * x + glyphWidth, glyphHeight * y + glyphHeight - 1);
					}
					if (cursorCol == 0)
						cursorCol = x;
				}
				if (ch == 9)
				{
					x += 4 - (x + 4) % 4;
					if (inverted)
					{
						x++;
					}
				}
				else
					x++;

				if (wrapKind(readChar(textpos), 1) == 1 || wrapKind(readChar(textpos), 2) == 2)
				{
					y++;
					x = 0;
				}
				textpos++;
				if (textpos >= textLength)
				{
					break;
				}
			}

			// The grid shows every byte as a glyph, control characters included, in fixed rows of
			// columnsPerRow.
			if (viewMode == modeGrid)
			{
				if (lineStart == -1)
					lineStart = textpos;
				gridGlyph:
				{
					if (textpos >= matchStart && textpos < matchEnd || textpos >= selectionStart && textpos < selectionEnd)
					{
						offscreenG.drawRegion(glyphImages[glyphImages.length - 1], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
						if (!inverted)
							break gridGlyph;
					}
					offscreenG.drawRegion(glyphImages[glyphIndex], ch % 16 * glyphWidth, ch / 16 * glyphHeight, glyphWidth, glyphHeight, 0, glyphWidth * x, glyphHeight * y, 0);
				}
				gridCaret:
				{
					if (cursorPos == textpos)
					{
						caretCol = x;
						if (editMode)
						{
							offscreenG.setColor(AppUtil.colorCursor);
							if (inverted)
							{
								offscreenG.setColor(AppUtil.colorBackground);
							}
						}
						else
						{
							offscreenG.setColor(AppUtil.colorBackground);
						}
						if (!overwrite)
						{
							if (!digitPending)
							{
								offscreenG.drawLine(glyphWidth * x, glyphHeight * y, glyphWidth * x, glyphHeight * y + glyphHeight - 1);
								if (!inverted)
									break gridCaret;
							}
							offscreenG.drawLine(glyphWidth * x + glyphWidth - 1, glyphHeight * y, glyphWidth * x + glyphWidth - 1, glyphHeight * y + glyphHeight - 1);
							if (!inverted)
								break gridCaret;
						}
						offscreenG.drawLine(glyphWidth * x, glyphHeight * y + glyphHeight - 1, glyphWidth * x + glyphWidth, glyphHeight * y + glyphHeight - 1);
					}
				}
				textpos++;
				x++;

				if (textpos >= textLength)
				{
					break;
				}
				if (x >= columnsPerRow)
				{
					y++;
					x = 0;
				}
			}

			// screenEnd becomes the first position of the row just below the screen, and
			// lastRowStart the first position of the last visible row. moveCursor compares the
			// cursor with both to decide when to scroll.
			if (y == rowsPerScreen && x == 0)
			{
				screenEnd = textpos;
			}
			if (y <= rowsPerScreen - 1 && x == 0)
			{
				lastRowStart = textpos;
			}
		} while (y < rowsPerScreen);

		scrollbars:
		{
			if (editMode)
			{
				if (viewMode == modeScroll)
				{
					// In edit mode the scrollbars span the text area between the bars, since the
					// graphics are still translated; in view mode they span the full view height.
					drawHScrollbar(offscreenG, scrollOffset, maxWidth, columnsPerRow, AppUtil.viewWidth, AppUtil.textHeight);
				}
				drawVScrollbar(offscreenG, topRows[viewMode], totals[viewMode], rowsPerScreen, AppUtil.viewWidth, AppUtil.textHeight);
				try
				{
					if (gridOpen)
					{
						// Picker size in cells: the text area minus fixed borders and one glyph
						// for the labels, capped at 16 and at least 1. With a 280-pixel text area
						// and 10-pixel glyphs, (280 - 2 - 6 - 7 - 10) / 10 = 25, which is capped
						// to 16.
						gridRows = (AppUtil.textHeight - 2 - 6 - 7 - glyphHeight) / glyphHeight;
						gridCols = (AppUtil.viewWidth - 2 - 6 - 7 - glyphWidth) / glyphWidth;
						if (gridRows > 16)
						{
							gridRows = 16;
						}
						if (gridCols > 16)
						{
							gridCols = 16;
						}
						if (gridRows == 0)
						{
							gridRows = 1;
						}
						if (gridCols == 0)
						{
							gridCols = 1;
						}
						// Keeps the window inside the 16 by 16 table after a resize without moving
						// the selected cell. With 10 columns and pickLeft 8 the window would end
						// at 18, so pickLeft becomes 6 and pickCol grows by 2. The two checks
						// after it pull the selection back inside the window by scrolling the
						// window instead.
						if (gridCols + pickLeft > 16)
						{
							pickCol = pickCol + pickLeft - (16 - gridCols);
							pickLeft = 16 - gridCols;
						}
						if (gridRows + pickTop > 16)
						{
							pickRow = pickRow + pickTop - (16 - gridRows);
							pickTop = 16 - gridRows;
						}
						if (pickCol >= gridCols)
						{
							pickLeft = pickLeft + (pickCol - (gridCols - 1));
							pickCol = gridCols - 1;
						}
						if (pickRow >= gridRows)
						{
							pickTop = pickTop + (pickRow - (gridRows - 1));
							pickRow = gridRows - 1;
						}
						int borderLeft = 7 + glyphWidth;
						int borderTop = 7 + glyphHeight;
						int gridx = (AppUtil.viewWidth - gridCols * glyphWidth - borderLeft) / 2;
						int gridy = (AppUtil.textHeight - gridRows * glyphHeight - borderTop) / 2;
						offscreenG.setColor(AppUtil.colorText);
						offscreenG.fillRect(gridx, gridy, gridCols * glyphWidth + borderLeft, gridRows * glyphHeight + borderTop);
						offscreenG.setColor(AppUtil.colorBackground);
						offscreenG.fillRect(gridx + 1, gridy + 1, gridCols * glyphWidth + borderLeft - 2, gridRows * glyphHeight + borderTop - 2);
						offscreenG.setColor(AppUtil.colorText);
						offscreenG.drawLine(gridx + glyphWidth + 3, gridy + glyphHeight + 3, gridx + glyphWidth + gridCols * glyphWidth + 4, gridy + glyphHeight + 3);
						offscreenG.drawLine(gridx + glyphWidth + 3, gridy + glyphHeight + 3, gridx + glyphWidth + 3, gridy + glyphHeight + gridRows * glyphHeight + 4);
						// The visible part of the table is copied straight from the normal glyph
						// sheet, which is already laid out as the 16 by 16 grid.
						offscreenG.drawRegion(glyphImages[0], pickLeft * glyphWidth, pickTop * glyphHeight, gridCols * glyphWidth, gridRows * glyphHeight, 0, gridx - 2 + borderLeft, gridy - 2 + borderTop, 0);
						offscreenG.setColor(AppUtil.colorCursor);
						int dig = pickLeft;
						while (dig < pickLeft + gridCols)
						{
							colLabel:
							{
								// Labels 0 to 9 use character 48 + n and 10 to 15 use 55 + n,
								// which gives 'A' to 'F' from the sheet. The row labels below
								// follow the same rule.
								if (dig <= 9)
								{
									offscreenG.drawRegion(glyphImages[0], (dig + 48) % 16 * glyphWidth, (dig + 48) / 16 * glyphHeight, glyphWidth, glyphHeight, 0, (dig - pickLeft) * glyphWidth + borderLeft + gridx - 2, gridy + 2, 0);
									if (!inverted)
										break colLabel;
								}
								offscreenG.drawRegion(glyphImages[0], (dig + 55) % 16 * glyphWidth, (dig + 55) / 16 * glyphHeight, glyphWidth, glyphHeight, 0, (dig - pickLeft) * glyphWidth + borderLeft + gridx - 2, gridy + 2, 0);
							}
							dig++;
							if (inverted)
								break;
						}
						int dig2 = pickTop;
						while (dig2 < pickTop + gridRows)
						{
							rowLabel:
							{
								if (dig2 <= 9)
								{
									offscreenG.drawRegion(glyphImages[0], (dig2 + 48) % 16 * glyphWidth, (dig2 + 48) / 16 * glyphHeight, glyphWidth, glyphHeight, 0, gridx + 2, (dig2 - pickTop) * glyphHeight + borderTop + gridy - 2, 0);
									if (!inverted)
										break rowLabel;
								}
								offscreenG.drawRegion(glyphImages[0], (dig2 + 55) % 16 * glyphWidth, (dig2 + 55) / 16 * glyphHeight, glyphWidth, glyphHeight, 0, gridx + 2, (dig2 - pickTop) * glyphHeight + borderTop + gridy - 2, 0);
							}
							dig2++;
							if (inverted)
								break;
						}
						// Four lines box the selected cell, one pixel outside it.
						offscreenG.drawLine(pickCol * glyphWidth + gridx - 2 + borderLeft - 1, pickRow * glyphHeight + gridy - 2 + borderTop - 1, pickCol * glyphWidth + gridx - 2 + borderLeft + glyphWidth, pickRow * glyphHeight + gridy - 2 + borderTop - 1);
						offscreenG.drawLine(pickCol * glyphWidth + gridx - 2 + borderLeft + glyphWidth, pickRow * glyphHeight + gridy - 2 + borderTop - 1, pickCol * glyphWidth + gridx - 2 + borderLeft + glyphWidth, pickRow * glyphHeight + gridy - 2 + borderTop + glyphHeight);
						offscreenG.drawLine(pickCol * glyphWidth + gridx - 2 + borderLeft - 1, pickRow * glyphHeight + gridy - 2 + borderTop + glyphHeight, pickCol * glyphWidth + gridx - 2 + borderLeft + glyphWidth, pickRow * glyphHeight + gridy - 2 + borderTop + glyphHeight);
						offscreenG.drawLine(pickCol * glyphWidth + gridx - 2 + borderLeft - 1, pickRow * glyphHeight + gridy - 2 + borderTop - 1, pickCol * glyphWidth + gridx - 2 + borderLeft - 1, pickRow * glyphHeight + gridy - 2 + borderTop + glyphHeight);
					}
					break scrollbars;
				}
				catch (Exception e)
				{
					if (!inverted)
						break scrollbars;
				}
			}
			if (viewMode == modeScroll)
			{
				drawHScrollbar(offscreenG, scrollOffset, maxWidth, columnsPerRow, AppUtil.viewWidth, AppUtil.viewHeight);
			}
			drawVScrollbar(offscreenG, topRows[viewMode], totals[viewMode], rowsPerScreen, AppUtil.viewWidth, AppUtil.viewHeight);
		}

		if (editMode)
		{
			offscreenG.translate(0, -AppUtil.barHeight);
		}
		statusBar:
		{
			if (editMode)
			{
				// The byte at the cursor as decimal, hex and binary, for example 65:41:1000001.
				String charCode = AppUtil.str(178) + (readChar(cursorPos) & charMask) + ':' + Integer.toHexString(readChar(cursorPos) & charMask) + ':' + Integer.toBinaryString(readChar(cursorPos) & charMask);
				offscreenG.setColor(AppUtil.colorBar);
				offscreenG.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
				// In unwrapped view the position is shown in red when the drawn caret column
				// differs from cursorX. caretCol stays -1 when the cursor was not drawn, for
				// instance when it lies outside the visible columns.
				if (caretCol != cursorX && viewMode == modeScroll)
				{
					offscreenG.setColor(colorRed);
					if (inverted)
					{
						offscreenG.setColor(AppUtil.colorBarText);
					}
				}
				else
				{
					offscreenG.setColor(AppUtil.colorBarText);
				}

				// Turns the hex-digit column back into the byte index: 17 / 2 - 17 / 10 = 7, and 5
				// / 2 - 5 / 10 = 2.
				if (viewMode == modeHex)
					caretCol = caretCol / 2 - caretCol / 10;
				statusLine:
				{
					// During an active selection, the bottom bar shows the soft-key labels instead
					// of the position line.
					if (selectionActive)
					{
						offscreenG.drawString(AppUtil.str(111), 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
						offscreenG.drawString(AppUtil.str(62), (AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(62))) / 2 - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
						offscreenG.drawString(AppUtil.str(65), AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(65)) - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
						if (!inverted)
							break statusLine;
					}
					// Position line: column, row out of total rows, text position, and the bytes
					// freed by the last manual collection.
					offscreenG.drawString(AppUtil.str(175) + caretCol + AppUtil.separator + AppUtil.str(135) + (topRows[viewMode] + cursorY) + ':' + totals[viewMode] + AppUtil.separator + AppUtil.str(71) + cursorPos + AppUtil.separator + AppUtil.str(69) + AppUtil.freedMemory, 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
				}
				if (keyLayout == 2 || keyLayout == 3)
				{
					// The character code goes into the top bar, to the left of the key-set label
					// and two separators.
					offscreenG.drawString(charCode, AppUtil.viewWidth - AppUtil.stringWidth(charCode) - 1 - AppUtil.stringWidth(keyLabels.substring(currentKeySet(2) * 3, currentKeySet(2) * 3 + 3) + AppUtil.separator + AppUtil.separator), 1, 0);
					if (!inverted)
						break statusBar;
				}
				offscreenG.drawString(charCode, AppUtil.viewWidth - AppUtil.stringWidth(charCode) - 1 - AppUtil.stringWidth(keyLabels.substring(currentKeySet(3) * 3, currentKeySet(3) * 3 + 3) + AppUtil.separator + AppUtil.separator), 1, 0);
				if (!inverted)
					break statusBar;
			}
			// In view mode, the bottom bar appears only while a selection is active.
			if (selectionActive)
			{
				offscreenG.setColor(AppUtil.colorBar);
				offscreenG.fillRect(0, AppUtil.viewHeight - AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
				offscreenG.setColor(AppUtil.colorBarText);
				offscreenG.drawString(AppUtil.str(62), (AppUtil.viewWidth - AppUtil.stringWidth(AppUtil.str(62))) / 2 - 1, AppUtil.viewHeight - AppUtil.barHeight + 1, 0);
			}
		}
		// The menu and message box are painted over the finished text screen, so the document
		// stays visible behind them.
		if (menuOpen)
		{
			menu.paint(offscreenG);
			drawBuffer(gPaint);
			return;
		}
		if (messageOpen)
		{
			messageBox.draw(offscreenG);
			drawBuffer(gPaint);
			return;
		}

		drawBuffer(gPaint);
	}

	/**
	 * Copies the offscreen image to the screen, turned by rotation. For 90 and 270 degrees, a
	 * region screenHeight wide and screenWidth high is cut from the square buffer and rotated to
	 * fill the screen. This matches applySize, which swaps the view width and height in those
	 * rotations. A new rotated image is created on every paint.
	 */
	private void drawBuffer(Graphics gCanvas)
	{
		AppUtil.trace(11);
		if (rotation == 1)
			rotatedImage = Image.createImage(offscreenImage, 0, 0, AppUtil.screenHeight, AppUtil.screenWidth, Sprite.TRANS_ROT90);
		else if (rotation == 2)
			rotatedImage = Image.createImage(offscreenImage, 0, 0, AppUtil.screenWidth, AppUtil.screenHeight, Sprite.TRANS_ROT180);
		else if (rotation == 3)
			rotatedImage = Image.createImage(offscreenImage, 0, 0, AppUtil.screenHeight, AppUtil.screenWidth, Sprite.TRANS_ROT270);
		if (rotation == 0)
			gCanvas.drawImage(offscreenImage, 0, 0, 0);
		else
			gCanvas.drawImage(rotatedImage, 0, 0, 0);
	}
	/**
	 * Repeats paint's row layout without drawing, to set screenEnd after an edit, resize or view
	 * change before any paint has run. It stops at the row below the screen, or at the end of the
	 * text, where screenEnd becomes textLength. Hex rows here count eight bytes directly rather
	 * than paint's column steps, which gives the same row breaks.
	 */
	private void computeScreenEnd()
	{
		AppUtil.trace(12);
		int c;
		int x = 0, y = 0, textpos = viewStart;
		do
		{
			c = readChar(textpos) & charMask;
			if (viewMode == modeScroll)
			{
				if (c == 9)
				{
					x = x + 4 - (x + 4) % 4;
				}
				else
					x += 1;
				// wrapKind(c, viewMode) tests bit 9 in unwrapped view and bit 8 in wrapped view.
				// Together with the line-end test, this gives each mode its own row breaks.
				if (wrapKind(readChar(textpos), viewMode) == viewMode || wrapKind(readChar(textpos), 2) == 2)
				{
					y += 1;
					x = 0;
				}
				textpos += 1;
				if (textpos >= textLength)
				{
					screenEnd = textpos;
					return;
				}
			}
			if (viewMode == modeLines)
			{
				if (c == 9)
				{
					x = x + 4 - (x + 4) % 4;
				}
				else
					x += 1;
				if (wrapKind(readChar(textpos), viewMode) == viewMode || wrapKind(readChar(textpos), 2) == 2)
				{
					y += 1;
					x = 0;
				}
				textpos += 1;
				if (textpos >= textLength)
				{
					screenEnd = textpos;
					return;
				}
			}
			if (viewMode == modeHex)
			{
				if (++x > 7)
				{
					y += 1;
					x = 0;
				}
				textpos += 1;
				if (textpos >= textLength)
				{
					screenEnd = textpos;
					return;
				}
			}
			if (viewMode == modeGrid)
			{
				x += 1;
				if (x >= columnsPerRow)
				{
					y += 1;
					x = 0;
				}
				textpos += 1;
				if (textpos >= textLength)
				{
					screenEnd = textpos;
					return;
				}
			}

			if (y <= rowsPerScreen && x == 0)
			{
				screenEnd = textpos;
			}
		} while (y < rowsPerScreen);
	}

	// re-marks word-wrap (bit 8) and line-end (bit 9) flags in the given range
	private void markLines(int windowbegin, int windowend)
	{
		AppUtil.trace(13);
		AppUtil.checkpoint(510);
		// Unlike layoutText, this neither counts rows nor starts at position 0; callers count the
		// flags in the range before and after and correct totals themselves. All flags in the
		// window are cleared first so wrapSegment compares plain characters.
		for (int k = windowbegin; k < windowend; k++)
		{
			writeChar(k, readChar(k) & charMask);
		}
		int width = 0;
		int lineLength = 0;
		int k2 = windowbegin;
		while (k2 <= windowend)
		{
			int[] list = wrapSegment(k2, columnsPerRow - 1, width, false);
			// A word that would push the row past columnsPerRow - 1 columns starts a new row: the
			// char before it gets the soft-wrap flag, and the same word is measured again from
			// width 0. With 20 columns the limit is 19, so at width 15 a six-character word wraps.
			// A word at the start of a row never wraps, and wrapSegment cuts longer words at the
			// limit.
			if (width + list[0] + list[1] > columnsPerRow - 1 && width > 0)
			{
				writeChar(k2 - 1, readChar(k2 - 1) | (1 << 8));
				width = 0;
				continue;
			}
			width += list[1] + list[0];
			lineLength += list[1] + list[0];
			// Zero characters taken means k2 is on a line break. A CR LF pair gets the line-end
			// flag on its LF and both chars are skipped; any other CR or LF gets the flag itself.
			// maxWidth grows to the finished line's width plus one.
			if (list[0] == 0)
			{
				if (k2 + 1 < textLength && readChar(k2) == 13 && (readChar(k2 + 1) & charMask) == 10)
				{
					writeChar(k2 + 1, readChar(k2 + 1) | (1 << 9));
					k2 += 2;
					if (lineLength >= maxWidth)
					{
						maxWidth = lineLength + 1;
					}
					width = 0;
					lineLength = 0;
				}
				else
				{
					writeChar(k2, readChar(k2) | (1 << 9));
					k2 += 1;
					if (lineLength >= maxWidth)
					{
						maxWidth = lineLength + 1;
					}
					width = 0;
					lineLength = 0;
				}
			}
			else
			{
				k2 += list[0];
			}
			// Positions beyond windowend keep their old flags. The scan only runs on to the end of
			// the text when the window reaches it, and then rewrites the sentinel.
			if (k2 < textLength)
			{
				continue;
			}
			// The last slot is rewritten as a space (32) carrying the end flag (bit 10), whatever
			// it held before.
			writeChar(textLength - 1, (1 << 10) | (1 << 5));
			if (lineLength >= maxWidth)
			{
				maxWidth = lineLength;
			}
			break;
		}
	}
	/**
	 * Lays out the text from windowbegin. Old flags are stripped as wrapSegment reads each char,
	 * and soft-wrap and line-end flags are set as in markLines. A flag chosen in one pass is
	 * written at the top of the next, after the scan has moved past that position; on the first
	 * pass, ORing 0 into position 0 changes nothing. With calcStats, the per-mode totals and
	 * maxWidth are counted from scratch.
	 */
	private void layoutText(int windowbegin, int windowend, boolean calcStats)
	{
		AppUtil.trace(14);
		int markBits = 0;
		int markPos = 0;
		int width = 0;
		int lineLength = 0;
		if (calcStats)
		{
			// Grid and hex totals are plain arithmetic: with textLength 100, 39 columns give 99 /
			// 39 + 1 = 3 rows, and hex gives 99 / 8 + 1 = 13 rows. Wrapped and unwrapped totals
			// start at 1 and gain a row per flag set below, unwrapped only for line ends.
			totals[modeGrid] = (textLength - 1) / columnsPerRow + 1;
			totals[modeLines] = 1;
			totals[modeScroll] = 1;
			totals[modeHex] = (textLength - 1) / 8 + 1;
			maxWidth = 0;
		}
		int k = windowbegin;
		while (true)
		{
			writeChar(markPos, readChar(markPos) | markBits);

			// Only a window ending inside the text returns here. Whole-text calls pass an end past
			// the text and finish through the break below instead, which also writes the sentinel.
			if (markPos >= windowend)
			{
				return;
			}
			int[] list = wrapSegment(k, columnsPerRow - 1, width, true);
			if (width + list[0] + list[1] > columnsPerRow - 1 && width > 0)
			{
				markPos = k - 1;
				markBits = 1 << 8;
				width = 0;

				if (calcStats)
					totals[modeLines]++;
				continue;
			}

			width += list[1] + list[0];
			lineLength += list[1] + list[0];
			if (list[0] == 0)
			{
				if (k + 1 < textLength && readChar(k) == 13 && (readChar(k + 1) & charMask) == 10)
				{
					// The LF of a CR LF pair is cleared at once, because the next scan starts
					// after it and would not clear it.
					writeChar(k + 1, readChar(k + 1) & charMask);
					markPos = k + 1;
					markBits = 1 << 9;
					k += 2;
					if (lineLength >= maxWidth)
					{
						maxWidth = lineLength + 1;
					}
					width = 0;
					lineLength = 0;
					if (calcStats)
					{
						totals[modeLines]++;
						totals[modeScroll]++;
					}
				}
				else
				{
					markPos = k;
					markBits = 1 << 9;
					k += 1;
					if (lineLength >= maxWidth)
					{
						maxWidth = lineLength + 1;
					}
					width = 0;
					lineLength = 0;
					if (calcStats)
					{
						totals[modeLines]++;
						totals[modeScroll]++;
					}
				}
			}
			else
			{
				k += list[0];
			}
			if (k >= textLength)
			{
				break;
			}
		}
		writeChar(textLength - 1, (1 << 10) | (1 << 5));
		if (lineLength >= maxWidth)
		{
			maxWidth = lineLength;
		}
	}

	/**
	 * Timer loop that runs every 200 ms for the life of the canvas. After five idle ticks, about a
	 * second, a pending multi-tap letter is committed by sending the key at
	 * AppUtil.keyMap[rotation][15] to keyPressed. After three ticks with a digit still held down,
	 * the last character on that key is typed instead.
	 */
	public void run()
	{
		AppUtil.trace(15);
		for (;;)
		{
			if (editMode)
			{
				// The counter wraps from 500 back to 5 instead of growing without end, so it stays
				// at or above the five-tick threshold.
				if (idleTicks >= 500)
				{
					idleTicks = 5;
				}
				idleTicks++;
			}
			// the timer types on the same lock as the keys, so the two never edit at once
			synchronized (this)
			{
				if (editMode && digitPending)
				{
					if (idleTicks >= 5 && digitPending)
					{
						digitPending = false;
						digitOffset = 0;
						// keyPressed is also synchronized on this object, so calling it here
						// re-enters the lock already held.
						keyPressed(AppUtil.keyMap[rotation][15]);
					}
					if (idleTicks >= 3 && lastKey >= 48 && lastKey <= 57 && keyHeld)
					{
						if (keyLayout != 2 && keyLayout != 3)
							typeKey(lastKey, AppUtil.keyChars[currentKeySet(0)][lastKey - 48].length() - 1);
						else
							typeKey(lastKey, AppUtil.keyChars[currentKeySet(2)][lastKey - 48].length() - 1);
						digitPending = false;
						digitOffset = 0;
						keyPressed(AppUtil.keyMap[rotation][15]);
					}
				}
			}

			try
			{
				Thread.sleep(200L);
			}
			catch (InterruptedException iex)
			{
				AppUtil.logError(11, iex);
			}
		}
	}
	/**
	 * Auto-repeat rules. An open overlay gets only arrow repeats, in the range it scrolls with,
	 * and the colour picker adjusts its value directly. Otherwise repeats count as fresh presses
	 * for the soft and select keys and the arrows. In view mode they also count for '#' and for
	 * digits that map to 2, 4, 5, 6 or 8.
	 */
	public void keyRepeated(int keyCode)
	{
		AppUtil.trace(16);
		if (colorPickerOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
			{
				int key = AppUtil.keyMap[rotation][keyCode * -1];
				colorPicker.adjust(key);
				repaint();
			}
			return;
		}
		if (messageOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyPressed(keyCode);
			return;
		}
		if (menuOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyPressed(keyCode);
			return;
		}
		if (documentListOpen)
		{
			if (keyCode >= -2 && keyCode <= -1)
				keyPressed(keyCode);
			return;
		}
		if (fontListOpen)
		{
			if (keyCode >= -2 && keyCode <= -1)
				keyPressed(keyCode);
			return;
		}
		if (fileBrowserOpen)
		{
			if (keyCode >= -3 && keyCode <= -1)
				keyPressed(keyCode);
			return;
		}
		if (keyCode == 35)
		{
			// A held '#' reaches toggleFlag as a key-down, which in edit mode cycles the key
			// layout. Only the first repeat has an effect, because toggleFlag resets lastKey.
			toggleFlag(true, false);
		}
		if (keyCode == -10 || keyCode == -8 || keyCode == -5 || (keyCode >= -4 && keyCode <= -1) || (!editMode && (keyCode == 35 || (keyCode >= 50 && keyCode <= 56 && (AppUtil.keyMap[rotation][keyCode - 44] == 50 || AppUtil.keyMap[rotation][keyCode - 44] == 52 || AppUtil.keyMap[rotation][keyCode - 44] == 53 || AppUtil.keyMap[rotation][keyCode - 44] == 54 || AppUtil.keyMap[rotation][keyCode - 44] == 56)))))
		{
			keyPressed(keyCode);
		}
	}
	/**
	 * Releasing '#' after a plain press in edit mode toggles the letter case through toggleFlag.
	 * If a repeat already cycled the layout, lastKey was reset and the release does nothing.
	 */
	public void keyReleased(int keyCode)
	{
		AppUtil.trace(17);
		keyHeld = false;
		if (keyCode == 35)
		{
			toggleFlag(false, false);
		}
	}
	/**
	 * Central key dispatcher, synchronized with the timer thread. Arrow codes -1 to -4 are
	 * translated through AppUtil.keyMap for the current rotation, and digits through index keyCode
	 * - 44. Open overlays take the key first in a fixed order, then the glyph picker. In edit
	 * mode, digits type through multi-tap or, after '*', act as shortcuts. Other keys first commit
	 * any pending letter, then scroll, move, select, copy, paste, delete, rotate or open the menu.
	 * The method calls itself with synthetic keys.
	 */
	public synchronized void keyPressed(int keyCode)
	{
		AppUtil.trace(18);
		keyHeld = true;
		if (menuOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			menu.handleKey(keyCode);
			repaint();
			return;
		}
		if (colorPickerOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			colorPicker.handleKey(keyCode);
			repaint();
			return;
		}
		if (messageOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			messageBox.handleKey(keyCode);
			repaint();
			return;
		}
		if (fileBrowserOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			fileBrowser.handleKey(keyCode);
			repaint();
			return;
		}
		if (fontListOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			fontList.handleKey(keyCode);
			repaint();
			return;
		}
		if (documentListOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
				keyCode = AppUtil.keyMap[rotation][keyCode * -1];
			documentList.handleKey(keyCode);
			repaint();
			return;
		}
		if (gridOpen)
		{
			if (keyCode >= -4 && keyCode <= -1)
			{
				// The picker size is recomputed with the same formula as in paint, since keys may
				// arrive before a paint.
				gridRows = (AppUtil.textHeight - 2 - 6 - 7 - glyphHeight) / glyphHeight;
				gridCols = (AppUtil.viewWidth - 2 - 6 - 7 - glyphWidth) / glyphWidth;

				if (gridRows > 16)
				{
					gridRows = 16;
				}
				if (gridCols > 16)
				{
					gridCols = 16;
				}

				if (gridRows == 0)
				{
					gridRows = 1;
				}
				if (gridCols == 0)
				{
					gridCols = 1;
				}
				if (AppUtil.keyMap[rotation][keyCode * -1] == -1)
				{
					// Moving up from the top row of the table wraps to row 15: with a 10-row
					// window, pickTop becomes 6 and pickRow 9. Moving down from row 15 wraps to
					// row 0, and left and right wrap across columns in the same way.
					if (pickRow == 0)
					{
						if (pickTop == 0)
						{
							pickTop = 16 - gridRows;
							pickRow = 15 - pickTop;
						}
						else
							pickTop--;
					}
					else
						pickRow--;
				}
				if (AppUtil.keyMap[rotation][keyCode * -1] == -2)
				{
					if (pickRow + pickTop < 15)
					{
						if (pickRow == gridRows - 1)
							pickTop++;
						else
							pickRow++;
					}
					else
					{
						pickRow = 0;
						pickTop = 0;
					}
				}
				if (AppUtil.keyMap[rotation][keyCode * -1] == -3)
				{
					if (pickCol == 0)
					{
						if (pickLeft == 0)
						{
							pickLeft = 16 - gridCols;
							pickCol = 15 - pickLeft;
						}
						else
							pickLeft--;
					}
					else
						pickCol--;
				}
				if (AppUtil.keyMap[rotation][keyCode * -1] == -4)
				{
					if (pickCol + pickLeft < 15)
					{
						if (pickCol == gridCols - 1)
							pickLeft++;
						else
							pickCol++;
					}
					else
					{
						pickCol = 0;
						pickLeft = 0;
					}
				}
			}
			else if (keyCode != -6 && keyCode != -5)
			{
				if (keyCode == -7)
				{
					gridOpen = false;
				}
			}
			else
			{
				insertNext = true;
				// The chosen cell becomes the byte (row << 4) | column. The addition binds before
				// the shift, so row 4, column 1 gives 0x41. insertNext is forced so the byte is
				// inserted, and the picker then closes and commits the byte as a multi-tap letter
				// would be.
				setCharAt(cursorPos, (pickTop + pickRow << 4)
						| (pickCol + pickLeft));

				gridOpen = false;
				insertNext = false;
				keyPressed(AppUtil.keyMap[rotation][15]);
			}

			repaint();
			return;
		}
		idleTicks = 0;
		if (editMode && keyCode >= 48 && keyCode <= 57)
		{
			if (starPending)
			{
				// After '*', digits act as shortcuts: 7 goes to the end, 1 to the start, 5 cycles
				// wrapped, unwrapped, hex and grid view, 3 finds the next match, 9 asks for a
				// percentage and 0 shows information. All except 0 compare the rotated key.
				if (AppUtil.keyMap[rotation][keyCode - 44] == 55)
				{
					onItemChosen(endItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 49)
				{
					onItemChosen(startItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 53)
				{
					if (viewMode == modeLines)
						onItemChosen(unwrappedItem);
					else if (viewMode == modeScroll)
						onItemChosen(hexItem);
					else if (viewMode == modeHex)
						onItemChosen(gridItem);
					else if (viewMode == modeGrid)
						onItemChosen(wrappedItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 51)
				{
					onItemChosen(findNextItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 57)
				{
					onItemChosen(percentItem);
				}
				else if (keyCode == 48)
				{
					onItemChosen(infoItem);
				}
			}
			else
			{
				if (!digitPending)
				{
					insertNext = true;
				}
				// A different key, or any key in layout 2, commits the pending letter before
				// starting a new one. Repeated presses of the same key keep cycling its characters
				// over the letter just typed.
				if (digitPending && (lastKey != keyCode || keyLayout == 2))
				{
					digitOffset = 0;
					insertNext = true;
					keyPressed(AppUtil.keyMap[rotation][15]);
				}
				digitPending = true;
				lastKey = keyCode;
				typeKey(keyCode, digitOffset);
			}
		}
		else
		{
			// Any other key first commits a pending letter. An arrow is used up by that commit and
			// does nothing more.
			if (digitPending)
			{
				digitPending = false;
				digitOffset = 0;
				keyPressed(AppUtil.keyMap[rotation][15]);
				if (keyCode <= -1 && keyCode >= -4)
				{
					return;
				}
			}
			if (keyCode == 48)
			{
				onItemChosen(infoItem);
			}
			if (keyCode == 42)
			{
				// In view mode, '*' also resets horizontal scrolling in unwrapped view.
				if (!editMode && viewMode == modeScroll)
				{
					scrollOffset = 0;
					anchor = 0;
				}
				// A second '*' in edit mode toggles hex digit entry in hex view, switching to key
				// layout 3 and back to the saved layout. In other views it opens or closes the
				// glyph picker.
				if (starPending)
				{
					if (editMode)
					{
						if (viewMode == modeHex)
						{
							hexEntry = !hexEntry;
							if (hexEntry)
							{
								savedKeyLayout = keyLayout;
								keyLayout = 3;
							}
							else
							{
								keyLayout = savedKeyLayout;
							}
						}
						else
						{
							gridOpen = !gridOpen;
						}
						starPending = false;
					}
				}
				else
				{
					starPending = true;
				}
			}
			else if (keyCode == 35)
			{
				// In view mode, or after '*' in edit mode, '#' moves to the next rotation through
				// the rotation items. Otherwise it only records the press for toggleFlag.
				if ((editMode && starPending) || !editMode)
				{
					if (rotation == 0)
						onItemChosen(rotate90Item);
					else if (rotation == 1)
						onItemChosen(rotate180Item);
					else if (rotation == 2)
						onItemChosen(rotate270Item);
					else if (rotation == 3)
						onItemChosen(rotate0Item);
				}
				else
				{
					lastKey = 35;
				}
			}
			else if (keyCode >= -4 && keyCode <= -1)
			{
				resetSearch();
				if (!editMode)
				{
					// View-mode arrows: left and right page up and down, except in unwrapped view,
					// where they move horizontally. Each horizontal step is columnsPerRow / 2 - 1
					// columns, 18 with 39 columns. Left jumps from column 0 to the far right,
					// right jumps from the far right to 0, and a partial step goes to the edge
					// instead. Up and down move one row, or a page in unwrapped view.
					if (AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(LEFT))
					{
						if (viewMode == modeScroll)
						{
							if (scrollOffset >= columnsPerRow / 2 - 1)
								scrollOffset -= columnsPerRow / 2 - 1;
							else if (scrollOffset == 0)
								scrollOffset = maxWidth - columnsPerRow;
							else
								scrollOffset = 0;
							clampScroll();
							anchor = 0;
						}
						else
						{
							scrollBy(1 - rowsPerScreen);
						}
					}
					if (AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(RIGHT))
					{
						if (viewMode == modeScroll)
						{
							if (scrollOffset <= -(columnsPerRow / 2 - 1) + maxWidth - columnsPerRow)
								scrollOffset += columnsPerRow / 2 - 1;
							else if (scrollOffset == maxWidth - columnsPerRow)
								scrollOffset = 0;
							else
								scrollOffset = maxWidth - columnsPerRow;
							clampScroll();
							anchor = 0;
						}
						else
						{
							scrollBy(rowsPerScreen - 1);
						}
					}
					if (AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(DOWN))
					{
						if (viewMode == modeScroll)
							scrollBy(rowsPerScreen - 1);
						else
							scrollBy(1);
					}
					if (AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(UP))
					{
						if (viewMode == modeScroll)
							scrollBy(1 - rowsPerScreen);
						else
							scrollBy(-1);
					}
					if (selectionStart >= 0 && selectionEnd >= 0)
					{
						selectionStart = -1;
						selectionEnd = -1;
					}
				}
				else
				{
					try
					{
						if (selectionStart >= 0 && selectionEnd >= 0)
						{
							selectionStart = -1;
							selectionEnd = -1;
						}
						// Edit-mode arrows clear any selection and move the cursor; exceptions
						// thrown while moving are logged and ignored.
						moveCursor(AppUtil.keyMap[rotation][keyCode * -1]);
					}
					catch (Exception e)
					{
						AppUtil.logError(12, e);
					}
				}
				// Horizontal moves forget the sticky column, and every arrow clears the anchor, so
				// the next mode change takes it from the view.
				if (AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(LEFT) || AppUtil.keyMap[rotation][keyCode * -1] == getKeyCode(RIGHT))
				{
					cursorCol = 0;
				}
				anchor = 0;
			}
			else if (keyCode >= 49 && keyCode <= 57)
			{
				// In view mode, digits that map to 1 to 9 scroll or use the same shortcuts as
				// after '*' in edit mode. 2 and 8 move one row, and 4 and 6 move a page or a
				// horizontal step.
				if (AppUtil.keyMap[rotation][keyCode - 44] == 55)
				{
					onItemChosen(endItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 49)
				{
					onItemChosen(startItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 50)
				{
					scrollBy(-1);
					resetSearch();
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 56)
				{
					scrollBy(1);
					resetSearch();
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 52)
				{
					if (viewMode == modeScroll)
					{
						if (scrollOffset >= columnsPerRow - 1)
							scrollOffset -= columnsPerRow / 2 - 1;
						else if (scrollOffset == 0)
							scrollOffset = maxWidth - columnsPerRow;
						else
							scrollOffset = 0;
						clampScroll();
						anchor = 0;
					}
					else
					{
						scrollBy(1 - rowsPerScreen);
					}
					resetSearch();
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 54)
				{
					if (viewMode == modeScroll)
					{
						if (scrollOffset + (columnsPerRow - 1) <= maxWidth - columnsPerRow)
							scrollOffset += columnsPerRow / 2 - 1;
						else if (scrollOffset == maxWidth - columnsPerRow)
							scrollOffset = 0;
						else
							scrollOffset = maxWidth - columnsPerRow;
						clampScroll();
						anchor = 0;
					}
					else
					{
						scrollBy(rowsPerScreen - 1);
					}
					resetSearch();
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 53)
				{
					if (viewMode == modeLines)
						onItemChosen(unwrappedItem);
					else if (viewMode == modeScroll)
						onItemChosen(hexItem);
					else if (viewMode == modeHex)
						onItemChosen(gridItem);
					else if (viewMode == modeGrid)
						onItemChosen(wrappedItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 51)
				{
					onItemChosen(findNextItem);
				}
				else if (AppUtil.keyMap[rotation][keyCode - 44] == 57)
				{
					onItemChosen(percentItem);
				}
			}
			else if (keyCode == -50)
			{
				onItemChosen(documentsItem);
			}
			else if (keyCode == -10)
			{
				onItemChosen(editModeItem);
			}
			else if (keyCode == -5)
			{
				// Select key. The first press records the start: the cursor in edit mode, the
				// first drawn position in view mode. The second press records the end, swapping
				// the two if needed, and makes the selection active; a press at the start position
				// itself records nothing. A press while active copies the low bytes of the range
				// into the clipboard and clears the selection. A press when both ends are set but
				// inactive just clears them.
				if (editMode)
				{
					if (!selectionActive)
					{
						if (selectionStart == -1)
						{
							selectionStart = cursorPos;
						}
						else if (selectionEnd == -1)
						{
							if (selectionStart < cursorPos)
							{
								selectionEnd = cursorPos;
								selectionActive = true;
							}
							if (selectionStart > cursorPos)
							{
								selectionEnd = selectionStart;
								selectionStart = cursorPos;
								selectionActive = true;
							}
						}
						else
						{
							selectionStart = -1;
							selectionEnd = -1;
							selectionActive = false;
						}
					}
					else
					{
						clipboard = new char[selectionEnd - selectionStart];
						for (int si = 0; si < selectionEnd - selectionStart; si++)
						{
							clipboard[si] = (char)(readChar(selectionStart + si) & charMask);
						}
						selectionStart = -1;
						selectionEnd = -1;
						selectionActive = false;
					}
				}
				else
				{
					if (!selectionActive)
					{
						if (selectionStart == -1)
						{
							selectionStart = lineStart;
						}
						else if (selectionEnd == -1)
						{
							if (selectionStart < lineStart)
							{
								selectionEnd = lineStart;
								selectionActive = true;
							}
							if (selectionStart > lineStart)
							{
								selectionEnd = selectionStart;
								selectionStart = lineStart;
								selectionActive = true;
							}
						}
						else
						{
							selectionStart = -1;
							selectionEnd = -1;
							selectionActive = false;
						}
					}
					else
					{
						clipboard = new char[selectionEnd - selectionStart];
						for (int si = 0; si < selectionEnd - selectionStart; si++)
						{
							clipboard[si] = (char)(readChar(selectionStart + si) & charMask);
						}
						selectionStart = -1;
						selectionEnd = -1;
						selectionActive = false;
					}
				}
			}
			else if (keyCode == -6)
			{
				// Left soft key: with an active selection in edit mode, it pastes the clipboard
				// over the selection; otherwise it opens the menu.
				if (selectionActive)
				{
					if (editMode)
						replaceSelection(false, true);
					selectionStart = -1;
					selectionEnd = -1;
				}
				else
				{
					menuOpen = true;
					menu.open(menuRoot, offscreenImage, 0);
				}
			}
			else if (keyCode != -8 && keyCode == -7)
			{
				// Right soft key. In view mode, or after '*', it runs garbage collection and
				// records how many bytes were freed, shown in the status line. In edit mode it
				// deletes the character before the cursor, or with an active selection cuts the
				// selection into the clipboard.
				if ((editMode && starPending) || !editMode)
				{
					long freeBefore = Runtime.getRuntime().freeMemory();
					System.gc();
					AppUtil.freedMemory = (int)(Runtime.getRuntime().freeMemory() - freeBefore);
				}
				else if (!selectionActive)
				{
					setCharAt(cursorPos, -1);
				}
				if (selectionActive)
				{
					if (editMode)
					{
						clipboard = new char[selectionEnd - selectionStart];
						for (int si = 0; si < selectionEnd - selectionStart; si++)
						{
							clipboard[si] = (char)(readChar(selectionStart + si) & charMask);
						}
						replaceSelection(true, false);
						selectionActive = false;
					}
					selectionStart = -1;
					selectionEnd = -1;
				}
			}
		}
		// An active selection survives only the select key itself, and a pending '*' survives only
		// a second '*'.
		if (keyCode != -5)
		{
			selectionActive = false;
		}
		if (keyCode != 42)
		{
			starPending = false;
		}
		repaint();
	}
	/**
	 * Cuts or pastes, taking a one-level undo snapshot first. The region to lay out again runs
	 * from the start of the hard line before the selection or cursor to just past the second hard
	 * line end after it. Flags in that region are counted before the edit. Afterwards the region
	 * is re-marked, with its end shifted by the change in length, and the difference in counts
	 * corrects the wrapped and unwrapped totals. With paste, a selection is replaced by the
	 * clipboard; without a selection, the clipboard is inserted at the cursor.
	 */
	private void replaceSelection(boolean delete, boolean paste)
	{
		AppUtil.trace(19);
		cursorCol = 0;
		undoText = new char[text.length];
		undoLength = textLength;
		undoAnchor = lineStart;
		undoCursor = cursorPos;
		System.arraycopy(text, 0, undoText, 0, text.length);
		textModified = true;
		undoItem.enabled = true;
		resetSearch();
		boolean markExists = selectionStart >= 0 && selectionEnd >= 0;
		int s0, s1;
		if (markExists)
		{
			s0 = findLineStart(selectionStart, -1, modeScroll);
			s1 = findLineStart(selectionEnd, 2, modeScroll);
			if (s1 < selectionStart)
			{
				s1 = textLength;
			}
		}
		else
		{
			s0 = findLineStart(cursorPos, -1, modeScroll);
			s1 = findLineStart(cursorPos, 2, modeScroll);
			if (s1 < cursorPos)
			{
				s1 = textLength;
			}
		}
		int linecount = 0, colcount = 0;
		// linecount counts row breaks as wrapped view sees them: soft wraps, line ends and the end
		// marker. colcount counts them as unwrapped view does: line ends and the end marker. The
		// second loop subtracts the new counts, so going from 5 to 6 makes the total grow by 1.
		for (int ni = s0; ni <= s1 && ni < textLength; ni++)
		{
			if (wrapKind(readChar(ni), 1) == 1 || wrapKind(readChar(ni), 2) == 2)
				linecount++;
			if (wrapKind(readChar(ni), 2) == 2)
				colcount++;
			if (wrapKind(readChar(ni), 4) == 4)
				linecount++;
			if (wrapKind(readChar(ni), 4) == 4)
				colcount++;
		}
		if (paste)
		{
			if (!markExists)
				delete = false;
			else
				delete = true;
		}
		if (delete)
		{
			// If the selection starts above the view, the view first scrolls up by the rows being
			// removed so it stays on the same text.
			if (selectionStart >= viewStart)
			{
				deleteRange(selectionStart, selectionEnd - selectionStart);
				if (selectionStart != cursorPos)
				{
					cursorPos = selectionStart;
					if (viewMode == modeScroll || viewMode == modeLines)
					{
						cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
					}
					if (viewMode == modeScroll)
					{
						ensureVisible(cursorX, 0);
					}
				}
			}
			else
			{
				scrollBy(-countRows(selectionStart, selectionEnd, viewMode));
				deleteRange(selectionStart, selectionEnd - selectionStart);
				cursorPos = selectionStart;
				if (viewMode == modeScroll || viewMode == modeLines)
				{
					cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
				}
				if (viewMode == modeScroll)
				{
					ensureVisible(cursorX, 0);
				}
			}
		}

		if (paste && clipboard != null)
		{
			insertChars(cursorPos, clipboard);
			cursorPos += clipboard.length;
		}
		// tlen moves the region end by the change in length: with s1 = 120 and five characters
		// added, it is 125. textLength is synced again because the edit helpers replace text with
		// a new array.
		int tlen = s1 + (text.length - textLength);
		textLength = text.length;

		markLines(s0, tlen);
		for (int mi = s0; mi <= tlen && mi < textLength; mi++)
		{
			if (wrapKind(readChar(mi), 1) == 1 || wrapKind(readChar(mi), 2) == 2)
				linecount--;
			if (wrapKind(readChar(mi), 2) == 2)
				colcount--;
			if (wrapKind(readChar(mi), 4) == 4)
				linecount--;
			if (wrapKind(readChar(mi), 4) == 4)
				colcount--;
		}

		totals[modeLines] -= linecount;
		totals[modeScroll] -= colcount;
		totals[modeGrid] = (textLength - 1) / columnsPerRow + 1;
		totals[modeHex] = (textLength - 1) / 8 + 1;
		if (paste && clipboard != null)
		{
			// After a paste the view follows the cursor. Grid and hex scroll by the rows pasted;
			// the text views scroll only if the cursor moved below the screen, and unwrapped view
			// then centres the cursor horizontally again.
			if (viewMode != modeScroll && viewMode != modeLines)
				scrollBy(countRows(cursorPos - clipboard.length, cursorPos, viewMode));
			else
			{
				computeScreenEnd();
				if (cursorPos >= screenEnd)
				{
					scrollBy(countRows(screenEnd - 1, cursorPos, viewMode));
				}
				cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
				if (viewMode == modeScroll)
				{
					ensureVisible(cursorX, 0);
				}
			}
		}
		selectionStart = -1;
		selectionEnd = -1;
		selectionActive = false;
		// If the view now runs past the last row, it scrolls back so the last row sits at the
		// bottom; the same step ends setCharAt.
		if (topRows[viewMode] + rowsPerScreen > totals[viewMode])
		{
			scrollBy(totals[viewMode] - (topRows[viewMode] + rowsPerScreen));
		}
	}
	/**
	 * Types or deletes one character at pos, taking an undo snapshot first. A non-negative entry
	 * is written or inserted; a negative entry deletes backwards. Afterwards the same region
	 * re-marking and total correction as in replaceSelection keeps the layout flags and row counts
	 * consistent.
	 */
	private void setCharAt(int pos, int entry)
	{
		AppUtil.trace(20);
		undoText = new char[text.length];
		undoLength = textLength;
		undoAnchor = lineStart;
		undoCursor = cursorPos;
		System.arraycopy(text, 0, undoText, 0, text.length);
		textModified = true;
		undoItem.enabled = true;
		resetSearch();
		boolean markExists = selectionStart >= 0 && selectionEnd >= 0;
		boolean deleting = entry < 0;
		if (markExists)
		{
			if (deleting && pos < 0)
				return;
		}
		else
		{
			// A delete at position 0 has nothing before it and returns; the snapshot has already
			// been taken by then.
			if (deleting && pos <= 0)
				return;
		}

		int s0, s1;
		if (markExists)
		{
			s0 = findLineStart(selectionStart, -1, modeScroll);
			s1 = findLineStart(selectionEnd, 2, modeScroll);
			if (s1 < selectionStart)
			{
				s1 = textLength;
			}
		}
		else
		{
			s0 = findLineStart(cursorPos, -1, modeScroll);
			s1 = findLineStart(cursorPos, 2, modeScroll);
			if (s1 < cursorPos)
			{
				s1 = textLength;
			}
		}

		int linecount = 0;
		int colcount = 0;
		for (int mi = s0; mi <= s1 && mi < textLength; mi++)
		{
			if (wrapKind(readChar(mi), 1) == 1 || wrapKind(readChar(mi), 2) == 2)
				linecount++;
			if (wrapKind(readChar(mi), 2) == 2)
				colcount++;
			if (wrapKind(readChar(mi), 4) == 4)
				linecount++;
			if (wrapKind(readChar(mi), 4) == 4)
				colcount++;
		}
		if (!deleting)
		{
			if (!overwrite)
			{
				if (insertNext)
				{
					// Hex digit entry: the high digit inserts a new byte keeping only its high
					// four bits, and the low digit writes over that byte. Typing A and then 5
					// inserts 0xA0 and then writes 0xA5.
					if (viewMode == modeHex && hexEntry)
					{
						if (markExists)
						{
							deleteRange(selectionStart, selectionEnd - selectionStart);
							cursorPos = selectionStart;
							if (nibble == 0)
								insertChar(selectionStart, entry & maskHigh);
							else
								writeChar(selectionStart, entry);
						}
						else if (nibble == 0)
							insertChar(pos, entry & maskHigh);
						else
							writeChar(pos, entry);
					}
					else if (markExists)
					{
						deleteRange(selectionStart, selectionEnd - selectionStart);
						cursorPos = selectionStart;
						insertChar(selectionStart, entry);
					}
					else
						insertChar(pos, entry);
					insertNext = false;
				}
				else
				{
					// While a multi-tap letter is still cycling, the next character replaces the
					// one typed at pos.
					writeChar(pos, entry);
				}
			}
			else if (markExists)
			{
				// Overwrite mode. A selection is replaced by the character. On the CR of a CR LF
				// pair in the text views, the CR is removed and the LF overwritten, so the pair
				// becomes one character. At the sentinel the character is inserted so the sentinel
				// stays last.
				deleteRange(selectionStart, selectionEnd - selectionStart);
				cursorPos = selectionStart;
				if (selectionEnd == textLength - 1)
					insertChar(selectionStart, entry);
				else
					insertChar(selectionStart, entry);
			}
			else if ((readChar(pos) & charMask) == 13 && (readChar(pos + 1) & charMask) == 10 && (viewMode == modeLines || viewMode == modeScroll))
			{
				deleteRange(pos, 1);
				writeChar(pos, entry);
			}
			else if (pos == textLength - 1)
				insertChar(pos, entry);
			else
				writeChar(pos, entry);
		}
		else if (pos > 0 && !markExists)
		{
			// Backspace first sends the key at AppUtil.keyMap[rotation][14] through keyPressed. It
			// then removes the character before pos, or both characters of a CR LF pair in the
			// text views.
			keyPressed(AppUtil.keyMap[rotation][14]);
			if (pos - 2 >= 0 && (readChar(pos - 1) & charMask) == 10 && (readChar(pos - 2) & charMask) == 13 && (viewMode == modeLines || viewMode == modeScroll))
			{
				deleteRange(pos - 2, 2);
			}
			else
				deleteRange(pos - 1, 1);
		}
		int tlen = s1 + (text.length - textLength);
		textLength = text.length;
		markLines(s0, tlen);
		for (int mi = s0; mi <= tlen && mi < textLength; mi++)
		{
			if (wrapKind(readChar(mi), 1) == 1 || wrapKind(readChar(mi), 2) == 2)
				linecount--;
			if (wrapKind(readChar(mi), 2) == 2)
				colcount--;
			if (wrapKind(readChar(mi), 4) == 4)
				linecount--;
			if (wrapKind(readChar(mi), 4) == 4)
				colcount--;
		}

		totals[modeLines] -= linecount;
		totals[modeScroll] -= colcount;
		totals[modeGrid] = (textLength - 1) / columnsPerRow + 1;
		totals[modeHex] = (textLength - 1) / 8 + 1;
		selectionStart = -1;
		selectionEnd = -1;
		selectionActive = false;
		if (topRows[viewMode] + rowsPerScreen > totals[viewMode])
		{
			scrollBy(totals[viewMode] - (topRows[viewMode] + rowsPerScreen));
		}
	}
	/**
	 * Out-of-range positions are logged and read as -1. Masked with charMask, -1 becomes 255, and
	 * wrapKind(-1, t) equals t for every flag. A scan that runs off either end therefore sees a
	 * row break there and stops.
	 */
	private int readChar(int pos)
	{
		AppUtil.trace(21);
		try
		{
			return text[pos];
		}
		catch (Exception e)
		{
			AppUtil.logError(13, e);
			return -1;
		}
	}
	/**
	 * Stores the low 16 bits of c, flags included; a write outside the array is logged and
	 * dropped.
	 */
	private void writeChar(int pos, int c)
	{
		AppUtil.trace(22);
		try
		{
			text[pos] = (char) c;
		}
		catch (Exception e)
		{
			AppUtil.logError(14, e);
		}
	}
	/**
	 * Types the character at keyOffset on the key's list for the current key set. An offset past
	 * the end wraps to 0, and a negative one picks the last character. Two marker characters in
	 * the lists stand for a line feed (10) and a tab (9). In hex entry, the character is read as a
	 * hex digit and placed in the high or low half of the byte at the cursor, keeping the other
	 * half. digitOffset then points at the next character for a repeated press.
	 */
	private void typeKey(int keyCode, int keyOffset)
	{
		AppUtil.trace(23);
		digitValue = keyCode - 48;
		int keySet;
		if (keyLayout != 2 && keyLayout != 3)
			keySet = currentKeySet(0);
		else
			keySet = currentKeySet(2);
		if (AppUtil.keyChars[keySet][keyCode - 48].length() <= keyOffset)
		{
			keyOffset = 0;
			digitOffset = 0;
		}
		if (keyOffset < 0)
		{
			keyOffset = AppUtil.keyChars[keySet][keyCode - 48].length() - 1;
			digitOffset = AppUtil.keyChars[keySet][keyCode - 48].length() - 1;
		}
		if (AppUtil.keyChars[keySet][keyCode - 48].charAt(keyOffset) == '\u2193')
		{
			setCharAt(cursorPos, 10);
		}
		else if (AppUtil.keyChars[keySet][keyCode - 48].charAt(keyOffset) == '\u00ac')
		{
			setCharAt(cursorPos, 9);
		}
		else if (viewMode == modeHex && hexEntry)
		{
			int resultVal;
			int keptBits;
			if (nibble == 0)
			{
				// The digit is parsed in base 16 and shifted into the high half, keeping the low
				// half of the current byte: typing C over 0x35 gives 0xC0 | 0x05 = 0xC5.
				resultVal = Integer.parseInt(String.valueOf(AppUtil.keyChars[currentKeySet(2)][keyCode - 48].charAt(keyOffset)), 16) << 4;
				keptBits = readChar(cursorPos) & maskLow;
			}
			else
			{
				resultVal = Integer.parseInt(String.valueOf(AppUtil.keyChars[currentKeySet(2)][keyCode - 48].charAt(keyOffset)), 16);
				keptBits = readChar(cursorPos) & maskHigh;
			}
			setCharAt(cursorPos, resultVal | keptBits);
		}
		else if (keyLayout != 2 && keyLayout != 3)
			setCharAt(cursorPos, AppUtil.keyChars[currentKeySet(1)][keyCode - 48].charAt(keyOffset));
		else
			setCharAt(cursorPos, AppUtil.keyChars[currentKeySet(2)][keyCode - 48].charAt(keyOffset));
		digitOffset++;
	}
	/**
	 * With reload, reads font resource fontIndex and builds every glyph image. Otherwise it
	 * recolours the single image at imageIndex from the kept pixelBuffer. After the header, the
	 * pixel data has one bit per pixel, high bit first: a set bit means transparent and a clear
	 * bit means ink in AppUtil.colorText. opaque is ORed into each colour before use.
	 */
	private void loadFont(boolean reload, int imageIndex)
	{
		AppUtil.trace(24);
		int opaque = -16777216;
		int backColor = -16744448;
		int foreColor = -16765731;
		int transColor = -33554432;

		if (reload)
		{
			int[] colors = {colorGrey | opaque, colorLightGrey | opaque, colorRed | opaque, backColor, foreColor};

			InputStream glyphSource = getClass().getResourceAsStream("" + AppUtil.str(51) + fontIndex + AppUtil.str(56));
			try
			{
				// header: glyph sheet width and height, then a block of bytes to skip
				glyphWidth = (glyphSource.read() * 256 + glyphSource.read()) / 16;
				glyphHeight = (glyphSource.read() * 256 + glyphSource.read()) / 16;
				for (int nameLength = glyphSource.read(); nameLength > 0; nameLength--)
				{
					glyphSource.read();
				}

				// The sheet holds 256 glyphs in 16 rows of 16, each glyphWidth by glyphHeight
				// pixels. A header width of 96, for example, gives glyphWidth 96 / 16 = 6.
				pixelBuffer = new int[glyphWidth * glyphHeight * 256];
				int bitIndex = 0;
				int bits;
				while ((bits = glyphSource.read()) != -1)
				{
					for (int maskIndex = 0; maskIndex < 8; maskIndex++)
					{
						// Tests the bits from the highest down by subtracting each place value
						// that fits. Byte 0xA0 therefore marks pixels 0 and 2 as transparent and
						// the other six as ink.
						if (bits >= 128 >> maskIndex)
						{
							pixelBuffer[bitIndex * 8 + maskIndex] = 0;
							bits -= 128 >> maskIndex;
						}
						else
						{
							pixelBuffer[bitIndex * 8 + maskIndex] = opaque | AppUtil.colorText;
							lastGlyphIndex = bitIndex * 8 + maskIndex;
						}
					}
					bitIndex++;
				}
				glyphImages[0] = Image.createRGBImage(pixelBuffer, glyphWidth * 16, glyphHeight * 16, true);

				glyphSource.close();
				glyphSource = null;
			}
			catch (Exception e)
			{
				AppUtil.logError(15, e);
			}
			// Derived images are built in place from pixelBuffer. A pixel equal to the one at
			// lastGlyphIndex counts as ink, which works as long as ink and background hold
			// different values. With two images, image 1 is also the last, so it ends with a
			// colorHighlight background and colorHighlightText ink.
			for (int image = 1; image < glyphImages.length; image++)
			{
				int i = 0;
				int prev = pixelBuffer[lastGlyphIndex];
				do
				{
					if (pixelBuffer[i] != prev)
					{
						if (image == 1)
						{
							pixelBuffer[i] = opaque | colors[1];
						}
						if (image >= 2 && image < glyphImages.length - 2)
						{
							pixelBuffer[i] = 0;
						}
						if (image == glyphImages.length - 2)
						{
							pixelBuffer[i] = 0;
						}
						if (image == glyphImages.length - 1)
						{
							pixelBuffer[i] = opaque | AppUtil.colorHighlight;
						}
					}
					else
					{
						if (image == 1)
						{
							pixelBuffer[i] = opaque | colors[0];
						}
						if (image >= 2 && image < glyphImages.length - 2)
						{
							pixelBuffer[i] = opaque | colors[image];
						}
						if (image == glyphImages.length - 2)
						{
							pixelBuffer[i] = opaque | AppUtil.colorText;
							pixelBuffer[i - 1] = transColor | AppUtil.colorText;
						}
						if (image == glyphImages.length - 1)
						{
							pixelBuffer[i] = opaque | AppUtil.colorHighlightText;
						}
					}
					i++;
				} while (i != glyphWidth * glyphHeight * 256);

				glyphImages[image] = Image.createRGBImage(pixelBuffer, glyphWidth * 16, glyphHeight * 16, true);
			}
		}
		else
		{
			// Recolours one image: image 0 gets a transparent background and colorText ink, any
			// other image the highlight colours. The whole buffer is rewritten, so afterwards it
			// holds that image's colours.
			int i = 0;
			int prev = pixelBuffer[lastGlyphIndex];
			do
			{
				if (imageIndex == 0)
				{
					if (pixelBuffer[i] != prev)
					{
						pixelBuffer[i] = 0;
					}
					else
					{
						pixelBuffer[i] = opaque | AppUtil.colorText;
					}
				}
				else if (pixelBuffer[i] != prev)
				{
					pixelBuffer[i] = opaque | AppUtil.colorHighlight;
				}
				else
				{
					pixelBuffer[i] = opaque | AppUtil.colorHighlightText;
				}
				i++;
			} while (i != glyphWidth * glyphHeight * 256);
			glyphImages[imageIndex] = Image.createRGBImage(pixelBuffer, glyphWidth * 16, glyphHeight * 16, true);
		}
	}
	/**
	 * Draws a dotted track along the bottom of the area and a thumb sized by the visible fraction,
	 * at least 5 pixels long, edged in the bar-text colour and filled with the bar colour. For 240
	 * pixels, 39 of 120 columns visible and scrollRow 40, the thumb is 240 * 39 / 120 = 78 pixels
	 * long and starts at 40 * 162 / 81 = 80. The track is shortened by the bar thickness when the
	 * vertical bar also shows. Nothing is drawn when everything fits.
	 */
	private void drawHScrollbar(Graphics g, int scrollRow, int totalRows, int visibleRows, int screenWidth, int screenHeight)
	{
		AppUtil.trace(25);
		if (totalRows <= visibleRows)
			return;
		boolean vertical = false;
		int thickness = 2;
		int barPos = screenHeight - thickness;
		int trackColor = AppUtil.colorBar;
		int thumbColor = AppUtil.colorBarText;
		int length = screenWidth;
		g.setColor(AppUtil.colorBar);
		for (int i = 0; i < screenWidth; i += 2)
		{
			if (!vertical)
				g.drawLine(i, barPos, i + 1, barPos + 1);
			else
				g.drawLine(barPos, i, barPos + 1, i + 1);
		}
		if (totals[viewMode] > rowsPerScreen)
			length -= thickness;
		if (length * visibleRows / totalRows <= 5)
		{
			g.setColor(thumbColor);
			g.fillRect(scrollRow * (length - 5) / (totalRows - visibleRows), screenHeight - thickness, 5, thickness);
			g.setColor(trackColor);
			g.fillRect(scrollRow * (length - 5) / (totalRows - visibleRows) + 1, screenHeight - thickness, 3, thickness);
		}
		else
		{
			g.setColor(thumbColor);
			g.fillRect(scrollRow * (length - length * visibleRows / totalRows) / (totalRows - visibleRows), screenHeight - thickness, length * visibleRows / totalRows, thickness);
			g.setColor(trackColor);
			g.fillRect(scrollRow * (length - length * visibleRows / totalRows) / (totalRows - visibleRows) + 1, screenHeight - thickness, length * visibleRows / totalRows - 2, thickness);
		}
	}
	/**
	 * Vertical counterpart along the right edge. It is shortened when the horizontal bar is
	 * present, that is when the longest line is wider than the view.
	 */
	private void drawVScrollbar(Graphics g, int scrollRow, int totalRows, int visibleRows, int screenWidth, int screenHeight)
	{
		AppUtil.trace(26);
		if (totalRows <= visibleRows)
			return;
		boolean vertical = false;
		int thickness = 2;
		int barPos = screenWidth - thickness;
		int trackColor = AppUtil.colorBar;
		int thumbColor = AppUtil.colorBarText;
		int length = screenHeight;
		g.setColor(trackColor);
		for (int i = 0; i < screenHeight; i += 2)
		{
			if (vertical)
				g.drawLine(i, barPos, i + 1, barPos + 1);
			else
				g.drawLine(barPos, i, barPos + 1, i + 1);
		}
		if (maxWidth > columnsPerRow)
			length -= thickness;
		if (length * visibleRows / totalRows <= 5)
		{
			g.setColor(thumbColor);
			g.fillRect(screenWidth - thickness, scrollRow * (length - 5) / (totalRows - visibleRows), thickness, 5);
			g.setColor(trackColor);
			g.fillRect(screenWidth - thickness, scrollRow * (length - 5) / (totalRows - visibleRows) + 1, thickness, 3);
		}
		else
		{
			g.setColor(thumbColor);
			g.fillRect(screenWidth - thickness, scrollRow * (length - length * visibleRows / totalRows) / (totalRows - visibleRows), thickness, length * visibleRows / totalRows);
			g.setColor(trackColor);
			g.fillRect(screenWidth - thickness, scrollRow * (length - length * visibleRows / totalRows) / (totalRows - visibleRows) + 1, thickness, length * visibleRows / totalRows - 2);
		}
	}

	/**
	 * Replaces text with a copy that lacks the count chars at pos, so text.length shrinks and
	 * callers must sync textLength again. pos + count must not pass the end, or System.arraycopy
	 * throws.
	 */
	private void deleteRange(int pos, int count)
	{
		AppUtil.trace(27);
		char[] newText;
		newText = new char[text.length - count];
		System.arraycopy(text, 0, newText, 0, pos);
		System.arraycopy(text, pos + count, newText, pos, text.length - pos - count);
		text = newText;
	}
	/**
	 * Replaces text with a copy one char longer, with c at pos; pos may equal text.length.
	 */
	private void insertChar(int pos, int c)
	{
		AppUtil.trace(28);
		char[] newText;
		newText = new char[text.length + 1];
		System.arraycopy(text, 0, newText, 0, pos);
		newText[pos] = (char) c;
		System.arraycopy(text, pos, newText, pos + 1, text.length - pos);
		text = newText;
	}
	/**
	 * Same as insertChar for a whole array, used for paste.
	 */
	private void insertChars(int pos, char[] chars)
	{
		AppUtil.trace(29);
		char[] newText;
		newText = new char[text.length + chars.length];
		System.arraycopy(text, 0, newText, 0, pos);
		System.arraycopy(chars, 0, newText, pos, chars.length);
		System.arraycopy(text, pos, newText, pos + chars.length, text.length - pos);
		text = newText;
	}
	public void closeMenu()
	{
		AppUtil.trace(30);
		menuOpen = false;
	}
	/**
	 * Runs the command for a menu item, matched by identity; keyPressed also passes items in as
	 * shortcuts. Commands that would discard unsaved changes first show a save question carrying
	 * an action hint, and onDialogClosed finishes them.
	 */
	public void onItemChosen(TreeNode item)
	{
		AppUtil.trace(31);
		menuOpen = false;
		repaint();

		if (item == newItem)
		{
			if (textModified)
			{
				showMessage(1, AppUtil.str(167), records[recordIndex].title + records[recordIndex].value, 2, AppUtil.str(172));
			}
			else
				onFileChosen("", AppUtil.str(155), AppUtil.str(155));
		}
		if (item == pasteItem && editMode && clipboard != null)
			replaceSelection(false, true);
		if (item == undoItem)
		{
			// Undo swaps in the saved array whole. applySize then lays it out again, since its
			// flags date from before the edit, and restoreCaret puts the view and cursor back.
			text = undoText;
			textLength = undoLength;
			applySize();
			restoreCaret(undoAnchor, undoCursor);
			cursorCol = 0;
			repaint();
			undoItem.enabled = false;
		}
		if (item == percentItem)
		{
			// Offers the current position as a percentage: top row 50 of 200 shows 25.
			gotoBox.setString(AppUtil.empty + (topRows[viewMode] * 100 / totals[viewMode]));
			gotoBox.setTitle(AppUtil.str(61));
			MainMidlet.display.setCurrent(gotoBox);
		}
		if (item == passwordItem)
		{
			passwordBox.setString(AppUtil.empty);
			passwordBox.setTitle(AppUtil.str(60));
			MainMidlet.display.setCurrent(passwordBox);
		}
		if (item == screenSizeItem)
		{
			MainMidlet.display.setCurrent(sizeForm);
		}
		if (item == findItem)
		{
			MainMidlet.display.setCurrent(findForm);
		}
		if (item == findNextItem)
		{
			if (findField.getString().length() != 0)
			{
				// Find next reuses the find form's text with options 0 and 2 and always searches
				// ahead; with no text, it opens the form.
				search(findField.getString(), searchOptions.isSelected(0), true, searchOptions.isSelected(2));
			}
			else
			{
				MainMidlet.display.setCurrent(findForm);
			}
		}
		if (item == clipboardItem)
		{
			if (clipboard != null)
			{
				clipboardBox.setString(AppUtil.formatOutput(String.valueOf(clipboard)));
			}
			else
			{
				clipboardBox.setString(AppUtil.empty);
			}
			Display.getDisplay(MainMidlet.instance).setCurrent(clipboardBox);
		}
		if (item == colorsItem)
		{
			// The order here matches the indices onColorsChosen reads back.
			int[] colors = {AppUtil.colorBackground, AppUtil.colorText, AppUtil.colorBar, AppUtil.colorBarText, AppUtil.colorAccent, AppUtil.colorAccentText, AppUtil.colorHighlight, AppUtil.colorHighlightText, AppUtil.colorCursor};
			colorPicker.setColors(colors);
			colorPickerOpen = true;
		}
		if (item == openItem)
		{
			if (textModified)
			{
				showMessage(1, AppUtil.str(167), records[recordIndex].title + records[recordIndex].value, 2, AppUtil.str(168));
			}
			else
			{
				fileBrowserOpen = true;
				fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_DEVICE, cipherKey);
			}
		}
		if (item == bundledItem)
		{
			if (textModified)
			{
				showMessage(1, AppUtil.str(167), records[recordIndex].title + records[recordIndex].value, 2, AppUtil.str(166));
			}
			else
			{
				fileBrowserOpen = true;
				fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_RESOURCE, cipherKey);
			}
		}
		if (item == defaultTextItem)
		{
			if (textModified)
			{
				showMessage(1, AppUtil.str(167), records[recordIndex].title + records[recordIndex].value, 2, AppUtil.str(165));
			}
			else
				onFileChosen("", AppUtil.str(165), AppUtil.str(169));
		}
		if (item == fontsItem)
		{
			fontListOpen = true;
			fontList.reloadEntries();
		}
		if (item == documentsItem)
		{
			documentListOpen = true;
			documentList.showIndex(recordIndex);
		}
		if (item == saveItem)
		{
			// A document with no directory has never been saved to a file, so Save becomes Save
			// As.
			if (records[recordIndex].title.equals(""))
			{
				onItemChosen(saveAsItem);
			}
			else
				saveToFile(records[recordIndex].title + records[recordIndex].subtitle);
		}

		if (item == saveAsItem)
		{
			fileBrowserOpen = true;
			// Save As starts browsing from the record's name for non-file documents, and from its
			// file name otherwise.
			if (records[recordIndex].title.equals(""))
			{
				fileBrowser.openPath(records[recordIndex].value,
						fileBrowser.MODE_FILESYSTEM, cipherKey);
			}
			else
			{
				fileBrowser.openPath(
						records[recordIndex].subtitle,
						fileBrowser.MODE_FILESYSTEM, cipherKey);
			}
		}
		if (item == exitItem)
		{
			requestClose(false);
		}
		if (item == editModeItem)
		{
			resetSearch();
			cursorCol = 0;
			editMode = !editMode;
			// Edit mode loses two bar heights of text rows. Leaving it gains them back and scrolls
			// up if the view would now run past the end. adjustCursor then keeps the cursor on
			// screen.
			if (editMode)
			{
				pasteItem.enabled = true;
				overwriteItem.enabled = true;
				rowsPerScreen = (AppUtil.textHeight - 2) / glyphHeight;
			}
			else
			{
				pasteItem.enabled = false;
				overwriteItem.enabled = false;
				rowsPerScreen = (AppUtil.viewHeight - 2) / glyphHeight;
				if (topRows[viewMode] + rowsPerScreen > totals[viewMode])
				{
					scrollBy(totals[viewMode] - (topRows[viewMode] + rowsPerScreen));
				}
			}
			adjustCursor();
		}
		if (item == overwriteItem)
		{
			overwrite = !overwrite;
		}
		if (item == startItem)
		{
			resetSearch();
			setViewTop(0, viewMode);
			anchor = 0;
			if (editMode)
			{
				cursorPos = viewStart;
				scrollOffset = 0;
				cursorX = scrollOffset;
			}
		}
		if (item == endItem)
		{
			resetSearch();
			// End shows the last full screen; in edit mode, the cursor goes to the top of that
			// screen.
			setViewTop(totals[viewMode] - rowsPerScreen, viewMode);
			if (editMode)
			{
				cursorPos = viewStart;
				scrollOffset = 0;
				cursorX = scrollOffset;
			}
			anchor = 0;
		}
		if (item == wrappedItem || item == unwrappedItem || item == hexItem || item == gridItem)
		{
			// Choosing the current view does nothing and leaves the item selection as it was.
			if (viewMode == modeLines && item == wrappedItem)
			{
				return;
			}
			if (viewMode == modeScroll && item == unwrappedItem)
			{
				return;
			}
			if (viewMode == modeHex && item == hexItem)
			{
				return;
			}
			if (viewMode == modeGrid && item == gridItem)
			{
				return;
			}
			// The text views never place the cursor on the LF of a CR LF pair, so the cursor moves
			// past it when switching to one of them.
			if (cursorPos > 0 && cursorPos < textLength &&
					(readChar(cursorPos - 1) & charMask) == 13 &&
					(readChar(cursorPos) & charMask) == 10
					&& (item == wrappedItem || item == unwrappedItem))
			{
				cursorPos++;
			}
			resetSearch();
			cursorCol = 0;

			// Remembers the cursor's screen row and, if no anchor is set, takes one from the
			// current view, so scrollAligned can place the new view at the same spot. Each mode's
			// view is set up before viewMode changes.
			if (editMode)
				cursorRowOffset = countRows(viewStart, cursorPos, viewMode);
			if (viewMode == modeScroll)
			{
				if (anchor == 0)
				{
					anchor = scrollTo(viewStart, scrollOffset, 0, modeScroll)[0];
				}
			}
			else if (anchor == 0)
			{
				anchor = viewStart;
			}

			if (item == unwrappedItem)
			{
				scrollAligned(modeScroll, false, 0);
				if (editMode)
				{
					cursorX = scrollTo(cursorPos, -1, 0, modeScroll)[1];
					ensureVisible(cursorX, 0);
				}
				else
				{
					scrollOffset = scrollTo(anchor, -1, 0, modeScroll)[1];
				}
				clampScroll();
				viewMode = modeScroll;
			}
			if (item == hexItem)
			{
				scrollAligned(modeHex, false, 0);
				viewMode = modeHex;
			}
			if (item == gridItem)
			{
				scrollAligned(modeGrid, false, 0);
				viewMode = modeGrid;
			}
			if (item == wrappedItem)
			{
				scrollAligned(modeLines, false, 0);
				viewMode = modeLines;
			}
			item.setSelected(true);
		}

		if (item == infoItem)
		{
			// minutes since midnight in the configured time zone
			long m = (System.currentTimeMillis() + TimeZone.getTimeZone(AppUtil.str(57)).getRawOffset()) / 60000L % 1440L;
			System.gc();

			// Information text for the current document. The time shows minutes without zero
			// padding: m = 1000 gives 16:40, and m = 545 gives 9:5.
			String str = AppUtil.str(18) + records[recordIndex].title + '\n' +
				AppUtil.str(19) + records[recordIndex].subtitle + '\n' +
				AppUtil.str(20) + records[recordIndex].value + '\n' +
				AppUtil.str(23) + (text.length - 1) + '\n' +
				AppUtil.str(67) + totals[viewMode] + '\n' +
				AppUtil.str(68) + (topRows[viewMode] * 100 / totals[viewMode]) + '\n' +
				AppUtil.str(21) + textModified + '\n' +
				AppUtil.str(22) + (!cipherKey.equals(AppUtil.empty)) + '\n' +
				AppUtil.str(139) + (m / 60L) + ':' + (m % 60L) + '\n' +
				AppUtil.str(140) + Runtime.getRuntime().totalMemory() + "" + Runtime.getRuntime().freeMemory() + '\n' +
				statusText;

			showMessage(0, AppUtil.str(52), str, 0, AppUtil.empty);
		}
		if (item == rotate0Item ||
				item == rotate90Item || item == rotate180Item
				|| item == rotate270Item)
		{
			// Choosing the current rotation returns at once. Otherwise the new rotation is
			// selected and applySize swaps the roles of the size fields to match it.
			if (item == rotate0Item)
			{
				if (rotation == 0)
				{
					return;
				}
				rotation = 0;
			}
			if (item == rotate90Item)
			{
				if (rotation == 1)
				{
					return;
				}
				rotation = 1;
			}
			if (item == rotate180Item)
			{
				if (rotation == 2)
				{
					return;
				}
				rotation = 2;
			}
			if (item == rotate270Item)
			{
				if (rotation == 3)
				{
					return;
				}
				rotation = 3;
			}
			item.setSelected(true);
			applySize();
		}
	}

	/**
	 * In edit mode, moves the cursor back onto the screen if it has left it. Unwrapped view also
	 * checks the visible columns and moves the cursor to the first drawn position, or to the view
	 * start with the horizontal scroll reset. Other views use viewStart. screenEnd is refreshed
	 * first because the view may have changed since the last paint.
	 */
	private void adjustCursor()
	{
		AppUtil.trace(32);
		if (editMode)
		{
			computeScreenEnd();
			int[] target = scrollTo(cursorPos, -1, 0, modeScroll);
			int column = target[1];
			if (cursorPos < viewStart || cursorPos >= screenEnd || (column < scrollOffset || column >= scrollOffset + columnsPerRow) && viewMode == modeScroll)
			{
				if (viewMode == modeScroll)
				{
					if (lineStart >= 0)
					{
						cursorPos = lineStart;
						cursorX = scrollTo(cursorPos, -1, 0, modeScroll)[1];
					}
					else
					{
						cursorPos = viewStart;
						cursorX = 0;
						scrollOffset = 0;
						target = scrollTo(viewStart, scrollOffset, 0, modeScroll);
						cursorPos = target[0];
						cursorX = target[1];
						scrollOffset = cursorX;
						clampScroll();
					}
				}
				else
				{
					cursorPos = viewStart;
				}
			}
		}
	}

	/**
	 * Handles OK and Back from the LCDUI forms and boxes, always returning the display to the
	 * canvas first. Dialogs are recognised by title, except the find form, which is matched by
	 * identity.
	 */
	public void commandAction(Command c, Displayable d)
	{
		AppUtil.trace(33);
		MainMidlet.display.setCurrent(this);
		if (c == okCommand && d.getTitle().equals(AppUtil.str(61)))
		{
			resetSearch();
			if (gotoBox.getString().length() > 0)
			{
				// A percentage p goes to row p * total / 100, rounded up unless exact. With 10
				// rows, 50 goes to row 5, and 33 goes to row 3 + 1 = 4. The cursor goes to the top
				// of the new view.
				if (Integer.parseInt(gotoBox.getString()) * totals[viewMode] % 100 == 0)
					cursorPos = setViewTop(Integer.parseInt(gotoBox.getString()) * totals[viewMode] / 100, viewMode);
				else
					cursorPos = setViewTop(Integer.parseInt(gotoBox.getString()) * totals[viewMode] / 100 + 1, viewMode);
				cursorX = 0;
				scrollOffset = 0;
			}
		}
		if (c == okCommand && d.getTitle().equals(AppUtil.str(60)))
		{
			// The password becomes the cipher key for later loads and saves.
			cipherKey = AppUtil.parseInput(passwordBox.getString());
		}
		if (c == okCommand && d == findForm)
		{
			resetSearch();
			search(findField.getString(), searchOptions.isSelected(0), searchOptions.isSelected(1), searchOptions.isSelected(2));
		}
		if (c == okCommand && d.getTitle().equals(AppUtil.str(110)))
		{
			String parsed = AppUtil.parseInput(((TextBox) d).getString());
			clipboard = new char[parsed.length()];
			for (int i = 0; i < parsed.length(); i++)
			{
				clipboard[i] = parsed.charAt(i);
			}
		}
		if (c == okCommand && d.getTitle().equals(AppUtil.str(131)))
		{
			// A width or height that does not parse, or is not positive, is reset to the current
			// size, taking the rotation into account, before applySize reads both fields.
			try
			{
				if (Integer.parseInt(widthField.getString()) <= 0)
				{
					throw new NumberFormatException();
				}
			}
			catch (Exception e)
			{
				if (rotation != 0 && rotation != 2)
					widthField.setString(AppUtil.viewHeight + AppUtil.empty);
				else
					widthField.setString(AppUtil.viewWidth + AppUtil.empty);
			}
			try
			{
				if (Integer.parseInt(heightField.getString()) <= 0)
				{
					throw new NumberFormatException();
				}
			}
			catch (Exception e)
			{
				if (rotation != 0 && rotation != 2)
					heightField.setString(AppUtil.viewWidth + AppUtil.empty);
				else
					heightField.setString(AppUtil.viewHeight + AppUtil.empty);
			}
			if (heightField.getString() != AppUtil.empty && widthField.getString() != AppUtil.empty)
			{
				applySize();
			}
		}
		if (c == backCommand && d.getTitle().equals(AppUtil.str(131)))
		{
			// Back discards the entries by refilling the fields from the current view size,
			// swapped for 90 and 270 degrees.
			if (rotation != 0 && rotation != 2)
			{
				widthField.setString(AppUtil.viewHeight + AppUtil.empty);
				heightField.setString(AppUtil.viewWidth + AppUtil.empty);
			}
			else
			{
				widthField.setString(AppUtil.viewWidth + AppUtil.empty);
				heightField.setString(AppUtil.viewHeight + AppUtil.empty);
			}
		}
	}
	/**
	 * Finds pattern with a simple scan that restarts after each mismatch. It starts from the
	 * cursor or the view top, or from position 0 for a new search. A hit counts only if it ends
	 * after lastMatch, so repeated calls move forward. The hit is highlighted and revealed, and in
	 * edit mode it becomes the cursor. Reaching the sentinel resets the search and reports no
	 * match.
	 */
	private void search(String query, boolean caseSensitive, boolean searchAhead, boolean hexSearch)
	{
		AppUtil.trace(34);
		int offset = 0;
		String hexDigits = AppUtil.empty;
		if (!searchAhead)
		{
			resetSearch();
		}
		String pattern;
		if (hexSearch)
		{
			// Hex search keeps only hex digits, writes them back into the find field, forces a
			// case-sensitive match and pairs the digits into bytes. "4a 6" keeps "4a6" and
			// searches for the single byte 0x4A, dropping the unpaired last digit.
			for (int i = 0; i < query.length(); i++)
			{
				if ((query.charAt(i) >= '0' && query.charAt(i) <= '9') || (query.charAt(i) >= 'a' && query.charAt(i) <= 'f') || (query.charAt(i) >= 'A' && query.charAt(i) <= 'F'))
				{
					hexDigits = hexDigits + query.charAt(i);
				}
			}
			if (hexDigits.length() % 2 != 0)
				hexDigits = "" + hexDigits;
			caseSensitive = true;
			findField.setString(hexDigits);
			pattern = AppUtil.empty;
			for (int i = 0; i < hexDigits.length(); i++)
			{
				if (i % 2 == 1)
				{
					pattern = pattern + (char) Integer.parseInt(hexDigits.substring(i - 1, i + 1), 16);
				}
			}
		}
		else
		{
			pattern = AppUtil.parseInput(query);
		}
		if (pattern.length() == 0)
			return;
		int pos;
		if (searchAhead)
		{
			if (editMode)
				pos = cursorPos;
			else
				pos = viewStart;
			// In unwrapped view, the search starts at the character under the horizontal scroll
			// column on that line.
			if (viewMode == modeScroll)
			{
				if (editMode)
					pos = scrollTo(cursorPos, scrollOffset, 0, modeScroll)[0];
				else
					pos = scrollTo(viewStart, scrollOffset, 0, modeScroll)[0];
			}
		}
		else
		{
			pos = 0;
		}
		while (true)
		{
			// offset counts matched characters. When it reaches the pattern length, pos is one
			// past the hit, so the hit starts at pos - length. For "aab" and "ab": the first a
			// matches, the second a fails against b, so pos drops back and restarts at 1; "ab"
			// then matches with pos 3 and start 1.
			if (offset == pattern.length())
			{
				int found = pos;
				if (found > lastMatch)
				{
					if (found == 0)
						return;
					lastMatch = found;
					int start = found - pattern.length();
					matchStart = start;
					matchEnd = start + pattern.length();
					scrollAligned(viewMode, true, start);
					if (editMode)
						cursorPos = start;
					if (viewMode == modeScroll)
					{
						if (editMode)
						{
							cursorX = scrollTo(start, -1, 0, modeScroll)[1];
							ensureVisible(cursorX, pattern.length());
						}
						else
						{
							ensureVisible(scrollTo(start, -1, 0, modeScroll)[1], pattern.length());
						}
					}
					return;
				}
				offset = 0;
			}
			// The sentinel is never searched; reaching it ends the search.
			if (pos >= textLength - 1)
			{
				resetSearch();
				showMessage(0, AppUtil.str(58), AppUtil.str(58) + AppUtil.separator + AppUtil.str(59), 0, AppUtil.str(135));
				return;
			}

			char textChar;
			char searchChar;
			if (!caseSensitive)
			{
				textChar = AppUtil.foldCase((char)(readChar(pos) & charMask));
				searchChar = AppUtil.foldCase(pattern.charAt(offset));
			}
			else
			{
				textChar = (char)(readChar(pos) & charMask);
				searchChar = pattern.charAt(offset);
			}
			if (textChar == searchChar)
			{
				offset++;
			}
			else
			{
				// a failed partial match starts again one character after where it began
				pos -= offset;
				offset = 0;
			}
			pos++;
		}
	}
	/**
	 * A null array means the picker was closed without a choice. Bar, background, accent and
	 * cursor colours take effect at the next paint. Text and highlight colours are baked into the
	 * glyph images, so those images are rebuilt only when these colours change.
	 */
	public void onColorsChosen(int[] colors)
	{
		AppUtil.trace(35);
		if (colors == null)
		{
			colorPickerOpen = false;
			return;
		}
		AppUtil.colorBackground = colors[0];
		AppUtil.colorBar = colors[2];
		AppUtil.colorBarText = colors[3];
		AppUtil.colorAccent = colors[4];
		AppUtil.colorAccentText = colors[5];
		AppUtil.colorCursor = colors[8];
		if (AppUtil.colorText != colors[1])
		{
			AppUtil.colorText = colors[1];
			loadFont(false, 0);
		}
		if (AppUtil.colorHighlight != colors[6])
		{
			AppUtil.colorHighlight = colors[6];
			loadFont(false, glyphImages.length - 1);
		}
		if (AppUtil.colorHighlightText != colors[7])
		{
			AppUtil.colorHighlightText = colors[7];
			loadFont(false, glyphImages.length - 1);
		}
		colorPickerOpen = false;
	}
	/**
	 * Continues after a message box closes. Titles and actions are compared with ==, so they match
	 * only when the same String objects passed to showMessage come back. A save question (the
	 * str(167) title) either discards and runs the pending action (middle button) or saves first
	 * (left button). When the save reports success (the str(163) title), the pending action runs.
	 * The encryption question (the str(160) title) writes the file encrypted with the left button
	 * and plain with the middle one.
	 */
	public void onDialogClosed(int button, String title, String action)
	{
		AppUtil.trace(36);
		MainMidlet.display.setCurrent(this);
		messageOpen = false;

		if (title == AppUtil.str(163))
		{
			if (pendingAction == AppUtil.str(172))
			{
				onFileChosen("", AppUtil.str(155), AppUtil.str(155));
			}
			if (pendingAction == AppUtil.str(171))
			{
				confirmClose(false);
			}
			if (pendingAction == AppUtil.str(170))
			{
				confirmClose(true);
			}
			if (pendingAction == AppUtil.str(166))
			{
				fileBrowserOpen = true;
				fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_RESOURCE, cipherKey);
			}
			if (pendingAction == AppUtil.str(165))
			{
				onFileChosen("", AppUtil.str(165), AppUtil.str(169));
			}
			if (pendingAction == AppUtil.str(168))
			{
				fileBrowserOpen = true;
				fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_DEVICE, cipherKey);
			}
			pendingAction = AppUtil.empty;
		}
		if (title == AppUtil.str(167))
		{
			pendingAction = action;
			if (action == AppUtil.str(172))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					onFileChosen("", AppUtil.str(155), AppUtil.str(155));
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
			if (action == AppUtil.str(171))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					confirmClose(false);
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
			if (action == AppUtil.str(170))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					confirmClose(true);
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
			if (action == AppUtil.str(166))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					fileBrowserOpen = true;
					fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_RESOURCE, cipherKey);
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
			if (action == AppUtil.str(165))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					onFileChosen("", AppUtil.str(165), AppUtil.str(169));
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
			if (action == AppUtil.str(168))
			{
				if (button == MessageBox.BUTTON_MID)
				{
					fileBrowserOpen = true;
					fileBrowser.openPath(AppUtil.empty, fileBrowser.MODE_DEVICE, cipherKey);
					pendingAction = AppUtil.empty;
				}
				if (button == MessageBox.BUTTON_LEFT)
				{
					onItemChosen(saveItem);
				}
			}
		}
		if (title == AppUtil.str(160))
		{
			if (button == MessageBox.BUTTON_LEFT)
			{
				try
				{
					writeFile(records[recordIndex].title + records[recordIndex].subtitle, text, true);
					textModified = false;
					undoItem.enabled = false;
					showMessage(0, AppUtil.str(163), records[recordIndex].title + records[recordIndex].subtitle, 0, AppUtil.empty);
				}
				catch (Exception e)
				{
					AppUtil.logError(16, e);
					showMessage(0, AppUtil.str(164), records[recordIndex].title + records[recordIndex].subtitle, 0, AppUtil.empty);
				}
			}
			if (button == MessageBox.BUTTON_MID)
			{
				try
				{
					writeFile(records[recordIndex].title + records[recordIndex].subtitle, text, false);
					textModified = false;
					undoItem.enabled = false;
					showMessage(0, AppUtil.str(163), records[recordIndex].title + records[recordIndex].subtitle, 0, AppUtil.empty);
				}
				catch (Exception e)
				{
					AppUtil.logError(17, e);
					showMessage(0, AppUtil.str(164), records[recordIndex].title + records[recordIndex].subtitle, 0, AppUtil.empty);
				}
			}
		}
	}

	/**
	 * With unsaved changes, closing first asks whether to save, keeping the choice in
	 * pendingAction so the close happens after the save or on discard.
	 */
	void requestClose(boolean closeAll)
	{
		AppUtil.trace(37);
		if (textModified)
		{
			if (closeAll)
			{
				pendingAction = AppUtil.str(170);
			}
			else
			{
				pendingAction = AppUtil.str(171);
			}
			showMessage(1, AppUtil.str(167),
					records[recordIndex].title + records[recordIndex].value, 2, pendingAction);
		}
		else
		{
			confirmClose(closeAll);
		}
	}
	/**
	 * With closeAll false, or only one document open, the application is destroyed. Otherwise the
	 * current document's caret is stored, its record removed and the neighbouring record loaded.
	 * With three documents and the last one current, index 2 becomes 1.
	 */
	void confirmClose(boolean closeAll)
	{
		AppUtil.trace(38);
		if (!closeAll || records.length <= 1)
		{
			MainMidlet.instance.destroyApp(true);
		}
		else
		{
			saveSettings(2);
			Record[] temp = new Record[records.length - 1];
			System.arraycopy(records, 0, temp, 0, recordIndex);
			System.arraycopy(records, recordIndex + 1, temp, recordIndex, temp.length - recordIndex);
			records = temp;

			if (recordIndex >= records.length)
				recordIndex--;

			documentList.showIndex(recordIndex);
			loadRecord(true);
		}
	}

	/**
	 * Moves the edit cursor one step for the rotated arrow code. It keeps the cursor between 0 and
	 * the sentinel, scrolls one row when the cursor leaves the screen, and computes the case state
	 * again. Grid and hex views move by whole rows of columnsPerRow or 8 bytes. The text views
	 * move to the sticky column of the neighbouring row through scrollTo and wrap to the start or
	 * end at the edges.
	 */
	private void moveCursor(int keyCode)
	{
		AppUtil.trace(39);
		resetSearch();
		if (keyCode == -1)
		{
			if (viewMode != modeScroll && viewMode != modeLines)
			{
				if (viewMode == modeGrid)
				{
					cursorPos -= columnsPerRow;
				}
				else
				{
					cursorPos -= 8;
				}
			}
			else if ((cursorPos < screenStart && totals[viewMode] > 1 ||
					cursorPos <= screenStart && totals[viewMode] == 1) && topRows[viewMode] == 0)
			{
				// Up on the top row at the top of the document goes to the start; with a single
				// row, any position counts as the top row.
				if (viewMode == modeHex && hexEntry)
					nibble = 0;
				onItemChosen(startItem);
				cursorCol = 0;
			}
			else
			{
				int[] tempCursorList = scrollTo(cursorPos, cursorCol, -1, viewMode);
				cursorPos = tempCursorList[0];
				if (viewMode == modeScroll)
				{
					cursorX = tempCursorList[1];
					ensureVisible(cursorX, 0);
				}
			}
			if (viewMode != modeHex || !hexEntry)
			{
				nibble = 0;
			}
			if (cursorPos < viewStart)
			{
				scrollBy(-1);
			}
			if (cursorPos < 0)
			{
				cursorPos = 0;
				if (viewMode == modeHex && hexEntry)
				{
					nibble = 0;
				}
			}
			caseState = caseStateAt(cursorPos);
			return;
		}
		if (keyCode == -2)
		{
			if (viewMode != modeScroll && viewMode != modeLines)
			{
				if (viewMode == modeGrid)
				{
					cursorPos += columnsPerRow;
				}
				else
				{
					cursorPos += 8;
				}
			}
			else if (cursorPos >= lastRowStart && topRows[viewMode] + rowsPerScreen >= totals[viewMode])
			{
				// Down on the last visible row, when the document ends on screen, goes to the last
				// position.
				cursorPos = textLength - 1;
				cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
				if (viewMode == modeScroll)
				{
					ensureVisible(cursorX, 0);
				}
				cursorCol = 0;
			}
			else
			{
				int[] list = scrollTo(cursorPos, cursorCol, 1, viewMode);
				cursorPos = list[0];
				if (viewMode == modeScroll)
				{
					cursorX = list[1];
					ensureVisible(cursorX, 0);
				}
			}
			if (viewMode != modeHex || !hexEntry)
			{
				nibble = 0;
			}
			if (cursorPos >= textLength)
			{
				cursorPos = textLength - 1;
				if (viewMode == modeHex && hexEntry)
				{
					nibble = 0;
				}
			}
			if (wrapKind(readChar(cursorPos), 4) == 4)
			{
				nibble = 0;
			}
			if (cursorPos >= screenEnd)
			{
				scrollBy(1);
			}
			if (cursorPos < 0)
			{
				cursorPos = 0;
			}
			caseState = caseStateAt(cursorPos);
			return;
		}
		if (keyCode == -3)
		{
			if (cursorPos != 0)
			{
				if (cursorPos - 2 >= 0 &&
						(readChar(cursorPos - 1) & charMask) == 10
						&& (readChar(cursorPos - 2) & charMask) == 13
						&& (viewMode == modeLines || viewMode == modeScroll))
				{
					cursorPos -= 2;
				}
				else if (viewMode == modeHex && hexEntry)
				{
					// In hex entry, left steps one digit. From the low digit it stays on the byte
					// and goes to the high digit (nibble ^ 1 gives 0). From the high digit it
					// moves back one byte, to that byte's low digit.
					cursorPos = cursorPos - (nibble ^ 1);
					nibble = nibble ^ 1;
				}
				else
				{
					cursorPos = cursorPos - 1;
				}
				if (viewMode != modeHex || !hexEntry)
				{
					nibble = 0;
				}
				if (viewMode == modeScroll)
				{
					cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
					ensureVisible(cursorX, 0);
				}
				if (cursorPos < viewStart)
				{
					scrollBy(-1);
				}
			}
			else
			{
				if (viewMode == modeHex && hexEntry && nibble == 1)
				{
					nibble = 0;
					return;
				}
				// Left at position 0 wraps to the end of the document; right past the end wraps to
				// the start.
				onItemChosen(endItem);
				cursorPos = textLength - 1;
				if (viewMode == modeScroll || viewMode == modeLines)
				{
					cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
				}
				if (viewMode == modeScroll)
				{
					ensureVisible(cursorX, 0);
				}
			}
			caseState = caseStateAt(cursorPos);
			return;
		}
		if (keyCode == -4)
		{
			if (cursorPos + 1 < textLength &&
					(readChar(cursorPos) & charMask) == 13 &&
					(readChar(cursorPos + 1) & charMask) == 10
					&& (viewMode == modeLines || viewMode == modeScroll))
			{
				cursorPos += 2;
			}
			else if (viewMode == modeHex && hexEntry)
			{
				if (nibble == 1)
				{
					cursorPos += 1;
					nibble = 0;
				}
				else
				{
					// Right on the high digit of the sentinel wraps to the start, since the
					// sentinel has no low digit.
					if (wrapKind(readChar(cursorPos), 4) == 4)
					{
						onItemChosen(startItem);
						return;
					}
					nibble = 1;
				}
			}
			else
			{
				cursorPos += 1;
			}
			if (viewMode != modeHex || !hexEntry)
			{
				nibble = 0;
			}
			if (cursorPos >= textLength)
			{
				onItemChosen(startItem);
				return;
			}
			if (cursorPos < 0)
				cursorPos = 0;

			if (viewMode == modeScroll)
			{
				cursorX = scrollTo(cursorPos, -1, 0, viewMode)[1];
				ensureVisible(cursorX, 0);
			}
			if (cursorPos >= screenEnd)
			{
				scrollBy(1);
			}
			caseState = caseStateAt(cursorPos);
		}
	}

	/**
	 * Counts the row breaks between begin and end. Grid and hex use arithmetic: with 8 bytes per
	 * row, begin 13 and end 30 give (17 + 5) / 8 = 2, the rows crossed from row 1 to row 3. The
	 * text views count the flags of mode at positions begin to end inclusive.
	 */
	private int countRows(int begin, int end, int mode)
	{
		AppUtil.trace(40);
		int lines = 0;
		if (mode != modeScroll && mode != modeLines)
		{
			int rowLength;
			if (mode == modeGrid)
			{
				rowLength = columnsPerRow;
			}
			else
			{
				rowLength = 8;
			}
			lines = (end - begin + begin % rowLength) / rowLength;
		}
		else
		{
			for (int i = begin; i <= end && i < textLength; i++)
			{
				if (wrapKind(readChar(i), mode) == mode || wrapKind(readChar(i), 2) == 2)
					lines++;
			}
		}
		return lines;
	}
	/**
	 * Returns the row that contains position end and the first position of that row. The text
	 * views count flags before end; grid and hex divide, so end 37 with 10 columns is row 3, which
	 * starts at 30.
	 */
	private int[] computeScrollTarget(int end, int mode)
	{
		AppUtil.trace(41);
		int[] list = new int[2];
		if (end <= 0)
		{
			list[0] = 0;
			list[1] = 0;
			return list;
		}
		if (mode == modeScroll || mode == modeLines)
		{
			list[0] = 0;
			for (int i = 0; i != end; i++)
			{
				if (wrapKind(readChar(i), mode) == mode || wrapKind(readChar(i), 2) == 2)
				{
					list[0]++;
					list[1] = i + 1;
				}
			}
			return list;
		}
		int rowLen;
		if (mode == modeGrid)
		{
			rowLen = columnsPerRow;
		}
		else
		{
			rowLen = 8;
		}
		list[0] = end / rowLen;
		list[1] = list[0] * rowLen;
		return list;
	}
	/**
	 * Puts row at the top of the view for mode and returns the new viewStart. Grid and hex clamp
	 * to the last full screen: with 13 hex rows, 10 on screen and row 8 requested, viewStart
	 * becomes 3 * 8 = 24. The text views walk the flags from position 0 and stop at the row, or
	 * when the rest of the text fits on one screen. A document shorter than a screen always starts
	 * at 0.
	 */
	private int setViewTop(int row, int mode)
	{
		AppUtil.trace(42);
		int rows = 0;
		int pos = 0;
		if (mode == modeGrid || mode == modeHex)
		{
			if (row > 0)
			{
				int rowLength;
				if (mode == modeGrid)
					rowLength = columnsPerRow;
				else
					rowLength = 8;
				viewStart = row * rowLength;
				if (viewStart > (totals[mode] - rowsPerScreen) * rowLength)
					viewStart = (totals[mode] - rowsPerScreen) * rowLength;
				if (viewStart < 0)
					viewStart = 0;
				topRows[mode] = viewStart / rowLength;
			}
			else
			{
				viewStart = 0;
				topRows[mode] = 0;
			}
		}
		if (mode == modeScroll || mode == modeLines)
		{
			if (row > 0)
			{
				do
				{
					if (wrapKind(readChar(pos), mode) == mode || wrapKind(readChar(pos), 2) == 2)
					{
						rows++;
					}
					pos++;
					if (totals[mode] <= rowsPerScreen)
					{
						pos = 0;
						break;
					}
				} while (rows + rowsPerScreen < totals[mode] && rows != row);
				viewStart = pos;
				topRows[mode] = rows;
			}
			else
			{
				viewStart = 0;
				topRows[mode] = 0;
			}
		}
		return viewStart;
	}

	/**
	 * Finds a row start by scanning the flags of mode. With rowOffset 0 or below, it goes back to
	 * the start of the row holding startPos, then -rowOffset rows further. With rowOffset above 0,
	 * it goes forward past rowOffset row ends, returning textLength if it reaches the end. With
	 * flags at 2 and 5, startPos 4 gives 3 for offset 0 and 0 for offset -1.
	 */
	private int findLineStart(int startPos, int rowOffset, int mode)
	{
		AppUtil.trace(43);
		if (rowOffset <= 0)
		{
			int pos = startPos - 1;
			while (pos >= 0 && wrapKind(readChar(pos), mode) != mode
			&& wrapKind(readChar(pos), 2) != 2)
			{
				pos--;
			}
			if (rowOffset != 0)
			{
				for (int i = rowOffset; i != 0; i++)
				{
					pos--;
					while (pos >= 0 && wrapKind(readChar(pos), mode) != mode
							&& wrapKind(readChar(pos), 2) != 2)
					{
						pos--;
					}
				}
			}
			pos++;
			if (pos < 0)
				pos = 0;
			return pos;
		}
		else
		{
			int rows = rowOffset;
			int pos = startPos;
			do
			{
				if (wrapKind(readChar(pos), mode) == mode
					|| wrapKind(readChar(pos), 2) == 2)
					rows--;
				pos++;
				if (pos >= textLength)
				{
					return textLength;
				}
			} while (rows != 0);
			return pos;
		}
	}
	// returns [0] = text position and [1] = column reached on the target line
	private int[] scrollTo(int startPos, int colTarget, int rowOffset, int mode)
	{
		AppUtil.trace(44);
		int[] list = new int[2];
		int pos = findLineStart(startPos, rowOffset, mode);
		int currCol = 0;
		// With a positive colTarget, it walks from the row start to that column. It stops at a
		// line break or row end, before a character that would pass the column (as a tab can), or
		// before the sentinel. With -1, it walks to startPos and reports its column. Tabs advance
		// to the next multiple of 4, so on a row "\tab" position 2 is column 5.
		if (colTarget > 0)
		{
			do
			{
				int prevCol = currCol;
				if ((readChar(pos) & charMask) == 10 || (readChar(pos) & charMask) == 13)
				{
					break;
				}
				if ((readChar(pos) & charMask) == 9)
				{
					currCol += 4 - (currCol + 4) % 4;
				}
				else
				{
					currCol++;
				}
				if (currCol > colTarget)
				{
					currCol = prevCol;
					break;
				}
				if (pos + 1 >= textLength)
				{
					currCol = prevCol;
					break;
				}
				if (wrapKind(readChar(pos), mode) == mode
					|| wrapKind(readChar(pos), 2) == 2)
				{
					break;
				}
				pos++;
			} while (currCol != colTarget);
		}

		if (colTarget == -1)
		{
			while (pos != startPos)
			{
				if ((readChar(pos) & charMask) == 10 || (readChar(pos) & charMask) == 13)
				{
					break;
				}
				if ((readChar(pos) & charMask) == 9)
				{
					currCol += 4 - (currCol + 4) % 4;
				}
				else
				{
					currCol++;
				}
				pos++;
				if (wrapKind(readChar(pos), mode) == mode
					|| wrapKind(readChar(pos), 2) == 2)
				{
					break;
				}
			}
		}

		list[0] = pos;
		list[1] = currCol;
		return list;
	}
	/**
	 * Scrolls the view by rowOffset rows and always returns true. The text views walk viewStart
	 * over flagged positions: forward until enough rows pass or the last row is on screen,
	 * backward until the char before viewStart is flagged again. The backward walk snaps to 0
	 * within one position of the start. Grid and hex move by whole rows and clamp to the last full
	 * screen and to 0.
	 */
	private boolean scrollBy(int rowOffset)
	{
		AppUtil.trace(45);
		int count = 0;
		if (viewMode == modeLines || viewMode == modeScroll)
		{
			if (rowOffset > 0)
			{
				do
				{
					if (topRows[viewMode] + rowsPerScreen >= totals[viewMode])
						return true;
					if (wrapKind(readChar(viewStart), viewMode) == viewMode
						|| wrapKind(readChar(viewStart), 2) == 2)
					{
						count++;
						topRows[viewMode]++;
					}
					viewStart++;
				} while (count != rowOffset);
				return true;
			}
			do
			{
				if (viewStart == 0)
				{
					topRows[viewMode] = 0;
					return true;
				}
				viewStart--;
				if (viewStart - 1 <= 0)
				{
					viewStart = 0;
					topRows[viewMode] = 0;
					return true;
				}
				if (wrapKind(readChar(viewStart - 1), viewMode) == viewMode
					|| wrapKind(readChar(viewStart - 1), 2) == 2)
				{
					count--;
					topRows[viewMode]--;
				}
			} while (count != rowOffset);
			return true;
		}
		int rowLength;
		if (viewMode == modeGrid)
		{
			rowLength = columnsPerRow;
		}
		else
		{
			rowLength = 8;
		}
		if (rowOffset > 0)
		{
			viewStart += rowLength * rowOffset;
			if (viewStart > (totals[viewMode] - rowsPerScreen) * rowLength)
				viewStart = (totals[viewMode] - rowsPerScreen) * rowLength;

			if (viewStart < 0)
				viewStart = 0;

			topRows[viewMode] = viewStart / rowLength;
		}
		else
		{
			viewStart -= rowLength * (rowOffset * -1);

			if (viewStart < 0)
				viewStart = 0;

			topRows[viewMode] = viewStart / rowLength;
		}
		return true;
	}

	/**
	 * Derives the view geometry again from the size fields, swapped for 90 and 270 degrees, lays
	 * out the whole text again and then restores the view around the cursor or anchor. The first
	 * test reads as (edit mode and grid view) or wrapped view, and decides when the cursor's
	 * screen row is kept. Font changes, rotations, undo and the size form all come through here.
	 */
	private void applySize()
	{
		AppUtil.trace(46);
		if (editMode && viewMode == modeGrid || viewMode == modeLines)
		{
			cursorRowOffset = countRows(viewStart, cursorPos, viewMode);
		}
		if (rotation != 0 && rotation != 2)
		{
			AppUtil.viewHeight = Integer.parseInt(widthField.getString());
			AppUtil.viewWidth = Integer.parseInt(heightField.getString());
		}
		else
		{
			AppUtil.viewWidth = Integer.parseInt(widthField.getString());
			AppUtil.viewHeight = Integer.parseInt(heightField.getString());
		}
		AppUtil.textHeight = AppUtil.viewHeight - AppUtil.barHeight * 2;
		// With a 320-pixel view, say 12-pixel bars and 10-pixel glyphs, edit mode gets (296 - 2) /
		// 10 = 29 rows and view mode gets (320 - 2) / 10 = 31.
		columnsPerRow = (AppUtil.viewWidth - 2) / glyphWidth;
		if (editMode)
		{
			rowsPerScreen = (AppUtil.textHeight - 2) / glyphHeight;
		}
		else
		{
			rowsPerScreen = (AppUtil.viewHeight - 2) / glyphHeight;
		}
		layoutText(0, textLength + 10, true);
		if (cursorRowOffset > rowsPerScreen)
		{
			cursorRowOffset = rowsPerScreen - 1;
		}
		if (viewMode == modeScroll)
		{
			int lineAnchor = scrollTo(viewStart, scrollOffset, 0, modeScroll)[0];
			if (anchor == 0)
			{
				anchor = lineAnchor;
			}
		}
		else if (anchor == 0)
		{
			anchor = viewStart;
		}
		if (viewMode == modeGrid)
		{
			scrollAligned(modeGrid, false, 0);
		}
		if (viewMode == modeLines)
		{
			scrollAligned(modeLines, false, 0);
		}
		if (viewMode != modeScroll && viewMode != modeLines || !editMode)
		{
			if (viewMode == modeHex && cursorPos >= viewStart + 8 * rowsPerScreen)
			{
				scrollBy(countRows(viewStart + 8 * rowsPerScreen, cursorPos, viewMode) + 1);
			}
		}
		else
		{
			computeScreenEnd();
			if (cursorPos >= screenEnd)
			{
				scrollBy(countRows(screenEnd - 1, cursorPos, viewMode));
			}
			if (viewMode == modeScroll)
			{
				ensureVisible(cursorX, 0);
			}
		}
		if (topRows[viewMode] + rowsPerScreen > totals[viewMode])
		{
			scrollBy(totals[viewMode] - (topRows[viewMode] + rowsPerScreen));
		}
	}

	/**
	 * Keeps scrollOffset between 0 and maxWidth - columnsPerRow. The lower bound is applied last,
	 * so text narrower than the view scrolls to 0.
	 */
	private void clampScroll()
	{
		AppUtil.trace(47);
		if (scrollOffset > maxWidth - columnsPerRow)
		{
			scrollOffset = maxWidth - columnsPerRow;
		}
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
	}

	/**
	 * If column, or column + width, falls outside the visible columns, the view is centred on
	 * column: column 100 with 39 columns gives scrollOffset 81, which is then clamped.
	 */
	private void ensureVisible(int column, int width)
	{
		AppUtil.trace(48);
		if (column < scrollOffset || column + width >= scrollOffset + columnsPerRow)
		{
			scrollOffset = column - columnsPerRow / 2;
		}
		clampScroll();
	}

	/**
	 * With reveal, the view scrolls only if pos is off screen, and then puts pos's row at the top.
	 * Otherwise the cursor's row is placed cursorRowOffset rows below the top in edit mode, or the
	 * anchor's row at the top in view mode.
	 */
	private void scrollAligned(int mode, boolean reveal, int pos)
	{
		AppUtil.trace(49);
		if (reveal && (pos >= screenEnd || pos < viewStart))
		{
			setViewTop(computeScrollTarget(pos, mode)[0], mode);
		}
		if (reveal)
			return;
		if (editMode)
		{
			setViewTop(computeScrollTarget(cursorPos, mode)[0] - cursorRowOffset, mode);
		}
		else
		{
			setViewTop(computeScrollTarget(anchor, mode)[0], mode);
		}
	}

	/**
	 * Clears the highlight and lets the next search accept a hit anywhere, since every hit ends
	 * after -1.
	 */
	private void resetSearch()
	{
		AppUtil.trace(50);
		lastMatch = -1;
		matchStart = 0;
		matchEnd = 0;
	}
	/**
	 * Acts only in edit mode, right after a '#' press, and not during hex entry. A key-down cycles
	 * the key layout from 0 to 3. A release toggles the case: between 1 and 2 inside a word,
	 * otherwise between 0 and 1. Either way lastKey is cleared, so one press acts only once.
	 */
	private void toggleFlag(boolean keyDown, boolean longPress)
	{
		AppUtil.trace(51);
		if (hexEntry && viewMode == modeHex)
			return;
		if (editMode && lastKey == 35)
		{
			if (keyDown && !longPress)
			{
				keyLayout++;
				if (keyLayout == 4)
				{
					keyLayout = 0;
				}
				lastKey = 0;
			}
			if (!keyDown && !longPress)
			{
				if (insideWord)
				{
					if (caseState == 2)
					{
						caseState = 1;
					}
					else
					{
						caseState = 2;
					}
				}
				else
				{
					if (caseState == 0)
					{
						caseState = 1;
					}
					else
					{
						caseState = 0;
					}
				}
				lastKey = 0;
			}
			repaint();
		}
	}

	/**
	 * Chooses the key-set index. For offset 0 the formula gives caseState % 2 in layout 0 and
	 * caseState % 2 + 4 in layout 1. Offset 1 gives layout * 2 + caseState % 2, offset 2 gives
	 * layout + 4, and any other offset gives layout + caseState * 2.
	 */
	private int currentKeySet(int extraOffset)
	{
		AppUtil.trace(52);
		if (extraOffset == 0)
		{
			return (1 - keyLayout) * (keyLayout * 2 + caseState % 2) + (caseState % 2 + 4) * keyLayout;
		}
		if (extraOffset == 1)
		{
			return keyLayout * 2 + caseState % 2;
		}
		if (extraOffset == 2)
		{
			return keyLayout + 4;
		}
		return keyLayout + caseState * 2;
	}
	// looks back from markpos to decide the letter case state for the next character
	private int caseStateAt(int markpos)
	{
		AppUtil.trace(53);
		// Scanning back, '!', '.', '?', CR, LF or the start of the text give 0. Otherwise the
		// first character that is not a space, tab or 160 gives 1; when caseState is already 2,
		// any character before a sentence end keeps 2. After "Hi. " the scan skips the space and
		// stops at '.', giving 0.
		int i = markpos;
		while (true)
		{
			i--;
			if (i < 0)
			{
				insideWord = false;
				return 0;
			}
			boolean sentenceEnd =
				(readChar(i) & charMask) == 33 ||
				(readChar(i) & charMask) == 46 ||
				(readChar(i) & charMask) == 63 ||
				(readChar(i) & charMask) == 10 ||
				(readChar(i) & charMask) == 13;
			if (sentenceEnd)
			{
				insideWord = false;
				return 0;
			}
			if (caseState != 2)
			{
				if ((readChar(i) & charMask) != 32 &&
					(readChar(i) & charMask) != 9 &&
					(readChar(i) & charMask) != 160)
				{
					insideWord = true;
					return 1;
				}
				continue;
			}
			if (!sentenceEnd)
			{
				insideWord = true;
				return 2;
			}
		}
	}

	/**
	 * Opens the message box over the canvas. Keys go to it until messageOpen is cleared, which
	 * happens only in onDialogClosed.
	 */
	private void showMessage(int mode, String title, String message, int selection, String hint)
	{
		AppUtil.trace(54);
		messageOpen = true;
		messageBox.setContent(mode, title, message, selection, hint);
	}
	/**
	 * A negative index means no choice. Otherwise the choice is stored, the font is loaded again,
	 * and applySize rebuilds the layout for the new glyph size.
	 */
	public void onFontChosen(int index)
	{
		AppUtil.trace(55);
		fontListOpen = false;
		if (index < 0)
		{
			return;
		}
		fontIndex = index;
		MainMidlet.putValueDefault(AppUtil.str(51), index + AppUtil.empty);
		loadFont(true, 0);
		applySize();
	}
	/**
	 * Mode 0 stores the colours and the view size. Mode 1 stores the identity of a non-file
	 * document. Mode 2 stores the first drawn position, the cursor and the encryption state of the
	 * current document under its hash key, except for the plain new document.
	 */
	void saveSettings(int mode)
	{
		AppUtil.trace(56);
		if (mode == 0)
		{
			MainMidlet.putValueDefault(AppUtil.str(143), AppUtil.colorBackground + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(144), AppUtil.colorText + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(145), AppUtil.colorBar + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(146), AppUtil.colorBarText + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(147), AppUtil.colorAccent + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(148), AppUtil.colorAccentText + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(149), AppUtil.colorHighlight + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(150), AppUtil.colorHighlightText + AppUtil.empty);
			MainMidlet.putValueDefault(AppUtil.str(151), AppUtil.colorCursor + AppUtil.empty);

			MainMidlet.putValueDefault(AppUtil.str(141), widthField.getString());
			MainMidlet.putValueDefault(AppUtil.str(142), heightField.getString());
		}
		if (mode == 1 && records[recordIndex].title.equals(""))
		{
			MainMidlet.putValueDefault(AppUtil.str(136), records[recordIndex].title);
			MainMidlet.putValueDefault(AppUtil.str(137), records[recordIndex].subtitle);
			MainMidlet.putValueDefault(AppUtil.str(138), records[recordIndex].value);
		}
		if (mode == 2)
		{
			String documentKey = (records[recordIndex].title + records[recordIndex].value).hashCode() + AppUtil.empty;

			if (documentKey.equals(("" + AppUtil.str(155)).hashCode() + AppUtil.empty))
			{
				return;
			}
			MainMidlet.putValue(documentKey, AppUtil.str(152), lineStart + AppUtil.empty);
			MainMidlet.putValue(documentKey, AppUtil.str(153), cursorPos + AppUtil.empty);
			MainMidlet.putValue(documentKey, AppUtil.str(154), (cipherKey.length() > 0) + AppUtil.empty);
		}
	}
	/**
	 * Stores the current document's position, then switches to the chosen record and reads it
	 * again from its source; a negative index means no choice.
	 */
	public void onDocumentChosen(int newIndex)
	{
		AppUtil.trace(57);
		documentListOpen = false;
		if (newIndex < 0)
		{
			return;
		}
		saveSettings(2);
		recordIndex = newIndex;
		loadRecord(true);
	}
	// layout flags are kept in the bits above the character byte
	private int wrapKind(int i, int wrapType)
	{
		AppUtil.trace(58);
		// Returns wrapType if that flag bit is set and 0 otherwise. A line feed with its line-end
		// flag, 10 | 512 = 522, gives wrapKind(522, 2) = 2 and wrapKind(522, 1) = 0.
		return (i & (wrapType << 8)) >> 8;
	}
}
