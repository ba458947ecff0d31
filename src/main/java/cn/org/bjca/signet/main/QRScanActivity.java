/*
 * Full-screen QR scanner that builds its layout in code, opens the camera once a preview surface
 * exists, and turns a decoded payload into an activity result. onCreate reads USE_FLAG, FLAG_EXIT
 * and REQUEST_CODE from the launching intent and initialises CameraManager. onResume either opens
 * the camera at once or waits for surfaceCreated, and onPause quits the decode handler and closes
 * the camera; hasSurface carries the surface state between these callbacks. handleDecode, the
 * IScanResult entry point, checks the payload against the use flag and ends with result 302 and
 * the payload, or with a dialog leading to 303; cancel and back end with 800.
 */
package cn.org.bjca.signet.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.signet.helper.bean.ActiveCodeImageBean;
import cn.org.bjca.signet.helper.bean.QRImageBean;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.sdk.MSSPConst;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.IScanResult;
import com.google.zxing.decoding.InactivityTimer;
import com.google.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

public class QRScanActivity extends Activity implements SurfaceHolder.Callback, IScanResult {

	/**
	 * Created by initCamera only while null and set back to null in onPause, so each resume gets a
	 * fresh handler; getHandler returns null in between.
	 */
	private CaptureActivityHandler handler = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed or by a failed open in onResume; it
	 * tells onResume whether it can open the camera now or must wait for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Passed to the handler's constructor; this class only ever sets it to null, in onResume.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on each onResume from the ringer mode, so a phone switched to silent while paused
	 * stops beeping.
	 */
	private boolean playBeep;
	/**
	 * Left and right channel volume on MediaPlayer's 0.0 to 1.0 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;

	/**
	 * Milliseconds, as passed to Vibrator.vibrate.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private ViewfinderView viewfinderView;
	private FrameLayout qrScanLayout;
	private SurfaceView surfaceView;
	private static final int svId = 1;
	private static final int vfinderViewId = 2;
	
	private boolean flagExit = false;
	/**
	 * Chooses which JSON shape handleDecode accepts: SCAN_SIGNJOBID or SCAN_ACTIVECODE, compared
	 * case-insensitively.
	 */
	private String useFlag = null;
	
	
	/**
	 * Read from the REQUEST_CODE extra, 0 when absent.
	 */
	private int requestcode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createView()); // 创建View
		useFlag = getIntent().getStringExtra("USE_FLAG");
		flagExit  =  getIntent().getBooleanExtra("FLAG_EXIT", false);
		requestcode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// Must run before onResume and onPause, which reach the camera through
		// CameraManager.get().
		CameraManager.init(getApplication()); // 初始化摄像头管理类
		inactivityTimer = new InactivityTimer(this);
	}
	
	
	/**
	 * Children are stacked in a FrameLayout, later ones drawn on top: preview surface, viewfinder
	 * overlay, title bar, then a full-screen tip layer. Sizes are fractions of the display; on a
	 * 1080x1920 screen the bar is 153 px tall (1920*0.08), the left spacer 43 px, the cancel label
	 * 108 px and its wrapper 151 px wide.
	 */
	private View createView() {
		qrScanLayout = new FrameLayout(this);
		qrScanLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		surfaceView = new SurfaceView(this);
		FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		surfaceView.setId(svId);
		qrScanLayout.addView(surfaceView,frParams);
		
		viewfinderView = new ViewfinderView(this, null);
		viewfinderView.setId(vfinderViewId);
		qrScanLayout.addView(viewfinderView, frParams);
		
        WindowManager mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        int screenWidth = mWm.getDefaultDisplay().getWidth();
        int screenHeight = mWm.getDefaultDisplay().getHeight();
        
        int titleHeight = (int)(screenHeight * 0.08);
		
		FrameLayout topLayout = new FrameLayout(this);
		// ARGB with alpha 0x99, a translucent black bar over the preview.
		topLayout.setBackgroundColor(0x99000000);
		LinearLayout rLayout = new LinearLayout(this);
		rLayout.setOrientation(LinearLayout.HORIZONTAL);
		rLayout.setGravity(Gravity.CENTER);
		
		// Empty view used as a 4%-of-width left margin before the cancel label.
		TextView tView0 = new TextView(this);
		rLayout.addView(tView0, new LinearLayout.LayoutParams((int)( screenWidth *0.04), titleHeight));
		
		TextView centerTextView = new TextView(this);
		centerTextView.setText("取消");
		centerTextView.setTextColor(Color.WHITE);
		centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		centerTextView.setGravity(Gravity.CENTER);
		centerTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(800);
				finish();
			}
		});
		rLayout.addView(centerTextView, new LinearLayout.LayoutParams((int)(screenWidth *0.1), titleHeight));
		topLayout.addView(rLayout, new LinearLayout.LayoutParams((int)(screenWidth * 0.14), titleHeight));
		
		LinearLayout titleL = new LinearLayout(this);
		titleL.setOrientation(LinearLayout.HORIZONTAL);
		titleL.setGravity(Gravity.CENTER);
		TextView titleText = new TextView(this);
		titleText.setText("扫描二维码");
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleText.setGravity(Gravity.CENTER);
		titleL.addView(titleText, new LinearLayout.LayoutParams(screenWidth, titleHeight));
		
		// The title row spans the full width, so its text centres on the screen, not in the space
		// left beside the cancel label.
		topLayout.addView(titleL, new FrameLayout.LayoutParams(screenWidth, titleHeight));
		qrScanLayout.addView(topLayout, new FrameLayout.LayoutParams(screenWidth, titleHeight));
		
		LinearLayout tipLayout = new LinearLayout(this);
		tipLayout.setOrientation(LinearLayout.VERTICAL);
		tipLayout.setGravity(Gravity.CENTER);
		int width = mWm.getDefaultDisplay().getWidth();
		int height = mWm.getDefaultDisplay().getHeight();


		TextView tV = new TextView(this);
		// Blank view taking the top 40% so the tip text centres in the lower 60%; with a height of
		// 1920 that is 768 px of spacer and 1152 px for the text.
		tipLayout.addView(tV, new LinearLayout.LayoutParams(width, (int)(height * 0.4)));
		TextView sign_text = new TextView(this);
		sign_text.setText("请将二维码放入框内");
		sign_text.setTextColor(Color.WHITE);
		sign_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		sign_text.setGravity(Gravity.CENTER);
		tipLayout.addView(sign_text, new LinearLayout.LayoutParams(width, (int)(height * 0.6)));
		qrScanLayout.addView(tipLayout, new FrameLayout.LayoutParams(width, height));
	
		
		return qrScanLayout;
	}


	/**
	 * Beep and vibration happen before the payload is checked, so an invalid code still gives
	 * feedback. signJobId stays empty on any failure, and errDesc keeps "Error" if the use flag
	 * matches neither mode.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String signJobId = "";
		String errDesc = "Error";
		
		if (useFlag.equalsIgnoreCase("SCAN_SIGNJOBID")) {
			QRImageBean codeImage = null;
			codeImage = JSONUtils.JSON2Object(
					result.getText(), QRImageBean.class);
			if (null != codeImage) {
				
				signJobId = codeImage.getSigntoken();
			} else {

				errDesc = "签名码不正确";
			}
		}

		// For activation codes the bean parse only validates the JSON; the raw text itself is
		// returned.
		if (useFlag.equalsIgnoreCase("SCAN_ACTIVECODE")) {
			ActiveCodeImageBean codeImage = null;
			codeImage = JSONUtils.JSON2Object(
					result.getText(), ActiveCodeImageBean.class);
			if (null != codeImage) {
				
				signJobId = result.getText();
			} else {

				errDesc = "激活码不正确";
			}
		}

		// Any exception here replaces the normal outcome with a "format error" dialog that also
		// ends with 303 and E0007.
		try {
			if (!StringUtils.isEmpty(signJobId)) {
				Intent rsIntent = new Intent();
				rsIntent.putExtra(MSSPConst.SIGN_JOB_ID, signJobId);
				// Result 302 carries the payload under SIGN_JOB_ID.
				setResult(302, rsIntent);
				finish();
			} else {

				DialogUtils.showMsg(QRScanActivity.this, "提示", errDesc, "确定",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The tip window is closed before the result is set and the
								// activity finishes with 303 and E0007.
								DialogUtils.closeTipWindow();
								Intent rsIntent = new Intent();
								rsIntent.putExtra("QR_ERR_TYPEQR_ERR_TYPE", "E0007");
								setResult(303,
										rsIntent);
								QRScanActivity.this.finish();
							}
						});
			}

		} catch (Exception e) {
			DialogUtils.showMsg(QRScanActivity.this,
					"提示", "格式错误",
					"确定", new View.OnClickListener() {

						// Hides the dialog by making the button's grandparent invisible, which
						// requires the button to sit two LinearLayouts deep.
						@Override
						public void onClick(View v) {
							((LinearLayout) ((LinearLayout) v.getParent())
									.getParent()).setVisibility(View.INVISIBLE);
							Intent rsIntent = new Intent();
							rsIntent.putExtra(
									"QR_ERR_TYPEQR_ERR_TYPE",
									"E0007");
							setResult(303,
									rsIntent);
							QRScanActivity.this.finish();
						}
					});
		}
	}

	/**
	 * If the surface survived the pause, surfaceCreated will not fire again, so the camera is
	 * opened here; otherwise this activity registers as surface callback and opening waits for
	 * surfaceCreated. A failed open returns before the beep setup.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			try {
				initCamera(surfaceHolder);
			} catch (Exception e) {
				hasSurface = false;
				showCameraErr();
				return;
			}
		} else {
			surfaceHolder.addCallback(this);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode but normal (silent or vibrate) disables the sound; vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	/**
	 * Used by both open paths; its close button ends the scan with 303 and E0008.
	 */
	private void showCameraErr() {
		DialogUtils.showMsg(QRScanActivity.this, "提示",
				"摄像头不可用,请在设置中开启摄像头权限\n", "关闭",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils.closeTipWindow();
						Intent rsIntent = new Intent();
						rsIntent.putExtra("QR_ERR_TYPEQR_ERR_TYPE",
								"E0008");
						setResult(303, rsIntent);
						QRScanActivity.this.finish();
					}
				});
	}

	/**
	 * Any open failure is rethrown as a bare Exception so callers only see that it failed; the
	 * handler is built only after the camera opened.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) throws Exception {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (Exception e) {
			throw new Exception();
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * The guard keeps a repeated callback from opening the camera twice.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			try {
				initCamera(holder);
			} catch (Exception e) {
				showCameraErr();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 初始化声音模块
	 */
	private void initBeepSound() {
		// No data source is set before prepare(), so this may throw. In that case the player is
		// released, mediaPlayer stays null and playBeepSoundAndVibrate plays no sound.
		if (playBeep && mediaPlayer == null) {
			// The beep plays on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			try {
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception ex) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	 /**
	  * Rewinds the player after each beep so the next start plays from the beginning.
	  */
	 private final MediaPlayer.OnCompletionListener beepListener = new
	 MediaPlayer.OnCompletionListener() {
	 public void onCompletion(MediaPlayer mediaPlayer) {
	 mediaPlayer.seekTo(0);
	 }
	 };

	public Handler getHandler() {
		return handler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Back ends with 800 whether or not FLAG_EXIT was set, and the key is consumed; other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && flagExit) {
			setResult(800);
			finish();
		}else if(keyCode == KeyEvent.KEYCODE_BACK ){
			setResult(800);
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * The handler is quit and dropped before the driver closes, so the next initCamera builds a
	 * new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Sound needs both the ringer check and a prepared player; vibration runs whenever vibrate is
	 * set, which onResume always does.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

}
