// Stand-in for the zxing Android sample's link from the decode thread to the scan screen.
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

public interface IScanResult {
    void handleDecode(Result result, Bitmap barcode);

    Handler getHandler();

    ViewfinderView getViewfinderView();

    void drawViewfinder();
}
