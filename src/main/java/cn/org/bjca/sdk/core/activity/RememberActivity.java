package cn.org.bjca.sdk.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.manage.CertPrefs;

/**
 * 记住PIN码: offers to save the PIN of the signing just done for PIN-free signing. Not a
 * BaseActivity, whose onCreate clears that PIN. Both answers return RESULT_OK, so the sign
 * screen keeps its result.
 */
public class RememberActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tip = new TextView(this);
        tip.setText("是否记住PIN码，下次签名免输入？");
        layout.addView(tip);
        addButton(layout, "记住", true);
        addButton(layout, "不用了", false);
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String label, final boolean remember) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done(remember);
            }
        });
        layout.addView(button);
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining: nothing is saved, but the result is still RESULT_OK.
        done(false);
    }

    /**
     * Saves the PIN only on "记住", then always drops the in-memory PIN, so PinStore.isRemembered is
     * false afterwards and the offer is not repeated.
     */
    private void done(boolean remember) {
        if (remember) {
            CertPrefs.putString("savePin", PinStore.getInstance().getPin());
        }
        PinStore.getInstance().setPin(null);
        setResult(RESULT_OK);
        finish();
    }
}
