/*
 * Handles calls from a Cordova web page by action name, replying to the page through the callback
 * each call passes in. For downloadFile, it shows a progress dialog and streams an APK from a URL
 * into app storage on a background task. It keeps the file only if its set of signers equals this
 * app's own, then hands it to the system installer. Other actions return the app's version code or
 * name, or the network status. The downloadFile branch fills the activity, rootDir and dialog
 * fields before starting the task, which reads them later.
 */
package com.ixleza.app.member.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixleza.app.member.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomPlugin extends CordovaPlugin {
	/**
	 * Set by the downloadFile branch and read later by the background task and the signature
	 * check.
	 */
	Activity activity;
	ProgressDialog mProgressDialog;
	File rootDir;
	/**
	 * Each download writes to this same name under the iroad folder, replacing the previous one.
	 */
	String fileName = "example.apk";

	// 处理Js返回的值
	CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Each call replaces the stored callback; the network check replies through this field.
		this.callbackContext = callbackContext;
		System.out.println("action=" + action);
		// Tells Cordova whether the action was handled; an unknown action also sends an error
		// reply.
		boolean result = false;
		if (action.equals("dowloadqrcode")) {
			String msg = args.getString(0);
			System.out.println("msg:" + msg);
			result = true;
		} else if (action.equals("downloadFile")) {
			activity = this.cordova.getActivity();
			// App-private storage: no other app can swap the APK between the signer check and
			// the installer.
			rootDir = activity.getFilesDir();

			String url = args.getString(0);

			// The dialog cannot be cancelled, so it stays on screen until onPostExecute dismisses
			// it.
			mProgressDialog = new ProgressDialog(activity, R.style.dialog);
			mProgressDialog.setMessage("正在下载，请稍后...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// The input is the URL string, progress is a percentage as a string, and the result is
			// whether the installer was opened.
			final AsyncTask<String, String, Boolean> mTask = new AsyncTask<String, String, Boolean>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(String... aurl) {
					try {

						URL url = new URL(aurl[0]);
						HttpURLConnection c = (HttpURLConnection) url
								.openConnection();
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();

						// This is -1 when the server sends no length, which the percentage guard
						// below relies on.
						int lengthOfFile = c.getContentLength();

						// mkdirs creates the folder on the first download.
						File destDir = new File(rootDir + "/iroad/");
						if (!destDir.exists()) {
							destDir.mkdirs();
						}
						FileOutputStream f = new FileOutputStream(new File(
								destDir, fileName));

						InputStream in = c.getInputStream();

						byte[] buffer = new byte[1024];
						int len = 0;
						long total = 0;

						// The loop ends when read returns -1 at the end of the stream.
						while ((len = in.read(buffer)) > 0) {
							total += len;
							// Percentage of bytes received so far. For example, 512 of 2048 bytes
							// gives 25. It is sent as a string because the task's progress type is
							// String. Without a content length (-1) no percentage is sent.
							if (lengthOfFile > 0) {
								publishProgress("" + (int) ((total * 100) / lengthOfFile));
							}
							f.write(buffer, 0, len);
						}
						f.close();
						in.close();
						c.disconnect();

						// Points at the file just written, so the check reads the complete
						// download.
						File apkFile = new File(destDir, fileName);
						// A file whose signer set differs is deleted and reported as a failure.
						if (!isSignedLikeThisApp(apkFile)) {
							apkFile.delete();
							return false;
						}

						// Hand the downloaded APK to the package installer, which may read it but
						// not write it.
						destDir.setExecutable(true, false);
						apkFile.setReadable(true, false);
						// The package-archive MIME type routes the file URI to the system
						// installer.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apkFile),
								"application/vnd.android.package-archive");
						activity.startActivity(intent);
						return true;
					} catch (Exception e) {
						e.printStackTrace();

					}
					return false;

				}

				@Override
				protected void onProgressUpdate(String... progress) {
					mProgressDialog.setProgress(Integer.parseInt(progress[0]));
				}

				@Override
				protected void onPostExecute(Boolean isSuccess) {
					mProgressDialog.dismiss();
					if (isSuccess) {
						callbackContext.success("下载成功");
					} else {
						callbackContext.error("下载失败");

					}
				}

			};

			// The URL becomes aurl[0] in doInBackground.
			mTask.execute(url);
			result = true;
		} else if (action.equals("versionCode")) {
			// 0 is sent if the package lookup fails.
			int versionCode = 0;
			PackageManager manager = cordova.getActivity()
					.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(cordova.getActivity()
						.getPackageName(), 0);
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				versionCode = 0;
				e.printStackTrace();
			}

			callbackContext.success(versionCode);
			result = true;
		} else if (action.equals("versionName")) {
			// An empty string is sent if the package lookup fails.
			String versionName = "";
			PackageManager manager = cordova.getActivity()
					.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(cordova.getActivity()
						.getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			callbackContext.success(versionName);
			result = true;
		} else if (action.equals("isNetwork")) {
			System.out.println("isNetwork----------------------------");
			// isNetworkConnected sends the reply itself; its result only sets the return value.
			if (isNetworkConnected(this.cordova.getActivity(), callbackContext)) {
				result = true;
			} else {
				result = false;

			}

		} else {
			callbackContext.error("插件调用失败");
			result = false;
		}

		return result;
	}


	/**
	 * Compares signer sets without regard to order: own {A} against archive {A} gives true, but
	 * own {A} against archive {A, B} gives false. An unreadable archive, or no signers on either
	 * side, gives false.
	 */
	@SuppressWarnings("deprecation")
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends an error when there is no connectivity service, no active network, or the network is
	 * not connected or not in the CONNECTED state, and sends success otherwise.
	 */
	@SuppressWarnings("deprecation")
	private boolean isNetworkConnected(Activity context,
			CallbackContext mCallbackContext) {

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager == null) {
			mCallbackContext.error("无法判断是否可以上网");
			return false;

		} else {
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo == null || !networkinfo.isConnected()) {
				mCallbackContext.error("网络连接失败");
				return false;
			}
			if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {

				this.callbackContext.success("上网成功");
				return true;
			} else {
				this.callbackContext.error("当前所连接的网络不可用");
				return false;

			}
		}

	}
}
