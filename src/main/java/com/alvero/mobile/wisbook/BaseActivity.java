/*
 * Shared base for activities with login, profile and note-upload flows against
 * /wisbook/delivery_m.jsp. onCreateDialog builds the dialogs once, and onPrepareDialog refills
 * them from shared preferences and MyApp fields each time they show. Three AsyncTasks post form
 * pairs through MyHttpClient, read the reply's result attribute and copy account data into the
 * MyApp context. A successful LoginTask may then start a SaveNotesTask for cached notes. The
 * activity and every task share one static progress dialog, which onPause dismisses.
 */
package com.alvero.mobile.wisbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.mobile.wisbook.comm.NotebookActivity;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

abstract public class BaseActivity extends AppActivity {
	protected final static int DIALOG_LOGIN = 1;
	protected final static int DIALOG_PROFILE = 2;
	
	/**
	 * Static, so all subclasses and all three tasks share one reference; each new progress dialog
	 * overwrites it, and the latest one is the one later dismissed.
	 */
	protected static ProgressDialog _progressDialog = null;
	/**
	 * Holds the task started by the login dialog's OK button.
	 */
	protected static LoginTask _loginTask = null;
	
	protected Resources _res = null;
	protected String _act = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_res = getResources();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismissing on pause keeps the shared dialog from staying attached to a window that is
		// going away.
		if(_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
	}
	
	public void showLoginDialog() {
		showDialog(DIALOG_LOGIN);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_LOGIN:
			prepareLoginDialog(dialog, this);
			break;
			
		case DIALOG_PROFILE:
			MyApp ctx = (MyApp)getApplicationContext();
			// The last argument turns u_spent into a one-decimal figure through integer division
			// first: u_spent 125 gives 125 / 6 = 20, then 20.0 / 10 = 2.0.
			String info = _res.getString(R.string.info_profile, ctx.u_credits, 
					ctx.u_consume, ctx.u_updateTime, ctx.u_createTime, (ctx.u_spent / 6 * 1.0) / 10);
			dialog.setTitle(ctx.u_id);
			TextView tvInfo = (TextView)dialog.findViewById(R.id.lblInfo);
			tvInfo.setText(info);
			
			// Auto-login is stored as the string "true" or "false"; an absent or empty value
			// leaves the checkbox as the layout set it.
			String value = MyApp.getSharedPreferences().getString("autologin", null);
			if(value != null && value.length() > 0){
				CheckBox chkAuto = (CheckBox)dialog.findViewById(R.id.chkAuto);
				chkAuto.setChecked(Boolean.parseBoolean(value));
			}
			break;
		}
	}
	
	/**
	 * Fills the login form from saved preferences and wires the register and find-password labels
	 * to open pages on MyApp.web_host in a browser.
	 */
	public static void prepareLoginDialog(Dialog dialog, final Activity act) {
		SharedPreferences pref = MyApp.getSharedPreferences();
		String value = pref.getString("userid", null);
		if(value != null && value.length() > 0){
			EditText txtUserID = (EditText)dialog.findViewById(R.id.txtUserID);
			txtUserID.setText(value);
		}
		
		value = pref.getString("pwd", null);
		if(value != null && value.length() > 0){
			EditText txtPasswd = (EditText)dialog.findViewById(R.id.txtPasswd);
			// The password is kept in preferences in its mixed form, so it is unmixed before
			// display.
			txtPasswd.setText(AppUtils.unmixInfo(value));
		}
		
		value = pref.getString("autologin", null);
		if(value != null && value.length() > 0){
			CheckBox chkAuto = (CheckBox)dialog.findViewById(R.id.chkAuto);
			chkAuto.setChecked(Boolean.parseBoolean(value));
		}
		
		TextView tvRegister = (TextView)dialog.findViewById(R.id.lblRegsiter);
		tvRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://" + MyApp.web_host + "/register.jsp";
				AppUtils.launchBrowser(url, act);
			}
		});
		
		TextView tvFindPwd = (TextView)dialog.findViewById(R.id.lblFindpwd);
		tvFindPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://" + MyApp.web_host + "/findpwd.jsp";
				AppUtils.launchBrowser(url, act);
			}
		});
	}
	
	/**
	 * Builds the login dialog; only the OK button does work, and Cancel just closes it.
	 */
	public static Dialog creatLoginDialog(final Activity act, final Resources res) {
		final View vRoot = LayoutInflater.from(act).inflate(R.layout.login, null);
		Dialog dialog = new AlertDialog.Builder(act)
			.setTitle(res.getString(R.string.login))
			.setView(vRoot)
			.setPositiveButton(res.getString(R.string.btn_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText txtUserID = (EditText)vRoot.findViewById(R.id.txtUserID);
					String userID = txtUserID.getText().toString().trim();
					
					// An empty user ID acts as a logout of the saved account: it clears the stored
					// ID and password and turns auto-login off.
					if(userID.length() == 0) {
						SharedPreferences pref = MyApp.getSharedPreferences();
						SharedPreferences.Editor ed = pref.edit();
						ed.putString("userid", "");
						ed.putString("pwd", "");
						ed.putString("autologin", "false");
						ed.commit();
					} else {
						EditText txtPasswd = (EditText)vRoot.findViewById(R.id.txtPasswd);
						String pwd = txtPasswd.getText().toString().trim();
						
						// With a user ID but an empty password, nothing runs and the dialog simply
						// closes.
						if(pwd.length() != 0) {
							CheckBox chkAuto = (CheckBox)vRoot.findViewById(R.id.chkAuto);
							_loginTask = new LoginTask(act);
							// setAutorun(false) must come before execute: it shows the progress
							// dialog on this thread and makes the task save the credentials and
							// report errors in a dialog.
							_loginTask.setAutorun(false);
							// Task parameters are, in order, user ID, mixed password and the
							// auto-login flag as a string.
							_loginTask.execute(new String[]{userID, 
									AppUtils.mixInfo(pwd), String.valueOf(chkAuto.isChecked())});
						}
					}
				}
			})
			.setNeutralButton(res.getString(R.string.btn_cancel), null).create();
		// Keeps the keyboard hidden when the dialog first appears.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}
	
	/**
	 * Any exception while building a dialog is logged, and null is returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try{
			LayoutInflater layout = LayoutInflater.from(this);
			Dialog dialog = null;
			
			switch(id) {
			case DIALOG_LOGIN: {
				dialog = creatLoginDialog(this, _res);
				}
				break;
				
			case DIALOG_PROFILE: {
				String btnBuy = null;
				if("4.7".indexOf("VIP") > 0)
					btnBuy = _res.getString(R.string.btn_rule);
				else
					btnBuy = _res.getString(R.string.btn_buy);
				
				final View vProfile = layout.inflate(R.layout.profile, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(_res.getString(R.string.act_profile))
					.setView(vProfile)
					.setPositiveButton(_res.getString(R.string.menu_refresh), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Refresh reloads credits and messages and, on success, shows this
							// dialog again with the new figures.
							ProfileTask pt = new ProfileTask(BaseActivity.this);
							pt.execute((String[])null);
						}
					}).setNeutralButton(btnBuy, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if("4.7".indexOf("VIP") > 0) {
								String url = "http://" + MyApp.web_host + "/topic-9640.html";
								AppUtils.launchMyBrowser(url, BaseActivity.this);
							} else
								AppUtils.showPayDialog(BaseActivity.this, false);
						}
					}).setNegativeButton(_res.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							CheckBox chkAuto = (CheckBox)vProfile.findViewById(R.id.chkAuto);
							SharedPreferences pref = MyApp.getSharedPreferences();
							SharedPreferences.Editor ed = pref.edit();
							ed.putString("autologin", String.valueOf(chkAuto.isChecked()));
							ed.commit();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Button btn = ((AlertDialog)dialog).getButton(Dialog.BUTTON_NEGATIVE);
							if(btn != null)
								btn.performClick();
						}
					}).create();
				}
				break;
			}
			return dialog;
		}
		catch (Exception error) {
			AppUtils.log(error.toString());
		}
		
		return null;
	}
	
	/**
	 * Fetches the current credit and message counts for the logged-in user, then opens the profile
	 * dialog.
	 */
	protected static class ProfileTask extends AsyncTask<String, Integer, String> {
		private Activity act = null;
		private Resources _res = null;
		
		public ProfileTask(Activity act) {
			this.act = act;
			_res = act.getResources();
		}
		
		@Override
		protected void onPreExecute() {
			DialogInterface.OnCancelListener cancelListener 
								= new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling makes AsyncTask skip onPostExecute, so the profile dialog is not
					// shown.
					ProfileTask.this.cancel(true);
				}
			};
			_progressDialog = ProgressDialog.show(act, null, 
					_res.getString(R.string.info_receiving) + "...", 
					true, true, cancelListener);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				String url = "/wisbook/delivery_m.jsp";
				// add post params
				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("act", "_pro"));
		        
		        MyHttpClient httpClient = MyHttpClient.getInstance();
				Element root = httpClient.post(url, nameValuePairs, _res);
				
				if(root != null) {
					result = root.getAttribute("result");
					
					if(!result.equals("OK")) {
						// A non-OK code is replaced by readable text from getMemberErrorInfo.
						result = AppUtils.getMemberErrorInfo(result, root);
					} else {
						Element elBookInfo = XMLUtils.getSubElement(root, "wsbinfo");
						MyApp ctx = (MyApp)act.getApplicationContext();
						// A missing or non-numeric attribute throws; the catch below returns the
						// exception message, which is shown as an error.
						ctx.u_credits = Integer.parseInt(elBookInfo.getAttribute("credits"));
						ctx.u_sms = Integer.parseInt(elBookInfo.getAttribute("sms"));
					}
				}
			} catch(Exception e) {
				result = e.getMessage();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			_progressDialog.dismiss();
			// A null result means no XML reply came back; the progress dialog closes and nothing
			// else is shown.
			if(result != null) {
				if(!result.equals("OK"))
					AppUtils.showErrorDialog(act, result);
				else
					act.showDialog(DIALOG_PROFILE);
			}
		}
	}
	
	/**
	 * Uploads note text to the server and, on success, appends it to the local notebook file and
	 * deletes the cached notes.txt.
	 */
	public static class SaveNotesTask extends AsyncTask<String, Integer, String> {
		private Activity act = null;
		private Element response = null;
		
		public SaveNotesTask(Activity act) {
			this.act = act;
		}
		
		@Override
		protected void onPreExecute() {
			// A progress dialog appears only for NotebookActivity; otherwise the shared reference
			// is cleared so onPostExecute skips the dismiss.
			if(act instanceof NotebookActivity) {
				DialogInterface.OnCancelListener cancelListener 
									= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SaveNotesTask.this.cancel(true);
					}
				};
				_progressDialog = ProgressDialog.show(act, null, 
						act.getResources().getString(R.string.info_notesaving) + "...", 
						true, true, cancelListener);
			} else
				_progressDialog = null;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				String content = params[0];
				// Empty content sends nothing and returns null, so onPostExecute does nothing.
				if(content.length() > 0) {
					// wrap the notes in full-width space lines
					if(!content.startsWith("　\n"))
						content = "　\n" + content;
					if(!content.endsWith("\n　"))
						content = content + "\n　";
					
					String url = "/wisbook/delivery_m.jsp";
					// add post params
					ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			        nameValuePairs.add(new BasicNameValuePair("act", "_napp"));
			        nameValuePairs.add(new BasicNameValuePair("dat", content));
			        
			        MyHttpClient httpClient = MyHttpClient.getInstance();
					response = httpClient.post(url, nameValuePairs, act.getResources());
					
					if(response != null) {
						result = response.getAttribute("result");
						
						if(!result.equals("OK")) {
							result = AppUtils.getMemberErrorInfo(result, response);
							// Clearing the response on failure leaves no reply for a failed save.
							response = null;
						} else {
							MyApp ctx = (MyApp)act.getApplicationContext();
							ctx.setPreference("note_stamp", AppUtils.getCurrentTimeStr());
							
							String filename = AppUtils.getSdcardPath() + "/wisbook/notebook.txt";
							File dest = new File(filename);
							// Text is appended after the existing notebook content; a new file
							// gets the trimmed text followed by a newline and a space.
							if(dest.exists()) {
								String org_content = AppUtils.getUTF8StringFromFile(dest);
								content = org_content + content;
							} else
								content = content.trim() + "\n ";
							AppUtils.writeUTF8StringToFile(content, dest);
							
							filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
							// Deleting the cached notes.txt after a successful upload stops
							// LoginTask from sending the same notes again.
							File oldfile = new File(filename);
							try{
								oldfile.delete();
							}catch(Exception e){}
						}
					}
				}
				
			} catch(Exception e) {
				result = e.getMessage();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(_progressDialog != null && _progressDialog.isShowing()) 
				_progressDialog.dismiss();
			
			// Outside NotebookActivity, success is silent and errors only reach the log.
			if(result != null) {
				if(result.equals("OK")) {
					if(act != null && act instanceof NotebookActivity)
						((NotebookActivity)act).showSavedInfo();
				} else {
					AppUtils.log("Save notebook error:" + result);
					if(act != null && act instanceof NotebookActivity)
						AppUtils.showErrorDialog(act, result);
				}
			}
		}
	}
	
	/**
	 * Logs in, copies the account data into MyApp, and merges server bookmarks and recents into
	 * the local lists when the server copy is newer.
	 */
	protected static class LoginTask extends AsyncTask<String, Integer, String> {
		/**
		 * Defaults to a background login: no progress dialog, credentials not re-saved, and
		 * failures only logged.
		 */
		private boolean isAutorun = true;
		private boolean isBookmarkChanged = false;
		private Activity act = null;
		private Resources res = null;
		
		public LoginTask(Activity act) {
			this.act = act;
			res = act.getResources();
		}
		
		
		/**
		 * Must run on the UI thread before execute, since turning autorun off shows a progress
		 * dialog at once.
		 */
		public void setAutorun(boolean isAutorun) {
			this.isAutorun = isAutorun;
			if(!isAutorun) {
				DialogInterface.OnCancelListener cancelListener 
									= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						LoginTask.this.cancel(true);
					}
				};
				_progressDialog = ProgressDialog.show(act, null, 
						res.getString(R.string.info_logining) + "...", 
						true, true, cancelListener);
			}
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			try {
				String userID = params[0];
				String passwd = params[1];
				// params[1] arrives mixed; it is unmixed and then digested before being posted.
				passwd = AppUtils.digestData(AppUtils.unmixInfo(passwd));
				String url = "/wisbook/delivery_m.jsp";
				// add post params
				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("act", "lgn"));
		        nameValuePairs.add(new BasicNameValuePair("userID", userID));
		        nameValuePairs.add(new BasicNameValuePair("pwd", passwd));
		        nameValuePairs.add(new BasicNameValuePair("cookietime", "86400"));
		        
		        MyHttpClient httpClient = MyHttpClient.getInstance();
				Element root = httpClient.post(url, nameValuePairs, res);
				
				if(root != null) {
					result = root.getAttribute("result");
					
					if(!result.equals("OK")) {
						result = XMLUtils.getSubElementText(root, "msg");
						// On failure the message text from the msg element is converted with GBK
						// and becomes the shown result.
						result = AppUtils.toLocaleStr(result, "GBK");
					} else {
						MyApp ctx = (MyApp)act.getApplicationContext();
						// A different user from the current one reloads the bookmarks and marks
						// the list as changed.
						if(!userID.equals(ctx.u_id)) {
							ctx.loadBookmarks();
							isBookmarkChanged = true;
						}
						
						ctx.u_id = userID;
						ctx.u_pwd = passwd;
						
						if("4.7".indexOf("VIP") > 0) {
							String loginID = httpClient.getLoginID();
							if(loginID != null)
								MyApp.loginID = AppUtils.digestData(loginID);
						}
						
						SharedPreferences pref = MyApp.getSharedPreferences();
						SharedPreferences.Editor ed = pref.edit();
						// Only a manual login saves credentials; the password is stored in its
						// mixed form, as prepareLoginDialog expects.
						if(!isAutorun) {
							ed.putString("userid", userID);
							ed.putString("pwd", params[1]);
							ed.putString("autologin", params[2]);
						}
						
						Element elBookinfo = XMLUtils.getSubElement(root, "wsbinfo");
						ctx.u_createTime = elBookinfo.getAttribute("createTime");
						ctx.u_updateTime = elBookinfo.getAttribute("updateTime");
						ctx.u_consume = elBookinfo.getAttribute("consume");
						ctx.u_credits = Integer.parseInt(elBookinfo.getAttribute("credits"));
						ctx.u_spent = Integer.parseInt(elBookinfo.getAttribute("spent"));
						ctx.u_sms = Integer.parseInt(elBookinfo.getAttribute("sms"));
						ctx.u_ltime = Long.parseLong(elBookinfo.getAttribute("ltime"));
						ctx.u_style = elBookinfo.getAttribute("style");
						// Accounts with more than 500 credits get the current time as ad_ltime,
						// others 0; the value is saved in both login modes.
						if(ctx.u_credits > 500)
							ctx.ad_ltime = System.currentTimeMillis();
						else
							ctx.ad_ltime = 0;
						ed.putLong("ad_ltime", ctx.ad_ltime);
						ed.commit();
						
						// A missing stamp on either side counts as 0; local 100 and server 250
						// merge the server lists, while equal values or a newer local value skip
						// the merge.
						String stamp = AppUtils.getParamValue(ctx.u_style, "ltime");
						if(stamp == null || stamp.length() == 0)
							stamp = "0";
						String local_ltime = ctx.getPreference("ltime");
						if(local_ltime == null || local_ltime.length() == 0)
							local_ltime = "0";
						// merge server-side bookmarks only if they are newer than the local ones
						if(Long.parseLong(local_ltime) < Long.parseLong(stamp)) {
							String value = XMLUtils.getSubElementText(root, "bookmarks");
							if(value.length() > 0) {
								ArrayList<String> bookmarks = new ArrayList<String>();
								AppUtils.split(value, "||", bookmarks);
								if(mergeItems(bookmarks, ctx.bookmarks))
									isBookmarkChanged = true;
							}
							
							value = XMLUtils.getSubElementText(root, "recents");
							if(value.length() > 0) {
								ArrayList<String> recents = new ArrayList<String>();
								AppUtils.split(value, "||", recents);
								if(mergeItems(recents, ctx.recents))
									isBookmarkChanged = true;
							}
						}
					}
				}
				
			} catch(Exception e) {
				result = e.getMessage();
			}
			return result;
		}
		
		/**
		 * Updates toItems in place from fromItems, matching entries by the second "__" field, and
		 * returns whether anything changed; matched items are taken out of fromItems.
		 */
		private boolean mergeItems(List<String> fromItems, List<String> toItems) {
			int count = toItems.size();
			boolean isChanged = false;
			// Walking backward keeps the indexes still to be visited valid while entries are
			// removed.
			for(int i = count - 1; i >= 0; i--) {
				String[] toBookmark = toItems.get(i).split("__");
				// Entries whose first field starts with "lc" are left untouched and never matched.
				if(toBookmark[0].startsWith("lc")) continue;
				
				boolean isFound = false;
				for(int j = 0; j < fromItems.size(); j++) {
					String[] fromBookmark = fromItems.get(j).split("__");
					if(!toBookmark[1].equals(fromBookmark[1])) continue;
					
					toItems.remove(i);
					// The server entry replaces the local one at the same position and is removed
					// from fromItems, so it is not added again below.
					toItems.add(i, fromItems.remove(j));
					isFound = true;
					isChanged = true;
					break;
				}
				
				// A non-"lc" local entry with no server match is dropped.
				if(!isFound) {
					toItems.remove(i);
					isChanged = true;
				}
			}
			
			count = fromItems.size();
			// Unmatched server entries go to the front, up to 10 entries in all, in their server
			// order: with 7 entries and 5 left it adds from[2], from[1], then from[0] at index 0,
			// giving from[0], from[1], from[2] first; at 10 or more entries nothing is added.
			for(int i = Math.min(10 - toItems.size(), count) - 1; i >= 0; i--) {
				toItems.add(0, fromItems.get(i));
				isChanged = true;
			}
			
			return isChanged;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Only a manual login opened the progress dialog, so only then is it dismissed here.
			if(!isAutorun && _progressDialog != null && _progressDialog.isShowing()) 
				_progressDialog.dismiss();
			
			if(result != null) {
				if(!result.equals("OK")) {
					if(isAutorun)
						AppUtils.log("Failed to login:" + result);
					else
						AppUtils.showErrorDialog(act, result);
				} else {
					MyApp ctx = (MyApp)act.getApplicationContext();
					if(isBookmarkChanged) {
						if(act instanceof BookmarkActivity)
							((BookmarkActivity)act).refreshList();
					}
					
					// A top-level activity only flags new messages; one inside a tab asks its
					// MyTabActivity parent to refresh the badge.
					if(ctx.u_sms > 0 && act.getParent() == null)
						ctx.tmp_msg_found = true;
					if(act.getParent() != null)
						((MyTabActivity)act.getParent()).refreshNewsBadget();
					
					String filename = AppUtils.getSdcardPath() + "/wisbook/notes.txt";
					File cacheFile = new File(filename);
					// Notes cached in notes.txt are uploaded after each successful login;
					// SaveNotesTask deletes the file once the upload succeeds.
					if(cacheFile.exists()) {
						String content = AppUtils.getUTF8StringFromFile(cacheFile);
						if(content.length() > 0) {
							SaveNotesTask task = new SaveNotesTask(act);
							task.execute(new String[]{content});
						}
					}
					
					if(isAutorun)
						AppUtils.log("Succeeded to login");
					else
						Toast.makeText(act, res.getString(R.string.info_logined), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
