/*
 * Drives the file screens under Robolectric against a Receiver built fresh in setUp, with the
 * app's link pointed at the TCP port that tcpPort() reports. Each test builds an activity and
 * feeds it local broadcasts that carry the actions and extras the screens listen for. It idles the
 * main looper so those broadcasts are handled, then checks the views and the JSON messages the
 * Receiver returns by command name. Helpers write files into the app's files directory and store
 * upload records through the app's database manager. The progress and broadcast helpers idle after
 * sending, so each broadcast is handled before the next assertion runs.
 */
package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.data.FileRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/** The file screens against the stand-in receiver, over a SocketService bound as the app binds it. */
@RunWith(Host.Runner.class)
public class FilesTest {
    /**
     * The Robolectric application, used to build intents, read string resources and inspect the
     * services started through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        // The receiver is started before Host.connect so that tcpPort() has a port to hand over;
        // tearDown stops it again, so each test gets its own instance.
        receiver = new Receiver(0, 0, "1").start();
        Host.connect(receiver.tcpPort());
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void controlSendsPauseVolumeSeekAndProgressMovesTheBar() throws Exception {
        // control() has already checked the title and the 10000 ms duration before any progress is
        // sent.
        AudioVideoFilePusherControlActivity av = control();
        SeekBar bar = av.findViewById(R.id.progress_bar);
        // the first report starts the screen's clock; a report 2 s off its count sets it
        progress(3000);
        await(() -> bar.getProgress() > 0);
        // 3000 ms of the 10000 ms duration is 30 on the bar, and the await only waits for the bar
        // to leave 0 before this exact value is checked.
        assertEquals(30, bar.getProgress());
        ImageView play = av.findViewById(R.id.play_pause_button);
        // A click while playing sends a pause command and swaps the button's image to the play
        // icon.
        play.performClick();
        assertEquals("pause", new JSONObject(receiver.await("mediaPlayPause", 5000)).getString("message"));
        assertEquals(R.mipmap.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The second click resumes playback; this is checked through the receiver's log line
        // rather than through a command message.
        play.performClick();
        await(() -> receiver.log().stream().anyMatch(l -> l.equals("media playing")));

        // The volume command carries the fileId extra, f1, from the intent that control() built.
        av.findViewById(R.id.volume_up_button).performClick();
        JSONObject volume = new JSONObject(receiver.await("mediaPlayVolume", 5000));
        assertEquals("f1", volume.getString("message"));
        assertEquals(60, volume.getInt("volume"));

        // Calling start, setProgress and stop on the listener taken from the shadow imitates a
        // user's drag, which the screen turns into one seek command.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        JSONObject seek = new JSONObject(receiver.await("mediaPlaySetProgress", 5000)).getJSONObject("progressInfo");
        // Bar value 50 of the 10000 ms length is sent as the string "5000", while the length goes
        // out as a number.
        assertEquals("5000", seek.getString("progress"));
        assertEquals(10000, seek.getInt("length"));
        // the receiver answers mediaPlayProgress; the clock goes on from 5 s
        await(() -> bar.getProgress() > 50);
        // About five seconds in, the shown time is still under ten seconds, so its text starts
        // with 00:00:0.
        assertTrue(((TextView) av.findViewById(R.id.current_time)).getText().toString().startsWith("00:00:0"));
        // dragged to the end and back, the clock goes on
        drag.onStartTrackingTouch(bar);
        bar.setProgress(100);
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        // Only the last position before release, 40, is used for the seek, and the clock has to
        // keep running from there rather than stay at the end.
        await(() -> bar.getProgress() > 40);

        // Tapping the title ends playback: the receiver gets mediaPlayEnd, and the last service
        // start carries the localFileStop action.
        av.findViewById(R.id.tv_title).performClick();
        receiver.await("mediaPlayEnd", 5000);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("localFileStop", started.get(started.size() - 1).getAction());
    }

    @Test
    public void aClosedControlIgnoresLaterProgress() throws Exception {
        // The screen gets no file extras and is closed through its title before destroy, so the
        // later progress broadcast arrives after it is gone; the test passes if handling it throws
        // nothing.
        ActivityController<AudioVideoFilePusherControlActivity> c = Robolectric.buildActivity(
                AudioVideoFilePusherControlActivity.class, new Intent(app, AudioVideoFilePusherControlActivity.class)).setup();
        c.get().findViewById(R.id.tv_title).performClick();
        c.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS")
                .putExtra("responseSubCmd", "{\"progressInfo\":{\"progress\":3000}}"));
        // Idling delivers the broadcast; no assertion follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aControlWithNoDurationRunsItsClockUntilDestroyed() throws Exception {
        // Without a duration extra, the clock still starts from the first progress report.
        ActivityController<AudioVideoFilePusherControlActivity> c = Robolectric.buildActivity(
                AudioVideoFilePusherControlActivity.class, new Intent(app, AudioVideoFilePusherControlActivity.class)).setup();
        TextView time = c.get().findViewById(R.id.current_time);
        progress(3000);
        await(() -> !time.getText().toString().equals("00:00:00"));
        // After destroy, a 1.5 s wait and a second idle would expose any further tick, so the text
        // has to stay exactly as it was.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = time.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void pickedFilesGoOutOneByOneUnderTheUploadDialog() throws Exception {
        List<String> sent = new ArrayList<>();
        // Collects the FilePath of every SendFile broadcast, so the test sees which files the
        // screen hands on and in what order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent.getStringExtra("FilePath"));
            }
        }, new IntentFilter("SendFile"));
        FileActivity screen = Robolectric.buildActivity(FileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the push path's dialog says so even on its first showing
        broadcast("LOCAL_FILE_PUSH_RTSP_SERVER_STARTING");
        // The dialog is fetched once and reused below, so the later checks show that this same
        // dialog is shown again for uploads.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Fileconnect), message(dialog));
        broadcast("LOCAL_FILE_PUSH_RTSP_SERVER_STARTED");
        assertTrue(!dialog.isShowing());

        File a = file("a.txt", 3), b = file("b.pdf", 4);
        for (File f : new File[]{a, b}) {
            FileInfo info = new FileInfo();
            info.setPath(f.getPath());
            // Each picCheck broadcast adds one file to the screen's selection.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("picCheck").putExtra("info", info));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Send hands on only the first file; the second waits for UP_LOAD_Finish.
        screen.findViewById(R.id.tv_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getPath(), sent.get(0));
        // UP_LOAD reopens the same dialog, now with the uploading message.
        broadcast("UP_LOAD");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.uploading), message(dialog));
        // The first finish releases the second file while the dialog stays up; the second finish
        // has nothing left to send, so the count stays at 2 and the dialog closes.
        broadcast("UP_LOAD_Finish");
        assertEquals(b.getPath(), sent.get(1));
        assertTrue(dialog.isShowing());
        broadcast("UP_LOAD_Finish");
        assertEquals(2, sent.size());
        assertTrue(!dialog.isShowing());
        // a lost control link closes an open dialog
        broadcast("UP_LOAD");
        broadcast("SocketDisconnection");
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void recordListShowsStoredFilesAndATapOpensOne() throws Exception {
        // Four records are stored for three files, with a.txt stored twice; the list shows one row
        // per path, in the order deck, a, song.
        File a = file("a.txt", 3), deck = file("deck.pptx", 5), song = file("song.mp3", 2);
        record(song, "sss");
        record(a, "aaa");
        record(deck, "ddd");
        record(a, "aaa");
        FileUploadRecordActivity screen = Robolectric.buildActivity(FileUploadRecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A RecyclerView creates its child rows only after measure and layout, so the list is laid
        // out by hand at 480 by 800 before its children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        assertEquals("deck.pptx", ((TextView) list.getChildAt(0).findViewById(R.id.upload_row_name)).getText().toString());
        assertEquals("a.txt", ((TextView) list.getChildAt(1).findViewById(R.id.upload_row_name)).getText().toString());
        // an audio row gets its icon too
        ImageView songIcon = list.getChildAt(2).findViewById(R.id.upload_row_thumb);
        await(() -> songIcon.getDrawable() != null);

        // Tapping the deck row sends openFile with the md5 stored for it as the id, plus its name
        // and its 5-byte length, and starts the helper screen with the file's path.
        list.getChildAt(0).performClick();
        JSONObject file = new JSONObject(receiver.await("openFile", 5000)).getJSONArray("fileListInfo").getJSONObject(0);
        assertEquals("ddd", file.getString("id"));
        assertEquals("deck.pptx", file.getString("name"));
        assertEquals(5, file.getLong("length"));
        Intent helper = shadowOf(screen).getNextStartedActivity();
        assertEquals(PptHelperActivity.class.getName(), helper.getComponent().getClassName());
        assertEquals(deck.getPath(), helper.getStringExtra("need_self_load_ppt_thumbnail_path"));
    }

    /**
     * Writes size zero bytes into the app's files directory, overwriting any file of that name,
     * and returns the file.
     */
    private File file(String name, int size) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /**
     * Stores a FileRecord with only a path and an md5 through the app's database manager; the
     * record list screen shows these records.
     */
    private static void record(File f, String md5) {
        FileRecord r = new FileRecord();
        r.setPath(f.getPath());
        r.setMd5(md5);
        MyApp.getInstance().getDbManager().insert(r);
    }

    /**
     * Sends a progress report in the JSON shape the control screen parses, then idles so the
     * screen handles it before the caller goes on.
     */
    private void progress(int ms) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS")
                .putExtra("responseSubCmd", "{\"progressInfo\":{\"progress\":" + ms + "}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the dialog's message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    /**
     * Opens the control screen for file f1 at 10000 ms and checks that this duration is shown as
     * 00:00:10.
     */
    private AudioVideoFilePusherControlActivity control() throws Exception {
        Intent intent = new Intent(app, AudioVideoFilePusherControlActivity.class)
                .putExtra("fileId", "f1").putExtra("duration", 10000).putExtra("name", "clip.mp4");
        AudioVideoFilePusherControlActivity av = Robolectric.buildActivity(AudioVideoFilePusherControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp4", ((TextView) av.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("00:00:10", ((TextView) av.findViewById(R.id.duration)).getText().toString());
        return av;
    }

}
