package cn.org.bjca.signet.helper.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the popup contents in code. Every window is 80% of the shorter screen side wide; the ids
 * are the ones DialogUtils, DialogUtils2 and FingerCheckDialog look up. Buttons sit in a row
 * LinearLayout inside the root LinearLayout, so hiding a button's grandparent hides the window.
 */
public class LayoutUtils {

	/** Two-button window: title, message, left and right button, close "×". */
	public static View getSelectWindowLayout(Activity activity) {
		// On a 1080 x 1920 screen, w = 864. The title row and the button row are each 0.14 * w =
		// 120 px high.
		int w = getWindowWidth(activity);
		LinearLayout root = getWindowRoot(activity, w, 1342177281, "", 1342177285);
		root.addView(getText(activity, 1342177282, "", 16, 0xff333333), new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
		addButtons(root, w, new int[] { 1342177283, 1342177284 }, new String[] { "", "" });
		return root;
	}

	/** One-button window: title, message, button, close "×". */
	public static View getTipWindowLayout(Activity activity) {
		int w = getWindowWidth(activity);
		LinearLayout root = getWindowRoot(activity, w, 536870913, "", 536870916);
		root.addView(getText(activity, 536870914, "", 16, 0xff333333), new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
		addButtons(root, w, new int[] { 536870915 }, new String[] { "" });
		return root;
	}

	/** Signing confirmation: title, prompt, confirm and give-up buttons, close "×". */
	public static View getConfirmWindowLayout(Activity activity) {
		int w = getWindowWidth(activity);
		LinearLayout root = getWindowRoot(activity, w, 1073741825, "提示", 1073741829);
		root.addView(getText(activity, 1073741826, "", 16, 0xff333333), new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
		addButtons(root, w, new int[] { 1073741827, 1073741828 }, new String[] { "确认", "放弃" });
		return root;
	}

	/** Fingerprint prompt: title, finger image, tip and cancel button. */
	public static View getFingerDlgLayout(Context context) {
		int w = getWindowWidth(context);
		LinearLayout root = getPanel(context);
		// This window has no title row and no close "×". The title is 16% of w high, and the
		// finger image is a square of 25% of w.
		root.addView(getText(context, 1610612737, "", 18, 0xff333333), new LinearLayout.LayoutParams(w, (int) (0.16 * w)));
		ImageView finger = new ImageView(context);
		finger.setId(1610612738);
		root.addView(finger, new LinearLayout.LayoutParams((int) (0.25 * w), (int) (0.25 * w)));
		root.addView(getText(context, 1610612740, "", 15, 0xff999999), new LinearLayout.LayoutParams(w, (int) (0.14 * w)));
		addButtons(root, w, new int[] { 1610612741 }, new String[] { "取消" });
		return root;
	}

	private static int getWindowWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Uses 80% of the shorter side, so portrait and landscape give the same width.
		return (int) (0.8 * Math.min(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()));
	}

	private static LinearLayout getPanel(Context context) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setStroke(2, 0xffdddddd);
		bg.setCornerRadius(16f);
		root.setBackground(bg);
		return root;
	}

	/** The panel with its title row: the title centred, the close "×" on the right. */
	private static LinearLayout getWindowRoot(Context context, int w, int titleId, String title, int closeId) {
		LinearLayout root = getPanel(context);
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		int side = (int) (0.14 * w);
		// An empty cell as wide as the close "×" keeps the title centred across the full width. At
		// w = 864 that leaves 864 - 2 * 120 = 624 px for the title.
		titleRow.addView(new TextView(context), new LinearLayout.LayoutParams(side, side));
		titleRow.addView(getText(context, titleId, title, 18, 0xff333333), new LinearLayout.LayoutParams(w - 2 * side, side));
		titleRow.addView(getText(context, closeId, "×", 22, 0xff999999), new LinearLayout.LayoutParams(side, side));
		root.addView(titleRow, new LinearLayout.LayoutParams(w, side));
		return root;
	}

	private static TextView getText(Context context, int id, String text, int sp, int color) {
		TextView textView = new TextView(context);
		textView.setId(id);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		textView.setTextColor(color);
		textView.setPadding(20, 20, 20, 20);
		return textView;
	}

	/** Adds a grey line, then a row of buttons side by side, blue text on white. */
	private static void addButtons(LinearLayout root, int w, int[] ids, String[] texts) {
		Context context = root.getContext();
		TextView line = new TextView(context);
		line.setBackgroundColor(0xffdddddd);
		// A 2 px grey rule across the full width, above the buttons.
		root.addView(line, new LinearLayout.LayoutParams(w, 2));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < ids.length; i++) {
			Button button = new Button(context);
			button.setId(ids[i]);
			// texts must be at least as long as ids, or this throws
			// ArrayIndexOutOfBoundsException.
			button.setText(texts[i]);
			button.setBackgroundColor(Color.WHITE);
			button.setTextColor(0xff0073c8);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			// Each button gets w / n by integer division, e.g. 864 / 2 = 432. Any remainder is
			// left blank on the right.
			row.addView(button, new LinearLayout.LayoutParams(w / ids.length, (int) (0.14 * w)));
		}
		root.addView(row);
	}
}
