// Stand-in for the zxing Android sample's camera manager: it runs the device's back camera in
// portrait and hands single preview frames and auto-focus ticks to the scan screen's handlers.
package com.google.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

public final class CameraManager {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private static CameraManager cameraManager;

    private final Point screenResolution = new Point();
    private Camera camera;
    private Point previewSize;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenResolution);
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back camera");
        }
        camera.setPreviewDisplay(holder);
        // The sensor is landscape and the screen portrait.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        int longSide = Math.max(screenResolution.x, screenResolution.y);
        int shortSide = Math.min(screenResolution.x, screenResolution.y);
        Camera.Size best = parameters.getPreviewSize();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
                    < Math.abs(best.width - longSide) + Math.abs(best.height - shortSide)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        previewSize = new Point(best.width, best.height);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what: obj = NV21 data, arg1/arg2 = width/height. */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (previewHandler != null) {
                        previewHandler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
                        previewHandler = null;
                    }
                }
            });
        }
    }

    /** Focuses once, then sends what to handler after AUTO_FOCUS_INTERVAL_MS. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera c) {
                    if (autoFocusHandler != null) {
                        autoFocusHandler.sendEmptyMessageDelayed(autoFocusMessage, AUTO_FOCUS_INTERVAL_MS);
                        autoFocusHandler = null;
                    }
                }
            });
        }
    }

    /** The viewfinder square on screen: 60% of the shorter side, centred. */
    public Rect getFramingRect() {
        // The side is not clamped to any minimum or maximum, unlike the zxing sample, which limits
        // the framing rect to fixed bounds.
        int side = Math.min(screenResolution.x, screenResolution.y) * 3 / 5;
        int left = (screenResolution.x - side) / 2;
        int top = (screenResolution.y - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** Size of the frames handed out, in sensor (landscape) orientation; null before openDriver. */
    public Point getPreviewSize() {
        return previewSize;
    }

    /** The whole frame: a QR code is found in any orientation, so the portrait frame is not turned. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The zxing sample crops the frame to the viewfinder area here instead.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
