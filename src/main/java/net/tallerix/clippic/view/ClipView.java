/*
 * A SurfaceView that shows a picture scaled to fit the view, overlays a crop rectangle with four
 * corner markers, and applies clip, mosaic and rotate edits to the shown bitmap. Touch events move
 * one corner or the whole rectangle, optionally holding the width:height ratio set through
 * setClipSize, and on release the corners are snapped inside the picture. Each edit also appends a
 * ClipLog whose coordinates are divided by the current display scale, so getSaveBmp can replay the
 * same edits on the full-resolution file. The shown bitmap is loaded lazily by getShowBmp, from
 * the byte array if one was set, but only when an image path has been set, so setImagePath must
 * come before the first draw.
 */
package net.tallerix.clippic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.tallerix.clippic.ClippicActivity;
import net.tallerix.clippic.bean.ClipLog;
import net.tallerix.clippic.bean.Mode;
import net.tallerix.clippic.util.ImageFilterUtil;
import net.tallerix.clippic.util.ImageUtil;

/**
 * クリッピングするView
 */
public class ClipView extends SurfaceView implements SurfaceHolder.Callback{

	// 描画に関するインスタンス
	private boolean isInitialized = false;
	/**
	 * The picture as displayed, already resized to the view; every edit replaces it.
	 */
	private Bitmap showBmp;
	/**
	 * Display pixels per source pixel. addLog divides by it to map display coordinates back to the
	 * file, and each refit multiplies it by the new zoom factor.
	 */
	private float showBmpScale;
	/**
	 * Edits in the order applied; created on first load or first addLog, and set to null by
	 * cleanAll.
	 */
	private ArrayList<ClipLog> history;
	private String baseImagePath;

	/**
	 * Stored by the surface callbacks; drawCanvas locks and posts through it.
	 */
	private SurfaceHolder sh = null;
	/**
	 * Kept as a field so the finally block in drawCanvas can post whatever canvas was locked.
	 */
	private Canvas canvas;

	// クリッピングサイズ設定
	private float[] clipSize = {0 , 0};
	/**
	 * Size of the decoded source before resizing; used as the size when no clip is logged and as
	 * the snap target in addLog.
	 */
	private float originalW;
	private float originalH;
	/**
	 * Tolerance set in loadBaseImage; addLog snaps a mapped width or height to the original size
	 * when it is within this distance, absorbing scaling round-off.
	 */
	private float scaleMargin;

	// クリッピング
	// クリッピングマーカーの状態を保持
	private Circle[] circles;
	/**
	 * Index into circles of the corner being dragged, or NON_DRAG.
	 */
	private int dragMarker;
	/**
	 * Also flipped by changeClipAreaEnable; when false drawCanvas shows the picture without the
	 * overlay.
	 */
	private boolean isClip = true;	// クリッピング可能か
	/**
	 * Last touch point for whole-area drags and fixed-ratio drags; updated only when such a move
	 * is applied.
	 */
	private float dragClipmarker_X;
	private float dragClipmarker_Y;
	/**
	 * View centre; the picture and the crop rectangle are both centred on it.
	 */
	private Circle center;
	private Paint circlesPaint;
	private Paint rectPaint;

	// ドラッグ中のマーカーのステータス
	private static final int NON_DRAG = -1;
	/**
	 * Indices into circles: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	private static final int LEFT_TOP = 0;
	private static final int RIGHT_TOP = 1;
	private static final int LEFT_BOTTOM = 2;
	private static final int RIGHT_BOTTOM = 3;
	/**
	 * Radius of each marker and also the minimum gap isCanMoveMarker keeps between a corner and
	 * the opposite edges.
	 */
	private static final float MIN_RADIUS = 30;

	// 画像の場所
	private float showBmpLeft;
	/**
	 * Display-space bounds of showBmp, recomputed by setShowBmpPosition; corner snapping and area
	 * drags clamp to them.
	 */
	private float showBmpTop;
	private float showBmpRight;
	private float showBmpBottom;

	// クリッピングエリアのドラッグの状態保持
	private boolean isDragClipmarker;
	/**
	 * Previous touch point for free-size corner drags, refreshed after every move event.
	 */
	private float dragX;
	private float dragY;

	// Activityから渡された画像データ
	private byte[] showBmpByteArray;

	/**
	 * Registering the callback lets surfaceChanged trigger the first draw. The four markers are
	 * only allocated here and are created by initImages.
	 */
	public ClipView(Context context , AttributeSet attrs) {
		super(context , attrs);
		// Manage Surface
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);

		dragMarker = NON_DRAG;
		isDragClipmarker = false;
		circles = new Circle[4];

		circlesPaint = new Paint();
		circlesPaint.setAntiAlias(true);
		circlesPaint.setColor(Color.rgb(0xcc, 0x33, 0x33));
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setColor(circlesPaint.getColor());
	}

	/**
	 * 画像格納パス指定
	 * @param filePath 画像格納パス
	 */
	public void setImagePath(String filePath){
		baseImagePath = filePath;
	}

	/**
	 * 画像格納パス取得
	 * @return 画像格納パス
	 */
	public String getImagePath(){
		return baseImagePath;
	}

	/**
	 * Activityから受け取ったImageのByteArrayを設定
	 * @param bmpData 画像のByteArray
	 */
	public void setShowBmp(byte[] bmpData){
		// The array is decoded once by loadBaseImage and then dropped, so it only affects the next
		// load.
		this.showBmpByteArray = bmpData;
	}

	/**
	 * 画面表示に使用しているBitmap取得
	 * @return 表示中のBitmap
	 */
	public Bitmap getShowBmp(){
		// A missing or recycled bitmap triggers initImages, which also resets the crop markers,
		// isClip and the ratio setting.
		if(showBmp == null || showBmp.isRecycled()){
			initImages();
		}
		return showBmp;
	}

	/**
	 * 画像のBitmap取得(ファイルから新規に読み込み)
	 * @return 読み込んだファイルBitmap
	 */
	public Bitmap getSaveBmp(){
        // Decodes the full file and replays each log entry in order; the logged coordinates are
        // already in source pixels.
        Bitmap bmp = BitmapFactory.decodeFile(baseImagePath);

        ClipLog log;

		// 履歴を順に適用する
        if (history != null && history.size() > 0){
			for (int i = 0; i < history.size(); i++){

				log = history.get(i);
				// Left and top are truncated while width and height are rounded, e.g. 99.6 becomes
				// 100; the region is then cut back at the right and bottom edges, so left 10 with
				// width 100 on a 105-wide bitmap gives width 95.
				int left = (int) log.left;
				int top = (int) log.top;
				int width = (int)(log.width + 0.5f);
				int height = (int)(log.height + 0.5f);

				if(left + width > bmp.getWidth()){
					width = bmp.getWidth() - left;
				}
				if(top + height > bmp.getHeight()){
					height = bmp.getHeight() - top;
				}

				switch (log.mode) {
				case Mode.CLIP:	// クリップ
					bmp = Bitmap.createBitmap(bmp, left, top, width, height);
					break;

				case Mode.MOSAIC:	// モザイク
					Bitmap mosaic = Bitmap.createBitmap(bmp, left, top, width, height);
					// The mosaic tile is built from the logged region and pasted back at the same
					// offset through getCompositeBmp.
					mosaic = ImageFilterUtil.toMosaic(mosaic, log.scale);
					bmp = getCompositeBmp(bmp,mosaic,left,top);
					break;

				case Mode.ROTATE:	// 回転
					// Each ROTATE entry turns the picture by one 90-degree step.
					bmp = ImageUtil.rotate(bmp , 90);
					break;

				default:
					break;
				}
			}
			return bmp;
        }
		return bmp;
	}

	/**
	 * クリップ後の画像のサイズ取得
	 * @return {幅 , 高さ}
	 */
	public float[] getClippedImageSize(){
		// With no clip in the log the size is the decoded source size.
		float[] savedSize = {originalW,originalH};
		ClipLog log;
		boolean turned = false;

		if (history != null && history.size() > 0){
			// Scans from the newest entry, so the most recent clip decides the size. Each later
			// rotation swaps width and height.
			for (int i = history.size() ; i> 0 ; i--){
				log =  history.get(i-1);
				if(log.mode == Mode.ROTATE){
					turned = !turned;
				}
				if(log.mode == Mode.CLIP){
					savedSize[0] = log.width;
					savedSize[1] = log.height;
					break;
				}
			}
		}
		// Example: original 4000x3000, then CLIP 1000x500, then ROTATE; scanning back, ROTATE
		// flips turned and CLIP gives 1000x500, so 500x1000 is returned.
		return turned ? new float[]{savedSize[1], savedSize[0]} : savedSize;
	}

	/**
	 * 表示している画像をByteArray形式で取得
	 * @return 画像のByteArray
	 */
	public byte[] getShowBmpByteArray(){
		// Compresses as JPEG at quality 100; null when nothing has been loaded. Errors when
		// closing the stream are ignored.
		ByteArrayOutputStream out = null;
		try{
			if(showBmp != null){
				out = new ByteArrayOutputStream();
		        getShowBmp().compress(Bitmap.CompressFormat.JPEG, 100, out);
		        return out.toByteArray();
			}
		}finally{
			try {
				if(out != null) out.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	// Surface Callback in here from. START
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Only stores the holder; drawing waits for surfaceChanged, which supplies the size.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		sh = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder , int format , int width , int height) {
		sh = holder;
		drawCanvas();
	}
	// Surface Callback in here from. END

	// Initialize this class. START
	private void initImages(){
		// isInitialized true marks an unedited state, which onSizeChanged uses to reload from
		// scratch. The ratio is reset to free size.
		isInitialized = true;
		isClip = true;
		// Uses the current view size; onSizeChanged calls this again once the real size is known.
		center = new Circle(getWidth() / 2 , getHeight() / 2 , 0);

		float width = 320;
		float height = 200;
		clipSize[0] = 0;
		clipSize[1] = 0;

		// Example: a 1080x1920 view gives centre 540,960 and corners 380,860, 700,860, 380,1060
		// and 700,1060 for the 320x200 default rectangle.
		circles[0] = new Circle(center.x - width / 2 , center.y - height / 2 , MIN_RADIUS);
		circles[1] = new Circle(circles[0].x + width , circles[0].y , MIN_RADIUS);
		circles[2] = new Circle(circles[0].x , circles[0].y + height , MIN_RADIUS);
		circles[3] = new Circle(circles[1].x , circles[2].y , MIN_RADIUS);

		loadBaseImage();
	}
	// Initialize this class. END

	// Drawing this view. START
	public void drawCanvas() {
		float lineWidth;
		float lineHeight;
		try {
			canvas = sh.lockCanvas();
			canvas.drawColor(Color.WHITE);
			Bitmap bmp = getShowBmp();

			if (bmp != null) {
				canvas.drawBitmap(bmp , showBmpLeft , showBmpTop , null);

				// Drawing CLIP
				if(isClip){
					// 水平線を引く
					lineHeight = (circles[2].y - circles[0].y) / 3;
					for (int i = 1 ; i <= 2 ; i++){
						float liney = circles[0].y + i * lineHeight;
						canvas.drawLine(circles[0].x , liney , circles[1].x, liney ,rectPaint);
					}
					// 垂直線を引く
					lineWidth = (circles[1].x - circles[0].x) / 3;
					for (int i = 1 ; i <= 2 ; i++){
						float linex = circles[0].x + i * lineWidth;
						canvas.drawLine(linex , circles[0].y , linex, circles[2].y ,rectPaint);
					}
					// The DIFFERENCE clip excludes the crop rectangle, so the following fill
					// shades only the area outside it; the clip stays active for the rest of the
					// frame.
					canvas.clipRect(circles[0].x, circles[0].y, circles[3].x, circles[3].y, Region.Op.DIFFERENCE);
					canvas.drawARGB(175, 50, 50, 50);
					canvas.drawRect(circles[0].x, circles[0].y, circles[3].x, circles[3].y, rectPaint);
					for (Circle circle : circles) {
						canvas.drawCircle(circle.x, circle.y, circle.radius,circlesPaint);
					}
				}
			}
		} catch (NullPointerException e) {
			// Surfaceや画像が無い場合は描画しない
		} finally {
			// Posts only when a canvas was locked, so an earlier failure does not leave the
			// surface locked.
			if (canvas != null) {
				sh.unlockCanvasAndPost(canvas);
			}
		}
	}
	// Drawing this view. END

	// Set a Event. START
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On press the first marker hit wins; otherwise a press strictly inside the rectangle
		// starts a whole-area drag.
		float x = event.getX();
		float y = event.getY();

		// 画面を押したときに対象を特定
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int size = circles.length;
			for (int i = 0; i < size; i++) {
				Circle circle = circles[i];
				if (circle.isTouch(x, y)) {
					dragMarker = i;
					break;
				}
			}
			// 取得対象以内で四角以内であればクリッピング範囲を移動
			if(dragMarker == NON_DRAG && circles[0].x < x && circles[1].x > x &&
					circles[0].y < y && circles[2].y > y){
				isDragClipmarker = true;
			}
			// Both stored points start at the press so the first move is measured from there.
			dragClipmarker_X = x;
			dragClipmarker_Y = y;
			dragX = x;
			dragY = y;

		// 画面をドラッグ
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragMarker != NON_DRAG) {
				// A zero width entry in clipSize means free size; any other value keeps the ratio.
				if(isClipFreeSize()){
					doMarkerDragFreeSizeEvent(x , y);
				} else {
					doMarkerDragChoiceSizeEvent(x , y);
				}
			} else if (isDragClipmarker) {
				doClipareaDragEvent(x , y);
			}
			// Refreshed even when the move was rejected, so the next delta starts from the new
			// point.
			dragX = x;
			dragY = y;
		// 画面を離した
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Snapping on release brings corners back inside the picture and reapplies the ratio.
			doFittingMarker();
			dragMarker = NON_DRAG;
			isDragClipmarker = false;
		}

		// Every event redraws; returning true keeps move and release events coming.
		drawCanvas();
		return true;
	}

	// フリーサイズの時のマーカードラッグ
	private void doMarkerDragFreeSizeEvent(float x , float y) {
		// Moves the dragged corner by the delta since the last event and shifts the two neighbours
		// that share its x or y, so the rectangle stays axis-aligned. Example: LEFT_TOP moved by
		// (-10,+5) also moves circles[1].y by +5 and circles[2].x by -10.
		float move_x = x - dragX;
		float move_y = y - dragY;

		// 指定範囲外に行くかどうか
		if (isCanMoveMarker(x , y)){
			circles[dragMarker].x += move_x;
			circles[dragMarker].y += move_y;
			switch (dragMarker) {
			case LEFT_TOP:
				circles[1].y += move_y;
				circles[2].x += move_x;
				break;
			case RIGHT_TOP:
				circles[0].y += move_y;
				circles[3].x += move_x;
				break;
			case LEFT_BOTTOM:
				circles[0].x += move_x;
				circles[3].y += move_y;
				break;
			case RIGHT_BOTTOM:
				circles[1].x += move_x;
				circles[2].y += move_y;
				break;
			default:
				break;
			}
		}
	}

	// サイズ指定時のマーカーのドラッグ
	private void doMarkerDragChoiceSizeEvent(float x , float y) {
		// The larger delta component becomes w and h follows the ratio. Example: clipSize {16,9},
		// LEFT_TOP moved (-20,-8) gives w 20, h 11.25, and the corner moves up-left by that much.
		// Moves not along the corner's diagonal leave the corner in place.
		float move_x = x - dragClipmarker_X;
		float move_y = y - dragClipmarker_Y;

		if (isCanMoveMarker(x , y)) {
			// 大きい方を変化の基準に充てる
			float w = Math.max(Math.abs(move_x) , Math.abs(move_y));
			// clipSize[0] is nonzero here, since zero selects the free-size path.
			float h = Math.abs(clipSize[1] / clipSize[0] * w);
			switch (dragMarker) {
			case LEFT_TOP:
				if (move_x <= 0 && move_y <= 0) {
					circles[0].x -= w;
					circles[0].y -= h;
				} else if ( move_x >= 0 && move_y >= 0 ){
					circles[0].x += w;
					circles[0].y += h;
				}
				// Neighbours are realigned to the moved corner in every case.
				circles[1].y = circles[0].y;
				circles[2].x = circles[0].x;
				break;
			case RIGHT_TOP:
				if (move_x >= 0 && move_y <= 0) {
					circles[1].x += w;
					circles[1].y -= h;
				} else if (move_x <= 0 && move_y >= 0) {
					circles[1].x -= w;
					circles[1].y += h;
				}
				circles[0].y = circles[1].y;
				circles[3].x = circles[1].x;
				break;
			case LEFT_BOTTOM:
				if (move_x <= 0 && move_y >= 0) {
					circles[2].x -= w;
					circles[2].y += h;
				} else if (move_x >= 0 && move_y <= 0 ){
					circles[2].x += w;
					circles[2].y -= h;
				}
				circles[0].x = circles[2].x;
				circles[3].y = circles[2].y;
				break;
			case RIGHT_BOTTOM:
				if (move_x >= 0 && move_y >= 0) {
					circles[3].x += w;
					circles[3].y += h;
				} else if (move_x <= 0 && move_y <= 0 ){
					circles[3].x -= w;
					circles[3].y -= h;
				}
				circles[1].x = circles[3].x;
				circles[2].y = circles[3].y;
				break;
			default:
				break;
			}

			// Updated only after an accepted move, so rejected motion builds up into the next
			// delta.
			dragClipmarker_X = x;
			dragClipmarker_Y = y;
		}
	}

	// マーカーを移動可能かどうかを判断
	private boolean isCanMoveMarker(float x , float y) {
		// Rejects a touch point that would come within MIN_RADIUS of the opposite edges. Example:
		// with bottom-left at y 500, LEFT_TOP rejects any y of 470 or more.
		switch (dragMarker) {
		case LEFT_TOP:
			// 左下のマーカーと同じライン、右上よりも右にくるか
			if(circles[2].y - MIN_RADIUS <= y || circles[1].x - MIN_RADIUS <= x){
				return false;
			}
			break;
		case RIGHT_TOP:
			// 右下のマーカーと同じライン、左上よりも左にくるか
			if(circles[3].y - MIN_RADIUS <= y || circles[0].x + MIN_RADIUS >= x){
				return false;
			}
			break;
		case LEFT_BOTTOM:
			// 左上のマーカーと同じライン、右下よりも右にくるか
			if(circles[0].y + MIN_RADIUS >= y || circles[3].x - MIN_RADIUS <= x){
				return false;
			}
			break;
		case RIGHT_BOTTOM:
			// 右上のマーカーと同じライン、左下よりも左にくるか
			if(circles[1].y + MIN_RADIUS >= y || circles[2].x + MIN_RADIUS >= x ){
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * ピッタリと貼り付く処理
	 */
	private void doFittingMarker() {
		// Each corner is clamped only on its outer sides, e.g. circles[0] on left and top;
		// changeClipSize then restores the ratio.
		if (circles[0].x < showBmpLeft) {
			circles[0].x = showBmpLeft;
		}
		if (circles[0].y < showBmpTop ) {
			circles[0].y = showBmpTop;
		}
		if (circles[1].x > showBmpRight ) {
			circles[1].x = showBmpRight;
		}
		if (circles[1].y < showBmpTop ) {
			circles[1].y = showBmpTop;
		}
		if (circles[2].x < showBmpLeft ) {
			circles[2].x = showBmpLeft;
		}
		if (circles[2].y > showBmpBottom) {
			circles[2].y = showBmpBottom;
		}
		if (circles[3].x > showBmpRight) {
			circles[3].x = showBmpRight;
		}
		if (circles[3].y > showBmpBottom) {
			circles[3].y = showBmpBottom;
		}
		changeClipSize();
	}

	/**
	 * クリッピングエリアドラッグ処理
	 * @param x x座標
	 * @param y y座標
	 */
	private void doClipareaDragEvent(float x , float y) {
		// The delta is previous minus current, so positive means leftward or upward. Example:
		// showBmpLeft 100, circles[0].x 110, a 30-pixel drag left is cut to 10 so the rectangle
		// stops at the edge.
		float move_x = dragClipmarker_X - x;
		float move_y = dragClipmarker_Y - y;
		if(move_x > 0 ){
			if(circles[0].x - move_x < showBmpLeft){
				move_x = circles[0].x - showBmpLeft;
			}
		} else {
			if(circles[1].x + Math.abs(move_x) > showBmpRight){
				// Here move_x becomes zero or negative, so subtracting it moves the rectangle
				// right just until it meets the edge.
				move_x = circles[1].x - showBmpRight;
			}
		}
		if(move_y > 0 ){
			if(circles[0].y - move_y < showBmpTop){
				move_y = circles[0].y - showBmpTop;
			}
		} else {
			if(circles[2].y + Math.abs(move_y) > showBmpBottom ){
				move_y = circles[2].y - showBmpBottom;
			}
		}
		for (int i = 0; i < circles.length; i++) {
			circles[i].x  -= move_x;
			circles[i].y  -= move_y;
		}
		dragClipmarker_X = x;
		dragClipmarker_Y = y;
	}
	// Set a Event. END

	/**
	 * クリッピング処理
	 */
	public void doClip(){
		// Converts the rectangle to showBmp pixels, crops, logs, then zooms the crop to fit the
		// view and recentres picture and rectangle. isInitialized false marks an edited state.
		isInitialized = false;
		int top  = (int)(circles[0].y - showBmpTop);
		int left = (int)(circles[0].x - showBmpLeft);
		int width = (int)(circles[1].x - circles[0].x);
		int height = (int)(circles[2].y - circles[0].y);
		// isChangeSize skips a crop whose size is within one pixel of the whole picture in both
		// directions.
		if(width > 0 && height > 0 && isChangeSize(width,height)){
			showBmp = Bitmap.createBitmap(getShowBmp() ,  left, top , width, height);
			// Logged before the scale changes, so the entry is divided by the scale its
			// coordinates were taken at.
			addLog(Mode.CLIP , left , top, width , height,showBmpScale);
			// Example: scale 0.25 and a 540-wide crop in a 1080-wide view give zoom 2 and new
			// scale 0.5.
			showBmpScale *= zoomShowBmp();
			setShowBmpPosition();
			moveClipAreaMoveCenter();
			drawCanvas();
		}
	}

	/**
	 * Returns false only when both sizes are exactly one pixel larger or smaller than the current
	 * picture; an exact match still counts as a change.
	 */
	private boolean isChangeSize(int width , int height){
		try {
			int w = getShowBmp().getWidth();
			int h = getShowBmp().getHeight();
			if((w - 1 == width || w + 1 == width) && (h - 1 == height || h + 1 == height)){
				return false;
			}
		} catch  (NullPointerException e) {
			// 画像が無い場合はクリップ履歴があるときのみ変更ありとする
			if(history != null){
				for(int i = 0 ; i < history.size() ; i++){
					if(history.get(i).mode == Mode.CLIP ){
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * モザイク処理
	 */
	public void doMosaic(){
		// Cuts the rectangle, applies the mosaic, logs it and pastes it onto a copy of showBmp;
		// the picture is not rescaled. An IllegalArgumentException, which Bitmap.createBitmap
		// throws for a region outside the bitmap, is ignored.
		try {
			isInitialized = false;
			int top  = (int)(circles[0].y - showBmpTop);
			int left = (int)(circles[0].x - showBmpLeft);
			int width = (int)(circles[1].x - circles[0].x);
			int height = (int)(circles[2].y - circles[0].y);
			if(width > 0 && height > 0 && getShowBmp() != null){
				Bitmap mosaic = Bitmap.createBitmap(getShowBmp(), left, top , width, height);
				mosaic = ImageFilterUtil.toMosaic(mosaic);
				addLog(Mode.MOSAIC,left,top,width,height,showBmpScale);
				showBmp = getCompositeBmp(mosaic,left,top);
				drawCanvas();
			}
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * 画像を合成
	 * @param mosaic 貼り付ける画像
	 * @param left  左位置
	 * @param top 上位置
	 * @return 合成した画像
	 */
	private Bitmap getCompositeBmp(Bitmap mosaic , int left , int top){
		return getCompositeBmp(showBmp,mosaic,left,top);
	}

	/**
	 * 画像を合成
	 * @param originalBmp 貼り付け先画像
	 * @param mosaic	 貼り付ける画像
	 * @param left 左位置
	 * @param top 上位置
	 * @return 合成した画像
	 */
	private Bitmap getCompositeBmp(Bitmap originalBmp , Bitmap mosaic , int left , int top){
		// Creates a new ARGB_8888 bitmap of the base size, draws the base at the origin and the
		// overlay at the offset.
		Bitmap compositeBmp = Bitmap.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas saveCanvas = new Canvas(compositeBmp);
		saveCanvas.drawBitmap(originalBmp,0,0 , null);
		saveCanvas.drawBitmap(mosaic, left, top, null);
		return compositeBmp;
	}

	/**
	 * モード切替
	 */
	public void changeClipAreaEnable(){
		// Hides or shows the crop overlay and redraws.
		isClip = !isClip;
		drawCanvas();
	}

	public boolean isCanClip(){
		return isClip;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An unedited view reloads everything; afterwards doFittingMarker keeps the rectangle
		// inside the new bounds in both branches.
		if (isInitialized || showBmp == null) {
			initImages();
		} else {
			// The edited picture is refitted to the new size, so it still matches the log.
			center = new Circle(w / 2 , h / 2 , 0);
			showBmpScale *= zoomShowBmp();
			setShowBmpPosition();
			moveClipAreaMoveCenter();
		}
		doFittingMarker();
	}

	/**
	 * クリッピングエリアを中心に
	 * クリップ時やRotate時に使用
	 */
	private void moveClipAreaMoveCenter(){
		// Keeps the rectangle's width and height and recentres it on center.
		float width = circles[1].x - circles[0].x;
		float height = circles[2].y - circles[0].y;
		circles[0].x = center.x - width / 2 ;
		circles[0].y = center.y - height / 2 ;
		circles[2].x = circles[0].x ;
		circles[2].y = circles[0].y + height;
		circles[1].x = circles[0].x + width;
		circles[1].y = circles[0].y;
		circles[3].x = circles[1].x;
		circles[3].y = circles[2].y;
	}

	public void doReset(){
		// Only an edited view resets: the log is discarded and the picture is reloaded from the
		// file.
		if(!isInitialized){
			cleanAll();
			initImages();
			drawCanvas();
		}
	}
	/**
	 * 回転
	 */
	public void doRotate(){
		try {
			isInitialized = false;
			// Turns by 90 degrees and logs ROTATE with the new size, then refits; snapping before
			// recentring trims a rectangle larger than the turned picture. Without a bitmap the
			// NullPointerException is ignored.
			showBmp = ImageUtil.rotate(getShowBmp() , 90);
			addLog(Mode.ROTATE , 0 , 0 , showBmp.getWidth() , showBmp.getHeight(),showBmpScale);
			showBmpScale *= zoomShowBmp();
			setShowBmpPosition();
			doFittingMarker();
			moveClipAreaMoveCenter();
			drawCanvas();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 画像ロード
	 */
	private void loadBaseImage(){
        // The byte array takes precedence and is dropped after use, so later loads read the file.
        if(baseImagePath != null){
        	if(showBmpByteArray == null){
	            showBmp = BitmapFactory.decodeFile(baseImagePath);
        	} else {
	            showBmp = BitmapFactory.decodeByteArray(showBmpByteArray , 0 , showBmpByteArray.length);
	            showBmpByteArray = null;
        	}
            if(showBmp != null){
            	// The original size comes from whichever source was decoded.
            	originalW = showBmp.getWidth();
            	originalH = showBmp.getHeight();
            	showBmp = ImageUtil.resize(showBmp , getWidth() , getHeight() );
            	if(history == null){
            		history = new ArrayList<ClipLog>();
            	}
            	// Example: a 4000-wide source resized to 1080 gives scale 0.27.
            	showBmpScale = showBmp.getWidth() / originalW ;
            	// Measures the round-trip error of mapping the displayed width back to source
            	// pixels.
            	scaleMargin = Math.abs(originalW - showBmp.getWidth() / showBmpScale );
            	setShowBmpPosition();
            }
        }
	}

	/**
	 * 読み込んだ画像を縮小
	 * @return 縮小率
	 */
	private float zoomShowBmp(){
		// Fits both dimensions using the smaller ratio. Example: 540x300 in a 1080x1920 view gives
		// 2 and 6.4, so 2 and a 1080x600 bitmap. A new bitmap is made only when the factor is not
		// 1; the caller multiplies the scale by it.
		Matrix matrix = new Matrix();
		int width = showBmp.getWidth();
        int height = showBmp.getHeight();
		float scaleW = (float)getWidth() / width ;
		float scaleH = (float)getHeight() / height;
        float scale = Math.min(scaleW, scaleH);
		 if (scale != 1) {
		      matrix.postScale(scale, scale);
		      showBmp = Bitmap.createBitmap(showBmp, 0, 0,width,height,matrix,true);
		 }
		 return scale;
	}

	private void setShowBmpPosition(){
	    // Right and bottom are derived from the centred left and top.
	    showBmpLeft = center.x - showBmp.getWidth() / 2f;
        showBmpTop = center.y - showBmp.getHeight() / 2f;
		showBmpRight = showBmpLeft + showBmp.getWidth();
		showBmpBottom = showBmpTop + showBmp.getHeight();
	}

	/**
	 * クリッピングサイズを設定
	 * @param size クリッピングサイズ配列{width , height}
	 */
	public void setClipSize(float[] size){
		// A zero width entry selects free size; otherwise the two values set the ratio.
		clipSize[0] = size[0];
		clipSize[1] = size[1];
		changeClipSize();
		drawCanvas();
	}

	// サイズ指定があった場合にマーカーの位置を調整
	public void changeClipSize(){
		// Keeps the width and adjusts the height evenly on both sides; if that would cross the
		// picture's top or bottom, keeps the height and adjusts the width instead. Example:
		// 320x200 with {1,1} grows the height by 60 above and below; if that crosses the top, the
		// width shrinks by 60 on each side to 200.
		if(clipSize != null){
			if(!isClipFreeSize()){
				float width = circles[1].x - circles[0].x;
				float height = circles[2].y - circles[0].y;
				float h = getClipHeight(width , height);
				float y = Math.abs((height - h) / 2);

				float top = height < h ? circles[0].y - y : circles[0].y + y;
				float bottom = height < h ? circles[2].y + y : circles[2].y - y;

				if(top < showBmpTop || bottom > showBmpBottom){
					float w = getClipWidth(width , height);
					float x = Math.abs((width - w) / 2);
					circles[0].x = width < w ? circles[0].x - x : circles[0].x + x;
					circles[1].x = width < w ? circles[1].x + x : circles[1].x - x;
					circles[2].x = circles[0].x;
					circles[3].x = circles[1].x;

				} else {
					circles[0].y = top;
					circles[1].y = top;
					circles[2].y = bottom;
					circles[3].y = bottom;
				}
			}
		}
	}

	// クリッピングエリアと設定値から高さを割り出す
	private float getClipHeight(float width , float height){
		float h;
		// Equal entries give a square; otherwise the height follows the ratio.
		if(clipSize[0] == clipSize[1]){
			h = width;
		} else {
			h = width * (clipSize[1] / clipSize[0]);
		}
		return h;
	}

	// クリッピングエリアと設定値から幅を割り出す
	private float getClipWidth(float width , float height){
		float w;
		if(clipSize[0] == clipSize[1]){
			w = height;
		} else {
			w = height * (clipSize[0] / clipSize[1]);
		}
		return w;
	}

	// フリーサイズかどうか
	private boolean isClipFreeSize(){
		// Only the width entry decides free size.
		return clipSize[0] == 0;
	}

	/**
	 * Bitmap破棄
	 */
	public void clean() {
		// Recycles the shown bitmap; getShowBmp reloads it on next use.
		if (showBmp != null) {
			showBmp.recycle();
			showBmp = null;
		}
		showBmpScale  = 1f;
		isClip = true;
	}

	/**
	 * 全て破棄
	 */
	public void cleanAll(){
		// Also drops the log and any pending byte array, so the next load starts fresh from the
		// file.
		clean();
		canvas = null;
		isInitialized = false;
		showBmp = null;
		showBmpByteArray = null;
		history = null;
		System.gc();
	}

	public void closeActivity(){
		// The context must be a ClippicActivity, or the cast fails.
		ClippicActivity activity = (ClippicActivity)getContext();
		activity.close();
	}

	/**
	 * クリップ履歴の追加
	 * @param mode モード
	 * @param left 左位置
	 * @param top 上位置
	 * @param width 幅
	 * @param height 高さ
	 * @param scale 縮小率
	 */
	public void addLog(int mode , int left , int top , int width , int height , float scale){
		// Divides display values by scale to get source pixels. Example: scale 0.25 and width 250
		// log 1000. Values within scaleMargin of the original size snap to it, so a full-width
		// crop logs exactly originalW.
		if(history == null){
    		history = new ArrayList<ClipLog>();
    	}
		float w = width/scale;
		float h = height/scale;
		if(Math.abs(originalW - w) <= scaleMargin){
			w = originalW;
		}
		if(Math.abs(originalH - h) <= scaleMargin){
			h = originalH;
		}
		history.add(new ClipLog( mode , left/scale , top/scale , w , h , scale));
	}
}
