/*
 * Wraps a Graphics with a stored clip rectangle so per-cell clipping can be undone with
 * restoreClip. setClipSize must come before setClipOrigin, which applies the stored size at the
 * new origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipGraphics {
	public Graphics graphics;
	private int clipX, clipY, clipWidth, clipHeight;
	public final void setClipSize(int width, int height) {
		clipWidth = width;
		clipHeight = height;
	}

	public final void setClipOrigin(int x, int y) {
		clipY = y;
		clipX = x;
		graphics.setClip(x, y, clipWidth, clipHeight);
	}
	
	public final void drawBottomCenter(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void drawCentered(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}


	public final void drawTopCenter(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawTopLeft(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void restoreClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}	

	// Keeps the clip from reaching above the stored origin row
	public final void setClip(int x, int y, int width, int height) {
		// Only the top edge is pulled in: stored top 10, y 4 and height 29 clip from 10 with
		// height 23.
		if (clipY > y) {
			graphics.setClip(x, clipY, width, height - (clipY - y));
		} else {
			graphics.setClip(x, y, width, height);
		}
	}
	
	
}
