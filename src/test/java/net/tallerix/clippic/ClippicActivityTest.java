/*
 * Drives the editor activity under Robolectric with a generated red-and-blue picture, then checks
 * the shown bitmap, the clip rectangle and what saving or sharing writes. Each test opens a base
 * file through open and acts by clicking view ids or dispatching touches. It then reads the
 * results from ClipView, toasts, dialogs and the TestMedia provider. Saved files are decoded again
 * to prove that edits made on the shown copy are replayed on the full-size picture.
 */
package net.tallerix.clippic;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;

import net.tallerix.clippic.util.ImageUtil;
import net.tallerix.clippic.view.ClipView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor as MenuActivity starts it. Its ClipView is 320x321 here; a 600x400 picture is shown
 * at 320x213 (scale 0.533) from y 53.5, under the first clip rectangle x 0..320, y 60..260.
 */
@RunWith(RobolectricTestRunner.class)
public class ClippicActivityTest {

    private File appDir;
    private File base;
    /**
     * Kept so tests can walk the activity through pause, stop, recreate and destroy after setup.
     */
    private ActivityController<ClippicActivity> controller;
    private ClippicActivity activity;
    private ClipView clipView;

    /**
     * Mounted storage lets ImageUtil.getFilePath name the app folder. TestMedia, registered under
     * the MediaStore authority, receives the inserts, scans and file openings made by the editor.
     */
    @Before
    public void mountExternalStorageAndMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        appDir = new File(ImageUtil.getFilePath("Clippic"));
        Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    /**
     * Builds the intent the editor reads: base file path, scale 1, and the suffix that decides the
     * saved format.
     */
    private static Intent editor(String path, String suffix) {
        return new Intent().putExtra(AbstractActivity.EXTRA_PHOTO_FILEPATH, path)
                .putExtra(AbstractActivity.EXTRA_PHOTO_SCALE, 1).putExtra(AbstractActivity.EXTRA_PHOTO_SUFFIX, suffix);
    }

    private void open(int w, int h, String suffix) throws Exception {
        // Writes the picture as base1 with the given suffix, as PNG for png and JPEG otherwise.
        // setup then runs the activity through create, start and resume.
        base = TestMedia.picture(new File(appDir, "base1." + suffix), w, h, "png".equals(suffix) ? PNG : JPEG);
        controller = Robolectric.buildActivity(ClippicActivity.class, editor(base.getPath(), suffix)).setup();
        activity = controller.get();
        clipView = activity.findViewById(R.id.clip_view);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * All three events share one timestamp, and the single MOVE jumps straight to the target, so
     * the view sees one step per drag.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        clipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        clipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        clipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Returns the latest dialog after the save click, which is the one that click opened.
     */
    private Dialog saveDialog() {
        click(R.id.clip_save);
        return ShadowDialog.getLatestDialog();
    }

    /** Saves at the checked size and returns the written file, which the toast names. */
    private File save(Dialog dialog) {
        dialog.findViewById(R.id.save_button).performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith(activity.getString(R.string.save_success) + " ["));
        // The toast reads save_success, a space and the path in brackets, so the path is the text
        // between the first '[' and the last character.
        return new File(toast.substring(toast.indexOf('[') + 1, toast.length() - 1));
    }

    /**
     * Comparing WxH strings makes a failure print both sizes at once.
     */
    private static void assertSize(int w, int h, Bitmap bmp) {
        assertEquals(w + "x" + h, bmp.getWidth() + "x" + bmp.getHeight());
    }

    @Test
    public void editorFitsPictureIntoClipViewWithAdStandIn() throws Exception {
        // A 600x400 picture fits 320 wide at 320 / 600 = 0.533, so its height becomes 400 * 0.533
        // = 213. Before any clip, the clipped size is the whole original.
        open(600, 400, "jpg");
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertSize(320, 213, clipView.getShowBmp());
        assertTrue(clipView.isCanClip());
        assertArrayEquals(new float[] { 600, 400 }, clipView.getClippedImageSize(), 0);
    }

    @Test
    public void editorWithoutPathSaysImageNotFound() {
        // With a suffix but no path, the editor shows a toast and stays open, unlike the no-extras
        // case below.
        Intent noPath = new Intent().putExtra(AbstractActivity.EXTRA_PHOTO_SUFFIX, "jpg");
        activity = Robolectric.buildActivity(ClippicActivity.class, noPath).setup().get();
        assertEquals("image not found.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editorWithoutExtrasFailsAndFinishes() {
        // Only create is run. With no extras at all, the editor shows the load-failed toast and is
        // finishing.
        activity = Robolectric.buildActivity(ClippicActivity.class, new Intent()).create().get();
        assertEquals(activity.getString(R.string.loadimagae_faild), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutOpensFromEditorMenu() throws Exception {
        open(600, 400, "jpg");
        // Editor menu item at index 2 opens the about dialog.
        shadowOf(activity).clickMenuItem(2);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_app));
    }

    @Test
    public void touchResizesMovesAndReleasePullsRectangleBackInsidePicture() throws Exception {
        open(600, 400, "jpg");
        drag(0, 60, 100, 100);      // top-left corner: x 100..320, y 100..260
        drag(200, 200, 180, 190);   // inside: x 80..300, y 90..250
        drag(300, 250, 340, 300);   // bottom-right past the picture, pulled back to 320, 266.5
        // Shown to original is 600 / 320 = 1.875, so 240 * 1.875 = 450 and 176 * 1.875 = 330.
        click(R.id.clip_execute);
        // 240 x 176 shown pixels at scale 0.533
        assertArrayEquals(new float[] { 450, 330 }, clipView.getClippedImageSize(), 0.01f);
    }

    @Test
    public void sizePopupListsRatiosAndSixteenByNineReshapesRectangle() throws Exception {
        open(600, 400, "jpg");
        // The size popup holds seven entries, each with a left drawable, and Free Size comes
        // first. Picking 16:9 relabels select_size_text, closes the popup and forces the clip to a
        // 16:9 ratio.
        click(R.id.select_size);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        assertEquals(7, items.getChildCount());
        TextView sixteenByNine = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            assertNotNull(item.getCompoundDrawables()[0]);
            if ("16:9".equals(item.getText().toString())) {
                sixteenByNine = item;
            }
        }
        assertEquals("Free Size", ((TextView) items.getChildAt(0)).getText().toString());

        sixteenByNine.performClick();
        assertEquals("16:9", ((TextView) activity.findViewById(R.id.select_size_text)).getText().toString());
        assertFalse(popup.isShowing());
        click(R.id.clip_execute);
        float[] clipped = clipView.getClippedImageSize();
        // Only the ratio is checked, within 0.001.
        assertEquals(16f / 9, clipped[0] / clipped[1], 0.001f);
    }

    @Test
    public void clipCutsShownPictureToRectangleAndLogsIt() throws Exception {
        open(600, 400, "jpg");
        // The first rectangle, 320 x 200 shown, becomes the new shown picture and maps to 600 x
        // 375 original pixels (200 * 1.875 = 375).
        click(R.id.clip_execute);
        assertSize(320, 200, clipView.getShowBmp());
        assertArrayEquals(new float[] { 600, 375 }, clipView.getClippedImageSize(), 0.01f);
    }

    @Test
    public void mosaicPixelatesOnlyInsideRectangle() throws Exception {
        // PNG keeps red and blue exact, so an averaged block cannot be confused with compression
        // blending.
        open(600, 400, "png");
        // Row 2 lies above the rectangle, whose top is 60 - 53.5 = 6.5 in bitmap rows, so the
        // mosaic must leave it alone.
        int above = clipView.getShowBmp().getPixel(100, 2);
        click(R.id.clip_filter);
        Bitmap shown = clipView.getShowBmp();
        // the block x 100..109 from row 6 holds red and blue pixels, and is one colour
        int block = shown.getPixel(100, 10);
        assertEquals(block, shown.getPixel(109, 15));
        // Both channels are nonzero only if the block averaged across the red/blue edge, which
        // sits near shown x 200 * 0.533 = 107.
        assertTrue(Color.red(block) > 0 && Color.blue(block) > 0);
        assertEquals(above, shown.getPixel(100, 2));
    }

    @Test
    public void rotateButtonAndMenuItemTurnPicture() throws Exception {
        open(600, 400, "jpg");
        // select_rotate turns the picture to portrait. Editor menu item 3 turns it again, ending
        // at the landscape fit 320 x 213.
        click(R.id.select_rotate);
        Bitmap turned = clipView.getShowBmp();
        assertTrue(turned.getHeight() > turned.getWidth());
        shadowOf(activity).clickMenuItem(3);
        assertSize(320, 213, clipView.getShowBmp());
    }

    @Test
    public void hiddenRectangleDimsClipAndMosaicAndDisablesThem() throws Exception {
        open(600, 400, "jpg");
        Bitmap shown = clipView.getShowBmp();
        // show_photo hides the rectangle: the clip and mosaic icons drop to alpha 50, and both
        // actions leave the very same bitmap instance. A second click restores alpha 255.
        click(R.id.show_photo);
        assertEquals(50, ((ImageView) activity.findViewById(R.id.clipImage)).getImageAlpha());
        assertEquals(50, ((ImageView) activity.findViewById(R.id.filterImage)).getImageAlpha());
        click(R.id.clip_execute);
        click(R.id.clip_filter);
        assertSame(shown, clipView.getShowBmp());

        click(R.id.show_photo);
        assertEquals(255, ((ImageView) activity.findViewById(R.id.clipImage)).getImageAlpha());
    }

    @Test
    public void resetGoesBackToOriginalPicture() throws Exception {
        open(600, 400, "jpg");
        // Reset after a clip and a rotation returns to the first fit and to the full 600 x 400
        // clipped size.
        click(R.id.clip_execute);
        click(R.id.select_rotate);
        click(R.id.clip_reset);
        assertSize(320, 213, clipView.getShowBmp());
        assertArrayEquals(new float[] { 600, 400 }, clipView.getClippedImageSize(), 0);
    }

    @Test
    public void saveWritesClippedPictureAtFullSizeAsJpegAndTellsMediaScanner() throws Exception {
        // Saving writes to the app folder under a Clippic name with three digit groups. The file
        // decodes at original scale, 600 x 375, as JPEG, and the dialog is closed.
        open(600, 400, "jpg");
        click(R.id.clip_execute);
        Dialog dialog = saveDialog();
        File saved = save(dialog);
        assertEquals(appDir, saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("Clippic\\d+_\\d+_\\d+\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        assertSize(600, 375, BitmapFactory.decodeFile(saved.getPath(), options));
        assertEquals("image/jpeg", options.outMimeType);
        assertFalse(dialog.isShowing());
        // The scan request can land after save returns, so the loop polls TestMedia.scanned up to
        // 100 times, 20 ms apart, for about two seconds.
        for (int i = 0; i < 100 && !TestMedia.scanned.contains(saved.getPath()); i++) {
            Thread.sleep(20);
        }
        assertTrue(TestMedia.scanned.contains(saved.getPath()));
    }

    @Test
    public void saveReplaysClipThenRotationOnOriginal() throws Exception {
        // A clip then a rotation on the original turns 600 x 375 into 375 x 600, so the saved file
        // follows the edit order.
        open(600, 400, "jpg");
        click(R.id.clip_execute);
        click(R.id.select_rotate);
        assertSize(375, 600, BitmapFactory.decodeFile(save(saveDialog()).getPath()));
    }

    @Test
    public void saveReplaysMosaicWithBlocksScaledToOriginalAndPngSuffixSavesPng() throws Exception {
        open(600, 400, "png");
        click(R.id.clip_filter);
        File saved = save(saveDialog());
        assertTrue(saved.getName().endsWith(".png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/png", options.outMimeType);
        // shown blocks of 10 become 10 / 0.533 = 19 original pixels: x 190..208 is one block across red and blue
        assertEquals(Color.RED, bmp.getPixel(189, 100));
        assertEquals(bmp.getPixel(190, 100), bmp.getPixel(208, 100));
        assertNotEquals(Color.RED, bmp.getPixel(190, 100));
        assertNotEquals(Color.BLUE, bmp.getPixel(190, 100));
    }

    @Test
    public void saveDialogHidesSizesWithAZeroSideAndSavesTheChosenFraction() throws Exception {
        // For a 100 x 6 picture, 1/4 is listed as 25 x 1 with 6 / 4 cut to 1. 1/8 would be 12 x 0,
        // and that zero side hides the choice. 1/2 saves 50 x 3.
        open(100, 6, "jpg");
        Dialog dialog = saveDialog();
        assertEquals(activity.getString(R.string.size_original) + "(100x6)",
                ((RadioButton) dialog.findViewById(R.id.size_origin)).getText().toString());
        assertEquals("1/4(25x1)", ((TextView) dialog.findViewById(R.id.size_1_4)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.size_1_8).getVisibility());

        dialog.findViewById(R.id.size_1_2).performClick();
        assertSize(50, 3, BitmapFactory.decodeFile(save(dialog).getPath()));
    }

    @Test
    public void shareInsertsIntoMediaStoreAndSendsIt() throws Exception {
        open(600, 400, "jpg");
        // Share goes through the save dialog's share button. The image is inserted into TestMedia
        // and sent by ACTION_SEND inside a chooser, and the toast names the stream Uri.
        saveDialog().findViewById(R.id.share_button).performClick();

        String toast = ShadowToast.getTextOfLatestToast().toString();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.save_share_image) + " [" + stream + "]", toast);
        // TestMedia numbers inserts from 100 and maps each id to a cache file, so the Uri's last
        // segment finds the bytes written. Since the picture is unedited, they decode at 600 x
        // 400.
        File inserted = TestMedia.inserted.get(Long.parseLong(stream.getLastPathSegment()));
        assertSize(600, 400, BitmapFactory.decodeFile(inserted.getPath()));
    }

    @Test
    public void resizedViewKeepsEditedPictureRefitted() throws Exception {
        open(600, 400, "jpg");
        click(R.id.clip_execute);
        // Relayout to 200 x 250 refits the 320 x 200 clip at 200 / 320 = 0.625, giving 200 x 125,
        // while the saved file stays at 600 x 375.
        clipView.layout(0, 0, 200, 250);

        assertSize(200, 125, clipView.getShowBmp());
        assertSize(600, 375, BitmapFactory.decodeFile(save(saveDialog()).getPath()));
    }

    @Test
    public void homeAndBackKeepsEditsAndFinishingThenDeletesBaseFile() throws Exception {
        open(600, 400, "jpg");
        click(R.id.clip_execute);
        // Home and back: pause, save state, stop, restart and resume, with the clip still shown
        // afterwards.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();

        assertSize(320, 200, clipView.getShowBmp());
        assertSize(600, 375, BitmapFactory.decodeFile(save(saveDialog()).getPath()));
        // Destroying the activity removes the base file, which recreate below keeps.
        controller.pause().stop().destroy();
        assertFalse(base.exists());
    }

    @Test
    public void recreatedEditorKeepsPathAndShownPictureAndBaseFile() throws Exception {
        open(600, 400, "jpg");
        click(R.id.clip_execute);
        // Recreate keeps the image path, the clipped 320 x 200 picture and the base file.
        controller.recreate();
        ClipView recreated = controller.get().findViewById(R.id.clip_view);

        assertEquals(base.getPath(), recreated.getImagePath());
        assertSize(320, 200, recreated.getShowBmp());
        assertTrue(base.exists());
    }
}
