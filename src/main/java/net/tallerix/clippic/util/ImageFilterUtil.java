/*
 * Pixelates a bitmap: it reads every pixel into one array, averages each ARGB channel over square
 * blocks, paints each block with its average, and returns a new ARGB_8888 bitmap without writing
 * to the input.
 */
package net.tallerix.clippic.util;

import android.graphics.Bitmap;

public class ImageFilterUtil {

	/**
	 * 表示画像上でのモザイクのブロックサイズ
	 */
	private static final int MOSAIC_BLOCK_SIZE = 10;

	/**
	 * 表示中の画像にモザイクをかける
	 */
	public static Bitmap toMosaic(Bitmap bitmap) {
		// Scale 1 gives blocks of MOSAIC_BLOCK_SIZE, 10 pixels.
		return toMosaic(bitmap, 1f);
	}

	/**
	 * モザイクをかける
	 * 
	 * @param bitmap 対象画像
	 * @param scale 表示画像に対するこの画像の縮小率（ブロックサイズは表示時のサイズ / scale）
	 * @return 各ブロックをその平均色で塗った画像
	 */
	public static Bitmap toMosaic(Bitmap bitmap, float scale) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// A smaller scale gives larger blocks: 10 / 0.533 = 18.76 rounds to 19. Above scale 20 the
		// result rounds to 0, and the floor of 1 keeps both loops advancing.
		int block = Math.max(1, Math.round(MOSAIC_BLOCK_SIZE / scale));
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int top = 0; top < height; top += block) {
			for (int left = 0; left < width; left += block) {
				// Blocks at the right and bottom edges are cut at the border, so width 25 with
				// block 10 ends with x 20..24.
				int right = Math.min(left + block, width);
				int bottom = Math.min(top + block, height);
				long a = 0, r = 0, g = 0, b = 0;
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						int color = pixels[y * width + x];
						// The unsigned shift keeps alpha at 0..255, because a signed shift would
						// turn alpha of 128 or more negative.
						a += color >>> 24;
						r += (color >> 16) & 0xff;
						g += (color >> 8) & 0xff;
						b += color & 0xff;
					}
				}
				int count = (right - left) * (bottom - top);
				int average = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						pixels[y * width + x] = average;
					}
				}
			}
		}

		Bitmap mosaic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mosaic.setPixels(pixels, 0, width, 0, 0, width, height);
		return mosaic;
	}
}
