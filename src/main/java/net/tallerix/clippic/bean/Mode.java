/*
 * Four integer codes, 1 to 4, named resize, clip, mosaic and rotate.
 */
package net.tallerix.clippic.bean;

public class Mode {

	public static final int RESIZE = 1;
	public static final int CLIP = 2;
	public static final int MOSAIC = 3;
	public static final int ROTATE = 4;
}
