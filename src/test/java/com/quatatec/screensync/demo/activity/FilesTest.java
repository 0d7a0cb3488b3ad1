package com.quatatec.screensync.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.socket.SocketService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/** The file screens against the stand-in receiver, over a SocketService bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver(0, 0, "1").start();
        Intent start = new Intent(app, SocketService.class)
                .putExtra("intentIp", "127.0.0.1").putExtra("intentPort", "" + receiver.tcpPort());
        SocketService service = Robolectric.buildService(SocketService.class, start).create().startCommand(0, 1).get();
        await(() -> service.getConnectionManager().isConnected());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class), service.onBind(start));
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void controlSendsPauseVolumeSeekAndProgressMovesTheBar() throws Exception {
        AudioVideoFilePusherControlActivity av = control();
        ImageView play = av.findViewById(R.id.play_pause_button);
        play.performClick();
        assertEquals("pause", new JSONObject(receiver.await("mediaPlayPause", 5000)).getString("message"));
        assertEquals(R.mipmap.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        await(() -> receiver.log().stream().anyMatch(l -> l.equals("media playing")));

        av.findViewById(R.id.volume_up_button).performClick();
        JSONObject volume = new JSONObject(receiver.await("mediaPlayVolume", 5000));
        assertEquals("f1", volume.getString("message"));
        assertEquals(60, volume.getInt("volume"));

        SeekBar bar = av.findViewById(R.id.progress_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        JSONObject seek = new JSONObject(receiver.await("mediaPlaySetProgress", 5000)).getJSONObject("progressInfo");
        assertEquals("5000", seek.getString("progress"));
        assertEquals(10000, seek.getInt("length"));
        // the receiver answers mediaPlayProgress; the first one starts the screen's clock from 5 s
        await(() -> bar.getProgress() > 50);
        assertTrue(((TextView) av.findViewById(R.id.current_time)).getText().toString().startsWith("00:00:0"));

        av.findViewById(R.id.tv_title).performClick();
        receiver.await("mediaPlayEnd", 5000);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("localFileStop", started.get(started.size() - 1).getAction());
    }

    @Test
    public void aClosedControlIgnoresLaterProgress() throws Exception {
        ActivityController<AudioVideoFilePusherControlActivity> c = Robolectric.buildActivity(
                AudioVideoFilePusherControlActivity.class, new Intent(app, AudioVideoFilePusherControlActivity.class)).setup();
        c.get().findViewById(R.id.tv_title).performClick();
        c.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS")
                .putExtra("responseSubCmd", "{\"progressInfo\":{\"progress\":3000}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioVideoFilePusherControlActivity control() throws Exception {
        Intent intent = new Intent(app, AudioVideoFilePusherControlActivity.class)
                .putExtra("fileId", "f1").putExtra("duration", 10000).putExtra("name", "clip.mp4");
        AudioVideoFilePusherControlActivity av = Robolectric.buildActivity(AudioVideoFilePusherControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp4", ((TextView) av.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("00:00:10", ((TextView) av.findViewById(R.id.duration)).getText().toString());
        return av;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
