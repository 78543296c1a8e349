/*
 * Sends form parameters to a sync service and reads back a JSON array of food rows. For each row
 * it downloads up to three photos into a foodbank folder and writes the row into app_fb_foods.
 * Calls run in AsyncTask order. onPreExecute shows a blocking dialog. doInBackground does the
 * network and database work. onPostExecute closes the dialog and reports to the callback. mVersion
 * is raised by updateData on the background thread and read afterwards in onPostExecute, and the
 * callback is told whether anything arrived and the highest row version.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<String, Void, Boolean>
{
	public interface OnCallBackInterface
	{
		/**
		 * isChanged is true when the sync succeeded and brought rows; version is then the highest
		 * row version, else 0.
		 */
		void onFinished(Boolean isChanged, int version);
	}

	/**
	 * Can't be dismissed by touch or the back key, so it stays until onPostExecute closes it.
	 */
	private final ProgressDialog mDialog;

	private Activity mActivity;

	/**
	 * Sent as the URL-encoded POST body.
	 */
	private List<NameValuePair> mParams;
	private int mVersion;
	/**
	 * Folder for downloaded photos; isInsideBase also uses it as the limit for photo file names.
	 */
	private File mFilePath;

	private OnCallBackInterface mCallback;
	
    /**
     * Read once when the class loads: the system property if it is set, otherwise the built-in
     * default.
     */
    final static String mServicePath = System.getProperty("foodbank.sync.url", "https://www.sync-service.example/foodbank_tool/fbdb_json.php");

	/**
	 * The photo folder is under the app's external files directory when external storage is
	 * mounted, otherwise under internal storage.
	 */
	public SyncTask(Activity a, List<NameValuePair> params, OnCallBackInterface c)
	{
		this.mDialog = new ProgressDialog(a);
		this.mDialog.setCanceledOnTouchOutside(false);
		this.mDialog.setCancelable(false);
				
		this.mActivity = a;
		this.mParams = params;
		this.mCallback = c;
		
		// mVersion starts at 0 and only rises in updateData, so it stays 0 when no row came.
		this.mVersion = 0;
		
		// Find the directory for the SD Card using the API
		// *Don't* hardcode "/sdcard"
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			mFilePath = new File(mActivity.getExternalFilesDir(null), "/foodbank/");
		else
			mFilePath = new File(mActivity.getFilesDir(), "/foodbank/");

		// Make sure the directory exists.
		if(!mFilePath.exists()) mFilePath.mkdirs();
	}

	@Override
	protected void onPreExecute() 
	{
		mDialog.setMessage(mActivity.getResources().getString(R.string.sync_text));
		mDialog.show();
	}
	/**
	 * Returns false when there is no connected active network or when any exception reaches the
	 * catch; otherwise true, even for an empty body or "[]", which leave mVersion at 0.
	 */
	@Override
	protected Boolean doInBackground(String... params) 
	{
		try
		{
			ConnectivityManager mgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo active_network = mgr.getActiveNetworkInfo();
			if(active_network != null && active_network.isConnected())
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost request = new HttpPost(mServicePath);

				request.setEntity(new UrlEncodedFormEntity(mParams));
				HttpResponse response = httpclient.execute(request);
				
				String my_res = EntityUtils.toString(response.getEntity());

				// An empty response body means no rows. Request or parse exceptions are caught
				// below, and the method then returns false.
				if(!my_res.isEmpty())
				{
					// A body that is not a JSON array throws here and the task returns false. Rows
					// from an earlier element stay written when a later element fails.
					JSONArray array_obj = new JSONArray(my_res);

					for(int i = 0; i < array_obj.length(); i++)
					{
						JSONObject obj = array_obj.getJSONObject(i);
						// updateData catches its own errors for each row, so a row that fails to
						// store does not stop the loop or make the task return false.
						updateData(obj);
					}
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Example: rows with versions 3, 7 and 5 give mVersion 7 and onFinished(true, 7). If no row
	 * came, or the task failed, isChanged is false, but mVersion is still passed as it stands.
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
		mDialog.dismiss();

		Boolean hasChanged = result && mVersion != 0;
		
		mCallback.onFinished(hasChanged, mVersion);
	}
	
	/**
	 * Opens its own data source for each row and closes it in finally. Any missing JSON key, photo
	 * failure or query error is caught below, and that row is not written.
	 */
	private void updateData(JSONObject obj) throws Exception
	{
		MySQLDataSource datasource = new MySQLDataSource(mActivity);

		try 
		{
			datasource.open();

			// The version is raised before the downloads and the insert, so it counts even if a
			// later step for this row fails.
			if(obj.getInt("version") > mVersion)
				mVersion = obj.getInt("version");

			String filePath_record = "";
			String filePath_search = "";
			String filePath_bookmark = "";

			String id = obj.getString("id");

			String path_download = obj.getString("photo_record");
			// An empty value or the literal text "null" means no photo, and the column stays
			// empty.
			if(!path_download.isEmpty() && !path_download.equalsIgnoreCase("null"))
			{
				// The extension is everything from the URL's last dot; for id 42 and "photo.jpg"
				// this gives "42_record.jpg". A URL with no dot makes substring(-1) throw, and the
				// row is not written.
				String filename = id + "_record" + path_download.substring(path_download.lastIndexOf("."));
				File f = new File(mFilePath, filename);

				// A name that resolves outside mFilePath is not downloaded, and its column stays
				// empty.
				if(isInsideBase(f))
				{
					if(!f.exists()) 
					{
						f.getParentFile().mkdirs();
						f.createNewFile();
					}

					// Gets the absolute path on success, or "" when the download fails, so the
					// column is then empty.
					filePath_record = downloadFile(f.getAbsolutePath(), path_download);
				}
			}

			path_download = obj.getString("photo_search");
			if(!path_download.isEmpty() && !path_download.equalsIgnoreCase("null"))
			{
				String filename = id + "_search" + path_download.substring(path_download.lastIndexOf("."));
				File f = new File(mFilePath, filename);
				
				if(isInsideBase(f))
				{
					if(!f.exists()) 
					{
						f.getParentFile().mkdirs();
						f.createNewFile();
					}

					filePath_search = downloadFile(f.getAbsolutePath(), path_download);
				}
			}

			path_download = obj.getString("photo_bookmark");
			if(!path_download.isEmpty() && !path_download.equalsIgnoreCase("null"))
			{
				String filename = id + "_bookmark" + path_download.substring(path_download.lastIndexOf("."));
				File f = new File(mFilePath, filename);

				if(isInsideBase(f))
				{
					if(!f.exists()) 
					{
						f.getParentFile().mkdirs();
						f.createNewFile();
					}

					filePath_bookmark = downloadFile(f.getAbsolutePath(), path_download);
				}
			}
			
			// INSERT OR REPLACE overwrites a row that conflicts on a key, so syncing a row again
			// updates it. Text values have single quotes doubled inside their quotes. The record
			// photo path goes into file_name.
			String query = "INSERT OR REPLACE into app_fb_foods " +
			"(`id`, " +
			"`foodgroup`, " +
			"`foodgroup_cn`, " +
			"`category`, " +
			"`category_cn`, " +
			"`name`, " +
			"`name_cn`, " +
			"`reference`, " +
			"`reference_cn`, " +
			"`quantity`, " +
			"`unit`, " +
			"`unit_cn`, " +
			"`display_unit`, " +
			"`display_unit_cn`, " +
			"`gram_per_unit`, " +
			"`ratio`, " +
			"`gram`, " +
			"`calorie`, " +
			"`protein`, " +
			"`carbohydrate`, " +
			"`fat`, " +
			"`dietary_fiber`, " +
			"`suger`, " +
			"`saturated_fat`, " +
			"`trans_fats`, " +
			"`cholesterol`, " +
			"`calcium`, " +
			"`copper`, " +
			"`iron`, " +
			"`magnesium`, " +
			"`manganese`, " +
			"`phosphorus`, " +
			"`potassium`, " +
			"`sodium`, " +
			"`zinc`, " +
			"`vitamin_c`, " +
			"`file_name`, " +
			"`glucose`, " +
			"`isdisabled`, " +
			"`file_search`, " +
			"`file_bookmark` ) VALUES " +
			
			"(" + obj.getInt("id") + ", " +
			"'" + obj.getString("foodgroup").replace("'", "''") + "', " +
			"'" + obj.getString("foodgroup_cn").replace("'", "''") + "', " +
			"'" + obj.getString("category").replace("'", "''") + "', " +
			"'" + obj.getString("category_cn").replace("'", "''") + "', " +
			"'" + obj.getString("name").replace("'", "''") + "', " +
			"'" + obj.getString("name_cn").replace("'", "''") + "', " +
			"'" + obj.getString("reference").replace("'", "''") + "', " +
			"'" + obj.getString("reference_cn").replace("'", "''") + "', " +
			"'" + obj.getInt("quantity") + "', " +
			"'" + obj.getString("unit").replace("'", "''") + "', " +
			"'" + obj.getString("unit_cn").replace("'", "''") + "', " +
			"'" + obj.getString("display_unit").replace("'", "''") + "', " +
			"'" + obj.getString("display_unit_cn").replace("'", "''") + "', " +
			"'" + obj.getInt("gram_per_unit") + "', " +
			"'" + obj.getString("ratio").replace("'", "''") + "', " +
			"'" + obj.getString("gram").replace("'", "''") + "', " +
			"'" + obj.getString("calorie").replace("'", "''") + "', " +
			"'" + obj.getString("protein").replace("'", "''") + "', " +
			"'" + obj.getString("carbohydrate").replace("'", "''") + "', " +
			"'" + obj.getString("fat").replace("'", "''") + "', " +
			"'" + obj.getString("dietary_fiber").replace("'", "''") + "', " +
			"'" + obj.getString("suger").replace("'", "''") + "', " +
			"'" + obj.getString("saturated_fat").replace("'", "''") + "', " +
			"'" + obj.getString("trans_fats").replace("'", "''") + "', " +
			"'" + obj.getString("cholesterol").replace("'", "''") + "', " +
			"'" + obj.getString("calcium").replace("'", "''") + "', " +
			"'" + obj.getString("copper").replace("'", "''") + "', " +
			"'" + obj.getString("iron").replace("'", "''") + "', " +
			"'" + obj.getString("magnesium").replace("'", "''") + "', " +
			"'" + obj.getString("manganese").replace("'", "''") + "', " +
			"'" + obj.getString("phosphorus").replace("'", "''") + "', " +
			"'" + obj.getString("potassium").replace("'", "''") + "', " +
			"'" + obj.getString("sodium").replace("'", "''") + "', " +
			"'" + obj.getString("zinc").replace("'", "''") + "', " +
			"'" + obj.getString("vitamin_c").replace("'", "''") + "', " +
			"'" + filePath_record.replace("'", "''") + "', " +
			"'" + obj.getString("glucose").replace("'", "''") + "', " +
			"'" + obj.getInt("isdisabled") + "', " +
			"'" + filePath_search.replace("'", "''") + "', " +
			"'" + filePath_bookmark.replace("'", "''") + "'" +
			")";

			datasource.updateQuery(query);			

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			// Closes the data source whether or not the row was written.
			datasource.close();
		}
	}		
						
	/**
	 * The separator added to the base stops a sibling folder such as "foodbank2" from matching the
	 * prefix "foodbank".
	 */
	private boolean isInsideBase(File f) throws IOException
	{
		String base = mFilePath.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Copies the URL's stream into the file at path in chunks of up to 1024 bytes. It returns path
	 * on success and "" on any exception. Both streams are closed in finally.
	 */
	private String downloadFile(String path, String url)
	{
        BufferedInputStream in = null;
        FileOutputStream out = null;
       
        try
        {
            URL urlCon = new URL(url);
            
            //open a connection to that source
            in = new BufferedInputStream(urlCon.openStream());
            
            //trying to retrieve data from the source. If there
            //is no connection, this line will fail
            out = new FileOutputStream(path);
            
            byte[] buffer = new byte[1024];
            int read;
            
            // read returns -1 at the end of the stream; each chunk writes only the count actually
            // read.
            while((read = in.read(buffer, 0, 1024)) != -1) 
            {
                out.write(buffer, 0, read);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
			return "";
        }
        finally
        {
        	try
        	{
	        	if(in != null)
	        		in.close();
	        	
	            if(out != null)
	            	out.close();
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }        
		
		return path;

	}
	
}
