/*
 * Handles photo files in three ways: showing a saved or bundled photo in an ImageView through
 * Universal Image Loader, naming a new capture file, and shrinking a captured JPEG and turning it
 * upright in place. displayPhoto is static and picks a placeholder size from the subfolder in the
 * asset name. An instance owns one File, either named from the clock inside a given folder or
 * taken as given. rewrite() then replaces that file's contents with a downsampled, rotated copy.
 */
package co.galveren.e2care_foodbank;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraObj {
    private File mFile;

    /**
     * A null or nonexistent local path falls back to the bundled asset "photos/" + filename, and a
     * missing asset falls back to the placeholder. The asset is first loaded synchronously only to
     * learn whether it exists, so this call blocks during that load.
     */
    public static void displayPhoto(String path, ImageView view, String filename) {
        try {
            String def_path = "assets://photos/empty720x238.png";
            // Names containing "search/" get the 82x82 placeholder, names containing "record/" get
            // the 211x211 one, and any other name gets 720x238.
            if (filename.indexOf("search/") != -1) {
                def_path = "assets://photos/empty82x82.png";
            } else if (filename.indexOf("record/") != -1) {
                def_path = "assets://photos/empty211x211.png";
            }

            if (path == null) {
                try {
                    String  fileUri = "assets://photos/" + filename;
                    Bitmap tmp = ImageLoader.getInstance().loadImageSync(fileUri);

                    fileUri = (tmp == null) ? def_path : fileUri;
                    ImageLoader.getInstance().displayImage(fileUri, view);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (new File(path).exists()) {
                    ImageLoader.getInstance().displayImage("file://" + path, view);
                } else {
                    try {
                        String  fileUri = "assets://photos/" + filename;
                        Bitmap tmp = ImageLoader.getInstance().loadImageSync(fileUri);

                        fileUri = (tmp == null) ? def_path : fileUri;
                        ImageLoader.getInstance().displayImage(fileUri, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CameraObj(String theDir) {
        File destDir = new File(theDir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Names have one-second resolution, so two objects built in the same second for the same
        // folder get the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = "JPEG_" + timeStamp + ".jpg";
        mFile = new File(destDir, fileName);
    }

    /**
     * Takes over the file of an earlier object, e.g. of a capture started before the page was
     * rebuilt.
     */
    public CameraObj(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public Boolean rewrite() {
        try {
            // Decode image size
            BitmapFactory.Options options =  new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions into options and allocates no pixel
            // memory.
            Bitmap bMap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
            int pWidth = options.outWidth;
            int pHeight = options.outHeight;

            // The sampling factor comes from the tighter of the two ratios, each by integer
            // division: a 3264x2448 image gives min(4, 2) = 2, half size on each side. An image
            // under 720 wide or 950 high gives 0, which the decoder treats as 1 (full size).
            // Values that are not powers of two are rounded down, so 3 acts as 2.
            int imgSize = Math.min((pWidth/720),(pHeight/950));
            options.inJustDecodeBounds = false;
            options.inSampleSize = imgSize;
            bMap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);

            // Get Orientation
            ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
            // Only 90, 180 and 270 degree tags set a rotation; every other value leaves the bitmap
            // as decoded.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
            // Rotation builds a new bitmap with upright pixels. Bitmap.compress writes no EXIF, so
            // the rewritten file carries the turn in its pixels rather than in a tag.
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),bMap.getHeight(), matrix, true);
            }

            // Overwrites the original file in place at JPEG quality 80. The stream is closed also
            // when writing fails.
            FileOutputStream fOut = new FileOutputStream(mFile);
            try {
                bMap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }

            // Returns true only after the file has been written. Any failure while decoding,
            // reading EXIF or writing returns false.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
