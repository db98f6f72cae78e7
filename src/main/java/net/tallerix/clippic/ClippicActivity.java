/*
 * Lets the user crop, mosaic-filter, rotate and reset an image held by a ClipView, then save or
 * share the result at full, half, quarter or eighth size. onCreate reads the image path and suffix
 * from the launching intent, wires each button to a ClipView operation, and builds a pop-up list
 * of aspect ratios that feeds setClipSize. Save and share both go through createSaveBmp, which
 * takes ClipView's bitmap and shrinks it by the chosen divisor. The isDeleteBaseImage flag is
 * cleared in onSaveInstanceState and set again in onResume, and onDestroy reads it to decide
 * whether the base image files are deleted or kept for a restore. Out-of-memory errors around
 * bitmap work are caught and reported through showOutOfMemoryError.
 */
package net.tallerix.clippic;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.HashMap;

import net.tallerix.clippic.util.AppUtil;
import net.tallerix.clippic.view.ClipView;

import lanvatix.products.quickaction.lib.ActionItem;
import lanvatix.products.quickaction.lib.QuickAction;

public class ClippicActivity extends AbstractActivity {
	
	/**
	 * Suffix taken from the intent extra and passed unchanged to savePhoto when saving.
	 */
	private String mSuffix;
	/**
	 * Keys into sizeMap; each constant stands for one entry in the size pop-up.
	 */
	private static final int CLIP_SIZE_FREE = 0;
	private static final int CLIP_SIZE_1_1  = 1;
	private static final int CLIP_SIZE_3_2  = 2;
	private static final int CLIP_SIZE_4_3  = 3;
	private static final int CLIP_SIZE_16_9 = 4;
	private static final int CLIP_SIZE_2_3  = 5;
	private static final int CLIP_SIZE_3_4  = 6;
	/**
	 * Width and height ratio pairs; the free entry is {0, 0}, which the pop-up labels "X:X". The
	 * array stored here is the same one handed to ClipView.setClipSize.
	 */
	private static final HashMap<Integer, float[]> sizeMap = new HashMap<Integer, float[]>();
	static {
		sizeMap.put(CLIP_SIZE_FREE, new float[]{0, 0});
		sizeMap.put(CLIP_SIZE_1_1, new float[]{1, 1});
		sizeMap.put(CLIP_SIZE_3_2, new float[]{3, 2});
		sizeMap.put(CLIP_SIZE_4_3, new float[]{4, 3});
		sizeMap.put(CLIP_SIZE_16_9, new float[]{16, 9});
		sizeMap.put(CLIP_SIZE_2_3, new float[]{2, 3});
		sizeMap.put(CLIP_SIZE_3_4, new float[]{3, 4});
	}
	
	private ClipView clipView;
	private ImageView sizeSelectorButton;
	private ImageView showPhotoButton;
	private ImageView rotateButton;
	private LinearLayout clipButton;
	private LinearLayout resetButton;
	private LinearLayout saveButton;
	private LinearLayout filterButton;
	private TextView selectSizeText;
	private ImageView clipImage;
	private ImageView filterImage;
	
	/**
	 * Replaced by a new pop-up on every tap of the size selector; the item listeners dismiss
	 * whichever instance is current.
	 */
	private QuickAction quickAction;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	public static String BASE_IMAGE_PATH = "base.image.path";
	public static String BASE_IMAGE_BMP = "base.image.showBmp";
	
	/**
	 * When true, onDestroy deletes the base image files and fully cleans ClipView; when false,
	 * they are kept so a restored instance can reuse them.
	 */
	private boolean isDeleteBaseImage = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any NullPointerException during setup, for example from getExtras() when the intent
        // carries no extras, shows the load-failed message and closes the activity.
        try{
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.clip);
	        // The ad banner is only loaded when AppUtil.isPaymentApp is false; the emulator is
	        // registered as a test device.
	        if(!AppUtil.isPaymentApp(this)){
		        AdView adView = findViewById(R.id.adView);
		        AdRequest adRequest = new AdRequest();
		        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		        adView.loadAd(adRequest);
	        }
			try{
		        Intent intent = getIntent();
		        String filePath = intent.getExtras().getString(EXTRA_PHOTO_FILEPATH);
		        this.mSuffix = intent.getExtras().getString(EXTRA_PHOTO_SUFFIX);
		        // A null path only shows a message; setup goes on and the null path is still
		        // handed to ClipView.
		        if(filePath == null){
		        	Toast.makeText(getApplicationContext(), "image not found.", Toast.LENGTH_SHORT).show();
		        }
		        clipView = findViewById(R.id.clip_view);
		        clipView.setImagePath(filePath);
		        
		        sizeSelectorButton = findViewById(R.id.select_size);
		        showPhotoButton = findViewById(R.id.show_photo);
		        rotateButton = findViewById(R.id.select_rotate);
		        clipButton = findViewById(R.id.clip_execute);
		        resetButton = findViewById(R.id.clip_reset);
		        saveButton = findViewById(R.id.clip_save);
		        filterButton = findViewById(R.id.clip_filter);
		        selectSizeText = findViewById(R.id.select_size_text);
		        clipImage = findViewById(R.id.clipImage);
		        filterImage = findViewById(R.id.filterImage);
		        
		        clipButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doClip();
					}
				});
		        
		        resetButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						doReset();
					}
				});
		        
		        saveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showSaveDialog();
					}
				});
		        
		        filterButton.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) {
						doFilter();
					}
				});
		        
		        showPhotoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toggle can change whether clipping is possible, so the clip and
						// filter icons are refreshed right after.
						clipView.changeClipAreaEnable();
						changeCanClip();
					}
				});
		        
		        rotateButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clipView.doRotate();
					}
				});
				
				// Items are built once here and reused by every pop-up created in the selector
				// listener below; several ratios share an icon.
				final ActionItem sizeFree = createQuickActionItem("Free Size", R.drawable.square0, CLIP_SIZE_FREE);
				final ActionItem size_1_1 = createQuickActionItem("1:1", R.drawable.square1, CLIP_SIZE_1_1);
				final ActionItem size_3_2 = createQuickActionItem("3:2", R.drawable.square2, CLIP_SIZE_3_2);
				final ActionItem size_4_3 = createQuickActionItem("4:3", R.drawable.square2, CLIP_SIZE_4_3);
				final ActionItem size_16_9 = createQuickActionItem("16:9", R.drawable.square2, CLIP_SIZE_16_9);
				final ActionItem size_2_3 = createQuickActionItem("2:3", R.drawable.square3, CLIP_SIZE_2_3);
				final ActionItem size_3_4 = createQuickActionItem("3:4", R.drawable.square3, CLIP_SIZE_3_4);
						
				sizeSelectorButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap builds a fresh pop-up anchored to the tapped view and adds the
						// seven ratio items in order.
						quickAction = new QuickAction(v);
						quickAction.addActionItem(sizeFree);
						quickAction.addActionItem(size_1_1);
						quickAction.addActionItem(size_3_2);
						quickAction.addActionItem(size_4_3);
						quickAction.addActionItem(size_16_9);
						quickAction.addActionItem(size_2_3);
						quickAction.addActionItem(size_3_4);
						quickAction.setLayoutStyle(2);
						quickAction.setAnimStyle(3);
						quickAction.show();
					}
				});
			}catch(java.lang.OutOfMemoryError om){
				showOutOfMemoryError(getApplicationContext());
				System.gc();
				finish();
			}
        }catch(NullPointerException e){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadimagae_faild), 
        			Toast.LENGTH_SHORT).show();
        	finish();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ROTATE, 0, R.string.menu_rotate)
			.setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles About and rotate; any other id is ignored yet still reported as consumed by
		// returning true.
		switch (item.getItemId()) {
			case MENU_ABOUT:
				showAboutDialog();
				break;
			case MENU_ROTATE:
				clipView.doRotate();
				break;
		}
		return true;
	}

	/**
	 * Acts only when ClipView reports clipping is possible. Out of memory closes the activity,
	 * while an IllegalArgumentException from the clip only shows a message and leaves the image as
	 * it was.
	 */
	private void doClip() {
		if (clipView.isCanClip()) {
			try{
				clipView.doClip();
			}catch(java.lang.OutOfMemoryError e){
				showOutOfMemoryError(getApplicationContext());
				finish();
			}catch(java.lang.IllegalArgumentException e){
				Toast.makeText(this, getResources().getString(R.string.clip_faild), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies the mosaic, gated by the same isCanClip check as clipping; out of memory closes the
	 * activity.
	 */
	private void doFilter() {
		if (clipView.isCanClip()) {
			try{
				clipView.doMosaic();
			}catch(java.lang.OutOfMemoryError e){
				showOutOfMemoryError(getApplicationContext());
				finish();
			}
		}
	}

	/**
	 * After a reset the clip state may change, so the icons are refreshed too.
	 */
	private void doReset() {
		try{
			clipView.doReset();
			changeCanClip();
		}catch(java.lang.OutOfMemoryError e){
			showOutOfMemoryError(getApplicationContext());
			finish();
		}
	}
	/**
	 * Builds one pop-up entry whose tap updates the ratio label, passes the ratio to ClipView and
	 * closes the pop-up. The label comes from the pair: {16, 9} gives "16:9", while {0, 0} gives
	 * "X:X" because only the first element is tested for zero.
	 */
	private ActionItem createQuickActionItem(String title, int icon, final int clipSize) {
		ActionItem item = new ActionItem();
		item.setTitle(title);
		item.setIcon(ClippicActivity.this.getResources().getDrawable(icon));
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				float[] size = sizeMap.get(clipSize);
				String s = size[0]==0 ? "X:X": (int)size[0]+":"+(int)size[1];
				selectSizeText.setText(s);
				clipView.setClipSize(sizeMap.get(clipSize));
				quickAction.dismiss();
			}
		});
		return item;
	}
	
	
	/**
	 * Shows the save dialog with the clipped size truncated to whole pixels. Each reduced option
	 * is shown only if both divided sides stay above zero: for a 10x6 clip, 1/2 shows 5x3, 1/4
	 * shows 2x1, and 1/8 is hidden because 6/8 is 0.
	 */
	private void showSaveDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.save_dialog);
        final float[] size = this.clipView.getClippedImageSize();
        final int original_w = (int)size[0];
        final int original_h = (int)size[1];
        final RadioGroup group = dialog.findViewById(R.id.size_radio);
        final RadioButton origin = dialog.findViewById(R.id.size_origin);
        final RadioButton s_12 = dialog.findViewById(R.id.size_1_2);
        final RadioButton s_14 = dialog.findViewById(R.id.size_1_4);
        final RadioButton s_18 = dialog.findViewById(R.id.size_1_8);
        origin.setText(getResources().getString(R.string.size_original)+"("+original_w+"x"+original_h+")");
        origin.setChecked(true);
        if(((original_w/2) > 0) && ((original_h/2) > 0)){
        	s_12.setText("1/2"+"("+(original_w/2)+"x"+(original_h/2)+")");
        }else{
        	s_12.setVisibility(View.GONE);
        }
        if(((original_w/4) > 0) && ((original_h/4) > 0)){
        	s_14.setText("1/4"+"("+(original_w/4)+"x"+(original_h/4)+")");
        }else{
        	s_14.setVisibility(View.GONE);
        }
        if(((original_w/8) > 0) && ((original_h/8) > 0)){
        	s_18.setText("1/8"+"("+(original_w/8)+"x"+(original_h/8)+")");
        }else{
        	s_18.setVisibility(View.GONE);
        }
        
        final Button saveButton  = dialog.getWindow().findViewById(R.id.save_button);
        saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the checked radio button to a divisor of 1, 2, 4 or 8; if none matches, the
				// default of 1 keeps the full size.
				float saveScale = 1;
		        if(group.getCheckedRadioButtonId() == origin.getId()){
		        	saveScale = 1;
		        }
		        if(group.getCheckedRadioButtonId() == s_12.getId()){
		        	saveScale = 2;
		        }
		        if(group.getCheckedRadioButtonId() == s_14.getId()){
		        	saveScale = 4;
		        }
		        if(group.getCheckedRadioButtonId() == s_18.getId()){
		        	saveScale = 8;
		        }
		        saveImage(saveScale);
				dialog.cancel();
			}
		});
        
        final Button shareButton  = dialog.getWindow().findViewById(R.id.share_button);
        
        // The share message view is hidden, leaving only the share button.
        dialog.findViewById(R.id.share_message).setVisibility(View.GONE);
        
        shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Same divisor mapping as the save button, so save and share give the same output
		        // size.
		        float saveScale = 1;
		        if(group.getCheckedRadioButtonId() == origin.getId()){
		        	saveScale = 1;
		        }
		        if(group.getCheckedRadioButtonId() == s_12.getId()){
		        	saveScale = 2;
		        }
		        if(group.getCheckedRadioButtonId() == s_14.getId()){
		        	saveScale = 4;
		        }
		        if(group.getCheckedRadioButtonId() == s_18.getId()){
		        	saveScale = 8;
		        }
		        startShareMediaActivity(saveScale);
		        dialog.cancel();

			}
		});
        
        dialog.show();
	}
	
	/**
	 * Builds the scaled bitmap, writes it with saveShareFile and offers it to other apps through
	 * an ACTION_SEND chooser. A null bitmap, which createSaveBmp returns after running out of
	 * memory, shows the storage-not-found message instead.
	 */
	private void startShareMediaActivity(float saveScale){
		Bitmap bmp = this.createSaveBmp(saveScale);
		if(bmp != null){
			String filePath = saveShareFile(getApplicationContext(), bmp);
			Uri imageUri = Uri.parse(filePath);
			Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            try{
            	startActivity(Intent.createChooser(intent, "Share Image"));
            }catch(ActivityNotFoundException e){
            	Toast.makeText(this, R.string.share_invalid_image, Toast.LENGTH_LONG).show();
            }
		}else{
			Toast.makeText(this, R.string.sd_card_notfound, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Saves the scaled bitmap with the app code string and the original suffix, then reports the
	 * path on success or a failure message. Returns the path, or null when saving failed or memory
	 * ran out.
	 */
	private String saveImage(float saveScale){
		String filePath = null;
		try{
			Bitmap bmp = this.createSaveBmp(saveScale);
			filePath = savePhoto(bmp, true, getApplicationContext(), getResources().getString(R.string.app_code), this.mSuffix);
			if(filePath != null){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_success)+" ["+filePath+"]", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_faild), Toast.LENGTH_SHORT).show();
			}
		}catch(java.lang.OutOfMemoryError e){
			showOutOfMemoryError(getApplicationContext());
		}
		return filePath;
	}
	
	/**
	 * Scales ClipView's bitmap by 1/saveScale on both axes with filtering, so 800x600 with a
	 * divisor of 4 gives 200x150. A divisor of 1 or less returns ClipView's bitmap as it is.
	 * Running out of memory returns null.
	 */
	private Bitmap createSaveBmp(float saveScale){
		Bitmap saveBmp = null;
		try{
			saveBmp = clipView.getSaveBmp();
	        if(saveScale > 1){
				Matrix matrix = new Matrix();
				matrix.postScale(1/saveScale, 1/saveScale);
				saveBmp = Bitmap.createBitmap(saveBmp, 0, 0, saveBmp.getWidth(), saveBmp.getHeight(), matrix, true);
	        }
		}catch(java.lang.OutOfMemoryError e){
			showOutOfMemoryError(getApplicationContext());
			saveBmp = null;
		}
		return saveBmp;
	}
	
	
	@Override
	protected void onResume() {
		// Refreshes the icon state before the activity becomes visible again. Back in front, the
		// base image files are again deleted when the activity ends.
		changeCanClip();
		isDeleteBaseImage = true;
		super.onResume();
	}
	/**
	 * Dims the clip and filter icons to alpha 50 out of 255 when clipping is not possible, and
	 * restores full opacity when it is.
	 */
	@SuppressWarnings("deprecation")
	private void changeCanClip() {
		if(this.clipView.isCanClip()){
			clipImage.setAlpha(255);
			filterImage.setAlpha(255);
		}else{
			clipImage.setAlpha(50);
			filterImage.setAlpha(50);
		}
	}
	
	/**
	 * Only when an image path exists does this keep the base files for the restore and store both
	 * the path and ClipView's displayed bitmap bytes.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(clipView.getImagePath() != null){
			isDeleteBaseImage = false;
			outState.putString(BASE_IMAGE_PATH, clipView.getImagePath());
			outState.putByteArray(BASE_IMAGE_BMP, clipView.getShowBmpByteArray());
		}
	}
	
	/**
	 * Hands the saved path and displayed bitmap bytes back to ClipView.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if((savedInstanceState != null) && (savedInstanceState.containsKey(BASE_IMAGE_PATH))){
			clipView.setImagePath(savedInstanceState.getString(BASE_IMAGE_PATH));
		}
		if(savedInstanceState.containsKey(BASE_IMAGE_BMP)){
			clipView.setShowBmp(savedInstanceState.getByteArray(BASE_IMAGE_BMP));
		}
	}
	
	/**
	 * Fully cleans ClipView and drops the reference, so the null checks in onDestroy skip a second
	 * cleanup.
	 */
	public void close(){
		clipView.cleanAll();
		clipView = null;
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only an exit without state saved since the last resume deletes the base image files.
		// After onSaveInstanceState only clean() runs, so the files survive for the restore.
		if(this.isDeleteBaseImage){
			deleteBaseImageFiles();
			if(clipView != null){
				clipView.cleanAll();
			}
		}else{
			if(clipView != null){
				clipView.clean();
			}
		}
	}
	
}
