/*
 * Runs a DecodeThread end to end. A QR code is drawn into a camera-style preview frame and sent to
 * the thread's handler. The outcome comes back as a message to a handler on a separate looper
 * thread, which the test waits on through a blocking queue. A frame with a code must answer
 * decode_succeeded with the text and a bitmap, a blank frame must answer with the keep code, and a
 * quit message must end the thread.
 */
package com.google.zxing.decoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.view.ViewfinderView;
import com.zenvoria.ElinbPharmacyApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {
    private static final int W = 320, H = 240;

    @Test
    public void decodesQrFrameAndReportsFrameWithoutCode() throws Exception {
        CameraManager.init(RuntimeEnvironment.getApplication());
        HandlerThread screenThread = new HandlerThread("screen");
        screenThread.start();
        final BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
        final Handler screen = new Handler(screenThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The looper recycles a message once handleMessage returns, so a copy is queued
                // for the test thread to read.
                answers.add(Message.obtain(message));
            }
        };
        DecodeThread thread = new DecodeThread(new IScanResult() {
            public void handleDecode(Result result, Bitmap barcode) {
            }

            public Handler getHandler() {
                return screen;
            }

            public ViewfinderView getViewfinderView() {
                return null;
            }

            public void drawViewfinder() {
            }
        }, null, null, new ResultPointCallback() {
            public void foundPossibleResultPoint(ResultPoint point) {
            }
        });
        thread.start();

        String text = "{\"signtoken\":\"job-42\"}";
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, H, H);
        // A 4:2:0 frame holds a W×H luminance plane of 76,800 bytes plus half as many chroma
        // bytes, 115,200 in all; filling with 255 makes every pixel white.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < H; x++) {
                if (qr.get(x, y)) {
                    // Only the luminance plane is written. The 240×240 code is shifted right by (W
                    // - H) / 2 = 40 columns, so module (0,0) lands at index 40 and the code sits
                    // centred in the 320-pixel row.
                    frame[y * W + x + (W - H) / 2] = 0;
                }
            }
        }
        // arg1 and arg2 carry the frame's width and height.
        thread.getHandler().obtainMessage(R.raw.aliwx_sent, W, H, frame).sendToTarget();
        Message answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(R.id.decode_succeeded, answer.what);
        assertEquals(text, ((Result) answer.obj).getText());
        assertNotNull(answer.getData().getParcelable(DecodeThread.BARCODE_BITMAP));

        byte[] blank = new byte[W * H * 3 / 2];
        Arrays.fill(blank, (byte) 255);
        thread.getHandler().obtainMessage(R.raw.aliwx_sent, W, H, blank).sendToTarget();
        assertEquals(R.raw.keep, answers.poll(10, TimeUnit.SECONDS).what);

        thread.getHandler().obtainMessage(R.id.quit).sendToTarget();
        thread.join(5000);
        assertFalse(thread.isAlive());
        screenThread.quit();
    }
}
