/*
 * Shows the status media found in a WhatsApp statuses folder on external storage as a two-column
 * grid, with multi-select, share and delete actions in the action bar. Loading starts only once
 * storage permission is granted. It is also re-run by the wave swipe-to-refresh. Each load empties
 * the list on the main thread, then a background thread gathers and sorts the files and posts them
 * back. Below API level 33 the folder is listed directly with File. From 33 on, the code works out
 * the mounted storage volumes and walks a storage-access-framework document tree toward the same
 * folder. The adapter, the menu handlers and the helper listeners all share one list of StatusFile
 * records and the selectionMode flag, and the selected flag on each record drives the checkmarks
 * and the menu actions.
 */
package www.svinfoways.com.directwhatsapp;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;

import app.helpers.DeleteClickListener;
import app.helpers.DismissClickListener;
import app.helpers.LongClickListener;
import app.helpers.OpenFileClickListener;
import app.helpers.StatusCountUpdater;
import app.helpers.ToastHelper;
import app.helpers.icons.IconLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class WhatsAppStatusActivity extends AppCompatActivity implements WaveSwipeRefreshLayout.OnRefreshListener {
    public ToastHelper helper = new ToastHelper();
    /**
     * Built with no Looper argument while the activity is constructed, so it is bound to the main
     * thread and every Runnable posted to it runs on the UI thread, even when posted from the
     * loader thread.
     */
    public android.os.Handler handler = new android.os.Handler();
    public LinearLayout mainLayout, loadingLayout, notFoundLayout;
    public androidx.recyclerview.widget.RecyclerView recyclerView;
    /**
     * The adapter reads statusFiles directly, so the list must be changed only on the main thread
     * and each change must be followed by a notify call.
     */
    public WhatsAppStatusActivity.StatusAdapter adapter = new WhatsAppStatusActivity.StatusAdapter();
    public ArrayList<WhatsAppStatusActivity.StatusFile> statusFiles = new ArrayList<>();
    public Menu menu;
    public WaveSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set when every file is checked through the menu. clearSelection and updateMenuVisibility
     * reset it, and onBackPressed reads it to decide between clearing the selection and leaving.
     */
    public boolean selectionMode = false; // Track if selection mode is active

    /**
     * Static so that the loader thread, getFileIcon and the share code can reach a Context without
     * holding the activity. It stays null until onCreate has run.
     */
    public static Context appContext;

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;


    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * looks only at the first result, the read permission.
     */
    public static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Clear all selections
     */
    public final void clearSelection() {
        // Hide the "all check" and "all uncheck" menu items
        MenuItem item1 = menu.findItem(R.id.allcheck);
        MenuItem item2 = menu.findItem(R.id.alluncheck);
        // Only the two toggle items are hidden here. The delete and share items are hidden by the
        // updateMenuVisibility call at the end, which finds nothing selected once the flags below
        // are cleared.
        item1.setVisible(false);
        item2.setVisible(false);

        // Set the selection mode to false
        selectionMode = false;

        // Hide the checkboxes in the RecyclerView
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Only rows attached to the RecyclerView are children here. Rows off screen get their
            // checkmark from the selected flag when the adapter binds them again.
            View l_view = recyclerView.getChildAt(i);
            ImageView img_checked = l_view.findViewById(R.id.checked);
            img_checked.setVisibility(View.GONE);
        }

        // Clear the selection of all files
        for (WhatsAppStatusActivity.StatusFile file : statusFiles) {
            file.selected = false;
        }
        // The rebind makes every visible row read the cleared flags, so no stale checkmark is
        // left.
        adapter.notifyDataSetChanged();

        // Update the menu visibility
        updateMenuVisibility();
    }

    /**
     * Leave selection mode and hide the selection actions when no file is selected
     */
    public final void updateMenuVisibility() {
        // The loop goes through every file without stopping early. The method only ever hides
        // things: when at least one file is still selected it changes nothing.
        boolean anySelected = false;
        for (WhatsAppStatusActivity.StatusFile file : statusFiles) {
            if (file.selected) {
                anySelected = true;
            }
        }
        // With nothing selected, all four selection actions are hidden and selection mode ends.
        // This is the shared exit path after a deselect, a delete or clearSelection.
        if (!anySelected) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View l_view = recyclerView.getChildAt(i);
                ImageView img_checked = l_view.findViewById(R.id.checked);
                img_checked.setVisibility(View.GONE);
            }
            MenuItem deleteItem = menu.findItem(R.id.delete);
            MenuItem allCheckItem = menu.findItem(R.id.allcheck);
            MenuItem allUncheckItem = menu.findItem(R.id.alluncheck);
            MenuItem shareItem = menu.findItem(R.id.share);
            deleteItem.setVisible(false);
            allCheckItem.setVisible(false);
            allUncheckItem.setVisible(false);
            shareItem.setVisible(false);
            selectionMode = false;
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back and the up arrow only clear the selection. Otherwise control
        // passes to ExitHelper.exit().
        if (selectionMode) {
            // If in selection mode, clear selection and exit selection mode
            clearSelection();
        } else {
            ExitHelper.exit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsappstatus);
        // Must be assigned before the toast helper and any load use it. The loader thread reads
        // this static field, not the activity.
        appContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainlinearlayout);
        helper.context = appContext;//set appcontext for showtoast
        helper.inflater = getLayoutInflater();//set inflater for showtoast
        // The helper needs a context and an inflater before showToast is first called in this
        // method.
        helper.layout = helper.layout;
        setTitle("WhatsApp Status Video's");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        // The up arrow sends android.R.id.home, which onOptionsItemSelected routes to
        // onBackPressed.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); // Add back arrow
        recyclerView = findViewById(R.id.listview);
        loadingLayout = findViewById(R.id.loading);
        notFoundLayout = findViewById(R.id.notfound);
        // The persisted URI grants are only printed here. Nothing below depends on them.
        for (android.content.UriPermission uriPermission : getContentResolver().getPersistedUriPermissions()) {
            Uri uri = uriPermission.getUri();
            System.out.println("permitted Uri=" + uri);
        }
        int permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission2 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If either permission is missing, the load is put off until onRequestPermissionsResult
        // reports that the first permission was granted.
        if (permission != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_EXTERNAL_STORAGE);
            helper.showToast("Please give storage permissions to access");
        } else {
            setupSwipeRefresh();
            loadStatuses();
        }
        // The grid layout is set in both branches, so it is in place before any delayed load fills
        // the list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.smoothScrollToPosition(0);// autoscroll to first position

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // onRestart here only calls the superclass, and any exception it throws is swallowed.
            onRestart();
        } catch (Exception ex) {
            //ignored
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item with id 1 is consumed here and gets no further handling.
        if (id == 1) {
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.allcheck) {

            // Selecting all swaps the toggle to show "uncheck all". Delete and share visibility
            // are not changed in this branch.
            MenuItem item1 = menu.findItem(R.id.allcheck);
            MenuItem item2 = menu.findItem(R.id.alluncheck);
            item1.setVisible(false);
            item2.setVisible(true);
            // Only rows currently attached to the RecyclerView get their checkmark here. The flags
            // below cover every file, and the adapter rebinds the rows kept off screen.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View l_view = recyclerView.getChildAt(i);
                final ImageView img_checked = l_view.findViewById(R.id.checked);
                img_checked.setVisibility(View.VISIBLE);
            }
            // Every record is flagged, including those whose rows are not attached.
            // notifyDataSetChanged then rebinds the attached rows from the flags.
            for (StatusFile statusFile : statusFiles) {
                statusFile.selected = true;
            }
            adapter.notifyDataSetChanged();

            selectionMode = true;
        } else if (id == R.id.alluncheck) {
            clearSelection();
        } else if (id == R.id.delete) {

            // The dialog gathers no data. The actual deletion is done by DeleteClickListener when
            // the positive button is pressed.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Do you want delete to selected lists?");

// Set the dialog to not cancelable so that the user must explicitly
// respond to the alert.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.yes,
                    new DeleteClickListener(WhatsAppStatusActivity.this));
            builder.setNegativeButton("Cancel",
                    new DismissClickListener(WhatsAppStatusActivity.this));
            android.app.AlertDialog alert = builder.show();

        } else if (id == R.id.share) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                ArrayList<Uri> uris = new ArrayList<>();
                for (StatusFile statusFile : statusFiles) {
                    if (statusFile.selected) {
                        File l_sh_file = new File(statusFile.path);
                        // A selected file that no longer exists on disk is skipped. It causes no
                        // error and is left out of the shared set.
                        if (l_sh_file.exists()) {
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // path is outside the provider's configured roots. The catch below
                            // turns that into a toast.
                            Uri uri = androidx.core.content.FileProvider.getUriForFile(appContext,
                                    "www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity", l_sh_file);
                            uris.add(uri);
                        }
                    }
                }
                // When no selected file survives the checks, no chooser is shown and nothing is
                // reported to the user.
                if (uris.size() >= 1) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // Without the read grant, the receiving app could not open the content URIs
                    // built above.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Sharing File's With"));
                }
            } catch (Exception ex) {
                helper.showToast("Problem in sharing, Please try again");
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that the selection methods can find menu items later. They use this field, so
        // they must not run before this callback has stored it.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.searchbar, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry, READ_EXTERNAL_STORAGE, decides the outcome. The write result is
        // ignored.
        if (grantResults.length > 0) {
            System.out.println("grantResults[0]=" + grantResults[0]);
        }
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupSwipeRefresh();
            loadStatuses();
        } else {
            helper.showToast("Sorry permission rejected by you!");
            // With selectionMode still false, this goes straight to ExitHelper.exit().
            onBackPressed();
        }

    }

    /**
     * Has to run before loadStatuses, because the delayed load calls setRefreshing on the layout
     * found here.
     */
    public final void setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.main_swipe);
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setWaveColor(Color.parseColor("#0079c1"));
        // The height is known only once the layout has run.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setMaxDropHeight(swipeRefreshLayout.getHeight() * 20);
            }
        });

    }

    //android swipe refresh
    public void onRefresh() {
        // A pull repeats the full load, including the clear and the one-second delay.
        loadStatuses();
    }

    public final void loadStatuses() {
        System.out.println("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

        // The spinner is shown and the "not found" view hidden at once. Neither is switched back
        // in this method.
        loadingLayout.setVisibility(View.VISIBLE);
        notFoundLayout.setVisibility(View.GONE);
        // The list is emptied on the main thread before the delayed load refills it, so a refresh
        // starts from an empty list, and the grid is told so that no row is bound from the old count.
        statusFiles.clear();
        adapter.notifyDataSetChanged();

        // Delay loading statuses by 1 second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Run the code inside a background thread
                Thread backgroundThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Files are gathered in a list of this thread's own and handed over below.
                        final ArrayList<StatusFile> loaded = new ArrayList<>();
                        // For example, "/storage/emulated/0/WhatsApp/Media/.Statuses" when the
                        // primary external storage directory is /storage/emulated/0.
                        String mainFolder = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses";
                        final File m_file = new File(mainFolder);
                        System.out.println("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                        DocumentFile targetDocument = null;
                        // From API level 33 this branch ends with targetDocument resolved. The
                        // loaded list is filled only by the File listing in the else branch.
                        if (android.os.Build.VERSION.SDK_INT >= 33) {

                            StorageManager sm = (StorageManager) appContext.getSystemService(Context.STORAGE_SERVICE);
                            ArrayList<String> mounted = new ArrayList<String>();
                            String[] volumes = new String[0];
                            try {
                                // getVolumePaths and getVolumeState are reached by reflection. If
                                // the lookup or the call fails, volumes stays an empty array, so
                                // the loops below do nothing.
                                Method mMethodGetPaths = StorageManager.class.getMethod("getVolumePaths");
                                volumes = (String[]) mMethodGetPaths.invoke(sm);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            for (String volume : volumes) {
                                String state = null;
                                try {
                                    Method mMethodGetState = StorageManager.class.getMethod("getVolumeState", String.class);
                                    state = (String) mMethodGetState.invoke(sm, volume);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // A volume whose state lookup failed has a null state, which never
                                // equals MEDIA_MOUNTED, so it is dropped.
                                if (Environment.MEDIA_MOUNTED.equals(state)) {
                                    mounted.add(volume);
                                }
                            }
                            volumes = mounted.toArray(new String[mounted.size()]);
                            String sdcard = null;
                            String exStor = System.getenv("EXTERNAL_STORAGE");
                            String[] fileList = volumes;
                            for (String file : fileList) {
                                // Matches a hex id of the form "1a2b-3c4d" anywhere in the
                                // lowercased path. For example, "/storage/1A2B-3C4D" lowercases to
                                // a match. The first volume that matches, or that equals
                                // EXTERNAL_STORAGE, is taken as the SD card.
                                Pattern volumeIdPattern = Pattern.compile("[0-9a-f]{4}-[0-9a-f]{4}");
                                boolean isVolumeId = volumeIdPattern.matcher(file.toLowerCase()).find();
                                if (isVolumeId || file.equals(exStor)) {
                                    sdcard = file;
                                    break;
                                }
                            }
                            String internal = null, external = null;
                            // With volumes ["/storage/emulated/0", "/storage/1A2B-3C4D"] and the
                            // second one as sdcard, internal becomes "/storage/emulated/0" and
                            // external becomes "/storage/1A2B-3C4D". Both values are only printed.
                            for (String dev : fileList) {
                                if (internal == null && !dev.equals(sdcard)) {
                                    internal = dev;
                                } else if (external == null && !dev.equals(internal)) {
                                    external = dev;
                                }
                            }
                            System.out.println("internal=" + internal);
                            System.out.println("external=" + external);

                            // Open the statuses folder through the storage access framework
                            String path = m_file.getPath();
                            System.out.println("getdocument folder=" + path);
                            File folder = new File(path);
                            // If the statuses folder is missing, targetDocument stays null and
                            // only the final log line runs.
                            if (folder.exists()) {
                                String m_filepath = "";
                                String internalstorage = "";
                                String externalstorage = "";
                                String storage;
                                // internalstorage is the empty string, which every String
                                // contains, so storage is always "primary" here.
                                if (path.contains(internalstorage)) {
                                    storage = "primary";
                                } else if (path.contains(externalstorage)) {
                                    storage = externalstorage.substring(externalstorage.indexOf("/", 1) + 1, 0);
                                } else {
                                    storage = "";
                                }
                                System.out.println("internalstorage=" + internalstorage);
                                System.out.println("externalstorage=" + externalstorage);
                                System.out.println("storage=" + storage);
                                String mount = "";
                                Uri m_uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + storage
                                        + encodeForUri(":".replaceAll("\\s", "%20")) + "/document/" + storage
                                        + encodeForUri(":" + mount.replaceAll("\\s", "%20")));
                                // Resolve the tree uri into a document uri
                                String documentId = DocumentsContract.getTreeDocumentId(m_uri);
                                if (DocumentsContract.isDocumentUri(appContext, m_uri)) {
                                    documentId = DocumentsContract.getDocumentId(m_uri);
                                }
                                // fromTreeUri returns a DocumentFile for this tree URI, which the
                                // walk below starts from.
                                targetDocument = DocumentFile.fromTreeUri(appContext,
                                        DocumentsContract.buildDocumentUriUsingTree(m_uri, documentId));

                                if (!"".equals(path)) {
                                    String last = path.substring(1, path.length());
                                    System.out.println("last=" + last);
                                    // For "/storage/emulated/0/WhatsApp/Media/.Statuses", the
                                    // leading slash is dropped and the split gives six parts.
                                    // m_filepath grows "/storage", "/storage/emulated", and so on,
                                    // and each step looks for that name among the previous
                                    // document's children. Once a step yields null, every later
                                    // step yields null as well.
                                    String[] p = last.split("/");
                                    if (p.length >= 2) {
                                        // Walk down the tree one folder at a time
                                        for (String part : p) {
                                            m_filepath = m_filepath + "/" + part;
                                            System.out.println("xpath=" + m_filepath);
                                            targetDocument = findChildDocument(targetDocument, new File(m_filepath));
                                        }
                                    } else {
                                        targetDocument = findChildDocument(targetDocument, folder);
                                    }
                                    System.out.println("p=" + p.length);
                                }
                            }
                            System.out.println("targetDocument=" + (targetDocument != null ? targetDocument.getName() : null));
                        } else {
                            System.out.println("m_file=" + m_file.getAbsolutePath());
                            //External storage of your Android device. You can access that common external directory and then the files in it.

                            String folderPath = m_file.getAbsolutePath();


                            // Directory object
                            File dir = new File(folderPath);
                            //Initialize the document file of the directory
                            DocumentFile rootDocFile = DocumentFile.fromFile(dir);
                            // List all the files
                            System.out.println("listFiles=" + rootDocFile.listFiles().length);
                            // using listFiles() method
                            File[] m_filesArray = m_file.listFiles();
                            // listFiles returns null when the path is not a readable directory. An
                            // empty array makes the loop below a no-op, and the list is simply
                            // left empty.
                            if (m_filesArray == null) {
                                m_filesArray = new File[0];
                            }
                            System.out.println("m_filesArray=" + m_filesArray.length);
                            for (File file : m_filesArray) {
                                // Subfolders are skipped, and the listing is not recursive.
                                if (file.isFile()) {
                                    String t_filename = file.getName().toLowerCase();

                                    // Check if the file is an image or video based on its extension
                                    if (t_filename.endsWith(".jpg") || t_filename.endsWith(".jpeg") ||
                                            t_filename.endsWith(".png") || t_filename.endsWith(".vlc") ||
                                            t_filename.endsWith(".gif") || t_filename.endsWith(".mp4")) {
                                        // Formats the modification time as an abbreviated month,
                                        // the day, the year and a 12-hour time with AM/PM, using
                                        // the default locale.
                                        String albumFileDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a")
                                                .format(file.lastModified());
                                        // Readable file size
                                        long fileSize = file.length();
                                        String fileSizeText;
                                        if (fileSize <= 0) {
                                            fileSizeText = "0";
                                        } else {
                                            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
                                            // digitGroups is the base-1024 exponent, truncated.
                                            // For example, 1,572,864 bytes gives log1024 ≈ 2.06 →
                                            // 2, and 1,572,864 / 1024² = 1.5, shown as "1.5 MB". A
                                            // 500-byte file gives 0, shown as "500 B".
                                            int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
                                            fileSizeText = new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
                                        }
                                        // Create a StatusFile object and add it to the list
                                        loaded.add(new StatusFile(file.getName(), file.getPath(), null,
                                                file.lastModified(), file.length(), albumFileDate, fileSizeText, false));
                                    }
                                }
                            }
                        }


                        // Mark all files as unselected
                        for (StatusFile statusFile : loaded) {
                            statusFile.selected = false;
                        }


                        // Newest first. See LastModifiedComparator.
                        Collections.sort(loaded, new LastModifiedComparator());

                        // The loaded files replace the shown ones on the main thread, which alone
                        // reads and changes statusFiles.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                statusFiles.clear();
                                statusFiles.addAll(loaded);
                                adapter.notifyDataSetChanged();
                            }
                        });

                        // Posted on the same main-thread handler 100 ms after the swap above, so
                        // it runs after the new list is in place.
                        handler.postDelayed(new StatusCountUpdater(WhatsAppStatusActivity.this), 100);
                    }
                });

                backgroundThread.start();

                // This runs as soon as the worker thread starts, so the refresh wave stops before
                // the files have been gathered.
                swipeRefreshLayout.setRefreshing(false);
            }

        }, 1000);
    }

    /**
     * URL-encodes a path fragment, then restores a few sequences. URLEncoder turns "%" into "%25"
     * and "(" ")" into "%28" "%29". Callers first replace whitespace with "%20", which comes out
     * as "%2520" and is put back to "%20". For example, "My%20Folder(1)" → "My%20Folder(1)", and
     * ":" → "%3A". If encoding throws, the input is returned as it is.
     */
    public static String encodeForUri(String encodedUri) {
        String l_return = encodedUri;
        try {
            l_return = URLEncoder.encode(encodedUri, "UTF-8");
            l_return = l_return.replace("%2520", "%20");
            l_return = l_return.replace("%28", "(");
            l_return = l_return.replace("%29", ")");
        } catch (Exception ex) {

        }
        return l_return;
    }

    /**
     * Lists every child of the given document and returns the first one whose name equals the
     * target file's name. Returns null for a null tree or when no child matches, so a chain of
     * calls passes a failed step on as null.
     */
    public static DocumentFile findChildDocument(DocumentFile documentTree, File target) {
        DocumentFile target_file = null;
        DocumentFile parent = documentTree;
        if (parent != null) {
            boolean isexists = false;
            for (DocumentFile child : parent.listFiles()) {
                if (!isexists) {
                    try {
                        if (target.getName().equals(child.getName())) {
                            // A child is accepted when either its file flag or its directory flag
                            // equals the target's. Both are checked against the File on local
                            // disk, and a child whose check throws is skipped.
                            if (target.isFile() == child.isFile() || target.isDirectory() == child.isDirectory()) {
                                target_file = child;
                                isexists = true;
                            }
                        }
                    } catch (Exception ex) {
                        //ignored
                    }
                }
            }
        }
        return target_file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // On success, the URI's read and write grant bits are masked from the result intent and
        // made persistent, so the access survives restarts.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            int flags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, flags);
        }
    }

    // Get icon drawable
    public Drawable getFileIcon(File file) {
        // Builds a new IconLoader for each call, and the adapter calls this on every bind. Any
        // thumbnail is therefore decoded again each time a row is bound, on the main thread.
        IconLoader iconLoader = new IconLoader();
        iconLoader.context = appContext;//set context
        if (file.isDirectory()) {
            return iconLoader.context.getDrawable(R.drawable.unselectedfolder);
        }
        Bitmap originalImage = null;
        try {
            String m_path = file.toString();
            // The extension runs from the last dot to the end. A name with no dot makes
            // lastIndexOf return -1, the substring throws, and the outer catch falls back to the
            // generic file icon.
            String m_ext = m_path.substring(m_path.lastIndexOf("."), m_path.length()).toLowerCase();
            Uri m_uri = Uri.fromFile(file);
            String mimeType = null;
            // Uri.fromFile always yields a "file" scheme, so the MIME type here comes from
            // MimeTypeMap by extension, for example "video/mp4" for ".mp4".
            String uriScheme = m_uri.getScheme();
            if (uriScheme.equals(android.content.ContentResolver.SCHEME_CONTENT)) {
                ContentResolver cr = appContext.getContentResolver();
                mimeType = cr.getType(m_uri);
            } else {
                String fileExtension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(m_uri.toString());
                mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            }
            // Audio is checked by extension before the MIME type is used. A null MIME type (as for
            // .vlc) goes on to the extension checks below, which end at the generic file icon.
            if (m_ext.equals(".mp3") || m_ext.equals(".wav") || m_ext.equals(".wav")) {
                android.media.MediaMetadataRetriever mediaMetadataRetriever = new android.media.MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                    byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
                    // getEmbeddedPicture returns null when there is no cover art. The length read
                    // then throws, and the catch shows the audio icon. The retriever is released
                    // in every case.
                    originalImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                    return new BitmapDrawable(iconLoader.context.getResources(), originalImage);//set as drawable
                } catch (Exception audiofrme) {
                    return iconLoader.context.getDrawable(R.drawable.audio);
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (mimeType != null && mimeType.startsWith("video")) {
                // Video is detected by MIME type, and a MICRO_KIND frame is used. If making or
                // processing the frame throws, the icon is chosen by extension instead.
                try {
                    originalImage =
                            android.media.ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                    originalImage = iconLoader.process(originalImage);
                    return new BitmapDrawable(iconLoader.context.getResources(), originalImage);//set as drawable
                } catch (Exception videoexe) {
                    try {
                        if (m_ext.equals(".mov") || m_ext.equals(".mp4") || m_ext.equals(".avi")) {
                            return iconLoader.context.getDrawable(R.drawable.video);
                        } else if (m_ext.equals(".mkv")) {
                            return iconLoader.context.getDrawable(R.drawable.mkv);
                        } else if (m_ext.equals(".vlc")) {
                            return iconLoader.context.getDrawable(R.drawable.vlc);
                        } else {
                            return iconLoader.context.getDrawable(R.drawable.file);
                        }
                    } catch (Exception other) {
                        return iconLoader.context.getDrawable(R.drawable.file);
                    }
                }
            } else if (m_ext.equals(".mov") || m_ext.equals(".mp4") || m_ext.equals(".avi")) {
                return iconLoader.context.getDrawable(R.drawable.video);
            } else if (m_ext.equals(".mkv")) {
                return iconLoader.context.getDrawable(R.drawable.mkv);
            } else if (m_ext.equals(".vlc")) {
                return iconLoader.context.getDrawable(R.drawable.vlc);
            } else if (m_ext.equals(".jpg") || m_ext.equals(".png") || m_ext.equals(".gif") || m_ext.equals(".jpeg") ||
                    m_ext.equals(".bmp") || m_ext.equals(".tif") || m_ext.equals(".ico") || m_ext.equals(".jif")) {
                // Images are decoded at full size from disk before IconLoader.process is applied.
                // A decode or process error shows the image icon instead.
                try {
                    originalImage = BitmapFactory.decodeFile(file.getPath());
                    originalImage = iconLoader.process(originalImage);
                    return new BitmapDrawable(iconLoader.context.getResources(), originalImage);//set as drawable
                } catch (Exception imagefile) {
                    return iconLoader.context.getDrawable(R.drawable.imgicon);
                }
            } else {
                return iconLoader.context.getDrawable(R.drawable.file);
            }
        } catch (Exception audiofrme) {
            // fall back to the generic file icon
        }
        // Reached only after an exception outside the inner try blocks, such as the missing
        // extension.
        return iconLoader.context.getDrawable(R.drawable.file);//set as drawable
    }

    /**
     * Binds each StatusFile in the shared list to a grid cell. It reads the activity's statusFiles
     * on every call, so the list's size and order are the adapter's data.
     */
    public class StatusAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<WhatsAppStatusActivity.StatusAdapter.StatusViewHolder> {
        public final WhatsAppStatusActivity outer = WhatsAppStatusActivity.this;

        @Override
        public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StatusViewHolder(getLayoutInflater().inflate(R.layout.statusfile_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StatusViewHolder holder, int position) {
            // position indexes statusFiles directly, so the list must not change between a notify
            // call and the binds that follow it.
            StatusFile statusFile = statusFiles.get(position);
            holder.thumbnail.setImageDrawable(getFileIcon(new File(statusFile.path)));
            holder.dateText.setText(statusFile.date);
            holder.sizeText.setText(statusFile.size);
            // LongClickListener and OpenFileClickListener read the position and the path back
            // from these tags.
            holder.checkBox.setTag(position);
            // The checkmark is set from the selected flag on every bind, which keeps recycled rows
            // in step with the selection state.
            holder.checkBox.setVisibility(statusFile.selected ? View.VISIBLE : View.GONE);
            holder.itemView.setTag(statusFile.path);
            holder.itemView.setOnClickListener(new OpenFileClickListener(this, holder));
            // A fresh listener pair is attached on each bind. Both receive the adapter, and
            // through outer they can reach the activity.
            holder.itemView.setOnLongClickListener(new LongClickListener(this));
        }

        @Override
        public int getItemCount() {
            // Returning the live size means an empty list shows an empty grid.
            return WhatsAppStatusActivity.this.statusFiles.size();
        }

        /**
         * Caches the four child views of one statusfile_item row, so that binding does no view
         * lookups.
         */
        public class StatusViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

            public View itemView;
            public ImageView thumbnail, checkBox;
            public TextView dateText, sizeText;

            public StatusViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.images);
                checkBox = view.findViewById(R.id.checked);
                dateText = view.findViewById(R.id.filedate);
                sizeText = view.findViewById(R.id.filesize);
                itemView = view;
            }
        }
    }

    /**
     * One status file as gathered by the loader. lastModified is used for sorting, date and size
     * are preformatted display strings, and selected drives the checkmark and the share and delete
     * actions.
     */
    public class StatusFile {
        public String name, date, size, path;
        public Bitmap thumbnail;
        public long lastModified;
        public boolean selected;

        /**
         * The image and filesize arguments are not stored. thumbnail always starts null, and size
         * takes the formatted text.
         */
        public StatusFile(String title, String path1, Bitmap image, long filedate, long filesize, String datetime, String filesizeparsed, boolean isselected) {
            name = title;
            path = path1;
            thumbnail = null;
            lastModified = filedate;
            date = datetime;
            size = filesizeparsed;
            selected = isselected;
        }
    }

    /**
     * Orders files by descending modification time by swapping the arguments to Long.compare. For
     * example, times 200 and 100 compare as Long.compare(100, 200) = -1, so the file at 200 comes
     * first. Equal times keep their listing order, since Collections.sort is stable.
     */
    public class LastModifiedComparator implements Comparator<WhatsAppStatusActivity.StatusFile> {
        @Override
        public int compare(WhatsAppStatusActivity.StatusFile file1, WhatsAppStatusActivity.StatusFile file2) {
            return Long.compare(file2.lastModified, file1.lastModified);
        }
    }
}
