package com.quatatec.screensync.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.demo.PhysicalShow.QuatatecCamera;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.utils.NoFastClickUtils;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For tests: what the phone's system gives the app under Robolectric (Wi-Fi and discovery on
 * 127.0.0.1, SocketService bound as the screens bind it, the screen-capture grant), and a wait for
 * work on other threads. An instance is SocketService as the launcher and the hub start it.
 */
public class Host {
    public final MyApp app = MyApp.getInstance();
    public final SocketService socket = Robolectric.buildService(SocketService.class).create().get();

    /**
     * Robolectric for every test here, with QuatatecCamera's calls of the native
     * StreamerLibrary.updateCameraId and encodeJPEG passed through CameraIds and JpegSizes. One runner keeps all tests in one
     * sandbox: the native stand-in can be loaded by one class loader only.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new CameraIds());
            all.add(new JpegSizes());
            return all;
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(QuatatecCamera.class.getName()).build();
        }
    }

    /** Records each camera id on its way to the native library, then hands it on. */
    public static class CameraIds extends Interceptor {
        public static final List<Integer> ids = new CopyOnWriteArrayList<>();

        public CameraIds() {
            super(new MethodRef(StreamerLibrary.class, "updateCameraId"));
        }

        static void updateCameraId(int id) {
            ids.add(id);
            StreamerLibrary.updateCameraId(id);
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                updateCameraId((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(CameraIds.class, name, type);
        }
    }

    /** Records the size of each JPEG capture on its way to the native library, then hands it on. */
    public static class JpegSizes extends Interceptor {
        public static final List<String> sizes = new CopyOnWriteArrayList<>();

        public JpegSizes() {
            super(new MethodRef(StreamerLibrary.class, "encodeJPEG"));
        }

        static void encodeJPEG(String path, int w, int h) {
            sizes.add(w + "x" + h);
            StreamerLibrary.encodeJPEG(path, w, h);
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                encodeJPEG((String) params[0], (Integer) params[1], (Integer) params[2]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(JpegSizes.class, name, type);
        }
    }

    public Host() {
        SharedPreUtils.getInstance().putString("discoveryAddress", "127.0.0.1");
        wifiOnLoopback();
        bind(socket);
        // the hub registers 300 ms after it is created, if it is connected to the service by then
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // a fresh process: no click yet, so the first tap is not taken for a double tap
        ReflectionHelpers.setStaticField(NoFastClickUtils.class, "lastClickTime", 0L);
    }

    /** Runs the main looper until work on other threads makes the condition hold, 10 s at most. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The phone's Wi-Fi address is 127.0.0.1. */
    public static void wifiOnLoopback() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) MyApp.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The screens' bind of SocketService (BaseActivity) connects them to this service's binder. */
    public static SocketService bind(SocketService service) {
        MyApp app = MyApp.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                service.onBind(new Intent(app, SocketService.class)));
        return service;
    }

    /** SocketService started for the receiver's control port on 127.0.0.1, linked to it, bound by the screens. */
    public static SocketService connect(int port) throws Exception {
        SocketService service = Robolectric.buildService(SocketService.class, new Intent(MyApp.getInstance(), SocketService.class)
                .putExtra("intentIp", "127.0.0.1").putExtra("intentPort", "" + port)).create().startCommand(0, 1).get();
        await(() -> service.getConnectionManager().isConnected());
        return bind(service);
    }

    /**
     * The screen-capture grant a device gives: a projection binder that answers every call; at the
     * app's targetSdk 28 a projection needs no callback registered (change 269849258 is off until
     * Compatibility.clearOverrides()).
     */
    public static Intent projectionGrant() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (reply != null) reply.writeNoException();
                return true;
            }
        });
        return new Intent().putExtras(extras);
    }

    /** The next service start the app sent for this class (others, and binds, which carry no extras, passed over). */
    private Intent started(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName()) && intent.getExtras() != null) {
                return intent;
            }
        }
        return null;
    }

    /** The next service started (not bound) with this action, or null. */
    public static Intent nextStarted(String action) {
        for (Intent i; (i = shadowOf(MyApp.getInstance()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /** Waits for the app to start a service of this class; its start intent. */
    public Intent awaitStarted(Class<?> service) throws Exception {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = started(service)) != null);
        return intent[0];
    }

    /** Delivers the app's last SocketService start to the running service. */
    public void runSocketService() throws Exception {
        socket.onStartCommand(awaitStarted(SocketService.class), 0, 1);
    }

    /** Destroys SocketService once the app has stopped it, as the system does. */
    public void runStops() {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SocketService.class.getName())) {
                socket.onDestroy();
            }
        }
    }


    /** The texts of the list's rows, one row a line, fields joined by " | ". */
    public static String rows(RecyclerView list) {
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
