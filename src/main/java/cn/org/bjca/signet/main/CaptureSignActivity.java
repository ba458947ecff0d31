/*
 * Captures a handwritten signature with the back camera and turns it into a black-and-white PNG
 * for the caller. onResume opens the camera, the SurfaceHolder callbacks bind it to the
 * full-screen preview, and initCamera picks sizes and starts the preview. Tapping the shutter icon
 * sends the JPEG bytes to HandleImgtask, which decodes them into originBitmap, thresholds them and
 * swaps the preview for imgSign. The slider re-runs the threshold on originBitmap through
 * HandleRatioTask, and the retake button brings the preview back. 采用 stores the image through
 * DeviceStore and finishes with 312; cancel and back finish with 313.
 */
package cn.org.bjca.signet.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.CamParaUtil;
import cn.org.bjca.signet.helper.utils.DisplayUtils;
import cn.org.bjca.signet.helper.utils.ImageUtil;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.view.CapSignView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 拍摄签名页面
 */
public class CaptureSignActivity extends Activity implements SurfaceHolder.Callback
{
	/**
	 * The whole layout is built in code, so each view gets one of these fixed ids through setId;
	 * every value in this list is distinct.
	 */
	private static final int id_surface_camera = 1610612737;//surfaceview
	private static final int id_cpv_view = 1610612738;//CapSignView
	private static final int id_img_sign= 1610612739;//imageView
	
	private static final int id_layout_center = 1610612740;//线性布局
	private static final int id_layout_title = 1610612741;//线性布局
	private static final int id_ll_cap_btn_area = 1610612742;//线性布局
	private static final int id_fl_cap_btn_area = 1610612743;//帧布局
	private static final int id_imgv_capture=1610612744;
	private static final int id_btn_capture=1610612745;
	private static final int id_ll_capsign_tip = 1610612752;//底部提示文字区域
	private static final int id_fl_capsign_tip = 1610612753;
	private static final int id_ll_skb_area = 1610612754;//底部二值化调整区域
	private static final int id_txv_ratio = 1610612755;
	private static final int id_skb_ratio = 1610612756;
	private static final int id_txv_capsign_tip = 1610612757;
	private static final int id_btn_capsign_back = 1610612758;
	private static final int id_txv_capsign_title = 1610612759;
	private static final int id_btn_capsign_sure = 1610612760;

	/**
	 * onCreate always makes this pair landscape-shaped: screenWidth takes the longer window side
	 * and screenHeight the shorter. For example, a 1080x1920 window gives 1920 and 1080.
	 */
	private int screenWidth;//显示作用的屏幕宽
	private int screenHeight;//显示作用的屏幕高
	/**
	 * Replaced by the intent extra in onCreate and used only as the suffix of the storage key. If
	 * the extra is absent, string concatenation turns the null into the text "null".
	 */
	private String msspID = "";

	/********************拍照区域*****************************/
	private SurfaceView surfaceView;//相机预览
	private SurfaceHolder surfaceHolder;
	/**
	 * Null whenever no camera is held. It is opened in onResume and by the retake button, and
	 * released and set to null in onPause and surfaceDestroyed, so callers check it before use.
	 */
	private Camera mCamera = null;
	private Camera.Size previewSize;
	/**
	 * Set by initCamera. Both tasks pass its width and height to ImageUtil.toBlackWhite, so a
	 * picture can only be processed after initCamera has run at least once.
	 */
	private android.hardware.Camera.Size pictureSize;
	private Camera.Parameters mParams;//camera参数，用于判断支持相机tags，屏幕显示
	/**
	 * Kept in the range 0 to 255. The first photo is processed with 75, although the slider starts
	 * at 30, which would give 76 once it is released.
	 */
	private int threshold = 75;//二值化转换的threshold
	/**
	 * Cached by getDisplayRate each time initCamera runs.
	 */
	private int mSurfaceViewW ;//预览的高和宽
	private int mSurfaceViewH ;
	/**
	 * Holds the decoded last shot, so the slider can redo the threshold on it without taking a new
	 * picture.
	 */
	private Bitmap originBitmap;
	
	/**相机按钮控件部分**/
	private ImageView  imgvCapture;
	private Button btnRetake;//重拍按钮
	private Button btnTitleBack;//后退按钮
	private Button btnTitleUseSign;//使用签名按钮

	/**拍摄签名的部分**/
	private FrameLayout capSignLayout;
	private SeekBar skbRatio;
	private ImageView imgSign;
	private CapSignView cpvSign;
	private LinearLayout layoutSkbArea;
	private LinearLayout layoutCenter;
	private LinearLayout layoutTitle;
	private TextView txvCapSignTitle;
	private LinearLayout layoutCapBtnArea;
	private FrameLayout flayoutCapBtnArea;
	private LinearLayout layoutCapTipArea;
	private FrameLayout flayoutCapTipArea;
	private TextView txvRatio;
	private TextView txvCapsignTip;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must exist before createView runs, because createView adds every child to this layout
		// and returns it; swapping the two steps would throw a NullPointerException.
		capSignLayout = new FrameLayout(this);
		capSignLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		setContentView(createView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// Read only after the view tree is built. It is first needed when 采用 is tapped.
		msspID = getIntent().getStringExtra("KEY_MSSP_ID");

		screenHeight = DisplayUtils.getWindowHeight(this);
		screenWidth = DisplayUtils.getWindowWidth(this);
		// The first two assignments above are always overwritten here. Whichever window side is
		// longer becomes screenWidth.
		if (DisplayUtils.getWindowHeight(this) >= DisplayUtils.getWindowWidth(this)) {
			screenWidth = DisplayUtils.getWindowHeight(this);
			screenHeight = DisplayUtils.getWindowWidth(this);
		} else {
			screenWidth = DisplayUtils.getWindowWidth(this);
			screenHeight = DisplayUtils.getWindowHeight(this);
		}

		// surfaceView is only created inside createView, so this must come after
		// setContentView(createView()). Registering the callback here lets surfaceCreated and
		// surfaceChanged attach the camera opened in onResume.
		surfaceHolder = surfaceView.getHolder();// 绑定SurfaceView，取得SurfaceHolder对象
		surfaceHolder.addCallback(CaptureSignActivity.this);// 为SurfaceView添加状态监听器
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Builds a FrameLayout that stacks the camera preview, the CapSignView overlay, the hidden
	 * result image and a vertical control column. The column holds a title bar (0.12 of the
	 * height), a shutter and retake area weighted at 0.77, and a tip or slider area (0.23). Every
	 * size is a fraction of the raw display size read here.
	 */
	private View createView() {
		int screenWidth;//显示作用的屏幕宽
		int screenHeight;//显示作用的屏幕高

		// These locals shadow the fields and are not swapped, so in portrait screenWidth here is
		// the shorter side.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		/********************************************************************
		 * 创建surfaceView，用来显示相机拍摄的照片
		 ***********************************************************/
		surfaceView = new SurfaceView(this);
		surfaceView.setId(id_surface_camera);
		FrameLayout.LayoutParams surParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);

		// FrameLayout draws later children on top, so adding the preview, then CapSignView, then
		// imgSign and finally layoutCenter leaves the controls uppermost.
		capSignLayout.addView(surfaceView, surParams);

  /*******************************************************************
   * 创建CapSignView，叠加在相机预览之上
   ***********************************************************/
		cpvSign = new CapSignView(this, null);
		cpvSign.setId(id_cpv_view);
		FrameLayout.LayoutParams lpCsvParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		capSignLayout.addView(cpvSign, lpCsvParams);

		imgSign = new ImageView(this);
		imgSign.setId(id_img_sign);
		imgSign.setBackgroundColor(Color.WHITE);
		// Stays hidden with a white background until HandleImgtask succeeds; then it covers the
		// preview with the processed result.
		imgSign.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams lpImgsParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		capSignLayout.addView(imgSign, lpImgsParams);

		/**********************************************************
		 * 以下为设置最外层，包括（“取消”，标题区域，use Sign）、底部拍照按钮区域、二值化前滑动条区域，二值化后文本区域
		 ************************************************************/
		layoutCenter = new LinearLayout(this);
		layoutCenter.setId(id_layout_center);
		layoutCenter.setOrientation(LinearLayout.VERTICAL);

		layoutTitle = new LinearLayout(this);
		layoutTitle.setId(id_layout_title);
		layoutTitle.setOrientation(LinearLayout.HORIZONTAL);
		layoutTitle.setBackgroundColor(0xffF8F8F8);
		layoutTitle.setGravity(Gravity.CENTER);
		// Hidden until the first shot is processed. onPostExecute shows it, and the retake handler
		// never hides it again.
		layoutTitle.setVisibility(View.INVISIBLE);
		{
			btnTitleBack = new Button(this);
			btnTitleBack.setId(id_btn_capsign_back);
			btnTitleBack.setBackgroundColor(0xffF8F8F8);
			btnTitleBack.setEnabled(true);
			btnTitleBack.setPadding(10, 10, 10, 10);
			btnTitleBack.setText("取消");
			btnTitleBack.setTextColor(0xff999999);
			btnTitleBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			btnTitleBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取消 returns 313 like the back key; only 采用 returns 312.
					setResult(313);
					finish();
				}
			});
			// The three title children take 0.1, 0.8 and 0.1 of the width, which together fill the
			// bar.
			LinearLayout.LayoutParams lpBtnTtParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.12));
			layoutTitle.addView(btnTitleBack, lpBtnTtParams);

			txvCapSignTitle = new TextView(this);
			txvCapSignTitle.setId(id_txv_capsign_title);
			txvCapSignTitle.setBackgroundColor(0xffF8F8F8);
			txvCapSignTitle.setGravity(Gravity.CENTER);
			txvCapSignTitle.setPadding(10, 10, 10, 10);
			txvCapSignTitle.setText("拍照签名");
			txvCapSignTitle.setTextColor(0xff999999);
			txvCapSignTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			LinearLayout.LayoutParams lpCSTParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.8), (int) (screenHeight * 0.12));
			layoutTitle.addView(txvCapSignTitle, lpCSTParams);

			btnTitleUseSign = new Button(this);
			btnTitleUseSign.setId(id_btn_capsign_sure);
			btnTitleUseSign.setBackgroundColor(0xffF8F8F8);
			btnTitleUseSign.setEnabled(true);
			btnTitleUseSign.setPadding(10, 10, 10, 10);
			btnTitleUseSign.setText("采用");
			btnTitleUseSign.setTextColor(0xff999999);
			btnTitleUseSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			btnTitleUseSign.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setImageBitmap gives imgSign a BitmapDrawable, which this cast needs.
					// imgSign keeps its last bitmap while hidden, so this takes the most recent
					// processed result.
					Bitmap afterBitmap = ((BitmapDrawable)imgSign.getDrawable()).getBitmap();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();//byte[]字节数组输出流
					// PNG is lossless, so the 100 quality argument has no effect on the pixels.
					afterBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);//将图片压缩到流中
					byte[] byteArr = bos.toByteArray();//byte[]字节数组
					String signBase64 = StringUtils.base64Encode(byteArr);
					// The caller gets the image back through DeviceStore under "KEY_SIGN_IMAGE"
					// plus msspID, prefixed with a data URI header, and not through an Intent.
					DeviceStore.setCipherInfo(CaptureSignActivity.this, "KEY_SIGN_IMAGE" + msspID, "data:image/png;base64," + signBase64);
					setResult(312);
					finish();
				}
			});
			LinearLayout.LayoutParams lpSTParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.12));
			layoutTitle.addView(btnTitleUseSign, lpSTParams);
		}
		LinearLayout.LayoutParams lpLtvParams = new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.12));
		layoutCenter.addView(layoutTitle, lpLtvParams);

		/**********************************************************
		 * 以下为设置底部拍照按钮右下提示文本组合区域
		 ************************************************************/
		//底部区域的总布局offset 0.9, 按钮区域 0.1
		layoutCapBtnArea = new LinearLayout(this);
		layoutCapBtnArea.setOrientation(LinearLayout.HORIZONTAL);
		layoutCapBtnArea.setId(id_ll_cap_btn_area);
		layoutCapBtnArea.setGravity(Gravity.RIGHT);

		// This blank 0.9-width spacer pushes the 0.1-width button column to the right edge of the
		// row.
		LinearLayout offSetLayout = new LinearLayout(this);
		layoutCapBtnArea.addView(offSetLayout, new LinearLayout.LayoutParams((int) (screenWidth * 0.9), (int) (screenHeight * 0.77)));

		LinearLayout btnArea = new LinearLayout(this);
		btnArea.setGravity(Gravity.CENTER);

		flayoutCapBtnArea = new FrameLayout(this);
		flayoutCapBtnArea.setId(id_fl_cap_btn_area);

		imgvCapture = new ImageView(this);
		imgvCapture.setId(id_imgv_capture);

		AssetManager assetManager = getAssets();
		InputStream is = null;
		try
		{
			is = assetManager.open("shoot_capture.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// The stream is closed only after the drawable has been decoded from it.
		Drawable drawable = Drawable.createFromStream(is, null);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		imgvCapture.setImageDrawable(drawable);
		imgvCapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the JPEG callback does any work. The shutter and raw callbacks are empty,
				// and the JPEG bytes go to HandleImgtask. Without an open camera (onResume has
				// shown the camera error) the tap does nothing.
				if (mCamera != null) {
					mCamera.takePicture(mShutterCallback, mRawCallback, mJpegPictureCallback);
				}
			}
		});

		FrameLayout.LayoutParams lpImgvParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.15), (int) (screenHeight * 0.15), Gravity.CENTER);
		flayoutCapBtnArea.addView(imgvCapture, lpImgvParams);

		// Starts invisible. After processing, HandleImgtask shows it with the text "重拍", so the
		// "确定" label set here is only seen before that.
		btnRetake = new Button(this);//重拍按钮
		btnRetake.setId(id_btn_capture);
		btnRetake.setGravity(Gravity.CENTER_VERTICAL);
		btnRetake.setBackgroundColor(Color.WHITE);
		btnRetake.setText("确定");
		btnRetake.setTextColor(0xff008CE6);
		btnRetake.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		btnRetake.setVisibility(View.INVISIBLE);
		btnRetake.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) { //重拍按钮的监听事件
				// Returns to capture mode: the shutter icon and preview come back, and the slider
				// is hidden.
				imgvCapture.setVisibility(View.VISIBLE);//显示拍照按钮，已确保一定是拍照情况
				surfaceView.setVisibility(View.VISIBLE);
				layoutSkbArea.setVisibility(View.INVISIBLE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					try {
						// Hiding the SurfaceView after a shot lets its surface be destroyed, and
						// surfaceDestroyed then releases the camera. The camera is therefore
						// opened again here. On failure mCamera stays null and the steps below are
						// skipped.
						mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
					} catch (Exception e) {
						e.printStackTrace();
						AndroidUtils.showCameraErr(CaptureSignActivity.this);
					}
				} else {
					mCamera = Camera.open();
				}

				surfaceHolder = surfaceView.getHolder();// 绑定SurfaceView，取得SurfaceHolder对象
				surfaceHolder.addCallback(CaptureSignActivity.this);// 为SurfaceView添加状态监听器
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				if (mCamera != null) {
					try {
						mCamera.setPreviewDisplay(surfaceHolder);
						// initCamera, called just below and again from surfaceChanged, also sets
						// 0. The preview therefore ends up at 0 even though surfaceCreated sets
						// 90, because surfaceChanged follows surfaceCreated.
						mCamera.setDisplayOrientation(0);//设置照相时候使用预览图像的镜头方向为横屏状态
					} catch (IOException e) {
						e.printStackTrace();
						AndroidUtils.showCameraErr(CaptureSignActivity.this);
					}
				}
				if (mCamera != null) {
					initCamera();//初始化carmera属性
				}
				imgSign.setVisibility(View.INVISIBLE);//不显示image
				btnRetake.setVisibility(View.INVISIBLE);//隐藏确定按钮
				cpvSign.setVisibility(View.VISIBLE);
				txvCapsignTip.setVisibility(View.VISIBLE);
			}
		});
		FrameLayout.LayoutParams lpBtnParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.15), (int) (screenHeight * 0.77));
		flayoutCapBtnArea.addView(btnRetake, lpBtnParams);  //添加到画面中

		btnArea.addView(flayoutCapBtnArea, new LinearLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.77)));

		layoutCapBtnArea.addView(btnArea, new FrameLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.77)));
		// A zero height with weight 0.77 makes this row take the space left after the fixed-height
		// title and tip rows.
		LinearLayout.LayoutParams lpRllParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0,0.77f);
		layoutCenter.addView(layoutCapBtnArea, lpRllParams);

		/******************二值化前滑动条拍摄提示**********************************************/
		layoutCapTipArea = new LinearLayout(this);
		layoutCapTipArea.setId(id_ll_capsign_tip);
		layoutCapTipArea.setGravity(Gravity.CENTER);
		layoutCapTipArea.setBackgroundColor(Color.WHITE);
		layoutCapTipArea.setOrientation(LinearLayout.VERTICAL);
		layoutCapTipArea.setVisibility(View.VISIBLE);

		flayoutCapTipArea = new FrameLayout(this);
		flayoutCapTipArea.setId(id_fl_capsign_tip);
		flayoutCapBtnArea.setVisibility(View.VISIBLE);

		layoutSkbArea = new LinearLayout(this);
		layoutSkbArea.setId(id_ll_skb_area);
		layoutSkbArea.setOrientation(LinearLayout.VERTICAL);
		layoutSkbArea.setGravity(Gravity.CENTER);
		// Shares flayoutCapTipArea with txvCapsignTip. The two have opposite visibility, so only
		// the tip text or the slider shows at a time.
		layoutSkbArea.setVisibility(View.INVISIBLE);

		txvRatio = new TextView(this);
		txvRatio.setId(id_txv_ratio);
		txvRatio.setGravity(Gravity.CENTER);
		txvRatio.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txvRatio.setTextColor(0xFF999999);
		txvRatio.setText("滑动调整对比度");
		layoutSkbArea.addView(txvRatio, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.06)));

		skbRatio = new SeekBar(this);
		skbRatio.setId(id_skb_ratio);
		// A SeekBar's maximum defaults to 100, so the 0 to 100 progress maps onto the 0 to 255
		// threshold below.
		skbRatio.setProgress(30);
		skbRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
											@Override
											public void onStopTrackingTouch(SeekBar seekBar) {
												// Worked example: progress 30 gives 30/100*255 =
												// 76.5, which is truncated to 76; progress 100 gives
												// 255.
												threshold = (int) (seekBar.getProgress() / 100f * 255);
												// The constructor argument is ignored. The task
												// reads the threshold field when doInBackground
												// runs, so the field must be assigned first, as it
												// is on the line above.
												new HandleRatioTask(threshold).execute((Void) null);
											}
											@Override
											public void onStartTrackingTouch(SeekBar seekBar) {
											}
											@Override
											public void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser) {
											}
		});
		LinearLayout sliderRow = new LinearLayout(this);
		sliderRow.setOrientation(LinearLayout.HORIZONTAL);
		sliderRow.setGravity(Gravity.CENTER);
		// The empty TextViews are 0.1-width spacers on both sides that centre the 0.8-width
		// slider.
		sliderRow.addView(new TextView(this),(int) (screenWidth * 0.1), (int) (screenHeight * 0.08));
		sliderRow.addView(skbRatio, new LinearLayout.LayoutParams((int) (screenWidth * 0.8), (int) (screenHeight * 0.08)));
		sliderRow.addView(new TextView(this), (int) (screenWidth * 0.1), (int) (screenHeight * 0.08));
		layoutSkbArea.addView(sliderRow, screenWidth, (int) (screenHeight * 0.08));

		TextView txtView = new TextView(this);
		txtView.setGravity(Gravity.CENTER);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txtView.setTextColor(0xFF999999);
		// This row has no text. It keeps the column at 0.06 + 0.08 + 0.06 = 0.20 of the height,
		// inside the 0.23 tip area.
		layoutSkbArea.addView(txtView, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.06)));
		flayoutCapTipArea.addView(layoutSkbArea, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.23)));

		/******************拍摄提示文字**********************************************/

		txvCapsignTip = new TextView(this);//底部提示区域
		txvCapsignTip.setId(id_txv_capsign_tip);
		txvCapsignTip.setGravity(Gravity.CENTER);
		txvCapsignTip.setText("请将签名完整放于取景框内");
		txvCapsignTip.setTextColor(0xFF999999);
		txvCapsignTip.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		flayoutCapTipArea.addView(txvCapsignTip, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.23)));

		layoutCapTipArea.addView(flayoutCapTipArea, new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.23)));
		layoutCenter.addView(layoutCapTipArea, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.23)));
		// Added last, so it is drawn above the preview, CapSignView and imgSign.
		capSignLayout.addView(layoutCenter, new LinearLayout.LayoutParams(screenWidth, screenHeight));

		return capSignLayout;
	}
	/*****************************************************************************************************/
	//imgSign隐藏，surfaceView显示-->imgSign显示 surfaceView隐藏
	//imgSign显示，surfaceView隐藏-->surfaceView显示 imgSign隐藏
	/*****************************************************************************************************/

	/*****************************************************************************************************/
	//以下为相机拍照部分
	/**获取surfaceView控件显示图片的长宽比*/
	private float getPictureRate() {
		// The cast applies to the numerator, so the division is done in floats. Integer division
		// would turn 1920/1080 into 1. This ratio drives the choice of picture size.
		return (float) DisplayUtils.px2dip(CaptureSignActivity.this, surfaceView.getWidth())
				/ DisplayUtils.px2dip(CaptureSignActivity.this, surfaceView.getHeight());
	}
	/**获取显示的宽高比*/
	private float getDisplayRate() {
		// The returned value is width/height. For example, 1920x1080 gives about 1.78. The
		// preview size is chosen against this ratio.
		mSurfaceViewW = surfaceView.getWidth();
		mSurfaceViewH = surfaceView.getHeight();
		// A surface that has not yet been laid out, with a height of 0, gives Infinity or NaN
		// instead of throwing.
		return (float) mSurfaceViewW / mSurfaceViewH;
	}
	/**
	 * 拍照回调接口，身按下快门，得到拍照原始数据RawCallback、得到带有JPEG图像编码照片数据JpegPicturecallback
	 */
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		// Left empty; only the JPEG callback does any work.
		@Override
		public void onShutter() {
		}
	};
	private Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
		// The callback hands the bytes to a background task, which keeps the decoding and
		// thresholding off the main thread.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			//将照片转换成Bitmap，同时在照片下打开显示签名的位置
			new HandleImgtask().execute(data);
		}
	};
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches the camera that onResume opened to the new surface. The 90 set here is replaced
		// by 0 when surfaceChanged calls initCamera.
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.setDisplayOrientation(90);//0横屏，90竖屏，180反横屏，270反竖屏
			} catch (Exception e) {
				e.printStackTrace();
				AndroidUtils.showCameraErr(CaptureSignActivity.this);
			}
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// The surface size is not taken from these arguments; initCamera reads the size straight
		// from surfaceView.
		if (mCamera != null) {
			initCamera();

		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		 // Releases the camera whenever the surface goes away, for example when the preview is
		 // hidden after a shot, and sets mCamera to null so later code sees that no camera is
		 // held.
		 if (mCamera != null) {
			 mCamera.stopPreview();
			 mCamera.release();
			 mCamera = null;
		 }        
	}
	/**
	 * 初始化相机
	 */
	private void initCamera() {  
		// Sizes are chosen from the surface's current shape: the picture size is matched to
		// pictureRate and the preview size to previewRate through CamParaUtil.
		float previewRate = getDisplayRate();

		float pictureRate = getPictureRate();

		// mCamera must be non-null here; surfaceChanged and the retake handler check that.
		mParams = mCamera.getParameters();
		mParams.setPictureFormat(ImageFormat.JPEG);//照片格式 
		pictureSize = CamParaUtil.getInstance().getPropSize(
				mParams.getSupportedPictureSizes(), pictureRate, -1, 1600);
		mParams.setPictureSize(pictureSize.width, pictureSize.height);

		previewSize = CamParaUtil.getInstance().getPropSize(
				mParams.getSupportedPreviewSizes(), previewRate);
		mParams.setPreviewSize(previewSize.width, previewSize.height);
		mCamera.setDisplayOrientation(0);//0横屏，90竖屏，180反横屏，270反竖屏  
		CamParaUtil.getInstance().printSupportFocusMode(mParams);
		List<String> focusModes = mParams.getSupportedFocusModes();
		// Continuous picture focus is used only when the device lists it; otherwise the camera
		// keeps its default focus mode.
		if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){ 
			mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}  
		// The parameters are applied before startPreview, so the preview starts with the chosen
		// sizes.
		mCamera.setParameters(mParams);
		try {
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtils.showCameraErr(CaptureSignActivity.this);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera whenever the activity leaves the foreground; onResume opens it
		// again.
		if (mCamera != null){
			 mCamera.stopPreview();
			 mCamera.release();
			 mCamera = null;
		 }
	}
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Camera.open with a facing id needs Gingerbread; older devices use the no-argument open.
		// If opening fails, the error is shown and the camera stays unset, so the later null
		// checks skip the camera work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			} catch (Exception e) {
				e.printStackTrace();
				AndroidUtils.showCameraErr(CaptureSignActivity.this);
			}
		} else {
			mCamera = Camera.open();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Returning true consumes the back key, so the activity always finishes with 313 rather
		// than through the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(313);
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 异步二值化处理签名图片（耗时操作）
	 * 输入：camera拍照获取的原始数据
	 */
	private class HandleImgtask extends AsyncTask<byte[],Integer,Boolean> {
		private Bitmap resultImage;
		private ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(CaptureSignActivity.this, null,"签名处理中...");


		}
		@Override
		protected Boolean doInBackground(byte[]... param) {
			if(param[0] != null){//data字节数组转换成bitmap
				 originBitmap = BitmapFactory.decodeByteArray(param[0], 0, param[0].length);
				// Stopping the preview freezes the on-screen frame once the shot is decoded. If
				// data is null, the previous originBitmap is reused instead. onPause may have
				// released the camera meanwhile, and its preview is then stopped already.
				Camera camera = mCamera;
				try {
					if (camera != null) {
						camera.stopPreview();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			// This uses the threshold field as it is when the task runs, and pictureSize from the
			// last initCamera.
			resultImage = ImageUtil.toBlackWhite(originBitmap, threshold, pictureSize.width, pictureSize.height);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			// Review mode hides the shutter icon, tip text and overlay, and shows the retake
			// button, slider and title bar with 采用.
			imgvCapture.setVisibility(View.INVISIBLE);
			btnRetake.setVisibility(View.VISIBLE);
			layoutSkbArea.setVisibility(View.VISIBLE);
			txvCapsignTip.setVisibility(View.INVISIBLE);
			layoutTitle.setVisibility(View.VISIBLE);
			cpvSign.setVisibility(View.INVISIBLE);
			if(result){
				// The result image is set before imgSign is shown, so it never appears empty over
				// the hidden preview.
				imgSign.setImageBitmap(resultImage);//先设置imgSign显示结果，imgSign再显示，surfaceView隐藏
				surfaceView.setVisibility(View.INVISIBLE);
				imgSign.setVisibility(View.VISIBLE);
				btnRetake.setText("重拍");
				btnRetake.setTextColor(0xff0073C8);
				btnRetake.setBackgroundColor(Color.WHITE);
				txvCapsignTip.setVisibility(View.INVISIBLE);
			}else{
				Toast.makeText(CaptureSignActivity.this, "失败...", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	//根据二值化滑动比例修改imageView
	private class HandleRatioTask extends AsyncTask<Void,Void,Boolean>{
		private Bitmap bitmap = null;
		private ProgressDialog pDialog ;
		public HandleRatioTask(int threshold){

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(CaptureSignActivity.this, null,"签名处理中...");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			bitmap = ImageUtil.toBlackWhite(originBitmap, threshold, pictureSize.width, pictureSize.height);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The new image is set before the dialog closes, so the old result is never shown
			// again after the dialog disappears.
			imgSign.setImageBitmap(bitmap);
			pDialog.dismiss();
			super.onPostExecute(result);
		}
		
	}

}
