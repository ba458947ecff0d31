/*
 * Draws the ImageView's own content and then overlays a signature-capture frame on top. The
 * overlay is a translucent mask around the frame plus thin stroked corner marks. The frame spans
 * 20%–80% of the screen width and starts at 15% of the screen height. Its height is 60% of the
 * width divided by 1.945. The screen size is queried on every draw.
 */
package cn.org.bjca.signet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

@SuppressLint("DrawAllocation")
public class CapSignView extends ImageView{
    Paint paint = new Paint();
    Paint maskPaint;

    private Context context;

    public CapSignView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //绘制框的边和角
        paint.setAntiAlias(true);
        // With STROKE style and width 2, the corner rectangles below are drawn as outlines rather
        // than filled bars.
        paint.setColor(0xFF008CE6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        //需要遮罩的地方
        maskPaint = new Paint();
        maskPaint.setColor(0x66000000);

        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the mask and corners appear over it.
        super.onDraw(canvas);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //屏幕的宽和高
        int winWidth = windowManager.getDefaultDisplay().getWidth();
        // Worked example for a 1080×1920 screen: Left 216, Right 864, Top 288, and Bottom 288 +
        // (int)(648 / 1.945) = 288 + 333 = 621.
        int winHeight = windowManager.getDefaultDisplay().getHeight();

        //框的坐标
        //左
        int Left = (int)(winWidth * 0.2);
        //右
        int Right = (int)(winWidth * 0.8);
        //上
        int Top = (int)(winHeight * 0.15);
        //下
        int Bottom = (int)(winHeight * 0.15) + (int) ((winWidth * 0.6)/1.945);

        //扫描框
        Rect Frame = new Rect(Left, Top, Right, Bottom);
        //画遮罩 上面
        canvas.drawRect(0, 0, winWidth, Top, maskPaint);
        //画遮罩 左面
        canvas.drawRect(0, Top, Left, winHeight, maskPaint);
        //画遮罩 右面
        canvas.drawRect(Right, Top, winWidth, winHeight, maskPaint);
        //画遮罩 下面
        canvas.drawRect(Left, Bottom, Right, winHeight, maskPaint);


		//画四个角
		//左边竖
		canvas.drawRect(Frame.left, Frame.top, Frame.left + 2,
				Frame.top + 50, paint);
		//左边横
		canvas.drawRect(Frame.left, Frame.top, Frame.left + 50,
				Frame.top + 2, paint);

		//右边竖
		canvas.drawRect(Frame.right - 2, Frame.top, Frame.right + 0,
				Frame.top + 50, paint);
		//右边横
		canvas.drawRect(Frame.right - 50, Frame.top, Frame.right,
				Frame.top + 2, paint);

		//左下竖
		canvas.drawRect(Frame.left, Frame.bottom - 50, Frame.left + 2,
				Frame.bottom + 0, paint);
		//左下横
		canvas.drawRect(Frame.left, Frame.bottom - 2, Frame.left + 50,
				Frame.bottom + 0, paint);

		//右下竖
		canvas.drawRect(Frame.right - 2, Frame.bottom - 50, Frame.right + 0,
				Frame.bottom + 0, paint);
		//右下横
		canvas.drawRect(Frame.right - 50, Frame.bottom - 2, Frame.right,
				Frame.bottom + 0, paint);
    }
}
