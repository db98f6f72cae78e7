/*
 * Static helpers for bitmap file input and output, scaling, rotation, and media store lookups.
 * Loading and saving catch exceptions and return null or false rather than throwing, and the
 * resize and rotate helpers hand back the input bitmap if Bitmap.createBitmap throws.
 * getZoomoutSize reads only the image bounds through getImageInfo, then getZoom picks an integer
 * divisor that brings the longer side down to about the requested size. A saved path can be
 * announced with a MIME type through notifier, which constructs a MediaScannerNotifier.
 */
package net.tallerix.clippic.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * SDカードの格納先取得
	 * 
	 * @return SDカードの格納先
	 */
	public static String getFilePath(String dirName) {

		File directory;

		/* SDカードがある場合とデータ領域の場合で分岐 */
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// SDカードがある場合

			directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName + "/");
			// Creates the folder and any missing parents, so later saves under this path have a
			// directory to write into.
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} else {
			// SDカードがない場合
			directory = Environment.getDataDirectory();
		}
		// Without mounted external storage, dirName is not used and the data directory is
		// returned instead.
		return directory.getAbsolutePath();
	}

	/**
	 * ファイルパスからBitmapイメージを取得します。
	 * 
	 * @param pFileName
	 *            ファイル名
	 * @return 取得したBitmapイメージ
	 */
	public static final Bitmap getBitmap(String pFileName) {

		// Stays null when the file is missing, when decodeFile cannot decode it, or when any
		// exception is thrown.
		Bitmap bitmap = null;

		try {

			// ファイル
			File file = new File(pFileName);

			// ファイルが存在しない場合
			if (!file.exists()) {
				bitmap = null;
			} else {
				bitmap = BitmapFactory.decodeFile(pFileName);
			}
		} catch (Exception e) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * ファイルパスからBitmapイメージを取得します。
	 * 
	 * @param pFileName
	 *            ファイル名
	 * @return 取得したBitmapイメージ
	 */
	public static final Bitmap getBitmap(String pFileName, int width, int height) {

		// Decodes at full size first, then fits the result to width by height with its aspect
		// ratio kept; a null result is returned without scaling.
		Bitmap bitmap = getBitmap(pFileName);

		if (bitmap != null) {
			bitmap = resize(bitmap, width, height);
		}

		return bitmap;
	}

	/**
	 * 画像ファイルを保存します。
	 * 
	 * @param pFileName
	 *            ファイル名
	 * @param pBitmap
	 *            Bitmapイメージ
	 */
	public static final boolean saveBitmapToJpegFile(String pFileName, Bitmap pBitmap) {
		return saveBitmap(pFileName, pBitmap, Bitmap.CompressFormat.JPEG, 100);
	}

	public static final boolean saveBitmapToPngFile(String pFileName, Bitmap pBitmap) {
		return saveBitmap(pFileName, pBitmap, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * Returns false only when opening the stream or compressing throws; the finally block flushes
	 * and closes any stream that was opened and drops errors from doing so.
	 */
	public static final boolean saveBitmap(String pFileName, Bitmap pBitmap, Bitmap.CompressFormat format, int quality) {
		boolean isSuccess = true;
		FileOutputStream fileOutputStream = null;

		try {
			fileOutputStream = new FileOutputStream(pFileName);
			pBitmap.compress(format, quality, fileOutputStream);

		} catch (Exception e) {
			isSuccess = false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return isSuccess;

	}

	/**
	 * ギャラリーの画像更新リスナを呼び出す。
	 */
	public static final void imageNotifierJpeg(Context context, String pFileName) {
		notifier(context, pFileName, "image/jpeg");
	}

	public static final void imageNotifierPng(Context context, String pFileName) {
		notifier(context, pFileName, "image/png");
	}

	public static final void imageNotifierImage(Context context, String pFileName) {
		notifier(context, pFileName, "image/*");
	}

	public static final void notifier(Context context, String pFileName, String type) {
		// The new instance is not kept here; only its construction is needed.
		new MediaScannerNotifier(context, pFileName, type);
	}

	/**
	 * ファイル削除
	 * 
	 * @param path
	 */
	public static boolean deleteFile(String path) {

		File file = new File(path);

		// Returns false when the file does not exist or cannot be removed.
		return file.delete();
	}

	public static Bitmap resize(Bitmap bitmap, int viewWidth, int viewHeight) {

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		if (isResizeNecessity(viewWidth, viewHeight, bitmapWidth, bitmapHeight)) {

			try {

				// 画像の大きさをビューに合わせるための行列作成
				Matrix mat = new Matrix();

				// Ratios below 1 shrink and above 1 enlarge; with a 400x300 view and an 800x400
				// bitmap these are 0.5 and 0.75.
				float widthScale = getScale(viewWidth, bitmapWidth);
				float heightScale = getScale(viewHeight, bitmapHeight);

				// Keeps the smaller ratio for both axes so the whole image fits inside the view
				// without distortion; in the example both become 0.5, giving 400x200.
				if (widthScale > heightScale) {

					widthScale = heightScale;

				} else {

					heightScale = widthScale;
				}

				mat.postScale(widthScale, heightScale);

				// Filtering is on for smoother scaling; if this throws, the unscaled bitmap is
				// returned.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

			} catch (Exception e) {

			}
		}

		return bitmap;
	}

	public static Bitmap resize(Bitmap bitmap, float scale) {

		try {

			// 画像を拡大縮小するための行列作成
			Matrix mat = new Matrix();
			// Applies the same factor to both axes, so the aspect ratio is kept.
			mat.postScale(scale, scale);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

		} catch (Exception e) {

		}

		return bitmap;
	}

	public static Bitmap rotate(Bitmap bitmap, float rotation) {

		try {

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// 画像を回転させるための行列作成
			Matrix mat = new Matrix();
			mat.postRotate(rotation);

			// The output takes the size of the rotated bounds, so 90 degrees swaps width and
			// height.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, true);

		} catch (Exception e) {

		}

		return bitmap;
	}

	private static float getScale(float viewSize, float bitmapSize) {

		// Float division; a zero bitmapSize never reaches here because isResizeNecessity rejects
		// it first.
		return viewSize / bitmapSize;
	}

	private static boolean isResizeNecessity(int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight) {

		// A zero-sized bitmap is left alone, which also keeps getScale from dividing by zero.
		if (bitmapWidth == 0 || bitmapHeight == 0) {

			return false;
		}

		// Any mismatch on either axis calls for scaling, whether the image is larger or smaller
		// than the view.
		if (viewWidth != bitmapWidth || viewHeight != bitmapHeight) {

			return true;
		}

		return false;
	}

	public static int getOrientation(Uri uri, ContentResolver contentResolver) {
		// Stays 0 when the query returns no cursor or no row.
		int orientation = 0;
		// Reads the orientation column of the first matching row.
		Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					orientation = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return orientation;
	}
	
	public static int getZoomoutSize(Uri uri, int width, int height, ContentResolver contentResolver) {
		int zoomSize = 1;

		BitmapFactory.Options opt = getImageInfo(uri, contentResolver);

		// A null uri or an unopenable file gives no bounds, so the divisor stays 1.
		if (opt == null) {
			return zoomSize;
		}

		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;

		// Uses the longer side; on a tie, height is compared.
		if (outWidth > outHeight) {

			zoomSize = getZoom(width, outWidth);

		} else {

			zoomSize = getZoom(height, outHeight);
		}

		return zoomSize;
	}

	private static int getZoom(int w, int outWidth) {
		int zoomSize = 1;

		if (w <= outWidth) { // ズーム（縮小）一定サイズ以下の場合はズームが1になるので、無意味になるのでやらない。
			// Integer division; for w 500 and outWidth 1600 the quotients run 1600, 800, 533, 400,
			// so the loop stops at 4. When w exceeds outWidth the result stays 1.
			while (w < outWidth / zoomSize) {

				zoomSize++;
			}
		}

		return zoomSize;
	}

	private static BitmapFactory.Options getImageInfo(Uri uri, ContentResolver contentResolver) {
		BitmapFactory.Options opt = null;
		InputStream in = null;

		try {

			if (uri != null) {
				in = contentResolver.openInputStream(uri);
				opt = new BitmapFactory.Options();
				// Only outWidth and outHeight are filled in; no pixel memory is allocated.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, opt);
			}
		} catch (FileNotFoundException e) {
			// do nothing
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return opt;
	}
}
