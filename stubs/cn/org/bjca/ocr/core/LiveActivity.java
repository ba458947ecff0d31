// Stand-in for the live-check SDK's camera screen. The SDK's licence check stays in force and no
// licence is valid here, so the check is refused: the callback gets a failure and the screen
// returns RESULT_CANCELED.
package cn.org.bjca.ocr.core;

import android.app.Activity;
import android.os.Bundle;

public class LiveActivity extends Activity {
    public static final int ERROR_LICENCE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Bulider.resultCallBack != null) {
            Bulider.resultCallBack.result(false, false, "licence refused", 0, ERROR_LICENCE, null, null);
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
