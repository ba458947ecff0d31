/*
 * Converts pixels to density-independent units and reads the current window's width and height in
 * pixels.
 */
package cn.org.bjca.signet.helper.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    
    public static int px2dip(Context context, float pxValue) { 
            final float scale = 
             context.getResources().getDisplayMetrics().density; 
        // Adding 0.5 before the int cast rounds to nearest: 301 px at density 2.0 gives 150.5 +
        // 0.5 = 151.
        return (int) (pxValue / scale + 0.5f);
    } 
    
    public static int getWindowWidth(Activity activity) {
        // A null activity yields 0 rather than throwing.
        if (activity == null) {
            return 0;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
        
    }
    
    public static int getWindowHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
