/*
 * Holds one edit step as a plain record: an integer mode, a left/top/width/height rectangle in
 * floats, and a scale factor.
 */
package net.tallerix.clippic.bean;

public class ClipLog {

	public int mode;
	
	public float left;
	public float top;
	public float width;
	public float height;
	
	public float scale;
	
	public ClipLog(int mode, float left, float top, float width, float height, float scale) {
		this.mode = mode;
		
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		
		this.scale = scale;
	}
}
