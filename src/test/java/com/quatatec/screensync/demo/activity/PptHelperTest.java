/*
 * Tests PptHelperActivity and PptChoiceActivity under Robolectric against a Receiver holding two
 * presentations: a one-page notes.ppt and a deck.pptx that setUp zips with five slide entries.
 * open builds the helper and waits for its thumbnail list to fill. row scrolls a RecyclerView and
 * idles the main looper so the row's view holder exists before it is read, and highlighted checks
 * a row's highlight view. The tests click the helper's controls, then check what the receiver
 * awaited or logged, the pager's current page, which thumbnail is highlighted, and the picker's
 * listing and its SendFile broadcast.
 */
package com.quatatec.screensync.demo.activity;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.Host;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.app.MyApp;
import com.quatatec.screensync.demo.socket.server.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import receiver.Receiver;

/** The PPT helper and the ppt picker, against the stand-in receiver holding a 5-slide deck. */
@RunWith(Host.Runner.class)
public class PptHelperTest {
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver(0, 0, "1234").start();
        // The bytes are plain text, and the uploaded-file case later expects a single thumbnail
        // for this file.
        receiver.holdPpt("notes.ppt", "one page".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream deck = new ByteArrayOutputStream();
        // A zip with entries ppt/slides/slide1.xml to slide5.xml, so five pages are expected. The
        // try block closes the stream, which finishes the zip before toByteArray reads it.
        try (ZipOutputStream zip = new ZipOutputStream(deck)) {
            for (int i = 1; i <= 5; i++) {
                zip.putNextEntry(new ZipEntry("ppt/slides/slide" + i + ".xml"));
                zip.write(("<p:sld>slide " + i + "</p:sld>").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Held after notes.ppt, and the courseware list is expected to show it in row 1.
        receiver.holdPpt("deck.pptx", deck.toByteArray());
        // Connected only after both files are held.
        Host.connect(receiver.tcpPort());
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void showsTheThumbnailsOfTheShownPptOrOfTheUploadedOne() throws Exception {
        // With no extras the pager is expected to have five pages, so it shows deck.pptx.
        PptHelperActivity helper = open(new Intent());
        ViewPager pager = helper.findViewById(R.id.ppt_pager);
        assertEquals(5, pager.getAdapter().getCount());
        ImageView page = pager.findViewById(com.quatatec.filemanager.R.id.preview_image);
        assertEquals(160, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        assertTrue(highlighted(helper, 0));
        RecyclerView courseWares = helper.findViewById(R.id.ppt_courseware_list);
        // The courseware list fills asynchronously, one row for each of the two held files.
        await(() -> courseWares.getAdapter().getItemCount() == 2);
        assertEquals("deck.pptx", ((TextView) row(courseWares, 1).findViewById(R.id.ppt_row_title)).getText());

        // each page is kept as ppt/<name>/<index>.jpg
        Intent save;
        // Takes started services in order until it finds the UploadService intent; if there is
        // none, the loop reaches a null intent and throws a NullPointerException.
        do {
            save = shadowOf(MyApp.getInstance()).getNextStartedService();
        } while (!save.getComponent().getClassName().equals(UploadService.class.getName()));
        // Runs the service's work on the test thread, so the saved page is on disk on the next
        // line.
        Robolectric.buildIntentService(UploadService.class, save).create().handleIntent();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.quatatec.screensync.demo/ppt/deck.pptx/0.jpg").isFile());

        // opened after an upload: the thumbnails of the file at the path
        PptHelperActivity uploaded = open(new Intent().putExtra("need_self_load_ppt_thumbnail", true)
                .putExtra("need_self_load_ppt_thumbnail_path", "/sdcard/Download/notes.ppt"));
        // The path's file name is that of notes.ppt, the one-page file.
        assertEquals(1, ((ViewPager) uploaded.findViewById(R.id.ppt_pager)).getAdapter().getCount());
    }

    @Test
    public void choosingPageThreeSendsSwitchPageAndHighlightsIt() throws Exception {
        PptHelperActivity helper = open(new Intent());
        // Positions count from 0, so row 3 is the fourth page.
        row(helper.findViewById(R.id.ppt_thumb_list), 3).performClick();
        String sent = receiver.await("switchPage", 5000);
        // The assertion message is the sent command itself, so a failure shows what was sent.
        assertTrue(sent, sent.contains("\"pageIndex\":3") && sent.contains("\"message\":\"deck.pptx\""));
        // The page turns only once the receiver's reply has been logged as sent, and the pager and
        // highlight are checked after that.
        await(() -> receiver.log().contains("sent {\"cmdType\":\"switchPageResponse\",\"message\":\"deck.pptx\",\"pageIndex\":3}"));
        assertEquals(3, ((ViewPager) helper.findViewById(R.id.ppt_pager)).getCurrentItem());
        assertTrue(highlighted(helper, 3));
        assertTrue(!highlighted(helper, 0));
    }

    @Test
    public void nextAndLastSendTheirCommandsAndTheRepliesTurnThePage() throws Exception {
        PptHelperActivity helper = open(new Intent());
        ViewPager pager = helper.findViewById(R.id.ppt_pager);
        // Two clicks, but only the first playNext is awaited; the pager reaches page 2 through the
        // receiver's replies.
        helper.findViewById(R.id.ppt_next).performClick();
        helper.findViewById(R.id.ppt_next).performClick();
        assertNotNull(receiver.await("playNext", 5000));
        await(() -> pager.getCurrentItem() == 2);
        helper.findViewById(R.id.ppt_last).performClick();
        await(() -> pager.getCurrentItem() == 1);
        assertTrue(highlighted(helper, 1));
        // a page the receiver reported is not sent back
        assertNull(receiver.await("switchPage", 300));
    }

    @Test
    public void thePickerListsThePptFilesOfAFolderAndATapSendsThem() throws Exception {
        // Two presentations at the top, a text file, a hidden presentation and one in a subfolder;
        // a.ppt, b.pptx and d.pptx are expected, so the text and hidden files are left out and the
        // subfolder is searched.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        for (String name : new String[]{"a.ppt", "b.pptx", "c.txt", ".hidden.pptx", "sub/d.pptx"}) {
            File f = new File(download, name);
            // Makes sub for sub/d.pptx; for the other names it makes the folder that already
            // exists.
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        List<Intent> sent = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(MyApp.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("SendFile"));

        PptHelperActivity helper = open(new Intent());
        // The picker is not started by Robolectric; its intent is taken from the helper and the
        // activity is built by hand.
        helper.findViewById(R.id.ppt_choose).performClick();
        Intent choose = shadowOf(helper).getNextStartedActivity();
        PptChoiceActivity picker = Robolectric.buildActivity(PptChoiceActivity.class, choose).setup().get();
        RecyclerView list = null;
        // Picks the PptChoiceFragment whose PATH argument is /Download; if none matches, list
        // stays null and the next line throws.
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof PptChoiceFragment && "/Download".equals(f.getArguments().getString("PATH"))) {
                list = f.getView().findViewById(R.id.rv_ppt);
            }
        }
        RecyclerView.Adapter<?> rows = list.getAdapter();
        await(() -> rows.getItemCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.ppt_row_title)).getText().toString());
        }
        // Sorted, because the test does not rely on the order of the rows.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.ppt", "b.pptx", "d.pptx"), names);
        // a folder that cannot be read adds nothing and stops nothing
        File locked = new File(download, "sub") {
            @Override
            public File[] listFiles() {
                return null;
            }
        };
        File folder = new File(download.getPath()) {
            @Override
            public File[] listFiles() {
                return new File[]{locked, new File(download, "a.ppt")};
            }
        };
        // findPptFiles gives an Rx stream; toList().blockingGet() collects it on the test thread.
        assertEquals(Collections.singletonList(new File(download, "a.ppt")), PptChoiceFragment.findPptFiles(folder).toList().blockingGet());

        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's name is read after the tap and must match the file name of the one broadcast
        // FilePath.
        String name = ((TextView) row(list, 0).findViewById(R.id.ppt_row_title)).getText().toString();
        assertEquals(1, sent.size());
        assertTrue(new File(sent.get(0).getStringExtra("FilePath")).getName().equals(name));
    }

    private PptHelperActivity open(Intent intent) throws Exception {
        PptHelperActivity helper = Robolectric.buildActivity(PptHelperActivity.class, intent).setup().get();
        RecyclerView thumbs = helper.findViewById(R.id.ppt_thumb_list);
        await(() -> thumbs.getAdapter().getItemCount() > 0);
        return helper;
    }

    private static boolean highlighted(PptHelperActivity helper, int position) {
        return row(helper.findViewById(R.id.ppt_thumb_list), position)
                .findViewById(R.id.bottom_ppt_highlight).getVisibility() == View.VISIBLE;
    }

    /**
     * Scrolls and idles so the row is laid out and bound; findViewHolderForAdapterPosition gives
     * null for a row that is not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

}
