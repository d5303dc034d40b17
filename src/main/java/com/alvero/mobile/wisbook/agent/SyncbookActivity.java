/*
 * Lets the user sync books over TCP, either with a PC or with another device. In PC mode the
 * Import and Export buttons connect as a client to the typed IP. In device mode the screen also
 * runs a background server that answers info queries and receives pushed book files into the
 * library. The client sends GET_SERVER_INFO, then handleResult checks a stored minimum version for
 * the peer and opens ImportActivity or ExportActivity with the address and port that answered. The
 * UI sets _selected_action and _pressed_command before each request, and handleResult reads them
 * when the reply arrives on the UI thread.
 */
package com.alvero.mobile.wisbook.agent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;
import com.alvero.mobile.wisbook.book.BookLoad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class SyncbookActivity extends BaseActivity {

	private RadioButton _radioPC = null, _radioDevice = null;
	private EditText _txtIP;
	private TextView _lblTip;
	private Button _btnImport = null, _btnExport = null, _btnTransfer = null;
	/**
	 * _pressed_command is -1 for import, 1 for export and 0 for device transfer; _selected_action
	 * is 0 for PC mode and 1 for device mode.
	 */
	private int _pressed_command = 0, _selected_action = 0;

	/**
	 * At most one task of each kind is referenced; before a reference is dropped, the task is
	 * cancelled or stopped if its status is not FINISHED.
	 */
	private ClientSocketTask _socketTask = null;
	private ServerSocketTask _serverTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.syncbook);
		_act = "syncbook";
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.title_syncbook);

		_txtIP = (EditText) findViewById(R.id.txtIP);
		InputFilter[] filters = new InputFilter[1];
		// Builds the text the edit would produce and rejects it by returning "" unless it is a
		// prefix of a dotted quad with every group at most 255; e.g. typing 6 after "192.168.25"
		// gives "192.168.256", which is refused. Deletions (end == start) always pass, and null
		// keeps the edit as typed.
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end)
							+ destTxt.substring(dend);
					if (!resultingTxt
							.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						return "";
					} else {
						// split drops trailing empty strings, so "192." yields ["192"] and no
						// empty group is parsed.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i]) > 255) {
								return "";
							}
						}
					}
				}
				return null;
			}
		};
		_txtIP.setFilters(filters);
		_txtIP.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// Restores the IP that handleResult saved after the last successful connection in PC mode.
		String server_ip = MyApp.getSharedPreferences().getString("server_ip", null);
		if (server_ip != null && server_ip.length() > 0) {
			_txtIP.setText(server_ip);
		}
		_radioPC = (RadioButton) findViewById(R.id.chkPC);
		_radioPC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two radios are kept exclusive by hand, each unchecking the other; leaving
				// device mode stops the running server.
				if (isChecked) {
					_radioDevice.setChecked(false);
					_lblTip.setText(_res.getString(R.string.tip_sync2pc, MyApp.web_host));
					_btnImport.setVisibility(View.VISIBLE);
					_btnExport.setVisibility(View.VISIBLE);
					_btnTransfer.setVisibility(View.INVISIBLE);
					_selected_action = 0;
					if (_serverTask != null && _serverTask.getStatus() != AsyncTask.Status.FINISHED) {
						_serverTask.stopServer();
						_serverTask = null;
					}
				}
			}
		});
		_radioDevice = (RadioButton) findViewById(R.id.chkDevice);
		_radioDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					_radioPC.setChecked(false);
					_lblTip.setText(_res.getString(R.string.tip_sync2device, getLocalIpAddress()));
					_btnImport.setVisibility(View.INVISIBLE);
					_btnExport.setVisibility(View.INVISIBLE);
					_btnTransfer.setVisibility(View.VISIBLE);
					_selected_action = 1;
					// A task cancelled this way gets onCancelled instead of onPostExecute, so a
					// pending reply can no longer open another screen.
					if (_socketTask != null && _socketTask.getStatus() != AsyncTask.Status.FINISHED) {
						_socketTask.cancel(false);
						_socketTask = null;
					}
					_serverTask = new ServerSocketTask();
					// The params are ignored. Plain execute uses the serial executor, which is why
					// doTransfer runs the client on the thread pool instead.
					_serverTask.execute(new String[] { null });
				}
			}
		});

		_lblTip = (TextView) findViewById(R.id.lblTip);

		_lblTip.setText(_res.getString(R.string.tip_sync2pc, MyApp.web_host));

		_btnImport = (Button) findViewById(R.id.btnImport);
		_btnImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_pressed_command = -1;
				doTransfer();
			}
		});

		_btnExport = (Button) findViewById(R.id.btnExport);
		_btnExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_pressed_command = 1;
				doTransfer();
			}
		});
		_btnTransfer = (Button) findViewById(R.id.btnTransfer);
		_btnTransfer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_pressed_command = 0;
				doTransfer();
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sockets are only torn down when the activity is really leaving; cancel(true) also
		// interrupts the client thread.
		if (isFinishing()) {
			if (_socketTask != null && _socketTask.getStatus() != AsyncTask.Status.FINISHED) {
				_socketTask.cancel(true);
				_socketTask = null;
			}
			if (_serverTask != null && _serverTask.getStatus() != AsyncTask.Status.FINISHED) {
				_serverTask.stopServer();
				_serverTask = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the server on return in device mode, for instance after a transfer stopped it
		// before opening ExportActivity.
		if (_selected_action == 1
				&& (_serverTask == null || _serverTask.getStatus() == AsyncTask.Status.FINISHED)) {
			_serverTask = new ServerSocketTask();
			_serverTask.execute(new String[] { null });
		}
	}

	@SuppressLint("InlinedApi")
	private void doTransfer() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(_btnExport.getWindowToken(), 0);
		String serverIP = _txtIP.getText().toString().trim();
		// An empty IP field makes the button do nothing.
		if (serverIP.length() > 0) {
			// If the stored "tcp_android" value is above 4.7, the version this device's own server
			// reports, the request is refused. A value that does not parse is ignored.
			String tcp_android = MyApp.getSharedPreferences().getString("tcp_android", null);
			if (tcp_android != null && tcp_android.length() > 0) {
				try {
					if (Float.parseFloat(tcp_android) > Float.parseFloat("4.7")) {
						AppUtils.showErrorDialog(this, _res.getString(R.string.error_tcp_me));
						return;
					}
				} catch (Exception ex) {

				}
			}
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				AppUtils.showErrorDialog(this, _res.getString(R.string.error_nosdcard));
			else {
				_socketTask = new ClientSocketTask();
				// The thread pool lets the client run while the server task keeps blocking the
				// serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					_socketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { serverIP });
				} else {
					_socketTask.execute(new String[] { serverIP });
				}
			}
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address found, in interface enumeration order, or "" if
	 * there is none or enumeration fails; the device-mode tip shows it so the peer can type it in.
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {

		}
		return "";
	}

	/**
	 * Only fetches server info; the transfer itself happens in the started activity, using the
	 * port recorded here.
	 */
	private class ClientSocketTask extends AsyncTask<String, Integer, String> {
		private String response = null;
		private String serverIP = null;
		private int port = 0;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// result is "OK" on success and an error text otherwise; the reply line is kept in
			// response for onPostExecute.
			String result = null;
			DataOutputStream out = null;
			DataInputStream in = null;
			Socket cs = null;

			try {
				serverIP = params[0];
				// Tries port 12012 with a 2 s connect timeout, then 21021; a failure on the second
				// port falls through to the outer catches.
				try {
					port = 12012;
					cs = new Socket();
					cs.connect(new InetSocketAddress(serverIP, port), 2 * 1000);
				} catch (Throwable ex) {
					port = 21021;
					cs = new Socket();
					cs.connect(new InetSocketAddress(serverIP, port), 2 * 1000);
				}
				// Waits at most 20 s for the reply line.
				cs.setSoTimeout(20 * 1000);
				out = new DataOutputStream(new BufferedOutputStream(cs.getOutputStream()));
				AppUtils.writeLine(out, "GET_SERVER_INFO");
				out.flush();
				in = new DataInputStream(new BufferedInputStream(cs.getInputStream()));
				response = AppUtils.readLine(in);
				result = "OK";

			} catch (IOException ex) {
				result = _res.getString(R.string.error_socket);
			} catch (Throwable ex) {
				// The message may be null, and onPostExecute then shows no dialog.
				result = ex.getMessage();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Throwable ex) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Throwable ex) {
					}
				}
				if (cs != null) {
					try {
						cs.close();
					} catch (Throwable ex) {
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				if (result.equals("OK")) {
					handleResult(response, serverIP, port);
				} else {
					AppUtils.showErrorDialog(SyncbookActivity.this, result);
				}
			}
		}
	}

	/**
	 * msg carries the server's key=value pairs, such as the "os=Android,version=4.7" reply below.
	 * When a minimum is stored for the peer's os and parses above the reported version, an error
	 * is shown and nothing starts; e.g. tcp_win "5.1" against a reported "5.0". An unknown os or
	 * an unparsable value skips the check.
	 */
	private void handleResult(String msg, String serverIP, int port) {
		String os = AppUtils.getParamValue(msg, "os");
		String version = AppUtils.getParamValue(msg, "version");
		SharedPreferences prefs = MyApp.getSharedPreferences();
		if (_selected_action == 0) {
			// The IP is saved before the version check, so it is remembered even when the server
			// is then refused.
			Editor editor = prefs.edit();
			editor.putString("server_ip", serverIP);
			editor.commit();

			String tcp_pc = null;
			if (os.equals("Mac")) {
				tcp_pc = prefs.getString("tcp_mac", null);
			} else if (os.equals("Win")) {
				tcp_pc = prefs.getString("tcp_win", null);
			}
			if (tcp_pc != null && tcp_pc.length() > 0) {
				try {
					if (Float.parseFloat(tcp_pc) > Float.parseFloat(version)) {
						AppUtils.showErrorDialog(this, _res.getString(R.string.error_tcp_pc));
						return;
					}
				} catch (Exception ex) {

				}
			}
		} else if (_selected_action == 1) {
			String tcp_device = null;
			if (os.equals("IOS")) {
				tcp_device = prefs.getString("tcp_ios", null);
			} else if (os.equals("Android")) {
				tcp_device = prefs.getString("tcp_android", null);
			}
			if (tcp_device != null && tcp_device.length() > 0) {
				try {
					if (Float.parseFloat(tcp_device) > Float.parseFloat(version)) {
						AppUtils.showErrorDialog(this, _res.getString(R.string.error_tcp_device));
						return;
					}
				} catch (Exception ex) {

				}
			}
		}
		if (_pressed_command == 1) {
			// The optional "stamp" (yyyy-MM-dd HH:mm:ss) becomes epoch millis; it stays 0 when
			// missing, shorter than 10 characters or unparsable.
			long serverStamp = 0;
			String stamp = AppUtils.getParamValue(msg, "stamp");
			if (stamp != null && stamp.length() >= 10) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date d = dateFormatter.parse(stamp);
					serverStamp = d.getTime();
				} catch (Exception ex) {
				}
			}
			Intent it = new Intent(SyncbookActivity.this, ExportActivity.class);
			it.putExtra("serverIP", serverIP);
			it.putExtra("serverPort", port);
			it.putExtra("serverType", _selected_action);
			it.putExtra("serverStamp", serverStamp);
			startActivity(it);
		} else if (_pressed_command == 0) {
			// Frees this device's server before the transfer screen opens; onResume restarts it
			// afterwards.
			if (_serverTask != null && _serverTask.getStatus() != AsyncTask.Status.FINISHED) {
				_serverTask.stopServer();
				_serverTask = null;
			}
			Intent it = new Intent(SyncbookActivity.this, ExportActivity.class);
			it.putExtra("serverIP", serverIP);
			it.putExtra("serverPort", port);
			it.putExtra("serverType", _selected_action);
			startActivity(it);
		} else if (_pressed_command == -1) {
			Intent it = new Intent(SyncbookActivity.this, ImportActivity.class);
			it.putExtra("serverIP", serverIP);
			it.putExtra("serverPort", port);
			startActivity(it);
		}
	}

	/**
	 * Accepts one connection at a time until cancelled or until stopServer closes the listening
	 * socket.
	 */
	private class ServerSocketTask extends AsyncTask<String, Integer, String> {
		private ServerSocket ss = null;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Closing ss makes the blocked accept throw, which ends doInBackground with a null result
		 * and so no dialog. If the socket does not exist yet, cancelling stops the loop before it
		 * starts.
		 */
		public void stopServer() {
			if (ss != null) {
				try {
					ss.close();
					ss = null;
				} catch (Throwable ex) {
				}
			} else
				cancel(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			DataInputStream in = null;
			DataOutputStream out = null;
			try {
				try {
					// Uses the same port order as the client.
					ss = new ServerSocket(12012);
				} catch (Exception ex) {
					ss = new ServerSocket(21021);
				}
				while (!isCancelled()) {
					Socket cs = ss.accept();
					try {
						out = new DataOutputStream(new BufferedOutputStream(cs.getOutputStream()));
						in = new DataInputStream(new BufferedInputStream(cs.getInputStream()));
						// Per connection: GET_SERVER_INFO is answered and the connection ends.
						// PUT_FILE=name followed by LENGTH=n receives n bytes, replies RECEIVED
						// and waits for the next command. PUT_STAMP= gets RECEIVED and ends the
						// connection. Any other line ends it. A line after PUT_FILE that is not
						// LENGTH= is skipped. A failed receive ends the connection without a
						// reply.
						while (true) {
							String msg = AppUtils.readLine(in);
							if (msg.equals("GET_SERVER_INFO")) {
								AppUtils.writeLine(out, "os=Android,version=4.7");
								out.flush();
							} else if (msg.startsWith("PUT_FILE=")) {
								String outfile = msg.substring(9);
								msg = AppUtils.readLine(in);
								if (msg.startsWith("LENGTH=")) {
									String tmpStr = msg.substring(7);
									// An empty LENGTH value counts as 0.
									int fileLength = tmpStr.length() > 0 ? Integer.parseInt(tmpStr) : 0;
									result = receiveFile(outfile, fileLength, in);
									if (result != null && result.equals("OK")) {
										AppUtils.writeLine(out, "RECEIVED");
										out.flush();
										continue;
									} else
										break;
								} else
									continue;
							} else if (msg.startsWith("PUT_STAMP=")) {
								AppUtils.writeLine(out, "RECEIVED");
								out.flush();
							}
							break;
						}
					} catch (IOException ex) {
						// A failing connection only records result; the loop goes on to accept the
						// next client, so only the last result reaches onPostExecute.
						result = _res.getString(R.string.error_socket);
					} catch (Throwable ex) {
						result = ex.getMessage();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Throwable ex) {
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (Throwable ex) {
							}
						}
						if (cs != null) {
							try {
								cs.close();
							} catch (Throwable ex) {
							}
						}
					}
				}
			} catch (IOException ex) {
				// This includes the exception from accept after stopServer, which yields null so
				// no dialog appears.
				result = null;
			} catch (Throwable ex) {
				result = ex.getMessage();
			} finally {
				if (ss != null) {
					try {
						ss.close();
					} catch (Throwable ex) {
					}
				}
			}
			return result;
		}

		/**
		 * Streams into wisbook/temp on the sdcard in 8 KB chunks until fileLength bytes are
		 * counted, the stream ends or the task is cancelled. A name like "(Novels)book.txt" loads
		 * book.txt into category "Novels". Returns "OK", an error text ending in the file name, or
		 * null when the data was incomplete or the task was cancelled.
		 */
		private String receiveFile(String filename, int fileLength, DataInputStream in) throws Exception {
			String res = null;
			String tempDir = AppUtils.getSdcardPath() + "/wisbook/temp/";
			String outfile = tempDir + filename;
			int receivedLength = 0;

			File fTemp = new File(tempDir);

			if (!fTemp.exists())
				fTemp.mkdirs();
			// Refuses names whose canonical path leaves the temp directory, such as "../x".
			File tmpFile = requireInDir(fTemp, new File(outfile));
			FileOutputStream fos = new FileOutputStream(tmpFile);
			try {
				byte[] b = new byte[8192];
				int c;
				while ((c = in.read(b)) != -1) {
					fos.write(b, 0, c);
					receivedLength += c;
					if (receivedLength >= fileLength || isCancelled())
						break;
				}
				fos.close();
				fos = null;
				if (!isCancelled() && receivedLength >= fileLength) {
					String cat = "";
					if (filename.startsWith("(")) {
						int p = filename.indexOf(')');
						// The bounds require a non-empty name after ')'; "()x" gives an empty
						// category and the name "x".
						if (p > 0 && p < filename.length() - 1) {
							cat = filename.substring(1, p);
							filename = filename.substring(p + 1);
							File toFile = requireInDir(fTemp, new File(tempDir + filename));
							if (toFile.exists())
								toFile.delete();
							// Any existing file with the target name is removed first, so the
							// rename replaces it.
							tmpFile.renameTo(toFile);
							tmpFile = toFile;
						}
					}
					try {
						BookLoad.getInstance().loadBook(tmpFile.getAbsolutePath(), cat, MyApp.CHARSET, null,
								SyncbookActivity.this, null);
						((MyApp) getApplicationContext()).tmp_bookroom_changed = true;
						res = "OK";
					} catch (Throwable ex) {
						res = ex.getMessage() + ":" + filename;
					}
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Throwable ex) {
					}
				}

				// The temp copy is deleted in every case, so loadBook must have finished reading
				// it by now.
				if (tmpFile.exists())
					tmpFile.delete();
			}
			return res;
		}

		private File requireInDir(File dir, File file) throws IOException {
			// The trailing separator keeps a sibling such as "temp2" from matching the "temp"
			// prefix.
			String base = dir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid file name: " + file.getName());
			}
			return file;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a real error text is shown; "OK" and null stay silent.
			if (result != null && !result.equals("OK"))
				AppUtils.showErrorDialog(SyncbookActivity.this, result);
		}
	}
}
