/*
 * A dialog button handler that deletes the files of the selected status entries. It then rebuilds
 * the activity's list from the entries that are still unselected, clears the selection, reports
 * the result in a toast and tells the adapter that its data changed.
 */
package app.helpers;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final WhatsAppStatusActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Files are deleted first; entries are then dropped by their selected flag, whether or not
        // the file existed. A file that could not be deleted is unselected, so its entry stays.
        boolean failed = false;
        Iterator<WhatsAppStatusActivity.StatusFile> it = this.activity.statusFiles.iterator();
        while (it.hasNext()) {
            WhatsAppStatusActivity.StatusFile statusFile = it.next();
            if (statusFile.selected) {
                File file = new File(statusFile.path);
                if (file.exists()) {
                    System.out.println("f=" + file.getAbsolutePath());
                    if (!file.delete()) {
                        statusFile.selected = false;
                        failed = true;
                    }
                }
            }
        }
        ArrayList<WhatsAppStatusActivity.StatusFile> arrayList = new ArrayList<>();
        // The survivors are gathered into a copy and written back into statusFiles, so the
        // activity keeps the same list object.
        for (WhatsAppStatusActivity.StatusFile statusFile2 : this.activity.statusFiles) {
            if (!statusFile2.selected) {
                arrayList.add(statusFile2);
            }
        }
        this.activity.statusFiles.clear();
        this.activity.statusFiles.addAll(arrayList);
        this.activity.clearSelection();
        // failed is true as soon as any delete() returned false.
        this.activity.helper.showToast(failed ? "Some selected files could not be deleted" : "Selected files was successfully deleted");
        this.activity.adapter.notifyDataSetChanged();
    }

    public DeleteClickListener(WhatsAppStatusActivity activity) {
        this.activity = activity;
    }
}
