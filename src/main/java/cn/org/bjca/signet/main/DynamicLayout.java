/*
 * Builds a view that fills its parent and holds one WebView that fills it too.
 */
package cn.org.bjca.signet.main;

import android.content.Context;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * 动态布局类
 */

public class DynamicLayout extends LinearLayout {

	public DynamicLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Each call adds a further WebView; the constructor already calls it once.
	 */
	public void init(Context context) {
		LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		// Black with alpha 1 of 255, so the layout is almost fully see-through.
		this.setBackgroundColor(0x01000000);
		WebView webview = new WebView(context);
		LayoutParams contentparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(contentparams);
		this.addView(webview);
	}

}
