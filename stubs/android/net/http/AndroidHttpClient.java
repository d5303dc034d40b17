// Stand-in for android.net.http.AndroidHttpClient, gone from the SDK: its two gzip helpers.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public final class AndroidHttpClient {
	private AndroidHttpClient() {
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		if (responseStream == null) return null;
		Header header = entity.getContentEncoding();
		// Gzip matches in any letter case here; the framework's helper matches lowercase only.
		if (header != null && header.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(responseStream);
		}
		return responseStream;
	}
}
