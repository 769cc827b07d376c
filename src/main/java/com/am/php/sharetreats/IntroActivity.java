/*
 * Shows the intro layout and then finishes with RESULT_OK and a LOAD=OK extra, so the caller knows
 * loading is done. On API 23 and later, if the app cannot draw overlays, it waits 1000 ms and then
 * shows a dialog that cannot be cancelled. That dialog opens the overlay settings screen, and the
 * return from that screen finishes the intro. Otherwise the intro finishes after 5000 ms. Both
 * paths end in resultHandler, and the back key cannot end the intro early.
 */
package com.am.php.sharetreats;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

public class IntroActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult for the settings screen and matched again in
	 * onActivityResult.
	 */
	private final int REQUEST_ALERT_PERMISSION 	= 2000;

	private AlertDialog m_PermissionDialog;
	
	private Context 	m_context;
	
	/**
	 * Built on the main thread when the activity is constructed, so finish() runs on the UI looper
	 * whether the message is sent with a delay or immediately.
	 */
	Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Intent intent = new Intent();
			intent.putExtra("LOAD", "OK");
			// When this activity is embedded in a parent activity, the result is set on the parent
			// so that it reaches the original caller.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				getParent().setResult(Activity.RESULT_OK, intent);
			}
			finish();
        }
	};
	
	/**
	 * Showing the dialog through a delayed message lets the intro layout appear for 1000 ms first.
	 */
	Handler permissionHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			showMovePermisionSettingDialog(R.string.info_alert_permission_title, R.string.info_alert_permission_msg, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, REQUEST_ALERT_PERMISSION);
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro);
		m_context = this;
		
		initialize();
	}
	
	
	private void initialize() {

		// Without the overlay permission the settings dialog comes first and onActivityResult
		// closes the intro; otherwise it stays up for 5000 ms, then resultHandler closes it.
		if (!checkAlertPermission())
			resultHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back skips super.onKeyDown, so the default back handling never starts and the intro
			// stays until one of the handlers finishes it.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true when the permission dialog has been scheduled, which tells initialize not to
	 * start its own 5000 ms timer.
	 */
	private boolean checkAlertPermission() 
	{
	    boolean ret = false;
	    //If the draw over permission is not available open the settings screen
	    //to grant the permission.
	    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(m_context)) {
	    	permissionHandler.sendEmptyMessageDelayed(0, 1000);
	        ret = true;
	    }
	    return ret;
	}
	
	private void showMovePermisionSettingDialog(int titleResID, int msgResID, final String strAction, final int nCode )
	{
		// Not cancellable, so the only way out is the button that opens the settings action passed
		// in as strAction.
		m_PermissionDialog = new AlertDialog.Builder(IntroActivity.this, R.style.MyDialogAlert)
				.setTitle(getString(titleResID ))
				.setMessage(getString(msgResID ))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										m_PermissionDialog.dismiss();
										Intent intent = new Intent(strAction );
										startActivityForResult(intent, nCode );
									}
				})
				.show();
	}
	
	
	/**
	 * The result code is ignored: the intro finishes on return from the settings screen whether or
	 * not permission was granted.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( requestCode )
		{
			case REQUEST_ALERT_PERMISSION:
				resultHandler.sendEmptyMessage(0);
		}
	}
}
