/*
 * Copies every asset under "photos", folder by folder, into a photos folder in app storage while a
 * progress dialog shows a percentage. onPreExecute shows the dialog on the UI thread.
 * doInBackground first counts the asset files into mTotal and then copies them. Each successful
 * file copy bumps mFinished and publishes progress, which onProgressUpdate turns into the dialog
 * text. onPostExecute dismisses the dialog and calls the callback. Counting must finish before
 * copying starts, because the percentage divides by mTotal.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OnStartService extends AsyncTask<Void, Void, Boolean> {

    /**
     * Static, so these counts are shared by all instances; each run resets mFinished, and only
     * copyAsset increments it.
     */
    private static int mFinished;
    /**
     * Number of asset files found by calculateFile, used as the divisor of the shown percentage.
     */
    private static int mTotal;
    private ProgressDialog mDialog;
    private OnCallBackInterface mCallback;
    private Activity mActivity;

    public OnStartService(Activity activity, OnCallBackInterface callback){
        mDialog = new ProgressDialog(activity);
        // Touches outside the dialog do not dismiss it while the copy runs.
        mDialog.setCanceledOnTouchOutside(false);
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog.setMessage("Loading...");
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            // The files are counted before copying so progress has a denominator; a failed count
            // returns 0. Each run counts its copies from 0.
            mFinished = 0;
            mTotal = calculateFile(mActivity.getAssets(), "photos");
            copyAssetFolder(mActivity.getAssets(), "photos", getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is true even when counting or copying threw; onPostExecute does not read it
        // and calls the callback either way.
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... params) {
        super.onProgressUpdate();

        try {
            // The float cast keeps the division fractional; as plain ints, 7 / 9 would stay 0
            // until the last file. Example: 7 of 9 gives 77.77..., which is floored and rounded to
            // 77 and shown as "77%".
            double percentage = ((float) mFinished / mTotal) * 100.0;
            int percent = (int) Math.round(Math.floor(percentage));
            mDialog.setMessage("Loading...\n" + String.valueOf(percent) + "%");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mDialog.dismiss();

        // Runs on the UI thread after the dialog is gone, whatever the copy outcome.
        mCallback.onFinished();
    }

    private String getFilePath(){
        File file;
        // Uses the app's external files folder when external storage is mounted, otherwise the
        // internal files folder; both get the same foodbank/photos subpath.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(mActivity.getExternalFilesDir(null), "/foodbank/photos/");
        } else {
            file = new File(mActivity.getFilesDir(), "/foodbank/photos/");
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    // Counts asset files recursively; names without a dot are treated as folders.
    private int calculateFile(AssetManager assetManager, String path){
        try {
            String[] files = assetManager.list(path);

            int dir = 0;
            int fileAmount = 0;

            for (String filename : files) {
                if (filename.contains(".")){
                    fileAmount++;
                }else {
                    // Subfolders add their own recursive counts, with the same dot rule that
                    // copyAssetFolder uses, so both walk the same entries.
                    dir += calculateFile(assetManager, path + "/" + filename);
                }
            }

            return fileAmount + dir;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    private boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);

            boolean res = true;

            File file = new File(toPath);
            // Creates the target folder and any missing parents before its files are written.
            file.mkdirs();

            for (String filename : files) {
                if (filename.contains(".")){
                    // The compound assignment still evaluates the copy, so one failed file does
                    // not stop the rest; the folder result becomes false if any entry failed.
                    res &= copyAsset(assetManager, fromAssetPath + "/" + filename, toPath + "/" + filename);
                }else{
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + filename, toPath + "/" + filename);
                }
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            // Both streams are closed also when opening the file or the copy fails.
            try (InputStream in = assetManager.open(fromAssetPath)) {
                File file = new File(toPath);
                // createNewFile's result is ignored; the FileOutputStream below truncates an
                // existing file, so a later run overwrites earlier copies.
                file.createNewFile();

                try (OutputStream out = new FileOutputStream(toPath)) {
                    copyFile(in, out);
                    out.flush();
                }
            }

            // Only reached when the copy finished without an exception, so mFinished counts
            // successful files. publishProgress is called on the worker thread and schedules
            // onProgressUpdate on the UI thread.
            mFinished++;
            publishProgress();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // A read may fill less than the buffer, so only the bytes read are written. Example: a
        // 2500-byte file is copied as 1024, 1024 and 452 bytes.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Implemented by the caller to continue once copying is over.
     */
    public interface OnCallBackInterface{
        void onFinished();
    }
}
