package app.helpers;

import android.content.DialogInterface;

import java.util.Objects;

import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final WhatsAppStatusActivity activity;

    public DismissClickListener(WhatsAppStatusActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // The dialog is dismissed first; requireNonNull throws if the activity is null.
        dialog.dismiss();
        Objects.requireNonNull(this.activity);
        throw null;
    }
}
