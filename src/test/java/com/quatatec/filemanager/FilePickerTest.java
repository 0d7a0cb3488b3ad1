/*
 * Robolectric tests of the file picker and the directory browser, run against files written to the
 * emulated external storage. MediaProvider is registered under the media authority, so MediaStore
 * queries are answered from the static ROWS map, which media() fills table by table. setUp empties
 * FileUtil's folders and ROWS, then records every local "SendFile" broadcast in sent. openLocal
 * builds FileActivity, turns to its local page and keeps the LocalMainFragment. From there, tab,
 * list and row reach a tab's RecyclerView and a laid-out row that tests click. Tests then check
 * list sizes, header contents, checkbox state, sent intents and started activities.
 */
package com.quatatec.filemanager;

import static com.quatatec.screensync.demo.Host.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.SubItem;
import com.quatatec.filemanager.fragment.AudioFragment;
import com.quatatec.filemanager.fragment.DocFragment;
import com.quatatec.filemanager.fragment.LocalMainFragment;
import com.quatatec.filemanager.fragment.PhotoFragment;
import com.quatatec.filemanager.fragment.VideoFragment;
import com.quatatec.filemanager.rx.RxBus;
import com.quatatec.filemanager.rx.event.MediaShotFinishEvent;
import com.quatatec.filemanager.utils.FileUtil;
import com.quatatec.screensync.demo.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The picker (FileActivity, LocalMainFragment and its tabs) and the directory browser. */
@RunWith(Host.Runner.class)
public class FilePickerTest {
    /** The media provider's rows: each MediaStore table lists the paths put here. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps a table URI's string to the file paths it lists, in the order media() added them.
         * The map is static so the provider instance Robolectric creates sees what tests put in
         * it, and setUp clears it.
         */
        static final Map<String, List<String>> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its column names from the caller's projection, but row values are
            // placed by position whatever those names are.
            MatrixCursor cursor = new MatrixCursor(projection) {
                @Override
                public String getString(int column) {
                    // As a provider's cursor, it can't be read once closed.
                    if (isClosed()) {
                        throw new IllegalStateException("closed");
                    }
                    return super.getString(column);
                }
            };
            // Registering the table URI lets a notifyChange on the same URI, as the tests send at
            // 304 and 315, reach content observers of this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // A table nobody filled gives null, and the loop's null check then returns an empty
            // cursor with the projection's columns.
            List<String> paths = ROWS.get(uri.toString());
            for (int i = 0; paths != null && i < paths.size(); i++) {
                // Each row is the path, the file name, then the row index twice. For example, the
                // second audio file gives [path, "r.wav", 1, 1]. MatrixCursor.addRow throws
                // IllegalArgumentException if the projection does not have exactly four columns.
                cursor.addRow(new Object[]{paths.get(i), new File(paths.get(i)).getName(), i, i});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert stores nothing and only answers with the table URI plus "/1", so inserted
            // media never shows up in ROWS.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects intents from the receiver registered in setUp, in arrival order, so sent.get(0) is
     * the first file sent.
     */
    private final List<Intent> sent = new ArrayList<>();
    private File ext;

    @Before
    public void setUp() throws IOException {
        // Robolectric's external storage root; tests build DCIM, Movies, Music and other folders
        // beneath it.
        ext = Environment.getExternalStorageDirectory();
        // FileUtil's folders are fixed when it loads, so they outlive a test: each starts empty.
        for (String dir : new String[]{FileUtil.appDir, FileUtil.downloadDir}) {
            if (new File(dir).exists()) {
                try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
                    // Reverse path order puts children before their parents. For example,
                    // dir/photos/b.jpg comes before dir/photos, which comes before dir, so each
                    // folder is already empty when it is deleted. try-with-resources closes the
                    // walk's stream.
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        MediaProvider.ROWS.clear();
        // "media" is MediaStore's authority, so resolver queries on URIs like
        // MediaStore.Images.Media.EXTERNAL_CONTENT_URI are served by MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("SendFile"));
    }

    /**
     * Creates missing parent folders, then writes three bytes so the file is not empty. An
     * existing file of that name is overwritten.
     */
    private static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /**
     * Creates the table's list on first use and appends the path. The call order therefore sets
     * the row order and the index columns that query() writes.
     */
    private static void media(Uri table, File f) {
        String key = table.toString();
        if (!MediaProvider.ROWS.containsKey(key)) {
            MediaProvider.ROWS.put(key, new ArrayList<String>());
        }
        MediaProvider.ROWS.get(key).add(f.getPath());
    }


    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work from clicks and fragment
        // transactions has finished before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<FileActivity> controller;
    private FileActivity picker;
    private LocalMainFragment local;

    /** Opens the picker on its local page, with every tab loaded. */
    private void openLocal() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(FileActivity.class).setup();
        picker = controller.get();
        ((RadioButton) picker.findViewById(R.id.top_rg_local)).setChecked(true);
        // The radio check's effect runs on the main looper, so it is idled before the pager's page
        // is read.
        idle();
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.main_viewpager)).getCurrentItem());
        // Keeps the LocalMainFragment among the activity's fragments. If there are several, the
        // last one wins.
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalMainFragment) {
                local = (LocalMainFragment) f;
            }
        }
    }

    /**
     * Returns the first child fragment of the local page that has the given class. A tab that was
     * never created fails with an AssertionError naming the class.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : local.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.rv_list);
    }

    private static View row(RecyclerView rv, int position) {
        // The list is measured and laid out at 480 × 800 px so it binds view holders. Only
        // positions that fit in that area have a holder, and a position outside it has none, so
        // the call below fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void select(int tab) {
        ((TabLayout) local.getView().findViewById(R.id.tl_myfile)).getTabAt(tab).select();
        idle();
    }

    private void send() {
        // Clicks the send button of the local page, then idles so a broadcast or dialog it
        // triggers is in place before checks.
        local.getView().findViewById(R.id.tv_send).performClick();
        idle();
    }

    @Test
    public void eachTabListsItsKindAndThePickerSwitchesPages() throws Exception {
        // Images, video, audio and the files table each get their own rows. w.docx is only written
        // to the download folder and is never put in the provider.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "DCIM"), "a.jpg"));
        File video = file(new File(ext, "Movies"), "v.mp4");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        // Robolectric's media player reports 125400 ms for this path. That is 125 s, so 2 min 5 s,
        // which the row shows as "02:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(125400, 0));
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "Music"), "s.mp3"));
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "Music"), "r.wav"));
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "Music"), "q.amr"));
        media(MediaStore.Files.getContentUri("external"), file(new File(ext, "Documents"), "t.pdf"));
        file(new File(FileUtil.downloadDir), "w.docx");
        openLocal();

        final RecyclerView photos = list(tab(PhotoFragment.class));
        // Two items for one photo: the test below clicks row 0 as the camera tile and row 1 as the
        // photo.
        await(() -> photos.getAdapter().getItemCount() == 2);
        final RecyclerView videos = list(tab(VideoFragment.class));
        await(() -> videos.getAdapter().getItemCount() == 2);
        assertEquals("02:05", ((TextView) row(videos, 1).findViewById(R.id.tv_video_duration)).getText().toString());

        final RecyclerView audio = list(tab(AudioFragment.class));
        // The three audio files show as two collapsed headers. Clicking header 0 shows one child,
        // s.mp3, at row 1, and clicking it again hides it.
        await(() -> audio.getAdapter().getItemCount() == 2);
        row(audio, 0).performClick();
        assertEquals("s.mp3", ((TextView) row(audio, 1).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(3, audio.getAdapter().getItemCount());
        row(audio, 0).performClick();
        assertEquals(2, audio.getAdapter().getItemCount());
        // A row chosen before a header above it collapses is cleared when another row is chosen.
        row(audio, 0).performClick();
        // The rows are now 0 header, 1 s.mp3, 2 header, then 3 and 4 for its two files. Row 3 is
        // chosen, then collapsing header 0 moves it to row 2 and q.amr to row 3.
        row(audio, 2).performClick();
        row(audio, 3).performClick();
        row(audio, 0).performClick();
        row(audio, 3).performClick();
        assertEquals("q.amr", ((TextView) row(audio, 3).findViewById(R.id.tv_content)).getText().toString());
        assertTrue(((CheckBox) row(audio, 3).findViewById(R.id.cb_file)).isChecked());
        assertFalse(((CheckBox) row(audio, 2).findViewById(R.id.cb_file)).isChecked());
        // A change in the media store loads the lists again, into the same two headers.
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        // The reload comes back collapsed as two headers. Expanding header 1 then gives 4 rows:
        // two headers and its two files.
        await(() -> audio.getAdapter().getItemCount() == 2);
        row(audio, 1).performClick();
        assertEquals(4, audio.getAdapter().getItemCount());

        final RecyclerView docs = list(tab(DocFragment.class));
        await(() -> docs.getAdapter().getItemCount() == 4);
        // getData returns the adapter's list itself, so heads shows the replacement made by the
        // reload that follows.
        List<?> heads = ((BaseQuickAdapter<?, ?>) docs.getAdapter()).getData();
        assertEquals("t.pdf", ((FileInfo) ((SubItem) heads.get(1)).getSubItems().get(0)).getName());
        assertEquals("w.docx", ((FileInfo) ((SubItem) heads.get(2)).getSubItems().get(0)).getName());
        final Object word = heads.get(2);
        context.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        // A reload puts a new object at index 2. The count staying at 4, with one file under that
        // header, shows the download-folder document was not added twice.
        await(() -> heads.get(2) != word);
        assertEquals(4, docs.getAdapter().getItemCount());
        assertEquals(1, ((SubItem) heads.get(2)).getSubItems().size());

        ((RadioButton) picker.findViewById(R.id.top_rg_all)).setChecked(true);
        assertEquals(0, ((ViewPager) picker.findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void aSelectedPhotoIsSentAndTheCameraTilesShootTheirKind() throws Exception {
        File photo = file(new File(ext, "DCIM"), "a.jpg");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        openLocal();
        final RecyclerView photos = list(tab(PhotoFragment.class));
        await(() -> photos.getAdapter().getItemCount() == 2);
        RecyclerView videos = list(tab(VideoFragment.class));

        // The click marks the photo as chosen. notifyItemChanged rebinds row 1 so its checkbox
        // shows that state when the row is read.
        row(photos, 1).performClick();
        idle();
        photos.getAdapter().notifyItemChanged(1);
        assertTrue(((CheckBox) row(photos, 1).findViewById(R.id.cb_file)).isChecked());
        send();
        assertEquals(1, sent.size());
        // The path arrives in the "FilePath" extra of the one "SendFile" broadcast.
        assertEquals(photo.getPath(), sent.get(0).getStringExtra("FilePath"));

        row(photos, 0).performClick();
        // Row 0 of each media tab is the camera tile. It starts a capture activity for a result,
        // with the action matching the tab's kind.
        Intent shot = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        row(videos, 0).performClick();
        shot = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shot.getAction());
    }

    @Test
    public void aMediaFileIsSentWithThePushTypeChosenInTheDialog() throws Exception {
        File video = file(new File(ext, "Movies"), "v.mp4");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openLocal();
        final RecyclerView videos = list(tab(VideoFragment.class));
        await(() -> videos.getAdapter().getItemCount() == 2);
        // The test switches to tab 2 before choosing the video from the video list.
        select(2);
        row(videos, 1).performClick();
        idle();
        send();
        // For this video, sending broadcasts nothing yet and opens a dialog instead. The file goes
        // out only after tv_push in that dialog is clicked.
        assertTrue(sent.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_push).performClick();
        idle();
        assertEquals(video.getPath(), sent.get(0).getStringExtra("FilePath"));
        // The push choice travels in the "FilePushType" extra next to the path.
        assertEquals("Push", sent.get(0).getStringExtra("FilePushType"));
    }

    @Test
    public void theMoreTabOpensTheBrowserAtTheStorageRoot() throws Exception {
        openLocal();
        select(4);
        // On tab 4 the send bar is hidden.
        assertEquals(View.GONE, local.getView().findViewById(R.id.rl_send).getVisibility());
        View root = tab(com.quatatec.filemanager.fragment.AllMainFragment.class).getView().findViewById(R.id.tv_internal_storage);
        root.performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(SDCardActivity.class.getName(), open.getComponent().getClassName());
        // The browser gets the storage root's absolute path in "path" and the literal label string
        // in "name".
        assertEquals(ext.getAbsolutePath(), open.getStringExtra("path"));
        assertEquals("内部存储", open.getStringExtra("name"));
    }

    private List<?> docHeads() throws Exception {
        final RecyclerView docs = list(tab(DocFragment.class));
        // Waits for the documents list to show its four headers, then returns the adapter's own
        // data list.
        await(() -> docs.getAdapter().getItemCount() == 4);
        return ((BaseQuickAdapter<?, ?>) docs.getAdapter()).getData();
    }

    @Test
    public void aRebuiltLocalPageKeepsItsTabsOneReceiverAndEachDocumentOnce() throws Exception {
        // The pdf starts only in the download folder. After the rebuild it is also in the files
        // table, so it can be found in two places.
        File pdf = file(new File(FileUtil.downloadDir), "w.pdf");
        file(new File(FileUtil.downloadDir), "x.xlsx");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "DCIM"), "a.jpg"));
        openLocal();
        // x.xlsx is the first file under header 0.
        assertEquals("x.xlsx", ((FileInfo) ((SubItem) docHeads().get(0)).getSubItems().get(0)).getName());

        // The local page's view is taken down and built again, as a pager does; the loader now lists the pdf.
        media(MediaStore.Files.getContentUri("external"), pdf);
        // Detaching and attaching with commitNow runs each step at once, destroying and recreating
        // the fragment's view while the fragment object stays.
        picker.getSupportFragmentManager().beginTransaction().detach(local).commitNow();
        picker.getSupportFragmentManager().beginTransaction().attach(local).commitNow();
        // Five tabs after the rebuild means the tab bar was not filled a second time.
        assertEquals(5, ((TabLayout) local.getView().findViewById(R.id.tl_myfile)).getTabCount());
        // The pdf appears once under header 1, even though both the download folder and the files
        // table list it.
        assertEquals(1, ((SubItem) docHeads().get(1)).getSubItems().size());
        final RecyclerView photos = list(tab(PhotoFragment.class));
        await(() -> photos.getAdapter().getItemCount() == 2);
        row(photos, 1).performClick();
        idle();
        // The send button's text counts the single chosen photo once.
        assertEquals("上传（1/5）", ((TextView) local.getView().findViewById(R.id.tv_send)).getText().toString());
    }

    @Test
    public void aShotReloadsThePhotosAndTheFirstPageOfVideos() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(new File(ext, "DCIM"), "a.jpg"));
        File movies = new File(ext, "Movies");
        // Writes 31 videos, v0 to v30. Only v0 to v29 are put in the media table, and only v30
        // lasts 61000 ms (61 s, shown as "01:01"); the others last 1000 ms.
        for (int i = 0; i <= 30; i++) {
            File video = file(movies, "v" + i + ".mp4");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                    new ShadowMediaPlayer.MediaInfo(i == 30 ? 61000 : 1000, 0));
            if (i < 30) {
                media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
            }
        }
        openLocal();
        final RecyclerView photos = list(tab(PhotoFragment.class));
        await(() -> photos.getAdapter().getItemCount() == 2);
        final RecyclerView videos = list(tab(VideoFragment.class));
        // 24 items for 30 videos plus the camera tile shows that only a first page is loaded.
        await(() -> videos.getAdapter().getItemCount() == 24);

        // A photo shot lands in the app folder while the picker stays open.
        file(new File(FileUtil.appDir, "photos"), "b.jpg");
        RxBus.getInstance().post(new MediaShotFinishEvent());
        // The photo tab reloads on MediaShotFinishEvent and now also lists b.jpg from the app
        // folder, which is not in the provider.
        await(() -> photos.getAdapter().getItemCount() == 3);

        // A video shot covers the picker; the newest video then heads the first page.
        controller.pause().stop();
        File shot = new File(movies, "v30.mp4");
        // The modification time is set a minute ahead so v30 is the newest file. It is then added
        // to the table while the activity is stopped.
        shot.setLastModified(System.currentTimeMillis() + 60000);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shot);
        controller.start().resume();
        RxBus.getInstance().post(new MediaShotFinishEvent());
        await(() -> "01:01".equals(((TextView) row(videos, 1).findViewById(R.id.tv_video_duration)).getText().toString()));
        // v30 now heads the first page at row 1 with "01:01", and the page still holds 24 items.
        assertEquals(24, videos.getAdapter().getItemCount());
    }

    @Test
    public void aClosedBrowserHearsNoMoreTransfers() throws Exception {
        File root = new File(ext, "root");
        file(new File(root, "sub"), "inner.txt");
        ActivityController<SDCardActivity> browser = Robolectric.buildActivity(SDCardActivity.class,
                new Intent(context, SDCardActivity.class).putExtra("path", root.getPath())).setup();
        // The tap opens sub before the browser is destroyed.
        tap((RecyclerView) browser.get().findViewById(R.id.rv_sd_card), 0);
        browser.pause().stop().destroy();
        // sendBroadcastSync delivers the intent to every registered receiver before it returns, so
        // the toast count can be checked straight after it.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(
                new Intent("UP_LOAD_Finish").putExtra("file_transfer_error_flag", true));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static void tap(RecyclerView rv, int position) {
        View child = row(rv, position);
        // The tap point is the centre of the row, given in RecyclerView coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // A down event at 0 ms and an up event at 10 ms at the same point go through the
        // RecyclerView's own touch handling, unlike performClick on the row.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theBrowserDescendsGoesBackUpAndSendsATappedFile() throws Exception {
        File root = new File(ext, "root");
        File note = file(root, "note.txt");
        file(new File(root, "sub"), "inner.txt");
        SDCardActivity browser = Robolectric.buildActivity(SDCardActivity.class,
                new Intent(context, SDCardActivity.class).putExtra("path", root.getPath()).putExtra("name", "内部存储"))
                .setup().get();
        RecyclerView rv = browser.findViewById(R.id.rv_sd_card);
        TextView path = browser.findViewById(R.id.tv_path);
        // Two entries: the folder sub at row 0, then note.txt.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("sub", ((TextView) row(rv, 0).findViewById(R.id.tv_file_name)).getText().toString());

        tap(rv, 0);
        // Going into sub shows its absolute path in tv_path and lists inner.txt.
        assertEquals(new File(root, "sub").getAbsolutePath(), path.getText().toString());
        assertEquals("inner.txt", ((TextView) row(rv, 0).findViewById(R.id.tv_file_name)).getText().toString());
        // Back from a subfolder returns to its parent and does not close the browser.
        browser.onBackPressed();
        assertEquals(root.getAbsolutePath(), path.getText().toString());

        tap(rv, 1);
        idle();
        // Tapping a file sends it in the same "SendFile" broadcast the picker uses.
        assertEquals(note.getPath(), sent.get(0).getStringExtra("FilePath"));
        browser.onBackPressed();
        // Back at the starting folder finishes the activity.
        assertTrue(browser.isFinishing());
    }
}
