package cn.org.bjca.signet.invoke;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

/** Hands native results to the page in the WebView: calls its JavaScript function of that name with the JSON text. */
public class SignetFactory {
	private final WebView webView;

	public SignetFactory(Context context, WebView webView) {
		this.webView = webView;
	}

	public void invoke(String method, String json) {
		// JSONObject.quote turns json into a quoted JS string literal, so the page receives text,
		// not an object. method is inserted exactly as written.
		webView.loadUrl("javascript:" + method + "(" + JSONObject.quote(json) + ")");
	}
}
