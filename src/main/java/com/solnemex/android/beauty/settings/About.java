/*
 * Shows the app's version and checks a server for an update. A tap on the check row restarts
 * TaskGetVersion, which shows a progress dialog and fetches JSON with Utils.doHttpGet. If the
 * server's version name differs from the installed one, the task opens the upgrade dialog.
 * Accepting there swaps the dialog to its progress pane and runs a FileDownloader on a new thread.
 * Progress reaches mHandler as WHAT_UPGRADE_PROGRESS messages, and a finished file is installed
 * only if hasSameSignature accepts it.
 */
package com.solnemex.android.beauty.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.downloader.DownloadProgressListener;
import com.solnemex.android.beauty.beauty_utils.downloader.FileDownloader;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class About extends Fragment {
	private ActivityMain activity;
	
	private AlertDialog dialog;
	
	private ProgressDialog mProgressDialog;
	
	private TaskGetVersion mTaskGetVersion;
	
	/**
	 * These three views are set only once showDialogUpgrade builds its layout, which is why the
	 * handler checks them for null.
	 */
	private ProgressBar progressBarUpgrade;
	private TextView tvUpgradeProgress;
	private Button btnUpgradeCancel;
	/**
	 * The current downloader: a new download exits any earlier one first, and the cancel and
	 * failure paths call exit on it.
	 */
	private FileDownloader loader;
	private final int WHAT_UPGRADE_PROGRESS = 101;
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the fragment; the
	 * download thread posts progress here instead of touching views itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPGRADE_PROGRESS:
				// arg1 carries the percent, from 0 to 100, computed in onDownloadSize.
				int progress = msg.arg1;
				if(tvUpgradeProgress != null)
					tvUpgradeProgress.setText(progress + "%");
				if(progressBarUpgrade != null)
					progressBarUpgrade.setProgress(progress);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_about, container, false);

		TextView tvVersion = (TextView) layout.findViewById(R.id.tv_version);
		String versionName = Utils.getPackageInfo(activity).versionName;
		// Shown with a V prefix, so versionName 1.2 displays as V1.2.
		tvVersion.setText("V" + versionName);
		
		layout.findViewById(R.id.layout_check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running check is cancelled and replaced, so this row keeps at most one
				// TaskGetVersion active.
				if(mTaskGetVersion != null){
					mTaskGetVersion.cancel(true);
					mTaskGetVersion = null;
				}
				
				mTaskGetVersion = new TaskGetVersion();
				mTaskGetVersion.execute();
			}
		});
		
		return layout;
	}
	
	private class TaskGetVersion extends AsyncTask<Integer, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// publishProgress hands off to onProgressUpdate on the UI thread, where the progress
			// dialog can be shown; this happens once, before the request.
			publishProgress(1);
			
			String url = "http://203.0.113.10:8880/app/getVesion.faces";
			// onPostExecute reads the returned JSON, whose Result field separates server error,
			// network error and OK.
			return Utils.doHttpGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling this dialog cancels the task with interruption, so onPostExecute is
			// skipped for that run.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在检查更新，请稍候…", false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(mTaskGetVersion != null)
								mTaskGetVersion.cancel(true);
						}
					});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			// The dialog is dismissed before the result is examined, so every outcome, including
			// an exception, clears it.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			// Any exception, including a null result or a missing key, lands in the catch, which
			// toasts resultCode; that is still null if the failure came before Result was read.
			try {
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode)
						|| TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else {
					// Any non-empty Result other than the three handled values falls through with
					// no message.
					if (TextUtils.equals(resultCode, "OK")) {
						JSONObject msg = result.getJSONObject("Msg");
						String newVersionName = msg.getString("VersionNo");
						String intro = msg.getString("Introductions");
						// The value is discarded, but getString still throws if DownloadHttp is
						// absent, which sends the response to the catch; the download uses the
						// fixed URL on the next line.
						msg.getString("DownloadHttp");
						String downloadURL = "http://203.0.113.10:8880/app/beauty.apk";
						String fileSize = msg.getString("FileSize");

						String versionName = Utils.getPackageInfo(activity).versionName;
						
						// Any difference in version name counts as an update, not only a higher
						// one; equal names show a toast saying the app is current.
						if(!TextUtils.equals(versionName, newVersionName)){
							showDialogUpgrade(newVersionName, intro, fileSize, downloadURL);
						}
						else{
							Utils.toast(activity, "已是最新版", Toast.LENGTH_LONG);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Builds the upgrade dialog with two panes. layout_1 shows the version, size and notes with
	 * the accept and cancel buttons, and layout_2 shows the download progress with its own cancel
	 * button. Accepting switches to layout_2; failure or cancel switches back.
	 */
	@SuppressLint("NewApi")
	private void showDialogUpgrade(String newVersionName, String intro, String fileSize, final String downloadURL) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_upgrade, null);
		final LinearLayout layout1 = (LinearLayout) layout.findViewById(R.id.layout_1);
		final LinearLayout layout2 = (LinearLayout) layout.findViewById(R.id.layout_2);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvNewVersionName = (TextView) layout.findViewById(R.id.tv_version_name);
		tvNewVersionName.setText(newVersionName);
		TextView tvFileSize =  (TextView) layout.findViewById(R.id.tv_file_size);
		tvFileSize.setText(fileSize);
		TextView tvQuestion =  (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(intro);
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开始下载
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				
				
				// The download runs on its own thread, writing driver.apk to the app's external
				// files directory after exiting any earlier downloader.
				new Thread() {
					public void run() {
						final File dir = activity.getApplicationContext().getExternalFilesDir(null);
						if(loader != null){
							loader.exit();
							loader = null;
						}
						loader = new FileDownloader(activity, downloadURL, dir, "driver.apk", 1);
						loader.download(new DownloadProgressListener() {
							@Override
							public void onDownloadSize(long size) {
								log("onDownloadSize(" + size + ")");
								int fileSize = loader.getFileSize();
								log("fileSize:" + fileSize);
								// size is a long, so the percent is computed in long arithmetic
								// before the cast; 512000 of 2048000 bytes gives 25.
								int progress = (int) (size * 100 / fileSize);
								// Only an exact match between downloaded size and file size counts
								// as complete, and the dialog is closed before verification and
								// install.
								if (size == fileSize) {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
									
									String apkPath = dir.getAbsolutePath() + File.separator + "driver.apk";
									// The APK is installed only if its package name and signatures
									// match the running app; otherwise the file is deleted and a
									// failure toast is shown.
									if (hasSameSignature(apkPath)) {
										Utils.showInstall(activity, apkPath);
									} else {
										new File(apkPath).delete();
										Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
									}
								}
								
								// A progress message is sent on every callback, including the
								// final one.
								Message msg = mHandler.obtainMessage(WHAT_UPGRADE_PROGRESS);
								msg.arg1 = progress;
								msg.sendToTarget();
							}
							@Override
							public void onDownloadingInterrupted() {
								// Both failure callbacks stop the loader and put the dialog back
								// on its first pane, so the user can try again.
								if(loader != null){
									loader.exit();
								}
								
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								layout1.setVisibility(View.VISIBLE);
								layout2.setVisibility(View.GONE);
							}
							@Override
							public void onDownloadStartError() {
								if(loader != null){
									loader.exit();
								}
								
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								layout1.setVisibility(View.VISIBLE);
								layout2.setVisibility(View.GONE);
							}
						});
					}
				}.start();
			}
		});
		
		progressBarUpgrade =  (ProgressBar) layout.findViewById(R.id.progressBar_upgrade);
		tvUpgradeProgress = (TextView) layout.findViewById(R.id.tv_upgrade_progress);
		
		btnUpgradeCancel = (Button) layout.findViewById(R.id.btn_cancel2);
		btnUpgradeCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//终止下载
				if(loader != null){
					// exit is called only when a loader exists; the panes are reset and the dialog
					// closed either way.
					loader.exit();
				}
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				
				dialog.dismiss();
			}
		});
		
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Compares the downloaded archive with the installed app: the package names must match and the
	 * signature arrays must be equal element by element, in order. An unreadable archive, an
	 * archive with no signatures, or a missing installed package all return false.
	 */
	private boolean hasSameSignature(String apkPath) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			return TextUtils.equals(archive.packageName, installed.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void log(String msg){
		// Logs at debug level, tagged with the class's simple name.
		Log.d(getClass().getSimpleName(), msg);
	}
}
