/*
 * Clipping marker stored as a circle with public, mutable centre and radius. isTouch compares
 * squared distances, so points on the edge count and no square root is needed.
 */
package net.tallerix.clippic.view;

/**
 * クリッピングマーカー
 */
public class Circle {

	public float x;
	public float y;
	public float radius;

	public Circle(float x , float y , float radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	/**
	 * マーカーに触れているか
	 * @return (x, y)がマーカーの円内ならtrue
	 */
	public boolean isTouch(float x , float y) {
		float dx = x - this.x;
		float dy = y - this.y;
		return dx * dx + dy * dy <= radius * radius;
	}
}
