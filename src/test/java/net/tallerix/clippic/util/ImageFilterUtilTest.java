/*
 * Checks that ImageFilterUtil.toMosaic keeps the bitmap size and yields uniform square blocks, by
 * comparing each pixel of a gradient's mosaic with its block's top-left corner and one block with
 * its mean colour.
 */
package net.tallerix.clippic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterUtilTest {

	private static Bitmap gradient(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red is 6 per column and green 6 per row, at most 39*6 = 234, which stays inside
				// one byte.
				bmp.setPixel(x, y, 0xff000000 | (x * 6) << 16 | (y * 6) << 8);
			}
		}
		return bmp;
	}

	/** Asserts that the picture is made of uniform square blocks of the given side. */
	private static void assertBlocks(Bitmap mosaic, int block) {
		for (int y = 0; y < mosaic.getHeight(); y++) {
			for (int x = 0; x < mosaic.getWidth(); x++) {
				// x - x % block is the block's left edge: x 13 with block 10 gives 10.
				int first = mosaic.getPixel(x - x % block, y - y % block);
				assertEquals("pixel " + x + "," + y, first, mosaic.getPixel(x, y));
			}
		}
		// A single flat colour would pass the loop, so neighbouring blocks must differ.
		assertNotEquals(mosaic.getPixel(0, 0), mosaic.getPixel(block, 0));
		assertNotEquals(mosaic.getPixel(0, 0), mosaic.getPixel(0, block));
	}

	@Test
	public void mosaicIsMadeOfUniformBlocksLargerByOneOverTheScale() {
		Bitmap shown = ImageFilterUtil.toMosaic(gradient(40, 30));
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
		assertBlocks(shown, 10);
		// a block is the mean of its pixels: x 0..9 give red 0..54, mean 27
		assertEquals(27, (shown.getPixel(0, 0) >> 16) & 0xff);

		assertBlocks(ImageFilterUtil.toMosaic(gradient(40, 40), 0.5f), 20);
	}
}
