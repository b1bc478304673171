// Stands in for EasyPhotos 2.x (com.huantansheng.easyphotos, not served): a transparent Activity that opens
// the system image picker, copies each picked image to a file in the cache folder, and returns the
// already selected photos plus the picked ones (up to count; gifs only when allowed) under
// EasyPhotos.RESULT_PHOTOS. Leaving the picker without a choice returns RESULT_CANCELED with no data.
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyPhotosActivity extends Activity {
    public static final String EXTRA_SELECTED = "keyOfSelectedPhotos";
    public static final String EXTRA_COUNT = "keyOfCount";
    public static final String EXTRA_GIF = "keyOfGif";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_COUNT, 1) > 1);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<Photo> photos = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        if (photos == null) photos = new ArrayList<>();
        int count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        boolean gif = getIntent().getBooleanExtra(EXTRA_GIF, false);
        for (Uri uri : uris) {
            if (photos.size() >= count) break;
            String type = getContentResolver().getType(uri);
            if (!gif && "image/gif".equals(type)) continue;
            try {
                photos.add(new Photo(toFile(uri, type)));
            } catch (IOException e) {
                // an image that can't be read is left out, as the album lists only readable files
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos));
        finish();
    }

    private String toFile(Uri uri, String type) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Picked images are copied into the cache folder, which the system may empty, where
        // EasyPhotos 2.x returns the gallery file's own path.
        File dir = new File(getCacheDir(), "easyPhotos");
        dir.mkdirs();
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File file = new File(dir, System.nanoTime() + "." + (extension == null ? "jpg" : extension));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return file.getAbsolutePath();
    }
}
