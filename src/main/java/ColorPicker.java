/*
 * Edits a copy of a colour palette one entry at a time. setColors copies the palette and prebuilds
 * three channel gradient bars. paint draws an entry row and up to three red, green and blue slider
 * rows, and changeValue moves the row cursor or changes the current entry's channels. The logical
 * row is selected+scrollOffset: row 0 is the entry row and rows 1 to 3 are the sliders for
 * channels[0..2]. setColors must run before paint or any key, because the other methods read
 * colors and gradients, and results leave through the listener as the edited array on confirm or
 * null on cancel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ColorPicker{

	//working copy of the palette being edited
	private int[] colors;
	/**
	 * Red, green and blue of colors[colorIndex], each 0 to 255, reloaded whenever the entry
	 * changes and written back after each channel change.
	 */
	private int[] channels=new int[3];
	private Image[] gradients = new Image[3];
	private int arrowColor;

	/**
	 * Cursor row inside the visible window; adding scrollOffset gives the logical row 0 to 3.
	 */
	private int selected = 0;
	private int scrollOffset;
	private int colorIndex = 0;
	private Graphics graphics;
	/**
	 * Running y of the next row while paint lays rows out from top to bottom.
	 */
	private int rowY;

	ColorPicker(){
	}
	
	void setColors(int[] paletteSet){
		colors = new int[paletteSet.length];
		System.arraycopy( paletteSet, 0, colors, 0, paletteSet.length);
		// Channels are read at the current colorIndex, so an entry chosen before a later setColors
		// call carries over.
		channels[0] = (paletteSet[colorIndex] & 0x00FF0000) >> 16;
		channels[1] = (paletteSet[colorIndex] & 0x0000FF00) >> 8;
		channels[2] = (paletteSet[colorIndex] & 0x000000FF);

		for(int i = 0; i <=2; i++){
			gradients[i] = Image.createImage(AppUtil.viewWidth-12, AppUtil.barHeight);
			Graphics g = gradients[i].getGraphics();
			for(int j=0; j< AppUtil.viewWidth-12; j++){
				// The column's intensity 256*j/width is shifted into channel i by 16, 8 or 0 bits;
				// on a 100 pixel bar, column 50 gives 128, so gradient 0 is 0x800000 there.
				g.setColor((256*j/(AppUtil.viewWidth-12))<<8*(2-i));
				g.drawLine(j, 0, j, AppUtil.barHeight);
			}
		}
		
		// Arrows use palette entry 1 with the alpha byte forced to opaque.
		arrowColor = 0xFF000000 | colors[1];
	}
	
	private MenuCallback listener;	
	void setListener(MenuCallback listener){
		this.listener = listener;
	}

	void paint(Graphics g){
		boolean inverted=AppUtil.inverted;
		graphics = g;
		//bg
		g.setColor(colors[0]);
		g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.viewHeight);

		//titlebar
		g.setColor(colors[2]);
		g.fillRect(0, 0, AppUtil.viewWidth, AppUtil.barHeight);

		g.setColor(colors[3]);
		g.drawString( AppUtil.str(1), 1, 1, Graphics.TOP|Graphics.LEFT );
		
		//commandbar
		g.setColor(colors[2]);
		g.fillRect(0, AppUtil.viewHeight-AppUtil.barHeight, AppUtil.viewWidth, AppUtil.barHeight);

		g.setColor(colors[3]);
		g.drawString( AppUtil.str(2), 1, AppUtil.viewHeight-AppUtil.barHeight+1, Graphics.TOP|Graphics.LEFT );
		g.drawString( AppUtil.str(3), AppUtil.viewWidth-1-AppUtil.stringWidth(AppUtil.str(3)), AppUtil.viewHeight-AppUtil.barHeight+1, Graphics.TOP|Graphics.LEFT );

		int left = 5;
		rowY = AppUtil.barHeight+1+2;

		//number of rows that fit in the content area
		int rows = (AppUtil.textHeight-5*2)/(AppUtil.barHeight+1+5);
		
		// The row count is kept between one and the four logical rows; textHeight 60 with
		// barHeight 12 gives (60-10)/18 = 2 rows.
		if(rows > 4) rows = 4;
		if(rows == 0) rows = 1;

		// If more rows now fit, the window is pulled back so it never runs past logical row 3, and
		// the cursor moves by the same amount so the logical row stays put.
		if( rows+scrollOffset > 4 ){
			selected+=scrollOffset-(4-rows);
			scrollOffset=4-rows;
		}

		if( selected>=rows ){ scrollOffset+=selected-(rows-1); selected=rows-1; }

		// The entry row appears only while the window starts at it or all four rows fit, and it
		// shows the swatch with its name and hex channels.
		if(scrollOffset == 0 || rows > 3){
			if( selected+scrollOffset==0 ){
				g.setColor(colors[1]);
				g.fillRect(left, rowY, AppUtil.viewWidth-10,  AppUtil.barHeight+2 );
				g.setColor(colors[0]);
				g.fillRect(left+1, rowY+1, AppUtil.viewWidth-12, AppUtil.barHeight);
			}

			drawArrow(g, 1, 1, rowY+(AppUtil.barHeight+1)/2-2 );
			drawArrow(g, 2, AppUtil.viewWidth-4, rowY+(AppUtil.barHeight+1)/2-2 );

			g.setColor(colors[colorIndex]);
			g.fillRect(left+1, rowY+1, AppUtil.viewWidth-12, AppUtil.barHeight);
			// XOR with white gives the inverse colour, so the label stays readable on any swatch.
			g.setColor( 0xFFFFFF ^ colors[colorIndex] );
			g.drawString( AppUtil.str(5+colorIndex) + " " + AppUtil.toHex(channels[0])+AppUtil.empty+AppUtil.toHex(channels[1])+AppUtil.empty+AppUtil.toHex(channels[2]), left+2, rowY+2, Graphics.LEFT|Graphics.TOP ); rowY+=AppUtil.barHeight+1+5;

			rows--;
		}

		
		int row = 0;
		if(scrollOffset == 0){
			   if(rows>3 ) rows =3;
		} else {
			// Slider rows start at logical row scrollOffset, which is channel scrollOffset-1.
			row = scrollOffset-1;
			if(rows>2 ) rows =3;
		}

		int end = row+rows;
		for(;row<end;row++){
			g.setColor(colors[1]);

			if( row+1==selected+scrollOffset ){
				g.fillRect(left, rowY, AppUtil.viewWidth-10, AppUtil.barHeight+2 );
			}

			g.drawImage( gradients[row], left+1, rowY+1, Graphics.LEFT|Graphics.TOP );
			// The marker sits at the channel's share of the bar width plus the left margin; value
			// 128 on a 100 pixel bar puts it at x 54.
			drawArrow( g, 0, channels[row]*(AppUtil.viewWidth-12)/256+4, rowY + AppUtil.barHeight+2 );
			g.setColor(0xFFFFFF);
			g.drawString( channels[row]+AppUtil.empty, left+2, rowY+2, Graphics.LEFT|Graphics.TOP );
			rowY+=1+AppUtil.barHeight+5;
			if(inverted) break;
		}
		if(MainMidlet.toggle) AppUtil.inverted = !inverted;
	}
	
	void adjust(int key){
		// Coarse change of five per press; handleKey uses a step of one.
		changeValue(5,key);
	}
	void handleKey(int keyCode){
		changeValue(1,keyCode);
		// Codes -6 and -5 hand back the edited array and -7 cancels with null, all after
		// changeValue has processed the same code.
		if( keyCode==-6 || keyCode==-5 ){
			listener.onColorsChosen(colors );
		}
		if( keyCode==-7 ){
			listener.onColorsChosen(null);
		}
	}
	
	private void drawArrow( Graphics g, int type, int x, int y ){
		g.setColor(arrowColor);
		//up
		if(type==0){
			g.drawLine(x+2, y, x+2, y); y++;
			g.drawLine(x+1, y, x+3, y); y++;
			g.drawLine(x+0, y, x+4, y); y++;
		}
		//left
		if(type==1){
			g.drawLine(x, y+2, x, y+2); x++;
			g.drawLine(x, y+1, x, y+3); x++;
			g.drawLine(x, y+0, x, y+4); x++;
		}
		//right
		if(type==2){
			g.drawLine(x, y+0, x, y+4); x++;
			g.drawLine(x, y+1, x, y+3); x++;
			g.drawLine(x, y+2, x, y+2); x++;
		}
	}

	private void changeValue(int step, int key){
		
		boolean inverted=AppUtil.inverted;
		int rows = (AppUtil.textHeight-5*2)/(AppUtil.barHeight+1+5);
		
		if(rows > 4) rows = 4;
		if(rows == 0) rows=1;

		if( key == -1){
			// Moving up from the entry row wraps to the last slider, scrolling the window so
			// logical row 3 is visible.
			if( selected == 0 ){ if( scrollOffset == 0) { scrollOffset= 4-rows; selected=3-scrollOffset; if(!inverted) return; } scrollOffset--; if(inverted) selected--; }
			else --selected;
		}
		
		if( key == -2){
			if( selected+scrollOffset < 3 ){
				// On the last row of the window the window scrolls instead of the cursor.
				if( selected == rows-1) { scrollOffset++; if(!inverted) return; }
				selected++;
				if(inverted) {selected = 0; scrollOffset=0;}
			} else {
				selected=0; scrollOffset=0;
			}
		}
		
		if( key == -3){
			if( selected+scrollOffset==0){
				colorIndex--;
				// Cycling through entries wraps in both directions over the whole palette.
				if(colorIndex<0){ colorIndex = colors.length-1;}
				channels[0] = (colors[colorIndex] & 0x00FF0000) >> 16;
				channels[1] = (colors[colorIndex] & 0x0000FF00) >> 8;
				channels[2] = (colors[colorIndex] & 0x000000FF);
				if(!inverted) return;
			} 
			// A decrement that would go below zero wraps to 255; with step 5, a value of 3 becomes
			// 255.
			if(channels[selected+scrollOffset-1]>=step){
				channels[selected+scrollOffset-1]-=step;
				if(inverted) channels[selected+scrollOffset-1] = 255;
			}
			else {
				channels[selected+scrollOffset-1] = 255;
			}
			// The colour is rebuilt without an alpha byte, and arrowColor follows entry 1 because
			// the arrows are drawn in it.
			colors[colorIndex] = (channels[0]<<16 | channels[1]<<8 | channels[2]);
			if( colorIndex==1) arrowColor = 0xFF000000 | colors[1];
		}
		
		if( key == -4){
			if( selected+scrollOffset==0){
				colorIndex++;
				if(colorIndex==colors.length) colorIndex=0;
				channels[0] = (colors[colorIndex] & 0x00FF0000) >> 16;
				channels[1] = (colors[colorIndex] & 0x0000FF00) >> 8;
				channels[2] = (colors[colorIndex] & 0x000000FF);
				if(!inverted) return;
			} 
			
			// An increment past 255 wraps to 0; step 5 on 252 gives 0.
			if(channels[selected+scrollOffset-1]<=255-step){
				channels[selected+scrollOffset-1]+=step;
				if(inverted) channels[selected+scrollOffset-1] = 0;
			}
			else {
				channels[selected+scrollOffset-1] = 0;
			}
			colors[colorIndex] = (channels[0]<<16 | channels[1]<<8 | channels[2]);
			if( colorIndex==1) arrowColor = 0xFF000000 | colors[1];
		}

	}

}
