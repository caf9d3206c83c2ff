/*
 * Finishes a reload of status files. It builds a count message and posts work to the UI thread
 * that hides the loading view and attaches the adapter. It then shows the message, refreshes the
 * menu, and shows either the not-found layout or the list.
 */
package app.helpers;

import android.view.View;

import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class StatusCountUpdater implements Runnable {
    public final WhatsAppStatusActivity activity;

    public StatusCountUpdater(WhatsAppStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String str;
        int size = this.activity.statusFiles.size();
        // Examples: 0 files gives "There is No Files Found", 1 gives "Only 1 File Found" and 5
        // gives "Total 5 Files Found".
        if (size == 0) {
            str = "There is No Files Found";
        } else if (size == 1) {
            str = "Only " + size + " File Found";
        } else {
            str = "Total " + size + " Files Found";
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StatusCountUpdater.this.activity.loadingLayout.setVisibility(View.GONE);
                StatusCountUpdater.this.activity.recyclerView.setAdapter(StatusCountUpdater.this.activity.adapter);
            }
        });
        this.activity.helper.showToast(str);
        // Every reloaded file starts unselected, so a refresh in selection mode leaves it.
        this.activity.updateMenuVisibility();
        // The size is read again here; these visibility changes run directly on the calling
        // thread, not through runOnUiThread.
        if (this.activity.statusFiles.size() == 0) {
            this.activity.notFoundLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.activity.notFoundLayout.setVisibility(View.GONE);
        this.activity.recyclerView.setVisibility(View.VISIBLE);
    }
}
