/*
 * Provides the shared activity base that loads, rotates, saves and shares images and shows an
 * about dialog from the options menu. onCreate records the display size in static fields, and
 * getZoomoutSize later uses it to pick a subsampling factor, so loads done before any onCreate
 * fall back to 600 by 800. loadImage decodes a URI at that factor, rotates it to the stored
 * orientation, and retries after an OutOfMemoryError using a static counter shared by every
 * caller. The save helpers build a timestamped file name in the app folder, write PNG or JPEG, and
 * can notify the system of the new file.
 */
package net.tallerix.clippic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import net.tallerix.clippic.util.AppUtil;
import net.tallerix.clippic.util.ImageUtil;

/**
 * <pre>
 * Activity基底クラス
 * Clippic用処理・オプションメニュー
 * 
 * </pre>
 */
public abstract class AbstractActivity extends Activity {

    /**
     * 画像の圧縮率
     */
    public static final int COMPRESS_FULL = 100;
    public static final int COMPRESS_NORMAL = 70;
    public static final int COMPRESS_HALF = 50;

    /**
     * 写真撮影画面からの戻り値
     */
    public static final String EXTRA_PHOTO_FILEPATH = "net.tallerix.clippic.extra_photo_filepath";

    public static final String EXTRA_PHOTO_SCALE = "net.tallerix.clippic.extra_photo_scale";

    public static final String EXTRA_PHOTO_SUFFIX = "net.tallerix.clippic.extra_photo_suffix";

    /**
     * 写真撮影画面表示リクエスト
     */
    public static final int REQUEST_CAMERA = 10;

    /**
     * 写真選択画面表示リクエスト
     */
    public static final int REQUEST_PICTURE = 20;

    /**
     * クリップ編集画面表示リクエスト
     */
    public static final int REQUEST_CLIPIC = 30;

    /**
     * 基準画像のファイル接頭辞
     */
    public static final String BASE_IMAGE_PREFIX = "base";

    /**
     * ロード時の縮小率算出に使う表示サイズを保持
     */
    private static int displayWidth = 600;
    /**
     * Static, so the most recently created activity's display size applies to every later load
     * until another onCreate replaces it.
     */
    private static int displayHeight = 800;

    /**
     * 画像のロード回数を保持 ※OutOfMemoryError時に指定回数分リトライされる
     */
    private static int loadCount = 0;
    /**
     * Shared retry state for loadImage: with maxReload 3, counts 0, 1 and 2 each allow a retry, so
     * a failing image is attempted four times before the count is reset to 0 and null is returned.
     */
    private static int maxReload = 3;

    /*
     * オプションメニュー
     */
    protected static final int MENU_CAMERA = 0;
    /**
     * Only MENU_ABOUT is added to the menu in this class.
     */
    protected static final int MENU_READ = 1;
    protected static final int MENU_ABOUT = 2;
    protected static final int MENU_ROTATE = 3;

    /**
     * ロード時の縮小率算出に使う表示サイズを保持
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics outMetrics = new DisplayMetrics();
        // ウィンドウマネージャのインスタンス取得
        WindowManager wm = getWindowManager();
        // 既定のディスプレイ取得
        Display disp = wm.getDefaultDisplay();
        // ディスプレイ情報取得
        disp.getMetrics(outMetrics);
        // Pixel values of the default display, before any rotation of the image is taken into
        // account.
        displayWidth = outMetrics.widthPixels;
        displayHeight = outMetrics.heightPixels;
    }

    /**
     * 基準となるBitmapを操作中のフォルダから削除する。
     */
    protected void deleteBaseImageFiles() {
        String appName = getResources().getText(R.string.app_code).toString();
        // This is the same folder that savePhoto writes to, so files saved with the "base" prefix
        // are the ones removed here.
        String filepath = ImageUtil.getFilePath(appName);

        File dir = new File(filepath);
        deleteFiles(dir, BASE_IMAGE_PREFIX);
    }

    /**
     * 対象となるファイルをフォルダから削除する。
     */
    protected void deleteFiles(File dir, final String prefix) {

        // Matches any name that begins with the prefix, case-sensitively, so longer names sharing
        // that start are deleted as well.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File fDir, String fName) {
                return fName.startsWith(prefix);
            }
        });

        // listFiles returns null when the folder is missing or unreadable, which leaves nothing to
        // delete; a failed delete is not reported.
        if (files != null) {
            for (File file : files) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * メニュー作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Order 99 places the about item after items given lower orders by subclasses that call
        // this method first.
        menu.add(0, MENU_ABOUT, 99, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
        return true;
    }

    /**
     * アプリ情報
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking it handled even when its ID is not the about entry.
        switch (item.getItemId()) {
        case MENU_ABOUT:
            showAboutDialog();
            break;
        }
        return true;
    }

    /**
     * アプリ情報
     */
    protected void showAboutDialog() {
        // Final so the click listeners below can cancel the same dialog.
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.about);
        dialog.setTitle(getResources().getString(R.string.about_title));

        // URLリンク文字列作成
        String url = getResources().getString(R.string.about_app_url);
        String urlName = getResources().getString(R.string.about_app_value);
        StringBuilder sb = new StringBuilder();
        // Wraps the resource URL and label in an anchor; LinkMovementMethod makes the rendered
        // link open when tapped.
        sb.append("<a href=\"").append(url).append("\">").append(urlName).append("</a>");
        TextView view = dialog.findViewById(R.id.about_app);
        view.setText(Html.fromHtml(sb.toString()));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setEnabled(true);

        // Pro版ボタン
        Button buyBtn = dialog.getWindow().findViewById(R.id.buy_pro);
        // The purchase button is hidden for the paid build; otherwise it opens the store listing
        // through an ACTION_VIEW intent and closes the dialog.
        if (AppUtil.isPaymentApp(this)) {
            // Pro版ならば非表示
            buyBtn.setVisibility(Button.GONE);
        } else {
            // 無料版ならば購入確認ボタン表示
            buyBtn.setVisibility(Button.VISIBLE);
            buyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri marketUri = Uri.parse("market://details?id=net.tallerix.clippicpro");
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(intent);
                    dialog.cancel();
                }
            });
        }

        // 閉じるボタン
        Button closeBtn = dialog.getWindow().findViewById(R.id.dialog_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * 画像を読み込む際の縮小率を取得する
     * 
     * @return 縮小率
     */
    protected static final int getZoomoutSize(final Uri loadImageUri, ContentResolver contentResolver) {
        // 1 means no subsampling; a null URI or any exception from ImageUtil leaves this value, so
        // the image is decoded at full size.
        int zoomoutSize = 1;
        if (loadImageUri != null) {
            try {
                zoomoutSize = ImageUtil.getZoomoutSize(loadImageUri, displayWidth, displayHeight,
                        contentResolver);
            } catch (Exception e) {
                /* Ignore */
            }
        }
        return zoomoutSize;
    }

    /**
     * 選択画像を読み込むメソッド
     */
    protected static final Bitmap loadImage(final Uri loadImageUri, final ContentResolver contentResolver,
            Context context) {
        InputStream is = null;

        if (loadImageUri != null) {
            try {
                // A value of 4, for example, decodes a quarter of the width and height, a
                // sixteenth of the pixels.
                int zoomoutSize = getZoomoutSize(loadImageUri, contentResolver);
                is = contentResolver.openInputStream(loadImageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = zoomoutSize;
                Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
                // Closed right after decoding; the finally block calls closeInputStream again on
                // the same reference.
                closeInputStream(is);

                Matrix matrix = null;
                // 画像の回転向きを考慮して回転させる
                int rotate = ImageUtil.getOrientation(loadImageUri, contentResolver);
                if (rotate != 0) {
                    matrix = new Matrix();
                    matrix.postRotate(rotate);
                }
                // After decoding, outWidth and outHeight hold the sampled size, so the copy covers
                // the whole bitmap; an 800 by 600 image rotated by 90 comes out 600 by 800, with
                // filtering on.
                if (bmp.getWidth() <= 0 || bmp.getHeight() <= 0 || matrix != null) {
                    bmp = Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight, matrix, true);
                }

                return bmp;
            } catch (FileNotFoundException e) {
                /* ignore */
            } catch (OutOfMemoryError oome) {
                // Logs, asks for garbage collection and shows a long toast on every failed attempt
                // before deciding whether to retry.
                Log.e("error", "sorry. OutOfMemory...." + oome.toString());
                System.gc();

                showOutOfMemoryError(context);

                if (maxReload > loadCount) {
                    // 最大読み込み回数を超えていない場合は同じ画像を再度読み込み
                    loadCount++;
                    // Recursion reuses the same URI; the counter is static, so it is not reset
                    // after a successful retry here.
                    return loadImage(loadImageUri, contentResolver, context);
                } else {
                    // 最大読み込み回数を超えている場合は回数をリセット
                    loadCount = 0;
                }
            } finally {
                // Runs on every exit path, including after a recursive retry has returned.
                closeInputStream(is);
            }
        }

        // Reached for a null URI, a missing file, or once the retries are used up.
        return null;
    }

    /**
     * 引数の{@code InputStream}を{@code close}する。
     * 
     * @param is 対象の{@code InputStream}
     */
    private static void closeInputStream(InputStream is) {
        // Close failures are swallowed so that cleanup never throws.
        if (is != null) {
            try {
                is.close();
            } catch (IOException ie) {
                /* Ignore */
            }
        }
    }

    /**
     * プレフィックスの付かないファイル名で引数の{@code bitmap}の保存を行う。
     * 
     * @param bitmap 対象となる{@code bitmap}
     * @param isNotifier 保存完了を通知するかどうか
     * @param context コンテキスト
     * @return 保存されたファイルパス（失敗時はnull）
     */
    protected static final String savePhoto(Bitmap bitmap, boolean isNotifier, Context context) {
        // With null prefix and suffix the file is named after the app code and gets a jpg
        // extension.
        return savePhoto(bitmap, isNotifier, context, null, null);
    }

    /**
     * プレフィックスが付いたファイル名で引数の{@code bitmap}の保存を行う。
     * 
     * @param bitmap 対象となる{@code bitmap}
     * @param isNotifier 保存完了を通知するかどうか
     * @param context コンテキスト
     * @param prefix プレフィックス
     * @param suffix サフィックス（nullならJPEG, pngならPNG）
     * @return 保存されたファイルパス（失敗時はnull）
     */
    protected static final String savePhoto(Bitmap bitmap, boolean isNotifier, Context context, String prefix,
            String suffix) {
        // クリップファイル保存
        String appName = context.getResources().getText(R.string.app_code).toString();
        // The folder comes from ImageUtil.getFilePath and is joined with "/" to the timestamped
        // name.
        String saveFilePath = ImageUtil.getFilePath(appName) + "/" + getSaveFileName(appName, prefix, suffix);
        boolean isSave;
        // Only the exact string "png" selects PNG; any other suffix is still written as JPEG while
        // the name's extension and the MIME type use that suffix.
        if ("png".equals(suffix)) {
            isSave = ImageUtil.saveBitmapToPngFile(saveFilePath, bitmap);
        } else {
            isSave = ImageUtil.saveBitmapToJpegFile(saveFilePath, bitmap);
        }

        if (isSave) {
            if (isNotifier) {
                if (suffix == null) {
                    ImageUtil.notifier(context, saveFilePath, "image/jpeg");
                } else {
                    ImageUtil.notifier(context, saveFilePath, "image/" + suffix);
                }
            }
        } else {
            // A failed write returns null, and no notification is sent.
            saveFilePath = null;
        }

        return saveFilePath;
    }

    /**
     * 共有の為の保存
     * 
     * @param context コンテキスト
     * @param bitmap 保存するbitmap
     * 
     * @return 保存先のURI
     */
    protected static final String saveShareFile(Context context, Bitmap bitmap) {

        // Inserts the bitmap into the MediaStore image collection with a fixed title and
        // description; the returned URI string, or null if the insert fails, is shown in a short
        // toast and returned.
        String uriPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Clippic",
                "It is an image made by Clippic.");
        // 保存先を通知
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.save_share_image)).append(" [").append(uriPath)
                .append("]");
        Toast toast = Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT);
        toast.show();

        return uriPath;
    }

    /**
     * ファイル名作成
     */
    protected static final String getSaveFileName(String appName, String prefix, String suffix) {

        // Read once so that every field below comes from the same instant in the default time
        // zone.
        Calendar cl = Calendar.getInstance();
        String baseName;
        String extension;

        if (prefix != null) {
            // A non-null prefix replaces the app name, for example "base" for the files that
            // deleteBaseImageFiles removes.
            baseName = prefix;
        } else {
            baseName = appName;
        }
        if (suffix == null) {
            extension = "jpg"; // 拡張子のデフォルトはJPEG
        } else {
            extension = suffix;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseName);
        sb.append(cl.get(Calendar.YEAR));
        // Calendar months start at 0, so the first month is written as 1.
        sb.append(cl.get(Calendar.MONTH) + 1);
        sb.append(cl.get(Calendar.DATE));
        sb.append("_");
        // Fields are not zero-padded, so hour 9, minute 5 and second 7 append "957".
        sb.append(cl.get(Calendar.HOUR_OF_DAY));
        sb.append(cl.get(Calendar.MINUTE));
        sb.append(cl.get(Calendar.SECOND));
        sb.append("_");
        sb.append(cl.get(Calendar.MILLISECOND));
        sb.append(".");
        sb.append(extension);

        return sb.toString();
    }

    /**
     * OutOfMemoryErrorメッセージ表示
     * 
     * @param context 表示先となるコンテキスト
     */
    public static void showOutOfMemoryError(Context context) {
        // Message text comes from the out_of_memory string resource and is shown in a long toast.
        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.out_of_memory),
                Toast.LENGTH_LONG);
        toast.show();
    }

}
