package cn.org.bjca.signet.main;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.ocr.core.IdCard;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.utils.CamParaUtil;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.view.CapIdCardView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * ID-card capture in portrait: the camera preview under the CapIdCardView frame; the user shoots
 * the portrait side, then the emblem side. Each photo, cut to the frame, is saved in
 * getFilesDir() as ID_CARD_PIC_POSITIVE<r1>.jpg / ID_CARD_PIC_NEGTIVE<r2>.jpg with r1 and r2 in
 * the plain store under TMP_POSPIC_RANDOM / TMP_NEGPIC_RANDOM. The card read from the portrait side
 * goes to cardInfo and to the plain store (KEY_USER_NAME_INFO, KEY_USER_IDNUM_INFO,
 * KEY_USER_PERIOD_INFO, KEY_IDCARD_HEAD_CODE = the portrait as Base64 JPEG). Result: RESULT_OK
 * after both sides, RESULT_CANCELED on cancel or back, 303 when the camera can't be used.
 */
public class CaptureIdCardActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	public static IdCard cardInfo;

	/**
	 * Numbers run from 0 to 2147483646. A saved photo can only be found again through the number
	 * kept in the plain store.
	 */
	private final Random random = new Random();
	private SurfaceView surfaceView;
	private TextView txvTip;
	private ImageView imgvCapture;
	private Camera mCamera;
	/**
	 * The camera (onResume) and the surface (surfaceCreated) can arrive in either order. Whichever
	 * comes second starts the preview.
	 */
	private boolean hasSurface;
	/** The portrait side, kept until the emblem side is shot. */
	private Bitmap posCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createView());
		surfaceView.getHolder().addCallback(this);
	}

	private View createView() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		FrameLayout layout = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(new CapIdCardView(this, null), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Title bar, 8% of the height: cancel on the left, the title in the middle.
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setBackgroundColor(0x99000000);
		titleLayout.setGravity(Gravity.CENTER);
		TextView txvCancel = getWhiteText("取消", 18);
		txvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// The title bar is split 15/70/15 of the width. The empty right cell matches cancel, so
		// the title stays centred.
		titleLayout.addView(txvCancel, new LinearLayout.LayoutParams((int) (width * 0.15), (int) (height * 0.08)));
		titleLayout.addView(getWhiteText("拍摄身份证", 20), new LinearLayout.LayoutParams((int) (width * 0.7), (int) (height * 0.08)));
		titleLayout.addView(new TextView(this), new LinearLayout.LayoutParams((int) (width * 0.15), (int) (height * 0.08)));
		layout.addView(titleLayout, new FrameLayout.LayoutParams(width, (int) (height * 0.08), Gravity.TOP));

		// The tip sits just under the card frame (25% to 55% of the height).
		txvTip = getWhiteText("请将身份证人像面放入框内", 15);
		FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(width, (int) (height * 0.08), Gravity.TOP);
		// 57% places the tip 2% below the frame's bottom edge at 55%.
		tipParams.topMargin = (int) (height * 0.57);
		layout.addView(txvTip, tipParams);

		imgvCapture = new ImageView(this);
		AssetManager assetManager = getAssets();
		try {
			imgvCapture.setImageDrawable(Drawable.createFromStream(assetManager.open("shoot_capture.png"), null));
		} catch (IOException e) {
			e.printStackTrace();
		}
		imgvCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCamera != null) {
					// Stays disabled until onPictureTaken, so no second takePicture starts while
					// one is still running.
					imgvCapture.setEnabled(false);
					mCamera.takePicture(null, null, CaptureIdCardActivity.this);
				}
			}
		});
		FrameLayout.LayoutParams captureParams = new FrameLayout.LayoutParams((int) (width * 0.18), (int) (width * 0.18), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		captureParams.bottomMargin = (int) (height * 0.08);
		layout.addView(imgvCapture, captureParams);
		return layout;
	}

	private TextView getWhiteText(String text, int sp) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opened in onResume and released in onPause, so other apps can use the camera while
			// this one is in the background.
			mCamera = Camera.open();
		} catch (Exception e) {
			mCamera = null;
		}
		if (mCamera == null) {
			showCameraErr();
		} else if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void showCameraErr() {
		Toast.makeText(this, "摄像头不可用,请在设置中开启摄像头权限", Toast.LENGTH_LONG).show();
		// 303 tells the caller the camera could not be used, which is different from a user
		// cancel.
		setResult(303);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Portrait preview; preview and picture keep the screen's aspect, so the frame cut fits. */
	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			// The sensor is landscape. Turning the preview 90 degrees shows it upright in
			// portrait, and getCard relies on that turn.
			mCamera.setDisplayOrientation(90);
			Camera.Parameters params = mCamera.getParameters();
			// Height over width of the surface, e.g. 1920 / 1080 = 1.78. Preview and picture sizes
			// are picked by this ratio so the screen frame maps onto the photo.
			float rate = (float) surfaceView.getHeight() / surfaceView.getWidth();
			Camera.Size previewSize = CamParaUtil.getInstance().getPropSize(params.getSupportedPreviewSizes(), rate);
			params.setPreviewSize(previewSize.width, previewSize.height);
			Camera.Size pictureSize = CamParaUtil.getInstance().getPropSize(params.getSupportedPictureSizes(), rate, -1, 1600);
			params.setPictureSize(pictureSize.width, pictureSize.height);
			params.setPictureFormat(ImageFormat.JPEG);
			mCamera.setParameters(params);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			showCameraErr();
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap card = getCard(data);
		// The first shot is the portrait side. If its save fails, posCard stays null and the same
		// side is shot again.
		if (posCard == null && save(card, "ID_CARD_PIC_POSITIVE", "TMP_POSPIC_RANDOM")) {
			posCard = card;
			txvTip.setText("请将身份证国徽面放入框内");
		} else if (posCard != null && save(card, "ID_CARD_PIC_NEGTIVE", "TMP_NEGPIC_RANDOM")) {
			// readCard runs before finish, so cardInfo and the plain store are already filled when
			// the caller sees RESULT_OK.
			readCard();
			setResult(RESULT_OK);
			finish();
			return;
		}
		// Next shot: the emblem side, or the same side again after a failed save.
		imgvCapture.setEnabled(true);
		if (mCamera != null) {
			// takePicture stops the preview, so it must be started again for the next shot.
			mCamera.startPreview();
		}
	}

	private void readCard() {
		cardInfo = IdCard.read(posCard);
		DeviceStore.setPlainInfo(this, "KEY_USER_NAME_INFO", cardInfo.getName());
		DeviceStore.setPlainInfo(this, "KEY_USER_IDNUM_INFO", cardInfo.getCardNum());
		DeviceStore.setPlainInfo(this, "KEY_USER_PERIOD_INFO", cardInfo.getPeriod());
		DeviceStore.setPlainInfo(this, "KEY_IDCARD_HEAD_CODE", StringUtils.base64Encode(toJpeg(cardInfo.getHead())));
	}

	/**
	 * The shot is landscape (sensor) and shown turned by 90 degrees, so the CapIdCardView frame
	 * (10% to 90% of the screen width, 25% to 55% of its height) is this band of the shot, turned
	 * back upright.
	 */
	private Bitmap getCard(byte[] jpeg) {
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		int w = shot.getWidth();
		int h = shot.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Example for a 1600 x 1200 shot: x starts at 400 (25%) and spans 480 (30%); y starts at
		// 120 (10%) and spans 960 (80%). Turned upright, the card is 960 x 480.
		return Bitmap.createBitmap(shot, (int) (w * 0.25), (int) (h * 0.1), (int) (w * 0.3), (int) (h * 0.8), matrix, true);
	}

	/** Saves card as prefix + a random number + ".jpg" in getFilesDir(), the number under key. */
	private boolean save(Bitmap card, String prefix, String key) {
		String number = String.valueOf(random.nextInt(Integer.MAX_VALUE));
		try {
			FileOutputStream out = openFileOutput(prefix + number + ".jpg", MODE_PRIVATE);
			out.write(toJpeg(card));
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, "保存失败,请重新拍摄", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The number is stored only after the file is written, so the key never names a file that
		// failed to save.
		DeviceStore.setPlainInfo(this, key, number);
		return true;
	}

	private static byte[] toJpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 applies to both saved sides and to the Base64 head.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
