/*
 * Shows a confirmation screen for a captured ID card: the front and back photos saved on disk, the
 * recognized name, card number and validity period, and three actions. onAttach builds the two
 * image paths from the app files directory plus suffixes read from DeviceStore, and keeps the host
 * activity. onCreateView then builds the whole view tree in code, sized as fractions of the
 * display. onActivityCreated fills those views and wires the clicks. The card text comes from the
 * static CaptureIdCardActivity.cardInfo, and each action (cancel, confirm and upload, recapture)
 * is handed to the MSSPMainActivity host.
 */
package cn.org.bjca.signet.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.signet.DeviceStore;

@SuppressLint("NewApi")
public class CapIdCardFragment extends Fragment{
	private LinearLayout layout;
	
	/**
	 * Set in onAttach and used by onCreateView to create every view, so the view tree can only be
	 * built after the fragment is attached.
	 */
	private Context context;
	
	/**
	 * Reassigned in onAttach with the attached activity; the click listeners use that value.
	 */
	private MSSPMainActivity parentActivity = (MSSPMainActivity)getActivity();
	
	private ImageView imgPos;
	private ImageView imgNeg;
	private TextView txvCancel;
	private TextView txvName;
	private TextView txvCardNumber;
	private TextView txvPeriod;
	
	private Button btnNext;
	
	private TextView txvReCap;
	
	/**
	 * Absolute paths of the front and back card photos, built in onAttach and decoded in
	 * onActivityCreated.
	 */
	private String posImgPath;
	private String negImgPath;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The file name joins a fixed prefix with the value stored under TMP_POSPIC_RANDOM, so the
		// photo is found only if that stored value matches the one used when the file was written.
		posImgPath = this.context.getFilesDir().getPath() + "/" + "ID_CARD_PIC_POSITIVE" + DeviceStore.getPlainInfo(this.context, "TMP_POSPIC_RANDOM") + ".jpg";
		negImgPath = this.context.getFilesDir().getPath() + "/" + "ID_CARD_PIC_NEGTIVE" + DeviceStore.getPlainInfo(this.context, "TMP_NEGPIC_RANDOM") + ".jpg";
		// The cast expects the host to be MSSPMainActivity; any other host throws
		// ClassCastException here.
		parentActivity = (MSSPMainActivity)getActivity();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so every view field used below has already been created.
		super.onActivityCreated(savedInstanceState);
		// decodeFile returns null for a missing or unreadable file, and setImageBitmap(null)
		// leaves the image view blank.
		Bitmap posBitmap = BitmapFactory.decodeFile(posImgPath);
		imgPos.setImageBitmap(posBitmap);
		
		Bitmap negBitmap = BitmapFactory.decodeFile(negImgPath);
		imgNeg.setImageBitmap(negBitmap);
		
		txvCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				parentActivity.selfRegCancel();
			}
		});
		
		// Reads the static card info shared with CaptureIdCardActivity; it has to be filled before
		// this fragment is shown, or these calls throw NullPointerException.
		txvName.setText(CaptureIdCardActivity.cardInfo.getName());
		txvCardNumber.setText(CaptureIdCardActivity.cardInfo.getCardNum());
		txvPeriod.setText(CaptureIdCardActivity.cardInfo.getPeriod());
		
		btnNext.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
                                // Confirming hands control to the host, which uploads the images.
                                CapIdCardFragment.this.parentActivity.upLoadImage();
			}
		});
		
		txvReCap.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Recapture goes back through the host's selfReg flow.
				parentActivity.selfReg();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the screen top to bottom: title bar, hint, white card-info block, confirm button,
		// recapture link. Every size comes from the display size read below rather than from a
		// layout resource.
		layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFFF6F6F6);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Full display size in pixels; for example, on a 1080x1920 display the title bar is 144 px
		// high (0.075 of 1920) and the hint area 288 px.
		int height = wm.getDefaultDisplay().getHeight();
		int width = wm.getDefaultDisplay().getWidth();
		
		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (height * 0.075)));
		titleLayout.setBackgroundColor(0xFFF8F8F8);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER);
		
		txvCancel = new TextView(context);
		txvCancel.setPadding(10, 10, 10, 10);
		txvCancel.setText("取消");
		txvCancel.setTextColor(Color.WHITE);
		txvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		txvCancel.setGravity(Gravity.CENTER);
		// The title bar is split 15% cancel, 70% title, 15% spacer; at width 1080 that is 162 +
		// 756 + 162 = 1080.
		titleLayout.addView(txvCancel, new LinearLayout.LayoutParams((int)(width * 0.15), LayoutParams.MATCH_PARENT));
		
		TextView titleView = new TextView(context);
		titleView.setPadding(10, 10, 10, 10);
		titleView.setText("确认身份信息");
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setGravity(Gravity.CENTER);
		titleLayout.addView(titleView, new LinearLayout.LayoutParams((int)(width * 0.7), LayoutParams.MATCH_PARENT));
		
		// An empty view as wide as the cancel text balances the bar, so the title stays centered
		// on the screen.
		titleLayout.addView(new TextView(context), new LinearLayout.LayoutParams((int)(width * 0.15), LayoutParams.MATCH_PARENT));
		
		layout.addView(titleLayout);
		
		TextView tipView = new TextView(context);
		tipView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (height * 0.15)));
		tipView.setGravity(Gravity.CENTER);
		tipView.setText("请核对识别的身份信息是否正确");
		tipView.setTextColor(0xFF989898);
		tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		layout.addView(tipView);
		
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setBackgroundColor(Color.WHITE);
		// The block's 0.39 of the height equals the photo row (0.15) plus three text rows (0.08
		// each); at height 1920 it is 748 px, with rows of 288 and 153 px.
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (height * 0.39)));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);
		
		LinearLayout imgLayout = new LinearLayout(context);
		imgLayout.setOrientation(LinearLayout.HORIZONTAL);
		imgLayout.setGravity(Gravity.LEFT);
		
		TextView txvImgTitle = new TextView(context);
		txvImgTitle.setText("证件照");
		txvImgTitle.setTextColor(0xFF989898);
		txvImgTitle.setPadding(40, 60, 20, 20);
		txvImgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvImgTitle.setGravity(Gravity.LEFT);
		
		imgLayout.addView(txvImgTitle, new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT));
		
		// The two photo views are left empty here and get their bitmaps in onActivityCreated.
		imgPos = new ImageView(context);
		LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT);
		posParams.setMargins(0, 20, 20, 20);
		imgLayout.addView(imgPos, posParams);
		
		imgNeg = new ImageView(context);
		
		LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT);
		negParams.setMargins(10, 20, 20, 20);
		
		imgLayout.addView(imgNeg, negParams);
		
		contentLayout.addView(imgLayout, new LinearLayout.LayoutParams(width, (int)(height * 0.15)));
		
		// Each divider is a plain view given a fixed height of 2 px.
		contentLayout.addView(this.getLine(context), new LinearLayout.LayoutParams(width, 2));
		
		LinearLayout nameLayout = new LinearLayout(context);
		nameLayout.setOrientation(LinearLayout.HORIZONTAL);
		nameLayout.setGravity(Gravity.LEFT);
		
		TextView txvNameTitle = new TextView(context);
		txvNameTitle.setText("姓名");
		txvNameTitle.setTextColor(0xFF989898);
		txvNameTitle.setPadding(40, 40, 20, 20);
		txvNameTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvNameTitle.setGravity(Gravity.LEFT);
		
		nameLayout.addView(txvNameTitle, new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT));
		
		// Value views start empty and get their text in onActivityCreated; WRAP_CONTENT lets them
		// grow with the recognized text.
		txvName = new TextView(context);
		txvName.setTextColor(0xFF989898);
		txvName.setPadding(40, 40, 20, 20);
		txvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvName.setGravity(Gravity.LEFT);
		
		nameLayout.addView(txvName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		contentLayout.addView(nameLayout, new LinearLayout.LayoutParams(width, (int)(height * 0.08)));
		
		contentLayout.addView(this.getLine(context), new LinearLayout.LayoutParams(width, 2));
		
		LinearLayout cardIdLayout = new LinearLayout(context);
		cardIdLayout.setOrientation(LinearLayout.HORIZONTAL);
		cardIdLayout.setGravity(Gravity.LEFT);
		
		TextView txvCardNumTitle = new TextView(context);
		txvCardNumTitle.setText("证件号");
		txvCardNumTitle.setTextColor(0xFF989898);
		txvCardNumTitle.setPadding(40, 40, 20, 20);
		txvCardNumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvCardNumTitle.setGravity(Gravity.LEFT);
		
		cardIdLayout.addView(txvCardNumTitle, new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT));
		
		txvCardNumber = new TextView(context);
		txvCardNumber.setTextColor(0xFF989898);
		txvCardNumber.setPadding(40, 40, 20, 20);
		txvCardNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvCardNumber.setGravity(Gravity.LEFT);
		
		cardIdLayout.addView(txvCardNumber, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		contentLayout.addView(cardIdLayout, new LinearLayout.LayoutParams(width, (int)(height * 0.08)));
		
		contentLayout.addView(this.getLine(context), new LinearLayout.LayoutParams(width, 2));
		
		LinearLayout periodLayout = new LinearLayout(context);
		periodLayout.setOrientation(LinearLayout.HORIZONTAL);
		periodLayout.setGravity(Gravity.LEFT);
		
		TextView txvPeriodTitle = new TextView(context);
		txvPeriodTitle.setText("有效期");
		txvPeriodTitle.setTextColor(0xFF989898);
		txvPeriodTitle.setPadding(40, 40, 20, 20);
		txvPeriodTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvPeriodTitle.setGravity(Gravity.LEFT);
		
		periodLayout.addView(txvPeriodTitle, new LinearLayout.LayoutParams((int)(width * 0.25), LayoutParams.MATCH_PARENT));
		
		txvPeriod = new TextView(context);
		txvPeriod.setTextColor(0xFF989898);
		txvPeriod.setPadding(40, 40, 20, 20);
		txvPeriod.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txvPeriod.setGravity(Gravity.LEFT);
		
		periodLayout.addView(txvPeriod, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		contentLayout.addView(periodLayout, new LinearLayout.LayoutParams(width, (int)(height * 0.08)));
		
		contentLayout.addView(getLine(context), new LinearLayout.LayoutParams(width, 2));	
		layout.addView(contentLayout);
		
		// Rounded blue fill used as the confirm button's background.
		GradientDrawable gradientDrawablePart = new GradientDrawable();
		gradientDrawablePart.setColor(0xFF66CCFF);
		gradientDrawablePart.setCornerRadius(10f);
		
		btnNext = new Button(context);
		btnNext.setBackgroundDrawable(gradientDrawablePart);
		btnNext.setGravity(Gravity.CENTER);
		btnNext.setText("确认,下一步");
		btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		btnNext.setTextColor(Color.WHITE);
		
		// Button is 75% of the width and 8% of the height, centered; on 1080x1920 that is 810 x
		// 153 px.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (width * 0.75), (int) (height * 0.08));
		layoutParams.setMargins(40, 40, 40, 40);
		layoutParams.gravity = Gravity.CENTER;
		layout.addView(btnNext, layoutParams);
		
		txvReCap = new TextView(context);
		txvReCap.setText("信息有误?重新拍摄");
		txvReCap.setTextColor(0xFF66CCFF);
		txvReCap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txvReCap.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams reCapParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT); 
		reCapParams.setMargins(0, 10, 0, 0);
		layout.addView(txvReCap, reCapParams);
		return layout;
	}
	
	/**
	 * Returns a TextView used only for its background color as a divider line; its height comes
	 * from the caller's layout params. The color matches the page background, so on the white
	 * block it shows as a light gray separator.
	 */
	private View getLine(Context context){
		TextView lineView = new TextView(context);
		lineView.setBackgroundColor(0xFFF6F6F6);
		lineView.setPadding(20, 0, 20, 0);
		return lineView;
	}
}
