/*
 * Loads one image from a resource path and caches its width and height; loadImage returns 0 on
 * success or -1 on IOException, and clear resets all three fields.
 */
package gameengine;

import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ImageHolder {
	public Image image = null;
	int width = 0;
	int height = 0;
	
	public final int loadImage(String file) {
		try {
			image = Image.createImage(file);
			width = image.getWidth();
			height = image.getHeight();
		}
		catch (IOException e) { return -1; }
		return 0;
	}

	public final int getHeight() { return height; }
	public final int getWidth() { return width; }

	public final void clear() {
		image = null;
		height = 0;
		width = 0;
	}
}
