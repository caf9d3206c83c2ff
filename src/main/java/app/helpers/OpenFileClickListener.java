/*
 * A click handler for one status item, bound to the adapter and to the item's view holder. The
 * check box's tag gives the item's index in the activity's statusFiles, and the clicked view's tag
 * gives the file path. Opening the file hands a FileProvider content URI to whatever app handles
 * ACTION_VIEW for that type. Any failure in that path shows a toast.
 */
package app.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import www.svinfoways.com.directwhatsapp.App;
import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class OpenFileClickListener implements View.OnClickListener {
    public final WhatsAppStatusActivity.StatusAdapter.StatusViewHolder viewHolder;
    public final WhatsAppStatusActivity.StatusAdapter adapter;

    public OpenFileClickListener(WhatsAppStatusActivity.StatusAdapter statusAdapter, WhatsAppStatusActivity.StatusAdapter.StatusViewHolder statusViewHolder) {
        this.adapter = statusAdapter;
        this.viewHolder = statusViewHolder;
    }

    // Toggles selection in selection mode, otherwise opens the file via other apps
    @Override
    public void onClick(View view) {
        if (this.adapter.outer.selectionMode) {
            Integer num = (Integer) this.viewHolder.checkBox.getTag();
            if (this.viewHolder.checkBox.getVisibility() == View.GONE) {
                this.adapter.outer.statusFiles.get(num).selected = true;
                this.viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                this.adapter.outer.statusFiles.get(num).selected = false;
                this.viewHolder.checkBox.setVisibility(View.GONE);
                // Only unselecting refreshes menu visibility; selecting an item leaves the menu as
                // it is.
                this.adapter.outer.updateMenuVisibility();
            }
            return;
        }
        String path = view.getTag().toString();
        File file = new File(path);
        System.out.println("ShortCutFileOpen=" + file);
        try {
            Context applicationContext = App.appContext.getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority string must match a FileProvider declared for the app; getUriForFile
            // throws for a file outside that provider's roots, and the catch below turns that into
            // the same toast.
            Uri uri = FileProvider.getUriForFile(applicationContext, "www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity", file);
            // The MIME type is guessed from the URI's extension; for an unknown extension it is
            // null, and the intent then carries no type.
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is needed because the activity is started from the application context and
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        } catch (Exception e) {
            System.out.println("Exception = " + e);
            this.adapter.outer.helper.showToast("No app found to open this file");
        }
    }
}
