/*
 * Builds, entirely in code, the view tree for a six-digit PIN entry screen and returns its root
 * LinearLayout. The tree holds a header row with a logo and a back button, a prompt line, six
 * one-character boxes framed by blue lines, a hidden forgot-password button, and a two-row number
 * pad. Every size is a fraction of the screen's shorter side (mWidth) or longer side (mHeight), so
 * the layout scales the same way whatever the rotation. Icons are loaded from assets by file name.
 * Widgets are built through KeyBoardUtils helpers and given fixed ids, so they can be found with
 * findViewById once the tree is shown.
 */
package cn.org.bjca.signet.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class KeyBoardLayoutUtils {
	/**
	 * The annotation silences lint's API-level check for View.setBackground, which is used below
	 * on the logo, back and delete views and needs API 16 or later.
	 */
	@SuppressLint("NewApi")
	public static LinearLayout getNumLayout(Context context){
		LinearLayout linear=new LinearLayout(context);
		
		// Display sizes are read in pixels from the default display. For example, a 1080x1920
		// portrait screen first gives mWidth=1920 and mHeight=1080, and the swap below turns these
		// into 1080 and 1920, so portrait and landscape yield the same layout.
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int mWidth=wm.getDefaultDisplay().getHeight();
		int mHeight=wm.getDefaultDisplay().getWidth();
		// mWidth always holds the shorter screen side
		if(mWidth>mHeight){
			int temp = mWidth;
			mWidth = mHeight;
			mHeight = temp;
		}
		// The root spans the short side across and the long side down. Its children add up to 0.49
		// of the long side (0.01 spacer + 0.06 header + 0.05 prompt + 0.19 entry area + 0.18
		// keypad), so CENTER gravity places about 940 px of content in the middle of a 1920 px
		// tall root.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(mWidth,mHeight);
		linear.setLayoutParams(params);
		linear.setBackgroundColor(Color.WHITE);//背景白色
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setVisibility(View.VISIBLE);
		
	    LinearLayout topLine=new LinearLayout(context);
	    topLine.setBackgroundColor(Color.WHITE);
	    // A thin white spacer above the header row, 1% of the long side (19 px at 1920).
	    params=new LinearLayout.LayoutParams(mWidth,(int)(0.01*mHeight));
	    linear.addView(topLine,params);
	    AssetManager asset = context.getAssets();
		InputStream inputStream = null;
	    
	    // The header row holds a logo cell 0.25 of the short side wide, an empty cell 0.56 wide
	    // and a square back cell, all 0.06 of the long side tall (115 px at 1920).
	    LinearLayout layout1=new LinearLayout(context);
	    layout1.setGravity(Gravity.CENTER);
	    layout1.setOrientation(LinearLayout.HORIZONTAL);
	    layout1.setBackgroundColor(Color.WHITE);
	    
	    LinearLayout logoLayout = KeyBoardUtils.getKeyArea(context);
	    logoLayout.setBackgroundColor(Color.WHITE);
	    TextView tv = new TextView(context);
	    // If the asset cannot be opened, the stream stays null and the logo drawable is created
	    // from that null stream. The exception is only printed, so building the layout carries on.
	    try {
			inputStream = asset.open("ywqlogo.png");
	    } catch (Exception e1) {
			e1.printStackTrace();
		} 
	    Drawable logoDrawable = Drawable.createFromStream(inputStream, null);
	    // The stream is closed once the drawable has been decoded from it, and the null check
	    // covers the failed open above.
	    try {
	    	if (inputStream != null) inputStream.close();
	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    }
	    tv.setBackground(logoDrawable);
	    tv.setVisibility(View.VISIBLE);
	    params=new LinearLayout.LayoutParams((int)(0.25*mWidth),(int)(0.06*mHeight));
	    logoLayout.addView(tv, params);
	    
	    params=new LinearLayout.LayoutParams((int)(0.25*mWidth),(int)(0.06*mHeight));
	    layout1.addView(logoLayout,params);
	    
	    params=new LinearLayout.LayoutParams((int)(0.56*mWidth),(int)(0.06*mHeight));
	    LinearLayout keyboardtype = KeyBoardUtils.getKeyArea(context);
	    layout1.addView(keyboardtype,params);
	    
	    // The back cell and its button get fixed ids so they can be found with findViewById, and
	    // the button's icon comes from the 1-25.png asset.
	    LinearLayout backToMct = KeyBoardUtils.getKeyArea(context);
	    backToMct.setId(537067527);
	    backToMct.setGravity(Gravity.END);
	    Button back = new Button(context);
	    back.setId(536879104);
	    back.setBackgroundColor(0xFFF2F2F2);
	    back.setGravity(Gravity.END);
	    
	    InputStream backInputStream = null;
	    try {
	    	backInputStream = asset.open("1-25.png");
	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    }
	    Drawable backDrawable = Drawable.createFromStream(backInputStream, null);
	    try {
	    	if (backInputStream != null) backInputStream.close();
	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    }
	    back.setBackground(backDrawable);
	    // The back icon is a square half the size of its cell: 0.03 of the long side (57 px at
	    // 1920) inside a 0.06 cell (115 px). END gravity pushes it to the end edge.
	    params=new LinearLayout.LayoutParams((int)(0.03*mHeight),(int)(0.03*mHeight));	    
	    backToMct.addView(back, params);
	    
	    params=new LinearLayout.LayoutParams((int)(0.06*mHeight),(int)(0.06*mHeight));
	    layout1.addView(backToMct,params);
	    params=new LinearLayout.LayoutParams(mWidth,(int)(0.06*mHeight));
	    linear.addView(layout1,params);
	    
	    // The prompt asks for the credential's six-digit signing password and has an id so it can
	    // be reached with findViewById.
	    TextView textView = new TextView(context);
	    textView.setId(536870912);
	    textView.setBackgroundColor(Color.WHITE);
	    textView.setGravity(Gravity.CENTER);
	    textView.setTextColor(0xff999999);
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	    textView.setText("  请输入您凭证的六位签名密码");
	    textView.setVisibility(View.VISIBLE);
	    params=new LinearLayout.LayoutParams(mWidth,(int)(0.05*mHeight));
	    linear.addView(textView,params);
	    
	    // In the entry area, a 2 px blue line sits above and below a horizontal row where seven 2
	    // px blue lines frame six square boxes. Each box is 0.12 of the short side (129 px at
	    // 1080), which gives the look of six bordered cells.
	    LinearLayout keyLayout=new LinearLayout(context);
	    keyLayout.setBackgroundColor(Color.WHITE);
	    keyLayout.setGravity(Gravity.CENTER);
	    keyLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    TextView keyTopLine=KeyBoardUtils.getBlueLine(context);
	    params=new LinearLayout.LayoutParams(12+(int)(0.72*mWidth),2);
	    keyLayout.addView(keyTopLine,params);
	    
	    LinearLayout layout=new LinearLayout(context);
	    layout.setBackgroundColor(Color.WHITE);
	    layout.setGravity(Gravity.CENTER);
	    layout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    TextView line01 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line01, params);
	    
	    // Each box holds at most one character through the LengthFilter. The six boxes take
	    // consecutive ids from 553648128 to 553648133. Because they are not focusable, tapping
	    // them raises no system keyboard and places no cursor, so their text changes only from
	    // code.
	    EditText et1 = new EditText(context);
	    et1.setId(553648128);
	    et1.setBackgroundColor(Color.WHITE);
	    et1.setGravity(Gravity.CENTER);
	    et1.setScrollX(5);
	    et1.setScrollY(5);
	    et1.setSingleLine();
	    et1.setMaxEms(1);
	    InputFilter.LengthFilter lengthFilter=new InputFilter.LengthFilter(1);
	    et1.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et1.setInputType(16);
	    et1.setFocusable(false);
	    et1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et1.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	    
	    layout.addView(et1, params);
	    
	    TextView line02 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line02, params);
	    
	    // This box is set up the same way as the first and differs only in its id, so any style
	    // change to one box must be copied to all six.
	    EditText et2 = new EditText(context);
	    et2.setId(553648129);
	    et2.setBackgroundColor(Color.WHITE);
	    et2.setGravity(Gravity.CENTER);
	    et2.setScrollX(5);
	    et2.setScrollY(5);
	    et2.setSingleLine();
	    et2.setMaxEms(1);
	    lengthFilter=new InputFilter.LengthFilter(1);
	    et2.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et2.setInputType(16);
	    et2.setFocusable(false);
	    et2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et2.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	   
	    layout.addView(et2, params);
	    
	    TextView line03 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line03, params);
	    
	    EditText et3 = new EditText(context);
	    et3.setId(553648130);
	    et3.setBackgroundColor(Color.WHITE);
	    et3.setGravity(Gravity.CENTER);
	    et3.setScrollX(5);
	    et3.setScrollY(5);
	    et3.setSingleLine();
	    et3.setMaxEms(1);
	    lengthFilter=new InputFilter.LengthFilter(1);
	    et3.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et3.setInputType(16);
	    et3.setFocusable(false);
	    et3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et3.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	  
	    layout.addView(et3, params);
	    
	    TextView line04 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line04, params);
	    
	    EditText et4 = new EditText(context);
	    et4.setId(553648131);
	    et4.setBackgroundColor(Color.WHITE);
	    et4.setGravity(Gravity.CENTER);
	    et4.setScrollX(5);
	    et4.setScrollY(5);
	    et4.setSingleLine();
	    et4.setMaxEms(1);
	    lengthFilter=new InputFilter.LengthFilter(1);
	    et4.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et4.setInputType(16);
	    et4.setFocusable(false);
	    et4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et4.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	 
	    layout.addView(et4, params);
	    
	    TextView line05 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line05, params);
	    
	    EditText et5 = new EditText(context);
	    et5.setId(553648132);
	    et5.setBackgroundColor(Color.WHITE);
	    et5.setGravity(Gravity.CENTER);
	    et5.setScrollX(5);
	    et5.setScrollY(5);
	    et5.setSingleLine();
	    et5.setMaxEms(1);
	    lengthFilter=new InputFilter.LengthFilter(1);
	    et5.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et5.setInputType(16);
	    et5.setFocusable(false);
	    et5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et5.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	    
	    layout.addView(et5, params);
	    
	    TextView line06 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line06, params);
	    
	    EditText et6 = new EditText(context);
	    et6.setId(553648133);
	    et6.setBackgroundColor(Color.WHITE);
	    et6.setGravity(Gravity.CENTER);
	    et6.setScrollX(5);
	    et6.setScrollY(5);
	    et6.setSingleLine();
	    et6.setMaxEms(1);
	    lengthFilter=new InputFilter.LengthFilter(1);
	    et6.setFilters(new InputFilter[]{lengthFilter});//最大限制位数的输入；
	    et6.setInputType(16);
	    et6.setFocusable(false);
	    et6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    et6.setTextColor(0xff333333);
	    params=new LinearLayout.LayoutParams((int)(0.12*mWidth),(int)(0.12*mWidth));
	   
	    layout.addView(et6, params);
	    
	    TextView line07 = KeyBoardUtils.getBlueLine(context);
	    params = new LinearLayout.LayoutParams(2,(int)(0.12*mWidth));
	    layout.addView(line07, params);
	    
	    // The row, the top line and the bottom line share the width 12 + 0.72 of the short side
	    // (789 px at 1080), so changing the box size means changing all three.
	    params=new LinearLayout.LayoutParams(12+(int)(0.72*mWidth),(int)(0.12*mWidth));
	    keyLayout.addView(layout,params);
	    
	    TextView keyBottomLine = KeyBoardUtils.getBlueLine(context);
	    params=new LinearLayout.LayoutParams(12+(int)(0.72*mWidth),2);
	    keyLayout.addView(keyBottomLine,params);
	    
	    // This row holds the forgot-password button at its end edge. The button is GONE and takes
	    // no space, yet the row still reserves 0.09 of the long side below the boxes.
	    LinearLayout switchLayout = new LinearLayout(context);
	    switchLayout.setBackgroundColor(Color.WHITE);
	    switchLayout.setGravity(Gravity.END);
	    switchLayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    Button forgetPwd = KeyBoardUtils.getButton(context, 536870916);
	    forgetPwd.setBackgroundColor(Color.WHITE);
	    forgetPwd.setGravity(Gravity.END);
	    forgetPwd.setText("忘记口令?");
	    forgetPwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	    forgetPwd.setTextColor(0xFF0073C8);
	    forgetPwd.setVisibility(View.GONE);
	   
	    params = new LinearLayout.LayoutParams((int)(0.82*mWidth),(int)(0.09*mHeight));
	   
	    switchLayout.addView(forgetPwd, params);
	    
	    params = new LinearLayout.LayoutParams((int)(0.82*mWidth),(int)(0.09*mHeight));
	    keyLayout.addView(switchLayout, params);
	    // The entry area gets 0.19 of the long side, which can exceed its contents. At 1080x1920,
	    // for example, two 2 px lines, the 129 px row and the 172 px row make 305 px inside 364
	    // px, and CENTER gravity centres them.
	    params = new LinearLayout.LayoutParams(mWidth,(int)(0.19*mHeight));
	    linear.addView(keyLayout, params);
	    // The number pad has two rows, each 0.09 of the long side tall, and each row has six keys
	    // one sixth of the short side wide (180 px at 1080). The first row is 1-6, and the second
	    // is a blank key, 7, 8, 9, 0 and delete.
	    LinearLayout num_layout=new LinearLayout(context);
	    num_layout.setBackgroundColor(Color.WHITE);
	    num_layout.setGravity(Gravity.CENTER);
	    num_layout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    LinearLayout keyLayout1 = KeyBoardUtils.getKeyArea(context);
	    keyLayout1.setId(537067525);
	    keyLayout1.setOrientation(LinearLayout.VERTICAL);
	    
	    LinearLayout nkeyLayout = KeyBoardUtils.getKeyArea(context);
	    nkeyLayout.setOrientation(LinearLayout.HORIZONTAL);
	
	    // Digit key ids rise with their digits, from 536875008 for 0 to 536875017 for 9, so a
	    // key's id maps directly back to its digit.
	    Button nkey_01 = KeyBoardUtils.getFirstRowButton(context, 536875009);
	    nkey_01.setText("1");
	   
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	   
	    nkeyLayout.addView(nkey_01, params);
	    
	    Button nkey_02 = KeyBoardUtils.getFirstRowButton(context, 536875010);
	    nkey_02.setText("2");
	  
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	  
	    nkeyLayout.addView(nkey_02, params);
	    
	    Button nkey_03 = KeyBoardUtils.getFirstRowButton(context, 536875011);
	    nkey_03.setText("3");
	    
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	   
	    nkeyLayout.addView(nkey_03, params);
	    
	    Button nkey_04 = KeyBoardUtils.getFirstRowButton(context, 536875012);
	    nkey_04.setText("4");
	   
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	
	    nkeyLayout.addView(nkey_04, params);
	    
	    Button nkey_05 = KeyBoardUtils.getFirstRowButton(context, 536875013);
	    nkey_05.setText("5");
	
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	
	    nkeyLayout.addView(nkey_05, params);
	    
	    Button nkey_06 = KeyBoardUtils.getFirstRowButton(context, 536875014);
	    nkey_06.setText("6");

	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	    nkeyLayout.addView(nkey_06, params);
	    
	    keyLayout1.addView(nkeyLayout, new LinearLayout.LayoutParams(mWidth,(int)(0.09*mHeight)));
	    
	    // A fresh key area starts the second row. The params created below are then shared by the
	    // 7, 8, 9 and 0 keys, since all have the same size.
	    nkeyLayout=KeyBoardUtils.getKeyArea(context);
	    // A blank key with no text fills the first column, so 7-0 and delete line up in a full
	    // six-column grid.
	    Button nkey_10 = KeyBoardUtils.getSecondRowButton(context, 536879105);
	    nkey_10.setText("");
	    
	    params = new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight));
	  
	    nkeyLayout.addView(nkey_10, params);
	    
	    Button nkey_07 = KeyBoardUtils.getSecondRowButton(context, 536875015);
	    nkey_07.setText("7");
	    nkeyLayout.addView(nkey_07, params);
	   
	    Button nkey_08 = KeyBoardUtils.getSecondRowButton(context, 536875016);
	    nkey_08.setText("8");
	    
	    nkeyLayout.addView(nkey_08, params);
	   
	    Button nkey_09 = KeyBoardUtils.getSecondRowButton(context, 536875017);
	    nkey_09.setText("9");
	 
	    nkeyLayout.addView(nkey_09, params);
	  
	    Button nkey_00 = KeyBoardUtils.getSecondRowButton(context, 536875008);
	    nkey_00.setText("0");
	   
	    nkeyLayout.addView(nkey_00, params);
	   
	    // The grey delete cell keeps the full one-sixth slot, but its icon button is half as wide
	    // and half as tall (90x86 px at 1080x1920).
	    LinearLayout ll_del = KeyBoardUtils.getKeyArea(context);
	    ll_del.setId(537067526);
	    ll_del.setBackgroundColor(0xFFEAEAEA);
	    Button del = KeyBoardUtils.getSecondRowButton(context, 536879106);
	    del.setGravity(Gravity.NO_GRAVITY);
	 
	    InputStream delInputStream = null;
	    try {
	    	delInputStream = asset.open("1-21.png");
	    } catch (IOException e) {
	    	// a missing icon leaves the delete key without background
	    }
	    Drawable delDrawable = Drawable.createFromStream(delInputStream, null);
	    try {
	    	if (delInputStream != null) delInputStream.close();
	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    }
	    del.setBackground(delDrawable);
	    params = new LinearLayout.LayoutParams(mWidth/12,(int)(0.045*mHeight));
	    ll_del.addView(del, params);
	    
	    nkeyLayout.addView(ll_del, new LinearLayout.LayoutParams(mWidth/6,(int)(0.09*mHeight)));
		  
	    // The two 0.09 rows fill the 0.18 keypad height exactly, and that height is repeated for
	    // num_layout and for its slot in the root.
	    keyLayout1.addView(nkeyLayout, new LinearLayout.LayoutParams(mWidth,(int)(0.09*mHeight)));
	    num_layout.addView(keyLayout1, new LinearLayout.LayoutParams(mWidth,(int)(0.18*mHeight)));
	    linear.addView(num_layout, new LinearLayout.LayoutParams(mWidth,(int)(0.18*mHeight)));
	    
	    // The root is only built and returned here; it is not attached to any window.
	    return linear;
	}
}
