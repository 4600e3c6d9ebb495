/*
 * Starts the camera or gallery with its own request codes. The host activity must then pass its
 * onActivityResult arguments to handlerOnActivtyResult. That method decodes the image, cuts the
 * centred square, scales it and writes a JPEG to the cache directory. It reports the file's Uri or
 * a message through the callback, and results with other request codes are left for the host.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery, crops its centre square to SIZE px and saves it in the cache.
 */
public class SysPhotoCropper {
    /**
     * Separate request codes let handlerOnActivtyResult recognise its own results among the
     * host's.
     */
    private static final int REQUEST_CAMERA = 0x701;
    private static final int REQUEST_GALLERY = 0x702;
    private static final int SIZE = 300;

    public interface PhotoCropCallBack {
        void onPhotoCropped(Uri photoUri);

        void onFailed(String message);
    }

    private final Activity activity;
    private final PhotoCropCallBack callBack;

    public SysPhotoCropper(Activity activity, PhotoCropCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    public void cropForCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void cropForGallery() {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
    }

    /**
     * @return true when the result was this cropper's
     */
    public boolean handlerOnActivtyResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return false;
        }
        // A cancelled picker or an empty result still counts as handled; it reports failure and
        // returns true.
        if (resultCode != Activity.RESULT_OK || data == null) {
            callBack.onFailed("未选择图片");
            return true;
        }
        try {
            Bitmap photo;
            if (requestCode == REQUEST_CAMERA) {
                // The capture intent is given no output Uri, so the camera returns only the small
                // thumbnail bitmap in the "data" extra.
                photo = (Bitmap) data.getExtras().get("data");
            } else {
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                    // decodeStream returns null for data it can't decode; getWidth below then
                    // throws, and the RuntimeException branch reports it.
                    photo = BitmapFactory.decodeStream(in);
                }
            }
            int side = Math.min(photo.getWidth(), photo.getHeight());
            // The offsets centre the square: a 400x300 photo gives side 300 and a cut starting at
            // x 50, y 0.
            Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
            // The timestamp gives each crop its own file name in the app's cache.
            File file = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // Scales the square to 300 x 300 and saves it at JPEG quality 90.
                Bitmap.createScaledBitmap(square, SIZE, SIZE, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            callBack.onPhotoCropped(Uri.fromFile(file));
        } catch (IOException | RuntimeException e) {
            callBack.onFailed("图片处理失败");
        }
        return true;
    }
}
