/*
 * Guards entry to the main screen with a four-button tap pattern while checking in the background
 * whether the published version differs from the installed one. onCreate wires the buttons and
 * goes fullscreen. It starts the update task only when a network is connected, then asks for
 * device administrator rights for MyAdmin, and refusing them closes the screen. Taps build
 * patternString until all four buttons have been pressed, and then it is compared with the saved
 * pattern. A differing version calls back through updatecheckDone to show a non-cancelable dialog
 * pointing to the store.
 */
package com.drabevia.bedtimenow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UnlockActivity extends Activity implements View.OnClickListener,
		updatecheckDone {
	private Button left, right, leftBottom, rightBottom;
	/**
	 * Digits per button: left 1, right 2, right-bottom 3, left-bottom 4, each followed by a comma.
	 */
	private String patternString = "";
	private boolean isKitkatEnabled;
	/**
	 * Record which buttons have been tapped since the last check, and all four must be true before
	 * a comparison happens.
	 */
	private boolean isLeft, isRight, isLeftBottom, isRightBottom;
	private AlertDialog.Builder alertDialog = null;
	private ProgressDialog mProgressDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lockscreen);

		right = findViewById(R.id.right);
		right.setOnClickListener(this);
		left = findViewById(R.id.left);
		left.setOnClickListener(this);
		rightBottom = findViewById(R.id.rightbottom);
		rightBottom.setOnClickListener(this);
		leftBottom = findViewById(R.id.leftbottom);
		leftBottom.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Please wait");
		mProgressDialog.setMessage("Updating....");

		// Older releases hide the status bar through a window flag, while newer ones use the
		// system UI visibility flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {

			final View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isKitkatEnabled = true;
		} else {
			isKitkatEnabled = false;
		}

		createDialog();
		if (checkConnectivity(UnlockActivity.this)) {
			updateCheckAsync upAsync = new updateCheckAsync();
			upAsync.mUpdateCheckDone = this;
			upAsync.execute();
		}

		Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
				new ComponentName(this, MyAdmin.class));
		// Request code 100 is matched in onActivityResult.
		startActivityForResult(adminIntent, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	// Fetches the published version and reports whether it differs from the installed one
	private boolean updateCheck(UnlockActivity mUpdateCheckDone) {

		boolean updateNeeded = false;
		URL url = null;
		try {
			url = new URL(AppPreferences.getInstance().getUpdateUrl());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		URLConnection conn = null;
		try {
			conn = url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		BufferedReader reader = null;
		if (conn != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		StringBuilder builder = new StringBuilder();
		String aux = "";
		if (reader != null) {
			try {
				while ((aux = reader.readLine()) != null) {
					builder.append(aux);
				}
				reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Lines are joined without separators, so a one-line version file yields just that value.
		final String text = builder.toString();
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		String version = pInfo.versionName;
		if (text.length() > 0) {
			try {
				// Compared as floats, so any difference, older or newer, counts. For example,
				// "1.2" against an installed "1.1" sets true, while "1.10" against "1.1" parses
				// equal and leaves false. Empty or non-numeric text leaves false.
				if (Float.parseFloat(text.trim()) != Float.parseFloat(version)) {
					updateNeeded = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return updateNeeded;

	}

	@Override
	public void onClick(View v) {
		// Repeat taps still append. Tapping left, left, right, right-bottom, left-bottom builds
		// "1,1,2,3,4," and triggers the check only on the fifth tap.
		switch (v.getId()) {
		case R.id.left:
			isLeft = true;
			patternString = patternString + "1,";

			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
				break;
			}
			break;
		case R.id.right:
			isRight = true;
			patternString = patternString + "2,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
				break;
			}
			break;
		case R.id.leftbottom:
			isLeftBottom = true;
			patternString = patternString + "4,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
				break;
			}
			break;
		case R.id.rightbottom:
			isRightBottom = true;
			patternString = patternString + "3,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
				break;
			}

			break;
		}

	}

	/**
	 * On a match it opens MainActivity and finishes. Either way it resets the string and flags so
	 * the next attempt starts empty.
	 */
	private void checkPattern() {
		System.out.println("Pattern set");
		
		if (patternString.equals(AppPreferences.getInstance()
				.getPattern())) {
			startActivity(new Intent(UnlockActivity.this, MainActivity.class));
			finish();
		} else {
			Toast.makeText(UnlockActivity.this,
					"Pattern mismatch , try again", Toast.LENGTH_SHORT).show();
		}
		patternString = "";
		isLeft = isRight = isLeftBottom = isRightBottom = false;
	}

	/**
	 * Built once in onCreate and shown only when the update task reports a difference. If no app
	 * handles the market link, the exception is swallowed and this screen stays open.
	 */
	private void createDialog() {
		alertDialog = new AlertDialog.Builder(UnlockActivity.this);

		alertDialog.setTitle("Update Message...");

		alertDialog.setMessage("You need to update your app");

		alertDialog.setIcon(R.drawable.icon);

		alertDialog
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						try {

							Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ "com.drabevia.bedtimenow"));
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						} catch (ActivityNotFoundException e) {
						}

					}
				});

		// Back and outside touches will not dismiss it, so Ok is the only way out.
		alertDialog.setCancelable(false);
	}

	private void showDialog() {
		if (alertDialog != null)
			alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// Any result other than granted, including cancelling, closes the unlock screen.
			if (resultCode == RESULT_OK) {
				Toast.makeText(UnlockActivity.this, "Unlock your app to enter",
						Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports true only when an active network says it is connected, and any exception gives
	 * false.
	 */
	private boolean checkConnectivity(Context context) {

		boolean isConnected = false;
		try {

			ConnectivityManager connService = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo network = connService.getActiveNetworkInfo();
			if (network != null) {
				network.getState();

				if (network.isConnected()) {
					isConnected = true;
				}

			} else {
				isConnected = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isConnected;
	}

	/**
	 * The caller must set mUpdateCheckDone before execute, or doInBackground skips the check and
	 * nothing is reported.
	 */
	class updateCheckAsync extends AsyncTask<Void, Void, Void> {

		boolean updateNeeded = false;
		public UnlockActivity mUpdateCheckDone;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null)
				mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (mUpdateCheckDone != null)
				updateNeeded = updateCheck(mUpdateCheckDone);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			if (updateNeeded && mUpdateCheckDone != null) {
				// Runs on the main thread, so the callback can show the dialog directly.
				mUpdateCheckDone.updateCheckdone();

			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void updateCheckdone() {
		// Setting the flag sends the next launch through the splash screen to FirstTimeLaunch.
		AppPreferences.getInstance().setFirstTimeLaunch(true);
		showDialog();

	}
}
