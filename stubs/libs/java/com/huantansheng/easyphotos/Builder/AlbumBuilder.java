// Stands in for EasyPhotos 2.x (com.huantansheng.easyphotos, not served): start() opens EasyPhotosActivity,
// which hands on to the system image picker and returns the already selected photos plus the picked
// ones, up to count, under EasyPhotos.RESULT_PHOTOS.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

import java.util.ArrayList;

public class AlbumBuilder {
    private final Activity activity;
    private final Intent intent;

    public AlbumBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, EasyPhotosActivity.class);
    }

    /** The system picker takes no camera output file, so the authority is not needed. */
    public AlbumBuilder setFileProviderAuthority(String fileProviderAuthority) {
        return this;
    }

    public AlbumBuilder setSelectedPhotos(ArrayList<Photo> selectedPhotos) {
        intent.putParcelableArrayListExtra(EasyPhotosActivity.EXTRA_SELECTED, selectedPhotos);
        return this;
    }

    public AlbumBuilder setGif(boolean showGif) {
        intent.putExtra(EasyPhotosActivity.EXTRA_GIF, showGif);
        return this;
    }

    public AlbumBuilder setCount(int selectorMaxCount) {
        intent.putExtra(EasyPhotosActivity.EXTRA_COUNT, selectorMaxCount);
        return this;
    }

    /** The system picker has no puzzle menu. */
    public AlbumBuilder setPuzzleMenu(boolean showPuzzleMenu) {
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
