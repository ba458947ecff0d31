// Stand-in for the zxing Android sample's viewfinder: it darkens the screen around the scan
// square, draws the square, a pulsing scan line and the code points the decoder has found.
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF0073C8;
    private static final int LASER_COLOR = 0xFFFF0000;
    private static final int POINT_COLOR = 0xC0FFFF00;
    private static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long REDRAW_DELAY_MS = 100L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
    private int laserAlphaIndex;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.get();
        if (manager == null) {
            return;
        }
        Rect frame = manager.getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 4, paint);
        canvas.drawRect(frame.left, frame.bottom - 4, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + 4, frame.bottom, paint);
        canvas.drawRect(frame.right - 4, frame.top, frame.right, frame.bottom, paint);

        paint.setColor(LASER_COLOR);
        paint.setAlpha(LASER_ALPHA[laserAlphaIndex]);
        laserAlphaIndex = (laserAlphaIndex + 1) % LASER_ALPHA.length;
        int middle = frame.centerY();
        canvas.drawRect(frame.left + 4, middle - 1, frame.right - 4, middle + 2, paint);

        // Points come in sensor (landscape) coordinates of the whole frame; the preview is turned
        // by 90 degrees on screen.
        Point preview = manager.getPreviewSize();
        synchronized (possibleResultPoints) {
            if (preview != null) {
                paint.setColor(POINT_COLOR);
                for (ResultPoint point : possibleResultPoints) {
                    canvas.drawCircle((preview.y - point.getY()) * width / preview.y,
                            point.getX() * height / preview.x, 6f, paint);
                }
            }
            possibleResultPoints.clear();
        }
        // The whole view is invalidated, while the zxing sample invalidates only the area around
        // the frame.
        postInvalidateDelayed(REDRAW_DELAY_MS);
    }

    public void drawViewfinder() {
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
    }
}
