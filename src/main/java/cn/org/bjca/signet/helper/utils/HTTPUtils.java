package cn.org.bjca.signet.helper.utils;

import android.content.Context;

import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.SignetException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Signing-service transport: POST, JSON, UTF-8 to SERVICE_URL up to and including "/MSSPServer/"
 * joined with the path ("m/..." or "m2/...").
 */
public class HTTPUtils {
	private static final String SERVER_ROOT = "/MSSPServer/";
	public static final String UPLOAD_IMAGE_PATH = "m2/uploadimagefile";
	/**
	 * Null until setTrustCert runs. While it is null, HTTPS connections use the platform's default
	 * trust.
	 */
	private static SSLSocketFactory sslFactory;

	/** Makes the given Base64 DER certificates the only HTTPS trust anchors of this class. */
	public static void setTrustCert(String[] base64DerCerts) throws Exception {
		// Each call builds a fresh, empty store, so it replaces the anchors of any earlier call.
		// The aliases are trust0, trust1, and so on.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < base64DerCerts.length; i++) {
			ks.setCertificateEntry("trust" + i, cf.generateCertificate(new ByteArrayInputStream(StringUtils.base64Decode(base64DerCerts[i]))));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		sslFactory = ssl.getSocketFactory();
	}

	/**
	 * Sends a String body as it is and any other object as JSON, and parses the answer into type.
	 * Transport, HTTP status and parse failures throw SignetException; errCode is the caller's to
	 * check.
	 */
	public static <T> T postRequest(String path, Object body, Class<T> type) throws SignetException {
		// A String goes as it is, so JSON text that is already built is not quoted a second time.
		String json = body instanceof String ? (String) body : JSONUtils.Object2JSON(body);
		String answer = post(path, json);
		T result = JSONUtils.JSON2Object(answer, type);
		// JSON2Object gives null for an empty or malformed answer, so even an empty 200 body
		// throws here.
		if (result == null) {
			throw new SignetException(new IOException("unreadable answer of " + path));
		}
		return result;
	}

	/** True when the host answers HTTP at all. */
	public static boolean netWorkAvaliable(String hostUrl) {
		try {
			HttpURLConnection conn = open(hostUrl);
			// Any status counts as reachable, 500 included. Only a failure to connect or a timeout
			// gives false.
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Posts {"fileName", "image": Base64 of getFilesDir()/fileName} to UPLOAD_IMAGE_PATH and returns
	 * the raw answer ({errCode, errMsg, fileId}).
	 */
	public static String uploadImageFile(Context ctx, String fileName) throws Exception {
		// The whole file is held in memory, then again as Base64, which is about a third larger.
		// readAll closes the stream.
		InputStream in = new FileInputStream(new File(ctx.getFilesDir(), fileName));
		Map<String, String> body = new HashMap<String, String>();
		body.put("fileName", fileName);
		body.put("image", StringUtils.base64Encode(readAll(in)));
		return post(UPLOAD_IMAGE_PATH, JSONUtils.Object2JSON(body));
	}

	private static String post(String path, String json) {
		String url = SignetConfig.getSignetConfigInfo(SignetConfig.SERVICE_URL);
		int i = url.indexOf(SERVER_ROOT);
		url = (i < 0 ? url : url.substring(0, i + SERVER_ROOT.length())) + path;
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Only 200 is accepted; any other 2xx status throws as well.
			if (status != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + status + " from " + path);
			}
			String answer = new String(readAll(conn.getInputStream()), "UTF-8");
			conn.disconnect();
			return answer;
		} catch (IOException e) {
			// SignetException is unchecked, since post declares nothing. The IOException travels
			// as its cause.
			throw new SignetException(e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection && sslFactory != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
		}
		// 15 s to connect and 30 s per read. These bound every call, netWorkAvaliable included.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closed even when a read fails.
			in.close();
		}
	}
}
