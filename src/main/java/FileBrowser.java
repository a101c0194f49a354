/*
 * Shows the records as a scrolling window of names with icons, moved by key codes, and hosts two
 * overlays: a MenuRenderer popup with open, remove and info, and a MessageBox. Key handling is
 * modal: while the menu or dialog is shown, keys go only to it, and their callbacks (onItemChosen,
 * closeMenu, onDialogClosed) clear the flag that routes them. showIndex must run before paint,
 * because it fills names and count from EditorCanvas.records. Choices leave through the listener
 * as a record position, or as -1 when the browser is dismissed. paint also re-clamps top and
 * index, so cursor moves from handleKey are corrected on the next draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists the names of EditorCanvas.records with type icons, plus an options menu and an info dialog. index
 * is relative to top, and the chosen entry is index+top.
 */
class FileBrowser implements MenuCallback{

	private MenuRenderer menu;
	/**
	 * Root of the options menu with an empty label; the three entries below hang off it and are
	 * toggled through enabled.
	 */
	private TreeNode rootItem = new TreeNode( AppUtil.empty, null, 0, AppUtil.empty);
	private TreeNode openItem = new TreeNode( AppUtil.str(24), rootItem, 0, AppUtil.empty );
	private TreeNode removeItem = new TreeNode( AppUtil.str(25), rootItem, 0, AppUtil.str(173) );
	private TreeNode infoItem = new TreeNode( AppUtil.str(26), rootItem, 0, AppUtil.str(55) );
	
	private MenuCallback listener;

	
	/**
	 * Icon strip of 12 pixel cells, indexed by fileType.
	 */
	private Image icons;

	/**
	 * First record shown; index is the cursor row within the window, so index+top is the selected
	 * record.
	 */
	private int top=0;
	private int index;
	private String[] names;
	private int count=0;

	/**
	 * True while the options menu is drawn over the list and receives keys.
	 */
	private boolean showingList;
	
	private boolean showingDialog;
	private MessageBox dialog;


	FileBrowser(){
		menu = new MenuRenderer();
		menu.setListener(this);

		dialog = new MessageBox();
		dialog.setListener(this);

		try{
			// If loading fails, the error is logged and icons stays null.
			icons = Image.createImage( getClass().getResourceAsStream(AppUtil.str(14)) );
		} catch(Exception ex){ AppUtil.logError(1,ex);}
		
	}

	/**
	 * loadNames then sets the menu entries' enabled state from whether any records exist. The
	 * cursor goes to row y of the first page, or to row 0 if y is past the list.
	 */
	void showIndex(int y){
		openItem.enabled=true;
		infoItem.enabled=true;
		removeItem.enabled=true;
		loadNames();
		if(y >=names.length) { resetCursor(0); } else {resetCursor(y);}
	}

	void setListener(MenuCallback listener){
		this.listener = listener;
	}

	void handleKey(int key){
		boolean inverted = AppUtil.inverted;

		// Overlays take priority, the menu before the dialog.
		if( showingList ){
			menu.handleKey(key);
			return;
		}

		if(showingDialog){
			dialog.handleKey( key );
			return;
		}	

		if(key==-5) openSelected();
		
		if(key==-4) openSelected();

		if(key==-6){
			showingList = true;
			menu.open( rootItem, null, AppUtil.barHeight );
		}

		if(key==-7){
			listener.onDocumentChosen(-1);
		}

		// Rows in the list area are the screen height in bars minus the title and command bars,
		// kept between one and count; 160 pixels with 16 pixel bars gives 8.
		int rows = AppUtil.viewHeight/AppUtil.barHeight-2;
		
		if( rows <=0 ) rows=1;
		if( rows>count) rows=count;
		
		if(key==-1){
			// Up from the first entry wraps to the last: with 20 records and 8 rows, top becomes
			// 12 and index 7, which selects record 19.
			if(index==0){
				if( top==0) {
					top=count-rows; index = (count-1)-top;
					if(!inverted) return;
				}				
				top--; if(inverted) index--;
			} else --index;
		}
		
		if(key==-2){
			// Down moves the cursor, scrolls the window once the cursor is on its last row, and
			// wraps to the first record after the last.
			if(index+top < count-1){
				if( index==rows-1 ) {
					top++; if(!inverted) return;
				}
				index++; if(inverted) {index=0; top=0;}
			} else {
				index=0; top=0;
			}
		}

		if(key=='0') onItemChosen( infoItem );
		if(key== -8) onItemChosen( removeItem );
	}

	void paint(Graphics g){
		boolean inverted = AppUtil.inverted;

		g.setColor(AppUtil.colorBackground);
		g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.viewHeight);
		
		g.setColor(AppUtil.colorBar);
		g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.barHeight);

		int rows = AppUtil.viewHeight/AppUtil.barHeight-2;
		
		if( rows <=0 ) rows=1;
		if( rows>count) rows=count;

		// Clamps the window after the list shrank or the screen changed, so that top+rows stays
		// within count and the cursor stays on a visible row.
		if( rows+top>count ){
			index+=top-(count-rows);
			top=count-rows;

		}
		
		if(index>=rows){
			top+=index-(rows-1);
			index=rows-1;
			
		}
		
		rows = AppUtil.viewHeight/AppUtil.barHeight-2;
		if( rows > names.length) rows = names.length;
		if( rows <=0 ) rows=1;
		
		if( names.length>0){
			for(int i=top;i< rows+top;i++){
				if( names[i]!= null ){
					int row = i-top;
					if( index==row ){
						g.setColor(AppUtil.colorAccent);
						g.fillRect(0, (row+1)*AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);
						g.setColor( AppUtil.colorAccentText );
						if(inverted) g.setColor(AppUtil.colorText);
					} else {
						g.setColor( AppUtil.colorText );
					}
					g.drawString( names[i], 14, (row+1)*AppUtil.barHeight+1, Graphics.LEFT|Graphics.TOP);
					// The icon is picked by extension, and cell n starts at x 12*n in the strip.
					g.drawRegion( icons, 12*fileType(getExtension(names[i])), 0, 12, 12, 0, 1, (row+1)*AppUtil.barHeight+1, Graphics.LEFT|Graphics.TOP);
				}
				if(inverted) break;
			}
		}
		
		

		g.setColor(AppUtil.colorBar);
		g.fillRect(0, AppUtil.viewHeight-AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);

		g.setColor(AppUtil.colorBarText);
		g.drawString( AppUtil.str(16), 1, 1, Graphics.TOP|Graphics.LEFT);
		
		g.drawString( AppUtil.str(15), 1, AppUtil.viewHeight-AppUtil.barHeight+1, Graphics.TOP|Graphics.LEFT);
		g.drawString( AppUtil.str(3), AppUtil.viewWidth-AppUtil.stringWidth(AppUtil.str(3))-1, AppUtil.viewHeight-AppUtil.barHeight+1, Graphics.TOP|Graphics.LEFT);
		
		// The scroll bar gets the row count not capped by count, and it draws nothing when every
		// record fits.
		rows = AppUtil.viewHeight/AppUtil.barHeight-2;
		if( rows <=0 ) rows=1;
		drawScrollBar(g, AppUtil.barHeight, top, count, rows, AppUtil.viewWidth, AppUtil.textHeight);

		if( showingList ){ menu.paint(g); }
		if(showingDialog) dialog.draw(g);
	}

	/**
	 * Scans back from the end for the last dot and returns what follows it. "a.txt" gives "txt",
	 * and a name with no dot or only a leading dot gives the empty string.
	 */
	private static String getExtension(String path){
		int i;
		for( i=path.length()-1; true; i-- ){
			if( path.substring(i).startsWith(".") ) break;
			if( i==0 ) break;
		}
		if( i == 0) return AppUtil.empty;
		return path.substring(i+1, path.length() );
	}

	/**
	 * Maps the lower-cased extension, compared with string-table entries, to icon cell 3 to 7, or
	 * to 8 when nothing matches.
	 */
	private int fileType(String extension){
		if( extension.toLowerCase().equals(AppUtil.str(27)) ) return 3;
		if( extension.toLowerCase().equals(AppUtil.str(28)) || extension.toLowerCase().equals(AppUtil.str(29)) || extension.toLowerCase().equals(AppUtil.str(30)) || extension.toLowerCase().equals(AppUtil.str(31)) || extension.toLowerCase().equals(AppUtil.str(32)) ) return 4;
		if( extension.toLowerCase().equals(AppUtil.str(33)) || extension.toLowerCase().equals(AppUtil.str(34)) || extension.toLowerCase().equals(AppUtil.str(35)) || extension.toLowerCase().equals(AppUtil.str(36)) || extension.toLowerCase().equals(AppUtil.str(37)) ) return 5;
		if( extension.toLowerCase().equals(AppUtil.str(38)) || extension.toLowerCase().equals(AppUtil.str(39)) || extension.toLowerCase().equals(AppUtil.str(40)) || extension.toLowerCase().equals(AppUtil.str(41)) || extension.toLowerCase().equals(AppUtil.str(42)) ) return 6;
		if( extension.toLowerCase().equals(AppUtil.str(43)) || extension.toLowerCase().equals(AppUtil.str(44)) || extension.toLowerCase().equals(AppUtil.str(45)) || extension.toLowerCase().equals(AppUtil.str(46)) || extension.toLowerCase().equals(AppUtil.str(47)) || extension.toLowerCase().equals(AppUtil.str(48)) ) return 7;
		return 8;
	}

	public void onItemChosen(TreeNode item){
		showingList=false;
		if(item==openItem) openSelected();

		// The info dialog text is built from the title, subtitle and value of the selected record.
		if(item==infoItem) showDialog(0,AppUtil.str(17),AppUtil.str(18)+EditorCanvas.records[index+top].title+'\n'+AppUtil.str(19)+EditorCanvas.records[index+top].subtitle+'\n'+AppUtil.str(20)+EditorCanvas.records[index+top].value+AppUtil.empty,0);

		// Removal is left to EditorCanvas, with the selected record set as its current one.
		if(item==removeItem){ EditorCanvas.instance.recordIndex=index+top;EditorCanvas.instance.confirmClose(true);}
	}

	private void openSelected(){
		// Ignores the request on an empty list, where count is 0.
		if( index+top >= count ) return;
		listener.onDocumentChosen(index+top);
	}

	private void resetCursor(int pos){
		index=pos;
		top=0;
	}

	private void loadNames(){
		count = EditorCanvas.records.length;
		names = new String[count];

		for( int i=0;i< count;i++)
			names[i]=EditorCanvas.records[i].value;
		if( names == null || names.length==0 ) {
			infoItem.enabled=false;
			removeItem.enabled=false;
			openItem.enabled=false;
		} else {
			infoItem.enabled=true;
			removeItem.enabled=true;
			openItem.enabled=true;
		}
	}

	private void drawScrollBar(Graphics g, int top, int position, int count, int rows, int width, int height){
		 boolean horizontal = false;
		 int size = 2;
		 int backgroundColor = AppUtil.colorBar;
		 int barColor = AppUtil.colorBarText;
		 if (count <=rows) return;
		 g.setColor( backgroundColor );
		 //dotted track, every second pixel
		 for(int i=0;i<height;i++,i++){
			 if(horizontal)
				g.drawLine(i, top+width-size, i+1, top+width-size+1);
			 else 
				g.drawLine(width-size, i+top, width-size+1, i+top+1);
		 }
		 // The thumb is the visible share of the track, or a fixed 5 pixels when that share is 5
		 // or less. Its offset is the free track times position/(count-rows): a 128 pixel track
		 // with 8 of 32 rows at position 12 gives a 32 pixel thumb at 96*12/24 = 48.
		 if(height*rows/count <=5){
			 g.setColor(barColor);
			 g.fillRect(width-size, top + (height-5)*position/(count-rows), size, 5);
			 g.setColor(backgroundColor);
			 // The inner fill in the background colour leaves a one pixel outline around the
			 // thumb.
			 g.fillRect(width-size, top +1 + (height-5)*position/(count-rows), size, 3);
		 } else {
			 g.setColor( barColor );
			 g.fillRect( width-size, top + (height-height*rows/count)*position/(count-rows), size, height*rows/count);
			 g.setColor( backgroundColor );
			 g.fillRect( width-size, top +1+ (height-height*rows/count)*position/(count-rows), size, height*rows/count-2);
		 }
	}



	//required by Menu Callback
	public void onSaveAsChosen(String path, String file){}

	public void onFileChosen(String path, String file, String name){}

	public void onDialogClosed(int button, String title, String hint){
		// Clearing the flag sends keys back to the list.
		showingDialog = false;
	}

	public void onColorsChosen(int[] colors){}

	private void showDialog(int action, String header, String message, int index){
		showingDialog=true;
		// action and index go to the MessageBox as passed.
		dialog.setContent(action,header,message,index,AppUtil.empty);
	}

	public void closeMenu(){
		// Clearing the flag sends keys back to the list and stops the menu from being painted.
		showingList = false;
	}

	public void onFontChosen(int index){}


	public void onDocumentChosen( int index){}

}
