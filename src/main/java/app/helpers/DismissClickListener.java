/*
 * A dialog button handler that only dismisses its dialog, leaving the activity's files and
 * selection as they were.
 */
package app.helpers;

import android.content.DialogInterface;

import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final WhatsAppStatusActivity activity;

    public DismissClickListener(WhatsAppStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Cancel only closes the dialog; nothing is deleted.
        dialog.dismiss();
    }
}
