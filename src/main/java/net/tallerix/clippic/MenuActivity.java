/*
 * Lets the user take a photo, pick one from the gallery, or receive one shared from another app,
 * then decodes it and hands it to ClippicActivity. Each source ends in loadImage and
 * callClipicActivity, which saves the bitmap to a temporary file and starts ClippicActivity with
 * that path, a zoom-out scale and a file suffix. For the camera, showCamera records the planned
 * output file in cameraImagePath and cameraImageUri. onActivityResult then routes the capture
 * through doCameraResult, which picks the normal or abnormal path by device model. cameraImagePath
 * is kept across activity recreation through the saved instance state.
 */
package net.tallerix.clippic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.tallerix.clippic.util.AppUtil;
import net.tallerix.clippic.util.ImageUtil;

public class MenuActivity extends AbstractActivity {

    /**
     * Bundle key under which onSaveInstanceState stores cameraImagePath and onRestoreInstanceState
     * reads it back.
     */
    public static String CAMERA_IMAGE_PATH = "camera.image.path";
    /**
     * Set only by showCamera on normal targets; doNormalCameraResult builds its default Uri from
     * it, so it must be non-null when a normal camera result arrives.
     */
    private String cameraImagePath;
    /**
     * Set alongside cameraImagePath; after a camera result its file is deleted, and the abnormal
     * path reads the image from it when no intent comes back. It is not part of the saved instance
     * state.
     */
    private Uri cameraImageUri;
    protected String imagePrefix;
    protected ProgressDialog loadProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        ImageView camera = this.findViewById(R.id.menu_camera);
        ImageView library = this.findViewById(R.id.menu_lib);
        String appCode = getResources().getText(R.string.app_code).toString();
        // For example, an app_code of "X" gives "X_temp-". Capture file names and the onStop
        // cleanup both use this prefix.
        this.imagePrefix = appCode + "_temp-";

        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCamera();
            }
        });
        library.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReadImage();
            }
        });

        TextView free = findViewById(R.id.freeversion);
        // The free-version label is shown only when AppUtil does not report a paid app.
        if (AppUtil.isPaymentApp(this)) {
            free.setVisibility(View.GONE);
        } else {
            free.setVisibility(View.VISIBLE);
        }

        // handle an image shared from another app
        Intent intent = getIntent();
        String action = intent.getAction();
        // For a shared image the EXTRA_STREAM Uri is used first; EXTRA_TEXT is used only when
        // there is no stream and is taken as a plain file path.
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String filePath = extras.getString(Intent.EXTRA_TEXT);
                    if (uri == null && filePath != null) {
                        uri = Uri.fromFile(new File(filePath));
                    }
                    if (uri != null) {
                        // File Uris that resolve into this app's own data directory are refused
                        // with a toast instead of being loaded.
                        if (isAppPrivateFile(uri)) {
                            Toast.makeText(this, getResources().getString(R.string.faild_get_image), Toast.LENGTH_SHORT).show();
                        } else {
                            loadImageFromUri(uri);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.faild_get_image), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // clear old files
            super.deleteBaseImageFiles();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_CAMERA, 0, R.string.menu_camera).setIcon(android.R.drawable.ic_menu_camera);
        menu.add(0, MENU_READ, 0, R.string.menu_lib).setIcon(android.R.drawable.ic_menu_gallery);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MENU_ABOUT is not added by this class's onCreateOptionsMenu, but an item with that id is
        // still handled here.
        switch (item.getItemId()) {
            case MENU_CAMERA:
                showCamera();
                break;
            case MENU_READ:
                showReadImage();
                break;
            case MENU_ABOUT:
                showAboutDialog();
                break;
        }
        return true;
    }

    /**
     * call clipic
     *
     * @param bmp
     * @param zoomOutScale
     */
    protected void callClipicActivity(Bitmap bmp, int zoomOutScale) {
        // With no file name the suffix stays null, so ClippicActivity receives "jpg".
        callClipicActivity(bmp, zoomOutScale, null);
    }

    /**
     * 
     * call clipic
     * 
     * @param bmp
     * @param zoomOutScale
     * @param fileName
     */
    protected void callClipicActivity(Bitmap bmp, int zoomOutScale, String fileName) {
        String suffix = null;
        // The suffix is the text after the last dot: "a.b.png" gives "png", and "photo" gives
        // null. A name ending in a dot gives an empty suffix, which is passed on instead of "jpg".
        if (fileName != null && fileName.indexOf(".") > -1) {
            suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        // tmp save for large image
        String filePath = savePhoto(bmp, false, this.getApplicationContext(), BASE_IMAGE_PREFIX, suffix);
        // The bitmap is recycled once it is saved, so callers must not use it after this call.
        bmp.recycle();
        Intent intent = new Intent(this, ClippicActivity.class);
        intent.putExtra(EXTRA_PHOTO_FILEPATH, filePath);
        intent.putExtra(EXTRA_PHOTO_SCALE, zoomOutScale);
        intent.putExtra(EXTRA_PHOTO_SUFFIX, suffix != null ? suffix : "jpg");
        startActivityForResult(intent, REQUEST_CLIPIC);
    }

    /**
     * show camera app
     *
     */
    protected void showCamera() {
        // On normal targets the camera is asked to write to a known file through EXTRA_OUTPUT.
        // Abnormal targets get no output Uri, and their result is read from the returned intent.
        if (isNormalTarget()) {
            try {
                // The name is imagePrefix plus the current time in milliseconds, for example
                // "X_temp-123.jpg", so the onStop prefix cleanup can find it.
                String filename = imagePrefix + System.currentTimeMillis() + ".jpg";
                File file = new File(Environment.getExternalStorageDirectory(), filename);
                cameraImagePath = file.getPath();
                cameraImageUri = Uri.fromFile(file);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(Intent.createChooser(intent,
                        getResources().getText(R.string.shot_photo).toString()), REQUEST_CAMERA);
            } catch (UnsupportedOperationException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sd_card_notfound), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(Intent.createChooser(intent,
                    getResources().getText(R.string.shot_photo).toString()), REQUEST_CAMERA);
        }
    }

    public void showLoadPhotoProgress(String message) {
        // A new dialog is built only when none exists or the old one is hidden. If one is already
        // showing, it keeps its earlier message and the new message is ignored.
        if (loadProgressDialog == null || loadProgressDialog.isShowing() == false) {
            loadProgressDialog = new ProgressDialog(MenuActivity.this);
            loadProgressDialog.setIndeterminate(true);
            loadProgressDialog.setMessage(message);
        }
        loadProgressDialog.show();
    }

    public void hideLoadProgress() {
        if (loadProgressDialog != null) {
            loadProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The capture file is deleted only after doCameraResult has loaded and saved the
            // image. If loading throws, the deletion is skipped.
            if (requestCode == REQUEST_CAMERA) {
                doCameraResult(data);
                if (cameraImageUri != null) {
                    // delete temp file of camera
                    ImageUtil.deleteFile(cameraImageUri.getEncodedPath());
                }
            } else if (requestCode == REQUEST_PICTURE) {
                // Without a result intent there is no Uri, so nothing is loaded.
                if (data != null) {
                    Bitmap bitmap = loadImage(data.getData(), getContentResolver(), getApplicationContext());
                    String fileName = getFileNameForURI(data.getData());
                    if (bitmap != null) {
                        callClipicActivity(bitmap,
                                getZoomoutSize(data.getData(), getContentResolver()), fileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Clippic Error", e.toString());
            Toast.makeText(this, getResources().getString(R.string.loadimagae_faild), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * get filename of image by Uri
     * 
     * @param uri
     */
    private String getFileNameForURI(Uri uri) {
        String fileName = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // Column 0 of the first query is used as the image id. The second query maps that id to
        // the stored file path, and only the file name is returned. The name is null if either
        // query has no rows, or if the first gives no cursor, as for a file Uri.
        if (cursor != null && cursor.moveToFirst()) {
            String id = cursor.getString(0);
            cursor.close();
            String[] key = { MediaStore.Images.Media.DATA };
            String query = "_id=?";
            String[] val = { id };
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, key, query, val,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            if (cursor.moveToFirst()) {
                File file = new File(cursor.getString(0));
                fileName = file.getName();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileName;
    }

    /**
     * check whether a file Uri points into this app's data directory
     * 
     * @param uri
     */
    private boolean isAppPrivateFile(Uri uri) {
        // Only file Uris are checked; content and other schemes are never treated as private.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and links before comparing, so a path like
            // dataDir/../dataDir/x is still seen as inside the data directory.
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/app2" from matching a data
            // directory of "/data/app".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the Uri is treated as private, so the caller
            // rejects it.
            return true;
        }
    }

    /**
     * select photo from lib
     * 
     */
    private void showReadImage() {
        // The chosen image comes back through onActivityResult under REQUEST_PICTURE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,
                getResources().getText(R.string.select_image).toString()), REQUEST_PICTURE);
    }

    private void doCameraResult(Intent data) {
        if (isNormalTarget()) {
            doNormalCameraResult(data);
        } else {
            doAbnormalCameraResult(data);
        }
    }

    /**
     * if target model is not normal method return false
     */
    private boolean isNormalTarget() {
        // Matching is by substring, so a model "ABC-123" counts as abnormal if the array holds
        // "ABC".
        String[] abnormalTargets = getResources().getStringArray(R.array.abnormal_target);
        String userMode = Build.MODEL;
        for (String target : abnormalTargets) {
            if (userMode.indexOf(target) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * load from camera api
     * 
     * @param data
     */
    private void doNormalCameraResult(Intent data) {
        File file = new File(cameraImagePath);
        Uri uri = Uri.fromFile(file);
        // A Uri in the returned intent takes priority over the file that showCamera asked the
        // camera to write.
        if (data != null && data.getData() != null) {
            uri = data.getData();
        }
        loadImageFromUri(uri);
    }

    /**
     * load from camera api of abnormal target models
     * 
     * @param data
     */
    private void doAbnormalCameraResult(Intent data) {
        // With no returned intent, the image is read from cameraImageUri and scaled with
        // getZoomoutSize. Otherwise the bitmap in the "data" extra is used at scale 1.
        if (data == null) {
            Bitmap bitmap = loadImage(cameraImageUri, getContentResolver(), getApplicationContext());
            if (bitmap != null) {
                callClipicActivity(bitmap, getZoomoutSize(cameraImageUri, getContentResolver()));
            }
        } else {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bm = (Bitmap) extras.get("data");
                if (bm != null) {
                    callClipicActivity(bm, 1);
                }
            }
        }
    }

    /**
     * load image from Uri
     * 
     * @param uri
     */
    private void loadImageFromUri(Uri uri) {
        try {
            Bitmap bitmap = loadImage(uri, getContentResolver(), getApplicationContext());
            if (bitmap != null) {
                callClipicActivity(bitmap, getZoomoutSize(uri, getContentResolver()));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Clippic Error", e.toString());
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e("Clippic Error", e.toString());
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // deleteFiles receives the same external storage root and imagePrefix that showCamera uses
        // to name capture files.
        deleteFiles(Environment.getExternalStorageDirectory(), imagePrefix);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImagePath != null) {
            // When you recover from another application, this will be reused
            // variable reference
            outState.putString(CAMERA_IMAGE_PATH, cameraImagePath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A path already set in this instance is kept; the saved value is used only when the field
        // is still null.
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_IMAGE_PATH) && cameraImagePath == null) {
            // to recover the camera is not initialized, it regains the
            // information on the content of the recovery
            cameraImagePath = savedInstanceState.getString(CAMERA_IMAGE_PATH);
        }
    }
}
