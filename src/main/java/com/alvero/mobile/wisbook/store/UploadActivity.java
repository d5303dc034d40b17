/*
 * Lets a signed-in user choose how a local book is shared and which language it is in, then hands
 * the upload to the app's DownloadManager and opens RemoteActivity to follow it. The display name
 * comes from the bookID extra. Two groups of three radio buttons are kept mutually exclusive by
 * their listeners, and the language group starts from MyApp.CHARSET. When the upload button is
 * pressed, the checked buttons are turned into task parameters; the notification id returned by
 * startUpload is used for the status bar and passed on to RemoteActivity.
 */
package com.alvero.mobile.wisbook.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;

import java.util.HashMap;

public class UploadActivity extends BaseActivity
{
	String _bookID		= null;
	String _bookName	= null;

	/** Called when activity first time created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.upload);
		_act = "upload";
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		((TextView)findViewById(R.id.title)).setText(R.string.act_upload);
		
		Intent it = getIntent();
		_bookID = it.getStringExtra("bookID");
		// An id starting with "D" keeps the text after the first "/B", so "Dx/Bname" gives "name";
		// any other id drops its first character. If a "D" id has no "/B", indexOf gives -1 and
		// the name also starts at index 1.
		if (_bookID.startsWith("D"))
			_bookName = _bookID.substring(_bookID.indexOf("/B") + 2);
		else
			_bookName = _bookID.substring(1);
		
		TextView tvBook = (TextView)findViewById(R.id.txtBookname);
		tvBook.setText(_bookName);
		
		final RadioButton radioUnShare = (RadioButton)findViewById(R.id.radioUnShare);
		final RadioButton radioShare = (RadioButton)findViewById(R.id.radioShare);
		final RadioButton radioCorrect = (RadioButton)findViewById(R.id.radioCorrect);
		// Checking one button unchecks the other two in its group. The resulting unchecked events
		// reach listeners that ignore isChecked false, so the calls do not loop.
		radioUnShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioShare.setChecked(!isChecked);
					radioCorrect.setChecked(!isChecked);
				}
			}
		});
		radioShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioUnShare.setChecked(!isChecked);
					radioCorrect.setChecked(!isChecked);
				}
			}
		});
		radioCorrect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioShare.setChecked(!isChecked);
					radioUnShare.setChecked(!isChecked);
				}
			}
		});
		final RadioButton radioCN = (RadioButton)findViewById(R.id.radioCN);
		final RadioButton radioTW = (RadioButton)findViewById(R.id.radioTW);
		final RadioButton radioEN = (RadioButton)findViewById(R.id.radioEN);
		radioCN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioTW.setChecked(false);
					radioEN.setChecked(false);
				}
			}
		});
		radioTW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioCN.setChecked(false);
					radioEN.setChecked(false);
				}
			}
		});
		radioEN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					radioCN.setChecked(false);
					radioTW.setChecked(false);
				}
			}
		});

		// The default language follows the app charset; anything other than GBK or BIG5 selects
		// English.
		if (MyApp.CHARSET.equals("GBK"))
			radioCN.setChecked(true);
		else if (MyApp.CHARSET.equals("BIG5"))
			radioTW.setChecked(true);
		else
			radioEN.setChecked(true);

		Button btnUpload = (Button)findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				MyApp appCtx = (MyApp)getApplicationContext();
				// With no u_id, DIALOG_LOGIN is shown and nothing is uploaded.
				if (appCtx.u_id == null)
				{
					showDialog(DIALOG_LOGIN);
				}
				else
				{
					// The language maps to CN, TW or en. Shared and correction modes both send
					// isPublic "T", but only correction mode sets isCorrect, to a resource suffix;
					// otherwise isCorrect stays null in the map.
					String enc = null, isPublic = null, isCorrect = null;
					if (radioCN.isChecked())
						enc = "CN";
					else if (radioTW.isChecked())
						enc = "TW";
					else
						enc = "en";
					if (radioShare.isChecked())
						isPublic = "T";
					else if (radioCorrect.isChecked()) {
						isPublic = "T";
						isCorrect = _res.getString(R.string.suffix_correct);
					}
					else isPublic = "F";
					HashMap<String, String> taskParams = new HashMap<String, String>();
					taskParams.put("isPublic", isPublic);
					taskParams.put("enc", enc);
					taskParams.put("isCorrect", isCorrect);
					
				    DownloadManager dlManager = appCtx.getDownloadManager();
					// The returned id names this upload's status-bar notification, and
					// RemoteActivity receives it as notifyID together with the upload task type.
					int notifyID = dlManager.startUpload(_bookID, _bookName, taskParams);
					dlManager.showProgressInStatusBar(notifyID, _bookName, DownloadManager.TASK_UPLOAD);
	
					Intent it = new Intent(appCtx, RemoteActivity.class);
					it.putExtra("notifyID", notifyID);
					it.putExtra("taskID", DownloadManager.TASK_UPLOAD);
					startActivity(it);
				}
			}});
		
		TextView tvTip = (TextView)findViewById(R.id.txtTip);
		// The tip text takes the web host twice, once for each placeholder in the string.
		tvTip.setText(_res.getString(R.string.tip_upload, MyApp.web_host, MyApp.web_host));
	}
}
