package com.alvero.mobile.wisbook;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.alvero.mobile.wisbook.store.DLBrowserActivity;
import com.alvero.mobile.wisbook.store.DownloadManager;
import com.alvero.mobile.wisbook.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

public class MyHttpClient {
	/**
	 * Plain agent string, used only by doSearch on its own short-lived client.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 Gecko";
	/**
	 * Default agent for the shared client; it carries the platform SDK level, e.g. "Android/19" on
	 * API 19, and getResponse restores it after each temporary change.
	 */
	private static final String MY_USER_AGENT = "Mozilla/5.0 Gecko HS/Wisbook Android/"+Build.VERSION.SDK_INT;
	/**
	 * The singleton wrapper and the shared client are separate statics: freeInstance clears both,
	 * while getInstance only rebuilds the wrapper and getDefaultHttpClient rebuilds the client on
	 * demand.
	 */
	private static MyHttpClient _myHttpClient = null;
	private static DefaultHttpClient _defaultHttpClient = null;
	/**
	 * Main context; its cookie store is kept across all get, post, download, upload and image
	 * calls, so a session cookie set by one reply is sent on the next request.
	 */
	private HttpContext _context = null;
	/**
	 * Context for opdsGet and opdsDownload, built on first use so those servers' cookies stay
	 * apart from the main store.
	 */
	private HttpContext _opdsContext = null;
	/**
	 * Created once and then reused, so the same interceptor object is what gets added to the
	 * client.
	 */
	private HttpRequestInterceptor _preemptiveAuth = null;

	private MyHttpClient(HttpContext context){
		_context = context;
	}
	
	/**
	 * Lazy creation: the first call makes an empty cookie store and binds it to the new context;
	 * later calls return the same object until freeInstance clears it.
	 */
	public static MyHttpClient getInstance(){
		if(_myHttpClient == null){
			// 创建初始cookie缓存
			CookieStore cookie_store = new BasicCookieStore();
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.COOKIE_STORE, cookie_store);
			_myHttpClient = new MyHttpClient(context);
		}
		return _myHttpClient;
	}
	
	/**
	 * Shutting down the manager closes every pooled connection; cookies are lost too, since the
	 * wrapper that holds the context is dropped.
	 */
	public static void freeInstance(){
		if(_defaultHttpClient != null){
			_defaultHttpClient.getConnectionManager().shutdown();
			_defaultHttpClient = null;
		}
		_myHttpClient = null;
	}
	
	/**
	 * Parses a "name=value; name=value" header string into cookies for the given domain, e.g.
	 * "a=1; b=x=y; c" adds a=1 and b="x=y" (split limit 2 keeps later '=' in the value) and skips
	 * "c" because it has no '='.
	 */
	public void setCookie(String domain, String cookieStr) throws Exception {
		// Null or empty input adds nothing and leaves the store as it is.
		if(cookieStr == null || cookieStr.equals("")) return;
		String[] cookies = cookieStr.split(";");
		CookieStore cookie_store = (CookieStore)_context.getAttribute(ClientContext.COOKIE_STORE);
		for(int i=0; i<cookies.length; i++) {
			String pair[] = cookies[i].trim().split("=", 2);
            if(pair.length >= 2) {
            	BasicClientCookie cookie = new BasicClientCookie(pair[0], pair[1]);
            	cookie.setDomain(domain);
            	cookie_store.addCookie(cookie);
            }
		}
	}
	
	/**
	 * Builds a fresh client: no stale-connection check, 20-second connect and read timeouts,
	 * 8192-byte socket buffer, redirects followed, and only the "http" scheme on port 80
	 * registered.
	 */
	private DefaultHttpClient getHttpClient() {
		final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUserAgent(params, MY_USER_AGENT);
        
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // A thread-safe pooled manager lets the one shared client serve requests from several
        // threads at once.
        final ClientConnectionManager manager =
                new ThreadSafeClientConnManager(params, schemeRegistry);
        // Allowing circular redirects lets a chain that returns to a URL it already visited be
        // followed instead of ending in an error.
        params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        
        final DefaultHttpClient client = new DefaultHttpClient(manager, params);
        // a request sent on a kept connection that the server had closed is sent again
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        return client;
	}
	
	/**
	 * Lazily builds the one shared client; every request method except doSearch goes through here.
	 */
	public DefaultHttpClient getDefaultHttpClient() {
		if(_defaultHttpClient == null) {
			_defaultHttpClient = getHttpClient();
		}
		return _defaultHttpClient;
	}
	
	/**
	 * Reads the whole entity into a string in the given charset; AndroidHttpClient unwraps a
	 * gzip-encoded body, so callers get plain text either way. Returns null when the entity yields
	 * no stream.
	 */
	private String getUngzippedContent(HttpEntity entity, String encoding) throws IOException {
        final InputStream responseStream = AndroidHttpClient.getUngzippedContent(entity);
        if(responseStream != null) {
	        final ByteArrayOutputStream content = new ByteArrayOutputStream();
	        try {
	        	final byte[] sBuffer = new byte[8192];
		        while (true) {
		            // Reads in 8192-byte chunks until read returns -1 at end of stream.
		            final int readBytes = responseStream.read(sBuffer, 0, 8192);
		            if (readBytes == -1) {
		                break;
		            }
		            content.write(sBuffer, 0, readBytes);
		        }
		        return new String(content.toByteArray(), encoding);
	        }finally {
	        	responseStream.close();
	        	content.close();
	        }
        }else {
        	return null;
        }
    }
	
	public Element get( String url, Resources res) throws Exception {
		return get(url, res, "UTF-8");
	}
	
    /**
     * Resolves the name to an IP string and keeps the last good one in preferences under
     * "host_ip"; if a lookup yields no address, the saved value is used, and with no saved value
     * either, a localized network error is thrown.
     */
    private String resolveHostIp(Resources res, String rootUrl) throws Exception {
    	InetAddress address = InetAddress.getByName(rootUrl);
    	String host_ip = address.getHostAddress();
    	SharedPreferences prefs = MyApp.getSharedPreferences();
    	
    	if(host_ip == null || host_ip.length() <= 0) {
        	host_ip = prefs.getString("host_ip", null);
        	if(host_ip == null || host_ip.length() <= 0) {
    			throw new Exception(res.getString(R.string.error_net) + ": unknown ip address");
        	}
    	}else {
	    	SharedPreferences.Editor data = prefs.edit();
	    	data.putString("host_ip", host_ip);
	    	// commit writes the preference synchronously, so the saved IP is in place before the
	    	// request uses it.
	    	data.commit();
    	}
    	return host_ip;
    }

	/**
	 * Fetches XML by GET and parses it. A null client_charset means the charset is taken from the
	 * reply's Content-Type header.
	 */
	public Element get( String url, Resources res, String client_charset) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient(); 
		String req_url = url;
		if(!url.startsWith("http://"))
			req_url = "http://" + MyApp.web_host + url;
		HttpGet getReq = new HttpGet(req_url);
		getReq.addHeader("Wisbook", "4.7 "+MyApp.CHARSET);
        // Advertises gzip support; getUngzippedContent later undoes the compression.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(getReq);
		try {
			HttpResponse response = httpClient.execute(getReq, _context); 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String charset = client_charset;
				String str = null;
				if(charset == null) { // not specify charset.
					charset = XMLUtils.getXMLCharset(response.getEntity().getContentType().getValue()); // get charset from http response header.
				}
				int i;
				// A non-empty charset, given or found in the header, decodes the body directly.
				if(charset.length() > 0) { // specify charset or charset of http header is detected.
					str = getUngzippedContent(response.getEntity(), charset);
					i = str.indexOf("<?xml");
					// Only text before the declaration is cut: i == 0 needs no cut and -1, no
					// declaration, keeps the whole text.
					if(i > 0)
						str = str.substring(i);
				}else { // charset of http header is not detected.
					// With no charset known, ISO-8859-1 maps each byte to exactly one char, so no
					// byte is lost and the real encoding can be read from the XML declaration
					// first.
					str = getUngzippedContent(response.getEntity(), "ISO-8859-1");
					i = str.indexOf("<?xml");
					if(i > 0)
						str = str.substring(i);
					// detect charset of xml
					charset = XMLUtils.getXMLEncoding(str);
					// Encoding back to ISO-8859-1 restores the original bytes, which are then
					// decoded in the declared encoding, e.g. UTF-8 text first read as ISO-8859-1
					// turns into correct characters here.
					if(!charset.equals("ISO-8859-1")) {
						// write data to output stream(get bytes base on charset supported)
						str = new String(str.getBytes("ISO-8859-1"), charset);
					}
				}
			
				return XMLUtils.parseXMLStr(str, charset);
			} else {
				getReq.abort(); // the answer is not read: free its connection
				throw new Exception(res.getString(R.string.error_net)+": "+response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			// Exceptions with a message, including the localized ones thrown above, pass through
			// unchanged; message-less ones are rewritten from their toString, e.g. a bare
			// SocketTimeoutException contains "TimeoutException" and becomes the localized timeout
			// error.
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
	}
	
	/**
	 * Rebuilds the opds context, carrying over the cookie store of any existing one so cookies
	 * survive, and stores a BasicScheme under "preemptive-auth".
	 */
	private void initOpdsContext() {
		CookieStore cookie_store = null;
		if(_opdsContext != null)
			cookie_store = (CookieStore)_opdsContext.getAttribute(ClientContext.COOKIE_STORE);
		if(cookie_store == null) {
			cookie_store = new BasicCookieStore();
		}
		_opdsContext = new BasicHttpContext();
		_opdsContext.setAttribute(ClientContext.COOKIE_STORE, cookie_store);
		// Basic scheme for preemptive authentication
		_opdsContext.setAttribute("preemptive-auth", new BasicScheme());
	}
	
	/**
	 * GETs opds XML with optional Basic credentials and returns the parsed element, or null when
	 * the server answers 401 or 403.
	 */
	public Element opdsGet(String url, String userID, String password, Resources res) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient();
		String str = AppUtils.getRootPath(url).substring("http://".length());
		if(str.endsWith(":80")) {
			str = str.substring(0, str.length()-3);
		}
		try {
			Element retXML=null;
			// Appending ":80" gives a port when none is present: "host" becomes "host:80" and port
			// 80, while "host:8080:80" still yields 8080 at index 1.
			HttpHost targetHost = new HttpHost(str.split(":")[0], Integer.parseInt((str + ":80").split(":")[1]), "http");
			
			if(_opdsContext == null)
				initOpdsContext();
			
			HttpGet getReq = new HttpGet(url);
			// Credentials go into the shared client's provider scoped to host and port, so they
			// stay there for later requests to the same host.
			if(userID != null && userID.length() > 0) {
				// Basic Authentication parameters for the host. 
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
						new UsernamePasswordCredentials(userID, password));
			}else {
				if(_preemptiveAuth == null) {
					_preemptiveAuth = new MyHttpRequestInterceptor();
				}
				// Add as the first request interceptor
		        httpClient.addRequestInterceptor(_preemptiveAuth, 0);
			}
			// Passing the target host explicitly sends the request to the derived host and port,
			// with the opds context and its cookies.
			HttpResponse response = httpClient.execute(targetHost, getReq, _opdsContext); 
			int respcode = response.getStatusLine().getStatusCode();
			if(respcode != HttpStatus.SC_OK)
				getReq.abort(); // the answer is not read: free its connection
			if (respcode == HttpStatus.SC_OK) {
				// The body is read as raw bytes and always decoded as UTF-8, without gzip handling
				// or charset detection.
				str = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				int i = str.indexOf("<?xml");
				if(i > 0)
					str = str.substring(i);
				retXML = XMLUtils.parseXMLStr(str, "UTF-8");
			}else if(respcode == HttpStatus.SC_UNAUTHORIZED || respcode == HttpStatus.SC_FORBIDDEN) {
				// not authorized: return null
			}else {
				throw new Exception(res.getString(R.string.error_net) + ": "+respcode);
			}
			return retXML;
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
	}
	
	/**
	 * Checks or downloads an opds resource: with no downloader a HEAD request is sent and "OK"
	 * returned on 200; with one, a GET entity goes to its handleDownload. 401 and 403 return
	 * "UNAUTHORIZED", other statuses throw, and a 200 GET with no entity returns null.
	 */
	public String opdsDownload(String url, String userID, String password, Resources res, DownloadManager.DownloadHandler downloader) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient();
		// Same host and port derivation as in opdsGet.
		String str = AppUtils.getRootPath(url).substring("http://".length());
		if(str.endsWith(":80")) {
			str = str.substring(0, str.length()-3);
		}
		try {
			HttpHost targetHost = new HttpHost(str.split(":")[0], Integer.parseInt((str + ":80").split(":")[1]), "http");
			if(_opdsContext == null)
				initOpdsContext();
			// Same credential handling as opdsGet: stored credentials for a user ID, or the
			// preemptive interceptor without one.
			if(userID != null && userID.length() > 0) {
				// Basic Authentication parameters for the host. 
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
						new UsernamePasswordCredentials(userID, password));
			}else {
				if(_preemptiveAuth == null) {
					_preemptiveAuth = new MyHttpRequestInterceptor();
				}
				// Add as the first request interceptor
		        httpClient.addRequestInterceptor(_preemptiveAuth, 0);
			}
			HttpRequestBase getReq = null;
			HttpResponse response;
			if(downloader == null) {
				// only check access to the resource
				getReq = new HttpHead(url);
				response = httpClient.execute(targetHost, getReq, _opdsContext); 
			}else {
				getReq = new HttpGet(url);
				response = httpClient.execute(targetHost, getReq, _opdsContext); 
			}
			
			int respcode = response.getStatusLine().getStatusCode();
			// Aborting before the status is checked releases the connection of any reply that will
			// not be read.
			if(respcode != HttpStatus.SC_OK)
				getReq.abort(); // the answer is not read: free its connection
			if (respcode == HttpStatus.SC_OK) {
				if(downloader == null) {
					return "OK";
				}else {
					HttpEntity entity = response.getEntity();
			        if (entity != null) {
			        	// The handler also receives the request, so it can abort it itself.
			        	return downloader.handleDownload(entity, getReq);
			        }
				}
			}else if(respcode == HttpStatus.SC_UNAUTHORIZED || respcode == HttpStatus.SC_FORBIDDEN) {
				return "UNAUTHORIZED";
			}else {
				throw new Exception(res.getString(R.string.error_net) + ": "+respcode);
			}
			return null;
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
	}
	
	/**
	 * Posts form parameters and parses the reply as UTF-8 XML; the fetching and error handling are
	 * in getContent.
	 */
	public Element post( String url, ArrayList<BasicNameValuePair> reqParams, Resources res) throws Exception {
		return XMLUtils.parseXMLStr(getContent(url, reqParams, res), "UTF-8");
	}
	
	/**
	 * Fetches a page as a UTF-8 string with its own new client and the plain agent; the main
	 * context still supplies cookies, and the client is shut down in finally so its pool closes
	 * after each call.
	 */
	public String doSearch(String url, Resources res) throws Exception {
		DefaultHttpClient httpClient = getHttpClient(); 
		HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);
		try {
			HttpGet getReq = new HttpGet(url);
			HttpResponse response = httpClient.execute(getReq, _context); 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				return new String(EntityUtils.toByteArray(entity), "UTF-8");
			}else {
				throw new Exception(res.getString(R.string.error_net) + ": "+response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Posts UTF-8 form parameters and returns the reply text starting at its XML declaration.
	 */
	public String getContent( String url, ArrayList<BasicNameValuePair> reqParams, Resources res) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient(); 
		String hostname = null;
		String req_url = url;
		if(!url.startsWith("http://"))
			req_url = "http://" + MyApp.web_host + url;
		else {
			// For URLs under MyApp.web_src the host name is swapped for an IP from resolveHostIp,
			// which falls back to the last saved address.
			if(url.startsWith(MyApp.web_src)) {
				hostname = AppUtils.getRootPath(url).substring("http://".length());
				String ip = resolveHostIp(res, hostname);
				req_url = url.replace(hostname, ip);
			}
		}
		HttpPost postReq = new HttpPost(req_url);
		postReq.addHeader("Wisbook", "4.7 "+MyApp.CHARSET);
		if(hostname != null) {
			// The Host header keeps the original name, so the server still sees which site is
			// asked for although the URL holds an IP.
			postReq.addHeader("Host", hostname);
		}
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(postReq);
		postReq.setEntity( new UrlEncodedFormEntity(reqParams, HTTP.UTF_8));
		try {
			String str = null;
			HttpResponse response = httpClient.execute(postReq, _context); 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				str = getUngzippedContent(response.getEntity(), "UTF-8");
				int i = str.indexOf("<?xml");
				if(i > 0)
					str = str.substring(i);
			} else {
				postReq.abort(); // the answer is not read: free its connection
				throw new Exception(res.getString(R.string.error_net) + ": "+response.getStatusLine().getStatusCode());
			}
			return str;
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
	}

	/**
	 * Downloads an image with the shared client and main context; returns null on any status other
	 * than 200. Exceptions are not rewritten here.
	 */
	public Drawable getImage(String url) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient(); 
		Drawable draw = null;
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader("Wisbook", "4.7 "+MyApp.CHARSET);
		HttpResponse response = httpClient.execute(getReq, _context); 
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			// Buffering reads the whole body into memory before the Drawable is decoded from it.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream input = bufHttpEntity.getContent();
			try {
				draw = Drawable.createFromStream(input,"src");
			}finally {
				input.close();
			}
		}else {
			getReq.abort(); // the answer is not read: free its connection
		}
		return draw;
	}

	/**
	 * Uploads one file as multipart field "file", reporting bytes sent to the listener, and parses
	 * the UTF-8 XML reply.
	 */
	public Element uploadFile(String url, File source, UploadListener listener, Resources res) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient(); 
		String req_url = url;
		if(!url.startsWith("http://"))
			req_url = "http://" + MyApp.web_host + url;
		HttpPost postReq = new HttpPost(req_url);
		postReq.addHeader("Wisbook", "4.7 "+MyApp.CHARSET);
	    MultipartEntity reqEntity = new CountingMultipartEntity(listener);
	    
		FileBody fileBody = new FileBody(source);
	    
		reqEntity.addPart("file", fileBody);
	    postReq.setEntity(reqEntity);
		try {
			HttpResponse response = httpClient.execute(postReq, _context); 
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String charset = "UTF-8";
				String str = new String( EntityUtils.toByteArray(response.getEntity()), charset);
				int i = str.indexOf("<?xml");
				if(i > 0)
					str = str.substring(i);
				return XMLUtils.parseXMLStr(str, charset);
			} else {
				postReq.abort(); // the answer is not read: free its connection
				throw new Exception(res.getString(R.string.error_net) + ": "+response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception( res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
	}

	/**
	 * Downloads by GET with an optional Referer and passes the entity to the handler, returning
	 * its result; 417 throws the localized server error, other non-200 statuses a network error,
	 * and a 200 with no entity returns null.
	 */
	public String download (String url, String referer, Resources res, DownloadManager.DownloadHandler downloader) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient(); 
		String req_url = url;
		if(!url.startsWith("http://"))
			req_url = "http://" + MyApp.web_host + url;
		HttpGet getReq = new HttpGet(req_url);
		getReq.addHeader("Wisbook", "4.7 "+MyApp.CHARSET);
		if(referer != null && referer.length() > 0)
			getReq.addHeader("Referer", referer);
		try {
			HttpResponse response = httpClient.execute(getReq, _context); 
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				getReq.abort(); // the answer is not read: free its connection
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
		        if (entity != null) {
		        	return downloader.handleDownload(entity, getReq);
		        }
			}else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_EXPECTATION_FAILED ){
				throw new Exception(res.getString(R.string.error_server));
			} else {
				throw new Exception(res.getString(R.string.error_net)+": "+response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			String s = e.toString();
			if( s.indexOf("TimeoutException") >= 0 )
				throw new Exception(res.getString(R.string.error_timeout));
			throw new Exception(s);
		}
		return null;
	}
	
	/**
	 * Runs a GET with a caller-chosen agent and Referer and passes a 200 reply to the handler. The
	 * agent is set on the shared client's parameters and put back to the default in finally.
	 */
	public void getResponse(String url, String user_agent, String referer, DLBrowserActivity.ResponseHandler invoker) throws Exception {
		DefaultHttpClient httpClient = getDefaultHttpClient();
		HttpParams params = httpClient.getParams();
		try {
			HttpProtocolParams.setUserAgent(params, user_agent);
			HttpGet getReq = new HttpGet(url);
			if(referer != null && referer.length() > 0)
				getReq.addHeader("Referer", referer);
			HttpResponse response = httpClient.execute(getReq, _context);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				invoker.handleResponse(response);
				// Aborting after the handler ends the request and frees its connection even if
				// part of the body was not read.
				getReq.abort();
			}else {
				getReq.abort(); // the answer is not read: free its connection
				throw new Exception("MyHttpClient.getResponse");
			}
		} catch (Exception e) {
			// Unlike the other methods, no timeout mapping is done here; message-less exceptions
			// are only rewrapped.
			if(e.getMessage() != null) throw e;
			String s = e.toString();
			throw new Exception(s);
		}finally {
			HttpProtocolParams.setUserAgent(params, MY_USER_AGENT);
		}
        
	}
	
	/**
	 * Returns the value of the "ejf_lsessid" cookie whose domain equals, ignoring case, the host
	 * part of MyApp.web_host before any ':'; null if there is none.
	 */
	public String getLoginID() {
		String loginid = null;
		CookieStore cookie_store = (CookieStore)_context.getAttribute(ClientContext.COOKIE_STORE);
		List<Cookie>cookies = cookie_store.getCookies();
		if(cookies != null) {
			Cookie aCookie;
			String domain;
			int count = cookies.size();
			for(int i=0; i<count; i++) {
				aCookie = cookies.get(i);
				domain = aCookie.getDomain();
				if(domain == null) continue;
				
				if(domain.equalsIgnoreCase(MyApp.web_host.split(":")[0])) {
					if(aCookie.getName().equals("ejf_lsessid")) {
						return aCookie.getValue();
					}
				}
			}
		}
		return loginid;
	}
	
	/**
	 * Joins the unexpired cookies for the web host into a header string, e.g. "a=1; b=2"; returns
	 * "" when none match. The domain check here is case-sensitive, unlike getLoginID.
	 */
	public String getHostCookieStr() {
		String cookieStr = null;
		CookieStore cookie_store = (CookieStore)_context.getAttribute(ClientContext.COOKIE_STORE);
		List<Cookie>cookies = cookie_store.getCookies();
		if(cookies != null) {
			Cookie aCookie;
			String domain;
			StringBuilder sbuf = new StringBuilder();
			int count = cookies.size();
			Date now = new Date();
			for(int i=0; i<count; i++) {
				aCookie = cookies.get(i);
				domain = aCookie.getDomain();
				if(domain == null) continue;
				if(domain.equals(MyApp.web_host.split(":")[0]) && !aCookie.isExpired(now)) {
					// The separator goes before every cookie but the first, so no trailing "; " is
					// left.
					if(sbuf.length() > 0) sbuf.append("; ");
					sbuf.append(aCookie.getName()).append('=').append(aCookie.getValue());
				}
			}
			cookieStr = sbuf.toString();
		}
		return cookieStr;
	}
	
	/**
	 * Receives the running total of bytes written for an upload; an IOException it throws leaves
	 * write and stops the upload body.
	 */
	public interface UploadListener {
		public void onProgress(long totalWritten) throws IOException;
	}
	
	/**
	 * Passes writes through to the wrapped stream and reports the cumulative count after each one.
	 */
	private static class CountingOutputStream extends FilterOutputStream {

	    private final UploadListener listener;
	    /**
	     * Starts at zero for each wrapper; a new one is created per writeTo, so every send counts
	     * from zero.
	     */
	    private long transferred;

	    public CountingOutputStream(final OutputStream out,
	            final UploadListener listener) {
	        super(out);
	        this.listener = listener;
	        this.transferred = 0;
	    }

	    /**
	     * Overriding the array form passes whole chunks on instead of FilterOutputStream's
	     * one-byte default, and counts len once, e.g. writes of 4096 and 100 report 4096, then
	     * 4196.
	     */
	    public void write(byte[] b, int off, int len) throws IOException {
	        out.write(b, off, len);
	        this.transferred += len;
	        this.listener.onProgress(this.transferred);
	    }

	    public void write(int b) throws IOException {
	        out.write(b);
	        this.transferred++;
	        this.listener.onProgress(this.transferred);
	    }
	    
	}
	
	/**
	 * Multipart entity whose body is counted as it is written, so the listener sees upload
	 * progress.
	 */
	private class CountingMultipartEntity extends MultipartEntity {

	    private final UploadListener listener;

	    public CountingMultipartEntity(final UploadListener listener) {
	        // Browser-compatible mode with a null boundary lets the library pick the boundary;
	        // UTF-8 is used for the part headers.
	        this (HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), listener);
	    }

	    public CountingMultipartEntity(final HttpMultipartMode mode,
	            final String boundary, final Charset charset, final UploadListener listener) {
	        super(mode, boundary, charset);
	        this.listener = listener;
	    }

	    @Override
	    public void writeTo(final OutputStream outstream) throws IOException {
	        // Each send wraps the target stream anew, so every written byte of the body passes the
	        // counter.
	        super.writeTo(new CountingOutputStream(outstream, this.listener));
	    }
	    
	}
	
	/**
	 * Preemptive Basic authentication: when no scheme is chosen yet for the target, it attaches
	 * stored credentials for that host and port so the first request already carries them.
	 */
	private class MyHttpRequestInterceptor implements HttpRequestInterceptor {    
        public void process(final HttpRequest request, final HttpContext context)    
                throws HttpException, IOException {    
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);    
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);    
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);    
    
            // If not auth scheme has been initialized yet    
            if (authState.getAuthScheme() == null) {    
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());    
                // Obtain credentials matching the target host    
                Credentials creds = credsProvider.getCredentials(authScope);    
                // If found, generate BasicScheme preemptively    
                if (creds != null) {    
                    authState.setAuthScheme(new BasicScheme());    
                    authState.setCredentials(creds);    
                }    
            }    
        }    
    }
}
