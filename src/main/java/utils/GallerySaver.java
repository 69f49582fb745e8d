package utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

//Saves images into the device's Pictures collection
public class GallerySaver {

    //Told when the saving is over, whether it worked or not
    public interface SaveCallback {
        void unsetProcessing();
    }

    //Writes the bitmap as a PNG into Pictures/folder off the main thread, then calls back
    public static void saveBitmap(final Bitmap bitmap, final ContentResolver resolver, final String folder, final SaveCallback callback) {
        // Runs on a new thread. unsetProcessing is called on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A folder of "PieChartMaker" at a time of 123 ms gives "PieChartMaker_123.png".
                String fileName = folder + "_" + System.currentTimeMillis() + ".png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // This gives, for example, "Pictures/PieChartMaker".
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
                } else {
                    //Older versions take the file path, otherwise the image lands in DCIM/Camera
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
                    directory.mkdirs();
                    values.put(MediaStore.Images.Media.DATA, new File(directory, fileName).getPath());
                }

                Uri uri = null;
                try {
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        // PNG is lossless, so the quality argument 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } catch (Exception e) {
                    //Don't leave an empty entry in the gallery
                    if (uri != null)
                        resolver.delete(uri, null, null);
                }

                //The bitmap was made only for the export
                bitmap.recycle();
                // Reached on every path, so the caller always leaves its processing state.
                callback.unsetProcessing();
            }
        }).start();
    }
}
