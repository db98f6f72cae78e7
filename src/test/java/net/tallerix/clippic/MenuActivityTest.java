/*
 * Drives the start menu under Robolectric. Camera, library and shared inputs each end in a request
 * for the editor, with a base picture saved in the app folder, and assertEditorStarted checks that
 * request. Camera and library results are fed back with receiveResult on the chooser intent that
 * was started. Throughout, the TestMedia provider plays MediaStore, answering queries, scans and
 * file openings.
 */
package net.tallerix.clippic;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;

import net.tallerix.clippic.util.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private File appDir;
    /**
     * Kept so a test can recreate the activity midway.
     */
    private ActivityController<MenuActivity> controller;

    /**
     * Mounts storage and sets up TestMedia as MediaStore before every test.
     */
    @Before
    public void mountExternalStorageAndMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        appDir = new File(ImageUtil.getFilePath("Clippic"));
        Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    /**
     * Accepts a null intent for a plain start; setup runs create through resume.
     */
    private MenuActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent sharing(String extra, Object value) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        return value instanceof Uri ? intent.putExtra(extra, (Uri) value) : intent.putExtra(extra, (String) value);
    }

    /** Asserts that the editor was asked for with a saved base picture, and returns the picture. */
    private Bitmap assertEditorStarted(Activity activity, String suffix, int scale) {
        // The editor must be started for result with request code 30 and the given suffix and
        // scale. Its base file sits in the app folder, named base...suffix, and is decoded for the
        // size checks.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(30, started.requestCode);
        assertEquals(ClippicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(suffix, started.intent.getStringExtra(AbstractActivity.EXTRA_PHOTO_SUFFIX));
        assertEquals(scale, started.intent.getIntExtra(AbstractActivity.EXTRA_PHOTO_SCALE, 0));
        File base = new File(started.intent.getStringExtra(AbstractActivity.EXTRA_PHOTO_FILEPATH));
        assertEquals(appDir, base.getParentFile());
        assertTrue(base.getName(), base.getName().startsWith("base") && base.getName().endsWith("." + suffix));
        return BitmapFactory.decodeFile(base.getPath());
    }

    /** Clicks the camera button and returns the chooser it starts, checking its request. */
    private static IntentForResult takePhoto(Activity activity) {
        activity.findViewById(R.id.menu_camera).performClick();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    /** Plays the camera: writes a w x h photo to the chooser's EXTRA_OUTPUT. */
    private static void shoot(IntentForResult chooser, int w, int h) throws Exception {
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver reaches TestMedia.openFile, which maps the Uri's id
        // to the scanned temp file, so the JPEG lands in that file.
        OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output);
        TestMedia.bitmap(w, h).compress(JPEG, 100, out);
        out.close();
    }

    @Test
    public void launcherStartsMainMenuAndDeletesOldBaseFiles() throws Exception {
        // Plants one leftover base file and one saved picture. Starting from the launcher must
        // delete only the base file.
        File oldBase = new File(appDir, "base2026_1.jpg");
        File saved = new File(appDir, "Clippic2026_1.jpg");
        assertTrue(oldBase.createNewFile());
        assertTrue(saved.createNewFile());

        // The launcher intent for the app's package must resolve to MenuActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.tallerix.clippicfree");
        assertEquals(MenuActivity.class.getName(), launcher.getComponent().getClassName());
        MenuActivity activity = start(launcher);

        // freeversion shows, and both menu buttons get click listeners.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freeversion).getVisibility());
        assertTrue(activity.findViewById(R.id.menu_camera).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.menu_lib).hasOnClickListeners());
        assertFalse(oldBase.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void cameraPhotoIsScaledSavedAsBaseAndOpensEditorThenTempFileIsDeleted() throws Exception {
        MenuActivity activity = start(null);
        IntentForResult chooser = takePhoto(activity);
        // the platform hands the file: Uri to the media scanner, which gives the camera a content: Uri
        File shot = new File(TestMedia.scanned.get(0));
        // The temp photo goes to the root of external storage as Clippic_temp-<digits>.jpg.
        assertEquals(Environment.getExternalStorageDirectory(), shot.getParentFile());
        assertTrue(shot.getName(), shot.getName().matches("Clippic_temp-\\d+\\.jpg"));

        shoot(chooser, 1200, 400);
        // With a null result intent, the activity must read the photo from the file it chose
        // itself.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // 1200 px wide on a 320 px display loads at 1/4
        Bitmap base = assertEditorStarted(activity, "jpg", 4);
        // 1200 / 4 = 300 and 400 / 4 = 100.
        assertEquals(300, base.getWidth());
        assertEquals(100, base.getHeight());
        // The temp photo is gone once the editor has been requested.
        assertFalse(shot.exists());
    }

    @Test
    public void abnormalCameraModelGetsNoOutputFileAndItsDataBitmapOpensEditor() {
        // For this model, the capture intent reached through menu item 0 carries no EXTRA_OUTPUT.
        // The result's data extra, a 40 x 30 bitmap, then becomes the base picture at scale 1.
        ShadowBuild.setModel("XX-IS03");
        MenuActivity activity = start(null);
        shadowOf(activity).clickMenuItem(0);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(capture.hasExtra(MediaStore.EXTRA_OUTPUT));

        Bitmap data = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", data));

        Bitmap base = assertEditorStarted(activity, "jpg", 1);
        assertEquals(40, base.getWidth());
        assertEquals(30, base.getHeight());
    }

    @Test
    public void libraryPictureKeepsItsPngSuffixFromMediaStore() throws Exception {
        // The MediaStore row's _data path ends in .png, and that suffix reaches the editor even
        // though the picked content Uri has no extension.
        TestMedia.picked = TestMedia.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p"), 60, 40, PNG);
        TestMedia.pickedData = "/sdcard/DCIM/holiday.png";
        MenuActivity activity = start(null);

        activity.findViewById(R.id.menu_lib).performClick();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        assertEquals(60, assertEditorStarted(activity, "png", 1).getWidth());
    }

    /** Picks the Uri in the library chooser, as the gallery would. */
    private static void pick(Activity activity, Uri uri) {
        // Menu item 1 reaches the same library chooser as the menu_lib button.
        shadowOf(activity).clickMenuItem(1);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void libraryPictureWithoutMediaStoreRowOpensAsJpg() throws Exception {
        TestMedia.picked = TestMedia.picture(new File(Environment.getExternalStorageDirectory(), "p.jpg"), 60, 40, JPEG);
        // Under this authority the provider returns an empty cursor, so the content Uri has no
        // _data row, and a file: Uri has none either. Both open as jpg.
        Robolectric.setupContentProvider(TestMedia.class, "net.tallerix.test.files");
        MenuActivity activity = start(null);

        pick(activity, Uri.fromFile(TestMedia.picked));
        assertEquals(60, assertEditorStarted(activity, "jpg", 1).getWidth());
        pick(activity, Uri.parse("content://net.tallerix.test.files/pictures/7"));
        assertEquals(60, assertEditorStarted(activity, "jpg", 1).getWidth());
    }

    @Test
    public void libraryPictureOpensWhenTheFirstLoadRunsOutOfMemory() throws Exception {
        TestMedia.picked = TestMedia.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p"), 60, 40, JPEG);
        TestMedia.pickedData = "/sdcard/DCIM/p.jpg";
        MenuActivity activity = start(null);
        // The first openFile then throws OutOfMemoryError, yet the editor still starts with the
        // 60-pixel-wide picture.
        TestMedia.outOfMemory = 1;

        pick(activity, Uri.parse("content://media/external/images/media/7"));
        assertEquals(60, assertEditorStarted(activity, "jpg", 1).getWidth());
    }

    @Test
    public void libraryFileThatIsNoPictureGivesLoadFailedToast() throws Exception {
        // With text bytes behind a picked Uri, the load-failed toast shows and no editor is
        // requested.
        TestMedia.picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        FileWriter writer = new FileWriter(TestMedia.picked);
        writer.write("not a picture");
        writer.close();
        MenuActivity activity = start(null);

        pick(activity, Uri.parse("content://media/external/images/media/7"));
        assertEquals(activity.getString(R.string.loadimagae_faild), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sharedStreamOpensEditor() throws Exception {
        // A file: Uri under EXTRA_STREAM opens the editor without any chooser result.
        File shared = TestMedia.picture(new File(Environment.getExternalStorageDirectory(), "shared.jpg"), 50, 20, JPEG);
        MenuActivity activity = start(sharing(Intent.EXTRA_STREAM, Uri.fromFile(shared)));

        assertEquals(50, assertEditorStarted(activity, "jpg", 1).getWidth());
    }

    @Test
    public void sharedTextPathInsideAppDataIsRefused() throws Exception {
        // A plain path sent as EXTRA_TEXT that points into the app's own data folder gets the
        // faild_get_image toast and no editor.
        String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        File secret = TestMedia.picture(new File(dataDir, "files/secret.jpg"), 50, 20, JPEG);
        MenuActivity activity = start(sharing(Intent.EXTRA_TEXT, secret.getPath()));

        assertEquals(activity.getString(R.string.faild_get_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aboutShowsLinkAndBuyProOpensProMarketPageAndCloses() {
        MenuActivity activity = start(null);
        // Menu item 2 opens the about dialog with its title and text. buy_pro is visible, and
        // clicking it starts an ACTION_VIEW market intent and dismisses the dialog.
        shadowOf(activity).clickMenuItem(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.about_app_value),
                ((TextView) dialog.findViewById(R.id.about_app)).getText().toString());
        View buy = dialog.findViewById(R.id.buy_pro);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.tallerix.clippicpro", market.getDataString());
        assertFalse(dialog.isShowing());

        // Reopened, the dialog also closes through dialog_close.
        shadowOf(activity).clickMenuItem(2);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.dialog_close).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void recreatedMenuKeepsCameraFilePath() throws Exception {
        // The camera file path chosen before recreate must survive it, since the result reaches
        // the recreated activity with a null intent.
        MenuActivity activity = start(null);
        IntentForResult chooser = takePhoto(activity);
        controller.recreate();
        MenuActivity recreated = controller.get();

        shoot(chooser, 80, 60);
        shadowOf(recreated).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // 80 pixels wide needs no downscaling, so the scale stays 1.
        assertEquals(80, assertEditorStarted(recreated, "jpg", 1).getWidth());
    }
}
