package host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for the parts of VpnService.Builder that have no system behind them under
 * Robolectric: establish gives the read end of a pipe, whose write end is dropped, as the tunnel,
 * and apps are looked up in the app's PackageManager. The builder's other methods run as they
 * are; the config of the last tunnel is kept for the tests. As on a device, the system then
 * reports the VPN network connected, with a connectivity broadcast.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile VpnConfig lastConfig;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
            config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
            config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
            lastConfig = config;
            Application app = RuntimeEnvironment.getApplication();
            Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_VPN,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                            NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return pipe[0];
        } catch (IOException e) {
            return null;
        }
    }
}
