package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Await.await;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.utils.NoFastClickUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/**
 * What the phone's system gives the app under Robolectric: Wi-Fi and discovery on 127.0.0.1, and
 * SocketService, which the screens bind and which runs the starts the app sends it.
 */
class Host {
    final MyApp app = MyApp.getInstance();
    final SocketService socket = Robolectric.buildService(SocketService.class).create().get();

    Host() {
        SharedPreUtils.getInstance().putString("discoveryAddress", "127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), socket.onBind(null));
        // the hub registers 300 ms after it is created, if it is connected to the service by then
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // a fresh process: no click yet, so the first tap is not taken for a double tap
        ReflectionHelpers.setStaticField(NoFastClickUtils.class, "lastClickTime", 0L);
    }

    /** The next service start the app sent for this class (others, and binds, which carry no extras, passed over). */
    Intent started(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName()) && intent.getExtras() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the app to start a service of this class; its start intent. */
    Intent awaitStarted(Class<?> service) throws Exception {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = started(service)) != null);
        return intent[0];
    }

    /** Delivers the app's last SocketService start to the running service. */
    void runSocketService() throws Exception {
        socket.onStartCommand(awaitStarted(SocketService.class), 0, 1);
    }

    /** Destroys SocketService once the app has stopped it, as the system does. */
    void runStops() {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SocketService.class.getName())) {
                socket.onDestroy();
            }
        }
    }


    /** The texts of the list's rows, one row a line, fields joined by " | ". */
    static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(texts(list.getChildAt(i), new StringBuilder())).append('\n');
        }
        return sb.toString();
    }

    private static StringBuilder texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
        return sb;
    }
}
