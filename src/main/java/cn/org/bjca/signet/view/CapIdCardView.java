/*
 * Draws the overlay for capturing an ID card: a darkened band around a framing rectangle, plus
 * blue corner markers when no result bitmap is set. The frame spans 10%–90% of the screen width
 * and 25%–55% of the screen height. These come from display sizes read once in the constructor,
 * not from the canvas. The mask colour changes to the darker resultColor while resultBitmap is
 * non-null, and in that case the corners are not drawn.
 */
package cn.org.bjca.signet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

@SuppressLint("DrawAllocation")
public final class CapIdCardView extends View {

    /**
     * Alpha value 0xFF, i.e. fully opaque.
     */
    private static final int OPAQUE = 0xFF;

    private final Paint paint;
    private final int maskColor;
    private final int resultColor;

    private Bitmap resultBitmap;

    /**
     * Read once at construction and never refreshed. Every frame coordinate in onDraw derives from
     * these two values.
     */
    private int winWidth; //屏幕宽度
    private int winHeight; //屏幕高度


    @SuppressLint("NewApi")
    public CapIdCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        maskColor = 0x66000000;
        resultColor = 0xb0000000;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        winWidth = windowManager.getDefaultDisplay().getWidth();
        winHeight = windowManager.getDefaultDisplay().getHeight();
    }


    @Override
    @SuppressLint({"DrawAllocation", "NewApi"})
    public void onDraw(Canvas canvas) {

        // Worked example for a 1080×1920 display: top 480, bottom 1056, left 108, right 972.
        // Truncation by the int cast rounds each edge down.
        int framingRectTop = (int) (winHeight * 0.25);
        int framingRectBottom = (int) (winHeight * 0.55);
        int framingRectLeft = (int) (winWidth * 0.1);
        int framingRectRight = (int) (winWidth * 0.9);
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // The four strips tile everything outside the frame: a full-width band above, a left and a
        // right band beside it, and a full-width band below. The +1 offsets make the frame's right
        // column and bottom row inclusive, so in the example the right band starts at x 973 and
        // the bottom band at y 1057.
        canvas.drawRect(0, 0, width, framingRectTop, paint);
        canvas.drawRect(0, framingRectTop, framingRectLeft, framingRectBottom + 1, paint);
        canvas.drawRect(framingRectRight + 1, framingRectTop, width, framingRectBottom + 1, paint);
        canvas.drawRect(0, framingRectBottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // With a result present, the paint is reset to full alpha and nothing else is drawn.
            paint.setAlpha(OPAQUE);

        } else {

            // Sizes are in canvas pixels and do not scale with screen density.
            int cornerThickness = 5;
            int cornerLength = 40;

            // Draw the four corner markers of the framing rect
            paint.setColor(0xFF0073C8);

            // Each corner is two filled rectangles, one vertical and one horizontal. In the
            // example, the top-left vertical bar covers x 108–113 and y 480–520.
            canvas.drawRect(framingRectLeft, framingRectTop,
                    framingRectLeft + cornerThickness, framingRectTop + cornerLength, paint);
            canvas.drawRect(framingRectLeft, framingRectTop,
                    framingRectLeft + cornerLength, framingRectTop + cornerThickness, paint);

            // The right-hand vertical bars reach framingRectRight + 1 so they cover the same
            // inclusive edge column the mask leaves uncovered.
            canvas.drawRect(framingRectRight - cornerThickness, framingRectTop,
                    framingRectRight + 1, framingRectTop + cornerLength, paint);
            canvas.drawRect(framingRectRight - cornerLength, framingRectTop,
                    framingRectRight, framingRectTop + cornerThickness, paint);

            canvas.drawRect(framingRectLeft, framingRectBottom - cornerLength + 1,
                    framingRectLeft + cornerThickness, framingRectBottom + 1, paint);
            canvas.drawRect(framingRectLeft, framingRectBottom - cornerThickness,
                    framingRectLeft + cornerLength, framingRectBottom + 1, paint);

            canvas.drawRect(framingRectRight - cornerThickness, framingRectBottom - cornerLength + 1,
                    framingRectRight + 1, framingRectBottom + 1, paint);
            canvas.drawRect(framingRectRight - cornerLength, framingRectBottom - cornerThickness,
                    framingRectRight, framingRectBottom + 1, paint);
        }
    }

}
