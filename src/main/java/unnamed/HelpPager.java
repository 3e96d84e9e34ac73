/*
 * Shows one page of the /help_texts.dat resource as a scrolling text box and takes over
 * Game.instance.currentScene until closed. open sizes the line array and buffers from the screen
 * once, seeks the page and fills every line; readLine wraps words and carries a cut-off tail in
 * pending to the next line, and scrollLine shifts lines up to read one more. In the text '|' ends
 * a line and '\r' ends the page. close releases the reader, returns control to the canvas and
 * notifies the listener.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class HelpPager implements Callback {
	public boolean visible = false;
	private byte lineIndex, pageNumber, lineHeight, charsPerLine;
	private String[] lines;
	private boolean scrolled, endOfFile = false;
	private InputStreamReader reader;
	private char[] lineBuffer, pending;
	private byte carry;
	private DialogListener listener;

	public final void open(DialogListener listener, int pageNumber) {
		this.listener = listener;
		this.pageNumber = (byte)pageNumber;
		// pending doubles as a first-use flag; close clears it, so sizes are recomputed on the
		// next open.
		if (pending == null) {
			lineHeight = (byte) CityCanvas.smallFont.getHeight();
			lines = new String[(CityCanvas.displayHeight - 10) / lineHeight];
			charsPerLine = (byte) (CityCanvas.screenWidth / CityCanvas.smallFont
					.charWidth('o'));
			pending = new char[charsPerLine];
		}
		openPage(this.pageNumber);
		fillLines();
		visible = true;
		if (Game.instance != null) {
			Game.instance.currentScene = this;
			Game.instance.started = false;
		}
	}

	/**
	 * Codes 2 and 6 read a screenful of new lines, 1 and 7 rewind to the page start, 9 closes;
	 * other codes are ignored.
	 */
	public final void handleEvent(byte eventType) {
		switch (eventType) {
		case 2:
		case 6:
			if (endOfFile) break;
			for (byte i = 0; i < lines.length; i++)
				scrollLine();
			break;
		case 1:
		case 7:
			endOfFile = false;
			openPage(pageNumber);
			fillLines();
			break;
		case 9:	
			close();
			break;
		}
	}

	private final void scrollLine() {
		if (endOfFile)	
			return;
		for (lineIndex = 1; lineIndex < lines.length; lineIndex++) {
			lines[lineIndex - 1] = lines[lineIndex];
		}
		readLine(lines.length - 1);
		scrolled = true;
		if (Game.instance != null)
			Game.instance.canvas.repaint();	
	}

	private final void close() {
		try {
			reader.close();
		} catch (IOException e) {}
		reader = null;
		endOfFile = false;
		visible = false;
		pending = null;
		if (Game.instance != null) {
			Game.instance.currentScene = Game.instance.canvas;
			Game.instance.started = true;
			CityCanvas.repaintAll = true;
		}
		if (listener != null)
			listener.onMenuClosed(null);
		listener = null;
		System.gc();
	}
	
	private void openPage(byte pageNumber) {
		scrolled = false;
		try {
			// When marks work, a reopen returns to the page start marked below instead of
			// rescanning the file.
			if (reader != null && reader.markSupported()) {
				reader.reset();
				return;
			}
			if (reader != null)
				reader.close();
			reader = new InputStreamReader(getClass().getResourceAsStream("/help_texts.dat"));
			System.gc();
			// Pages are separated by line breaks
			while (pageNumber > 0) {
				int c = reader.read();
				if (c == '\r') {
					pageNumber--;
					// Skips the single character after each '\r'.
					reader.skip(1);
				}
			}
			if (reader.markSupported()) {
				reader.mark(Integer.MAX_VALUE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(0xACACAC);
			g.drawRect(3, 3,
					CityCanvas.screenWidth - 6,	CityCanvas.displayHeight - 6);
			g.setColor(0x6C6C6C);
			g.drawRect(4, 4,
					CityCanvas.screenWidth - 8, CityCanvas.displayHeight - 8);
			g.setColor(0x313131);
			g.fillRect(4, 4,
					CityCanvas.screenWidth - 8, CityCanvas.displayHeight - 8);
			int y = 8;
			g.setFont(CityCanvas.smallFont);
			g.setColor(0xFFFFFF);
			for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
				if (lines[lineIndex] == null)
					break;
				g.drawString(lines[lineIndex], CityCanvas.screenWidth / 2, y,
						Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
			// The down arrow shows while more text remains, the up arrow once any scroll has
			// happened.
			if (!endOfFile)
				drawArrow(g, CityCanvas.screenWidth - 5, 
						CityCanvas.displayHeight - 5, false, 0xFFFFFF);
			if (scrolled)
				drawArrow(g, CityCanvas.screenWidth - 5, 
						5, true, 0xFFFFFF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawArrow(Graphics g, int x, int y, boolean up, int color) {
		g.setColor(color);
		if (up) {
			g.drawLine(x - 5, y + 4, x - 5, y + 8);
			g.drawLine(x - 6, y + 5, x - 4, y + 5);
		} else {
			g.drawLine(x - 5, y - 3, x - 5, y - 7);
			g.drawLine(x - 6, y - 4, x - 4, y - 4);
		}
	}


	// Reads up to one screen line, wrapping at the last space and handling \\uXXXX escapes
	private final void readLine(int index) {
		try {
			if (!endOfFile) {
				char[] charBuffer = new char[4];
				int c, y = carry, maxOffset = charsPerLine;
				// Writing starts after the carry characters the previous line left at the front of
				// pending.
				lineBuffer = pending;
				while (y < charsPerLine) {
					c = reader.read();
					if (c == '|' || c == '\r') {
						if (c == '\r')
							endOfFile = true;
						maxOffset = y;
						break;
					}
					// A backslash not followed by u is dropped and the next character stored as
					// read.
					if (c == '\\') {
						c = reader.read();
						if (c == 'u') {
							reader.read(charBuffer);
							String newChar = parseHexChar(new String(
									charBuffer));
							StringBuffer newLine = new StringBuffer();
							newLine.append(lineBuffer, 0, y).append(newChar);
							newLine.getChars(0, newLine.length(), lineBuffer, 0);
							y = newLine.length();
							continue;
						}
					}
					
					lineBuffer[y++] = (char)c;
				}
				
				// A full line breaks after its last space, or hard at charsPerLine if there is
				// none: with 10 per line, "hello worl" yields "hello" and carries 4 characters,
				// "worl", into pending.
				if (maxOffset == charsPerLine) {
					for (; maxOffset > 0 && lineBuffer[maxOffset - 1] != ' '; --maxOffset) ;
					if (maxOffset <= 0)
						maxOffset = charsPerLine;
					carry = (byte)(charsPerLine - maxOffset);
					if (lineBuffer[maxOffset - 1] == ' ')
						maxOffset--;
				} else {
					// A line ended by '|' or '\r' carries nothing.
					carry = 0;
				}
				char[] trimmedLine = new char[maxOffset];
				System.arraycopy(lineBuffer, 0, trimmedLine, 0, trimmedLine.length);
				pending = new char[charsPerLine];
				if (carry > 0)
					System.arraycopy(lineBuffer, maxOffset + 1, pending, 0, carry);
				lines[index] = new String(trimmedLine);
				System.gc();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void fillLines() {
		// Clears carry so a rewound page does not start with a stale tail.
		carry = 0;
		for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
			readLine(lineIndex);
		}
	}

	private static String parseHexChar(String hex) {
		return String.valueOf((char) Short.parseShort(hex.trim(), 16));
	}

}
