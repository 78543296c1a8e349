package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts the params as a UTF-8 form to the API and reads back {"valid": ..., "result": ...,
 * "message": ...}. The result (an object or an array) reaches the callback as text, on the UI
 * thread. A progress dialog is shown during the call.
 */
public class OnCallService extends AsyncTask<Void, Void, Boolean>
{
	public interface OnCallBackInterface
	{
		/**
		 * valid is false without a network, on an error or on a bad answer; result is then "".
		 */
		void onFinished(Boolean valid, String result, String message);
	}

	private final ProgressDialog mDialog;

	private Activity mActivity;

	private List<? extends NameValuePair> mParams;

	private OnCallBackInterface mCallback;

	private String mResult;
	private String mMessage;

	/**
	 * The built-in address; the system property "foodbank.api.url" overrides it.
	 */
	private final String mServicePath;

	public OnCallService(Activity a, List<? extends NameValuePair> params, OnCallBackInterface c)
	{
		this.mDialog = new ProgressDialog(a);
		this.mDialog.setCanceledOnTouchOutside(false);
		this.mDialog.setCancelable(false);

		this.mActivity = a;
		this.mParams = params;
		this.mCallback = c;

		this.mResult = "";
		this.mMessage = "";

		this.mServicePath = System.getProperty("foodbank.api.url", "https://www.api-service.example/foodbank_tool/api.php");
	}

	@Override
	protected void onPreExecute()
	{
		mDialog.setMessage(mActivity.getResources().getString(R.string.call_loading));
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			ConnectivityManager mgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo active_network = mgr.getActiveNetworkInfo();
			if(active_network == null || !active_network.isConnected())
			{
				mMessage = mActivity.getResources().getString(R.string.call_offline);
				return false;
			}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(mServicePath);

			request.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			HttpResponse response = httpclient.execute(request);

			String my_res = EntityUtils.toString(response.getEntity(), "UTF-8");

			JSONObject obj = new JSONObject(my_res);

			mMessage = obj.optString("message", "");

			// The result is handed over as text, e.g. {"id": "5", ...} or [{...}, {...}].
			Object result = obj.opt("result");
			if(result != null && result != JSONObject.NULL)
				mResult = result.toString();

			if(obj.getBoolean("valid"))
				return true;

			mResult = "";
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			mResult = "";
			mMessage = mActivity.getResources().getString(R.string.call_error);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		mDialog.dismiss();

		mCallback.onFinished(result, mResult, mMessage);
	}
}
