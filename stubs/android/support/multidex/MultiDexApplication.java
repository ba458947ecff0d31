// Stand-in for com.android.support:multidex's MultiDexApplication, which Maven Central serves only as
// an aar that javac cannot take. On API 21 and later multidex needs no work, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
