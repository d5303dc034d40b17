/*
 * Shows a progress dialog for one download or upload task, named by the notifyID and taskID intent
 * extras, and maps its buttons onto actions of the app's download manager. If the manager's stored
 * result for the task is "_credits_not_enough_", the task is cancelled and an error dialog is
 * shown instead. The download manager fills the dialog through showProgressInDialog. The texts of
 * the neutral and negative buttons and the negative button's hint act as state: the click and
 * dismiss handlers compare them with string resources to choose between cancel, retry, hide and
 * going to the book room.
 */
package com.alvero.mobile.wisbook.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppActivity;
import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.MyTabActivity;
import com.alvero.mobile.wisbook.R;

public class RemoteActivity extends AppActivity {
	protected static final int DIALOG_DOWNLOAD = 12;
	private Resources _res = null;
	private int _taskID = 0;
	private int _notifyID = 0;
	/**
	 * Set when the neutral button reading go-to-room is clicked; the dismiss listener then opens
	 * MyTabActivity and clears it.
	 */
	private boolean _temp_gotoroom = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		_res = getResources();
		_temp_gotoroom = false;
		
		Intent it = getIntent();
		_notifyID = it.getIntExtra("notifyID", 0);
		_taskID = it.getIntExtra("taskID", 0);
		MyApp appCtx = (MyApp)getApplicationContext();
		String result = appCtx.getDownloadManager().getDownloadResult(_notifyID);
		if (result != null && result.equals("_credits_not_enough_")) {
			appCtx.getDownloadManager().cancelDownload(_notifyID);
			AppUtils.showErrorDialog(this, "_credits_not_enough_", true);
		} else
			showDialog(DIALOG_DOWNLOAD);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DOWNLOAD: {
				MyApp appCtx = (MyApp)getApplicationContext();
				// Runs before each showing, binding the dialog's progress display to this task.
				appCtx.getDownloadManager().showProgressInDialog(_notifyID, dialog);
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD: {
			String title = null;
			if (_taskID == DownloadManager.TASK_UPLOAD)
				title = _res.getString(R.string.menu_upload);
			else
				title = _res.getString(R.string.download);
			LayoutInflater layout = LayoutInflater.from(this);
			View vRoot = layout.inflate(R.layout.download, null);
			TextView tv = (TextView)vRoot.findViewById(R.id.lblMessage);
			// Messages may need several lines, so the label is allowed to wrap.
			tv.setSingleLine(false);
			dialog = new AlertDialog.Builder(RemoteActivity.this)
							.setTitle(title)
							.setView(vRoot)
							.setNeutralButton(_res.getString(R.string.btn_cancel), null) 
							.setNegativeButton(_res.getString(R.string.btn_hide), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//do nothing, wait for OnDismiss
								} 
							})
							.create();
			// Buttons exist only once the dialog is shown. Replacing the neutral button's listener
			// here stops the automatic dismiss, so retry can keep the dialog open.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					final Button btn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
					final DialogInterface tmp_dialog = dialog; 
					btn.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	MyApp appCtx = (MyApp)getApplicationContext();
				        	// Retry restores the cancel and hide labels and restarts the task
				        	// without closing the dialog.
				        	if (btn.getText().equals(_res.getString(R.string.btn_retry))) {
				        		Button btnCancel = ((AlertDialog)tmp_dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
				        		btnCancel.setText(_res.getString(R.string.btn_cancel));
				        		Button btnHide = ((AlertDialog)tmp_dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
				        		btnHide.setText(_res.getString(R.string.btn_hide));
				        		appCtx.getDownloadManager().retryDownload(_notifyID);
				        	} else {
					        	if (btn.getText().equals(_res.getString(R.string.btn_gotoroom))) {
					        		_temp_gotoroom = true;
					        		appCtx.tmp_bookroom_showing = true;
					        		if (_taskID != DownloadManager.TASK_UPLOAD)
					        			appCtx.tmp_bookroom_changed = true;
					        	} else {
					        		// Any other neutral text, normally cancel, drops the task
					        		// before the dialog closes.
					        		appCtx.getDownloadManager().cancelDownload(_notifyID);
					        	}
				        		
				        		tmp_dialog.dismiss();
				        	}
				        }
				    });
				}
			});
			
			ProgressBar pb = (ProgressBar)vRoot.findViewById(R.id.progressBar);
			// Progress is shown in percent, 0 to 100.
			pb.setMax(100);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MyApp appCtx = (MyApp)getApplicationContext();
					Button btnHide = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
					String hint = (String)btnHide.getHint();
					// A "credits" hint cancels the task and shows the credits error instead of
					// finishing; the hint is cleared so it acts only once.
					if (hint != null && hint.equals("credits")) {
						appCtx.getDownloadManager().cancelDownload(_notifyID);
						AppUtils.showErrorDialog(RemoteActivity.this, "_credits_not_enough_", true);
			        	btnHide.setHint(null);
					} else {
						// A close label means the task is over, so it is cancelled; otherwise it
						// keeps running hidden.
						if (btnHide.getText().equals(_res.getString(R.string.btn_close)))
							appCtx.getDownloadManager().cancelDownload(_notifyID);
						else
							appCtx.getDownloadManager().hideDownload(_notifyID);
						Button btnCancel = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
						// Without a go-to-room click, a finished download still marks the book
						// room as changed.
						if (btnCancel.getText().equals(_res.getString(R.string.btn_gotoroom))) {
			        		if (_temp_gotoroom) {
			        			_temp_gotoroom = false;
			        			Intent it = new Intent(RemoteActivity.this, MyTabActivity.class);
			        			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        			startActivity(it);
			        		} else if (_taskID != DownloadManager.TASK_UPLOAD)
			        			appCtx.tmp_bookroom_changed = true;
			        	}
			        	// Closing the dialog ends this activity.
			        	finish();
					}
				}
			});
		} 
		break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
