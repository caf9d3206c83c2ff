/*
 * Robolectric tests of the status-files screen, run against a folder in the emulated external
 * storage. setUp pins SDK_INT to 29, creates the statuses folder and empties FileProvider's cache;
 * write() puts a zero-filled file with a chosen modification time there, so each test fixes the
 * newest-first order itself. open() grants both storage permissions, builds the activity and hands
 * it to loaded(), which advances the main looper until the background load hides the loading
 * layout. Tests then read rows as the RecyclerView's attached children and files from statusFiles.
 */
package www.svinfoways.com.directwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppStatusActivityTest {
    /**
     * The read and write storage permissions, in the order used both to grant them and to build
     * result arrays.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    File dir;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Every test writes its files into this folder under the external storage root.
        dir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        dir.mkdirs();
        // FileProvider keeps its roots across tests, and each test has its own storage folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    File write(String name, int bytes, long modified) throws Exception {
        // The content is the given count of zero bytes, so the size text is predictable; modified
        // is in milliseconds, and a larger value counts as newer.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(modified);
        return file;
    }

    WhatsAppStatusActivity open() throws Exception {
        // Granting before setup lets the activity load at once instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        WhatsAppStatusActivity activity = Robolectric.buildActivity(WhatsAppStatusActivity.class).setup().get();
        return loaded(activity);
    }

    static WhatsAppStatusActivity loaded(WhatsAppStatusActivity activity) throws Exception {
        // The loader runs off the main thread, so each round sleeps real time for it and then
        // advances looper time for what it posts back; there are at most 200 rounds, and the last
        // idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int i = 0; i < 200 && activity.loadingLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(WhatsAppStatusActivity activity, int index) {
        // The index counts attached rows, not adapter positions, so after a scroll 0 is the first
        // row on screen.
        return activity.recyclerView.getChildAt(index);
    }

    static boolean checked(View row) {
        return row.findViewById(R.id.checked).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        // The toast carries a custom view, and its text sits in the child with id msg.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void storagePermissionIsAskedThenLoadsOrLeaves() throws Exception {
        // Built without permissions, the screen asks for storage access and shows a toast.
        WhatsAppStatusActivity refused = Robolectric.buildActivity(WhatsAppStatusActivity.class).setup().get();
        assertEquals(STORAGE[0], shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Please give storage permissions to access", toast());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Request code 1 with both permissions denied gives a rejection toast and a trip to the
        // home screen.
        refused.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Sorry permission rejected by you!", toast());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        write("a.jpg", 10, 1000000L);
        WhatsAppStatusActivity granted = Robolectric.buildActivity(WhatsAppStatusActivity.class).setup().get();
        // A granted result starts the load, which finds the one file.
        granted.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, loaded(granted).statusFiles.size());
    }

    @Test
    public void listsMediaNewestFirstWithDateAndSize() throws Exception {
        write("a.jpg", 10, 1000000L);
        write("b.png", 1536, 3000000L);
        write("c.mp4", 2048, 2000000L);
        // d.txt is newest but not media, so it is left out; the rest sort by modified time as b,
        // c, a, and 1536 bytes divided by 1024 shows as 1.5 KB.
        write("d.txt", 10, 4000000L);
        WhatsAppStatusActivity activity = open();
        assertEquals(3, activity.recyclerView.getChildCount());
        assertEquals("b.png", activity.statusFiles.get(0).name);
        assertEquals("c.mp4", activity.statusFiles.get(1).name);
        assertEquals("a.jpg", activity.statusFiles.get(2).name);
        assertEquals("1.5 KB", ((TextView) row(activity, 0).findViewById(R.id.filesize)).getText().toString());
        assertEquals(activity.statusFiles.get(0).date, ((TextView) row(activity, 0).findViewById(R.id.filedate)).getText().toString());
        assertEquals("Total 3 Files Found", toast());
        assertEquals(View.GONE, activity.notFoundLayout.getVisibility());
    }

    @Test
    public void emptyFolderShowsNotFound() throws Exception {
        // An empty folder shows the not-found layout and a toast saying no files were found.
        WhatsAppStatusActivity activity = open();
        assertEquals(View.VISIBLE, activity.notFoundLayout.getVisibility());
        assertEquals("There is No Files Found", toast());
    }

    @Test
    public void pullToRefreshPicksUpNewFiles() throws Exception {
        // Eight files, s0 the newest at 8000000 and each next one 1000000 older; there are more
        // rows than the screen holds.
        for (int i = 0; i < 8; i++) {
            write("s" + i + ".png", 10, 1000000L * (8 - i));
        }
        WhatsAppStatusActivity activity = open();
        // A long press puts the screen in selection mode; idling 100 ms lets that settle before
        // the refresh.
        row(activity, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // b.jpg, at 9000000, is newer than all eight and must come first after the reload.
        write("b.jpg", 10, 9000000L);
        // SwipeRefreshLayout has no public trigger, so its private listener is called as a pull
        // would call it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefreshLayout, "mListener");
        listener.onRefresh();
        // The list is scrolled away from the top while the reload runs.
        activity.recyclerView.scrollBy(0, 10000);
        // The loader thread fills a list of its own; the shown list changes on the main thread only.
        final boolean[] offMain = {false};
        activity.statusFiles = new ArrayList<WhatsAppStatusActivity.StatusFile>() {
            @Override
            public boolean add(WhatsAppStatusActivity.StatusFile file) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                return super.add(file);
            }

            @Override
            public boolean addAll(Collection<? extends WhatsAppStatusActivity.StatusFile> files) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                return super.addAll(files);
            }
        };
        // The refresh must leave nine files with b.jpg first, and must end selection mode, hiding
        // delete and share.
        loaded(activity);
        assertFalse(offMain[0]);
        assertEquals(9, activity.statusFiles.size());
        assertEquals("b.jpg", activity.statusFiles.get(0).name);
        assertFalse(activity.selectionMode);
        assertFalse(activity.menu.findItem(R.id.delete).isVisible());
        assertFalse(activity.menu.findItem(R.id.share).isVisible());
    }

    @Test
    public void longPressSelectsAndTapsToggle() throws Exception {
        write("a.jpg", 10, 1000000L);
        write("b.jpg", 10, 2000000L);
        WhatsAppStatusActivity activity = open();
        // Files sort newest first, so row 0 is b.jpg; a long press selects it and shows delete and
        // share at once, while selectionMode is checked only after 100 ms of looper time.
        row(activity, 0).performLongClick();
        assertTrue(checked(row(activity, 0)));
        assertTrue(activity.statusFiles.get(0).selected);
        assertTrue(activity.menu.findItem(R.id.delete).isVisible());
        assertTrue(activity.menu.findItem(R.id.share).isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.selectionMode);

        // In selection mode taps toggle a file; deselecting the last selected one ends the mode
        // and hides delete.
        row(activity, 1).performClick();
        assertTrue(activity.statusFiles.get(1).selected);
        row(activity, 1).performClick();
        assertFalse(activity.statusFiles.get(1).selected);
        assertTrue(activity.selectionMode);
        row(activity, 0).performClick();
        assertFalse(activity.selectionMode);
        assertFalse(activity.menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void tapOpensFileThroughProvider() throws Exception {
        write("b.png", 10, 1000000L);
        WhatsAppStatusActivity activity = open();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Outside selection mode a tap opens the file through a content URI whose authority is the
        // activity's class name, typed image/png from the .png name.
        row(activity, 0).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/b.png"));
        assertEquals("image/png", intent.getType());
    }

    @Test
    public void selectAllAndUnselectAll() throws Exception {
        // Eight rows, more than fit on screen, so scrolling rebinds recycled rows to other files.
        for (int i = 0; i < 8; i++) {
            write("s" + i + ".png", 10, 1000000L * (8 - i));
        }
        WhatsAppStatusActivity activity = open();
        assertMarksWhileScrolling(activity, false);
        // Select all swaps the menu to unselect all; unselect all also ends selection mode.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.allcheck));
        assertTrue(activity.menu.findItem(R.id.alluncheck).isVisible());
        assertMarksWhileScrolling(activity, true);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.alluncheck));
        assertFalse(activity.selectionMode);
        assertMarksWhileScrolling(activity, false);
    }

    // Scrolls to the end and back; at each end every shown row's mark matches its file.
    static void assertMarksWhileScrolling(WhatsAppStatusActivity activity, boolean selected) {
        // Scrolling 10000 pixels reaches the end and -10000 the top; fewer than eight attached
        // rows shows rows are recycled, and getChildAdapterPosition maps each row back to its
        // file.
        for (int dy : new int[]{10000, -10000}) {
            activity.recyclerView.scrollBy(0, dy);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.recyclerView.getChildCount() < 8);
            for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
                WhatsAppStatusActivity.StatusFile file = activity.statusFiles.get(activity.recyclerView.getChildAdapterPosition(row(activity, i)));
                assertEquals(selected, file.selected);
                assertEquals(file.name, selected, checked(row(activity, i)));
            }
        }
    }

    @Test
    public void deleteAsksThenDeletesOrCancels() throws Exception {
        File older = write("a.jpg", 10, 1000000L);
        File newer = write("b.jpg", 10, 2000000L);
        WhatsAppStatusActivity activity = open();
        // Row 1 is the older a.jpg; the negative button keeps it and closes the dialog, the
        // positive one deletes only it and drops it from the list and the screen.
        row(activity, 1).performLongClick();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(older.exists());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, activity.statusFiles.size());
        assertEquals(1, activity.recyclerView.getChildCount());
    }

    @Test
    public void shareSendsSelectedFilesInChooser() throws Exception {
        write("a.jpg", 10, 1000000L);
        write("b.jpg", 10, 2000000L);
        WhatsAppStatusActivity activity = open();
        row(activity, 0).performLongClick();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).toString().startsWith("content://www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity/"));
        assertTrue(uris.get(0).getPath().endsWith("/b.jpg"));
        assertEquals("*/*", send.getType());
    }

    @Test
    public void backClearsSelectionThenExits() throws Exception {
        write("a.jpg", 10, 1000000L);
        WhatsAppStatusActivity activity = open();
        row(activity, 0).performLongClick();
        // Idling lets selection mode take effect before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The first back only clears the selection and starts nothing; the second leaves for the
        // home screen.
        activity.onBackPressed();
        assertFalse(activity.selectionMode);
        assertFalse(activity.statusFiles.get(0).selected);
        assertNull(nextStarted());
        activity.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void folderGrantIsKept() throws Exception {
        WhatsAppStatusActivity activity = open();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp");
        // A result under request code 7 with a folder tree URI and a read grant must be persisted,
        // so the grant outlives the app process.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void iconsByFileKind() throws Exception {
        WhatsAppStatusActivity activity = open();
        File image = new File(dir, "i.png");
        try (InputStream in = activity.getResources().openRawResource(R.drawable.imgicon);
             FileOutputStream out = new FileOutputStream(image)) {
            in.transferTo(out);
        }
        // A real image decodes into a 256-pixel thumbnail, matching IconLoader.SIZE; an unknown
        // extension gets the file icon, .vlc the vlc icon and a folder the folder icon.
        BitmapDrawable icon = (BitmapDrawable) activity.getFileIcon(image);
        assertEquals(256, icon.getBitmap().getWidth());
        assertEquals(R.drawable.file, shadowOf(activity.getFileIcon(write("x.abc", 1, 1L))).getCreatedFromResId());
        assertEquals(R.drawable.vlc, shadowOf(activity.getFileIcon(write("clip.vlc", 1, 1L))).getCreatedFromResId());
        assertEquals(R.drawable.unselectedfolder, shadowOf(activity.getFileIcon(dir)).getCreatedFromResId());
    }
}
