/*
 * Turns on the activity's selection mode. Until it runs, a click on an item still takes the
 * open-file path instead of toggling the selection.
 */
package app.helpers;

import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class EnableSelectRunnable implements Runnable {
    public final WhatsAppStatusActivity activity;

    public EnableSelectRunnable(WhatsAppStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.selectionMode = true;
    }
}
