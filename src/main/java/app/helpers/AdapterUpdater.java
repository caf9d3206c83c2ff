/*
 * A Runnable that may run on any thread; it posts work to the activity's UI thread that sets the
 * list view's adapter. The adapter is read from the activity when that posted code runs, not when
 * the AdapterUpdater is built.
 */
package app.helpers;

import android.widget.ListView;

import www.svinfoways.com.directwhatsapp.WhatsAppDirectActivity;

public class AdapterUpdater implements Runnable {
    public final WhatsAppDirectActivity activity;
    public final ListView listView;

    public AdapterUpdater(WhatsAppDirectActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdapterUpdater.this.listView.setAdapter(AdapterUpdater.this.activity.adapter);
            }
        });
    }
}
