/*
 * Drives a barcode scan loop on the main thread by exchanging messages with a DecodeThread and the
 * shared CameraManager. The state field decides which steps may run: PREVIEW while a frame is out
 * for decoding, SUCCESS after a result arrives, DONE after shutdown. The constructor starts the
 * decode thread and the camera preview and requests the first frame; quitSynchronously stops the
 * preview, ends the thread and clears pending messages.
 */
package cn.org.bjca.signet.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.mobileim.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.DecodeThread;
import com.google.zxing.view.ViewfinderResultPointCallback;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	/**
	 * Receives decode results and redraws the viewfinder on each restart.
	 */
	private final QRScanActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(QRScanActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
				new ViewfinderResultPointCallback(activity.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass, so the first frame
		// and focus request go out.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {

		switch (message.what) {
		// Auto-focus is requested with this handler and this id, so its completion returns here;
		// it is re-requested only in PREVIEW, so focusing repeats while scanning and stops after a
		// result or shutdown.
		case R.raw.aliwx_play_completed:
			if (state == State.PREVIEW) {
				CameraManager.get()
						.requestAutoFocus(this, R.raw.aliwx_play_completed);
			}
			break;
		// Returns to PREVIEW and asks the camera for another frame to send to the decode thread.
		case com.zenvoria.ElinbPharmacyApp.R.raw.keep:
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(
					decodeThread.getHandler(), R.raw.aliwx_sent);
			break;
		case R.id.decode_succeeded:
			Log.d(TAG, "Got decode succeeded message");
			state = State.SUCCESS;
			// The decoded Result travels in obj and its bitmap in the message data under
			// BARCODE_BITMAP.
			activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP));
			break;
		case R.id.launch_product_query:
			Log.d(TAG, "Got product query message");
			String url = (String) message.obj;
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
			break;
		case R.id.return_scan_result:
			Log.d(TAG, "Got return scan result message");
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;
		case R.id.restart_preview:
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
			break;
		}
	}

	/**
	 * Setting DONE first stops the auto-focus loop; join blocks until the decode thread has
	 * handled the quit message and exited, and only then are queued messages removed so none reach
	 * the activity.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(),
				R.id.quit);
		quit.sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(com.zenvoria.ElinbPharmacyApp.R.raw.keep);
	}

	/**
	 * The SUCCESS guard makes a restart while a frame is already pending do nothing, so at most
	 * one frame request is outstanding.
	 */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(
					decodeThread.getHandler(), R.raw.aliwx_sent);
			CameraManager.get()
					.requestAutoFocus(this, R.raw.aliwx_play_completed);
			activity.drawViewfinder();
		}
	}

}
