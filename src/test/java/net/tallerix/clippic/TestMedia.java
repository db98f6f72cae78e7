package net.tallerix.clippic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's side in tests: pictures made on the spot, and a provider standing for the
 * gallery/MediaStore ("media") that serves one picked picture, keeps what is inserted and gives
 * each scanned file a content Uri. Under another authority it stands for a provider that MediaStore
 * has not indexed: the picture, with no rows.
 */
public class TestMedia extends ContentProvider {

    /** The picture served for the picked id, and the path its _data row names. */
    static File picked;
    static String pickedData;
    static final Map<Long, File> inserted = new HashMap<Long, File>();
    static final List<String> scanned = new ArrayList<String>();
    /** How many openings of a picture run out of memory first. */
    static int outOfMemory;

    /** A w x h picture: left third red, the rest blue. */
    static Bitmap bitmap(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bmp.setPixel(x, y, x < w / 3 ? Color.RED : Color.BLUE);
            }
        }
        return bmp;
    }

    static File picture(File file, int w, int h, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap(w, h).compress(format, 100, out);
        out.close();
        return file;
    }

    @Override
    public boolean onCreate() {
        inserted.clear();
        scanned.clear();
        outOfMemory = 0;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[] { "_id", "_data", "orientation" };
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = columns[i].equals("_data") ? pickedData : columns[i].equals("_id") ? "7" : 0;
        }
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(new File(getContext().getCacheDir(), "media" + inserted.size()));
    }

    private static Uri add(File file) {
        long id = inserted.size() + 100;
        inserted.put(id, file);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (outOfMemory-- > 0) {
            throw new OutOfMemoryError("test");
        }
        File file = inserted.get(ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file != null ? file : picked, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        scanned.add(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
