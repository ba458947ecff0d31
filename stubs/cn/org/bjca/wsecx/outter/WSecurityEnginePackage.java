// Stand-in for the signing SDK's security engine start-up: it registers the "MSSP" JCA provider once.
package cn.org.bjca.wsecx.outter;

import android.content.Context;

import cn.org.bjca.mssp.msspjce.MsspProvider;

import java.security.Security;

public class WSecurityEnginePackage {

    public static synchronized void init(Context context) {
        if (Security.getProvider("MSSP") == null) {
            Security.addProvider(new MsspProvider());
        }
    }
}
