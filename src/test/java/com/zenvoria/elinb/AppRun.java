/*
 * Drives the app's launcher activity by hand. After the login fields are filled, it taps two
 * buttons by label and, for each one that started an activity, builds that activity from the
 * captured Intent. show prints each screen's text through a tree walk and renders its decor view
 * into a PNG, which relies on the native graphics mode set on the class.
 */
package com.zenvoria.elinb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.keystore.StandInKeyStore;

/**
 * Plays the host's part only: boots the app and its launcher, prints what is on the screen, writes
 * target/screen-*.png, and taps the buttons. Run: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void start() throws Exception {
        StandInKeyStore.install(); // the device's keystore, which the platform installs on a device
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        show("main", main);
        main.userId.setText("doctor1");
        main.password.setText("secret");
        main.target.setText("pharmacist");
        for (String label : new String[] {"Conversations", "Chat"}) {
            tap(main.getWindow().getDecorView(), label);
            // getNextStartedActivity returns null when the tap started nothing or found no button.
            // It also removes the Intent it returns, so each label sees only its own start.
            Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
            if (next != null) {
                // asSubclass throws if the started component is not an Activity, which fails the
                // run.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                show(label, Robolectric.buildActivity(type, next).setup().get());
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getName() + ")");
        print(root);
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream fails.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // EditText is tested first because it is also a TextView; it prints as [hint: text] even
        // when empty.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "<" : "") + ((TextView) view).getText() + (view instanceof Button ? ">" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static boolean tap(View view, String label) {
        // performClick returns false for a button with no click listener, so the search then goes
        // on to later buttons with the same label.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
