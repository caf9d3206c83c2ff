package app.helpers;

import android.widget.ListView;

import www.svinfoways.com.directwhatsapp.WhatsAppDirectActivity;

public class AdapterUpdater implements Runnable {
    public final WhatsAppDirectActivity activity;
    public final ListView listView;

    public AdapterUpdater(WhatsAppDirectActivity activity2, ListView listView2) {
        this.activity = activity2;
        this.listView = listView2;
    }

    @Override
    public void run() {
        // May run off the UI thread; the ListView is only touched inside the posted runnable.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // activity.adapter is read when the runnable runs, not when it is posted.
                AdapterUpdater.this.listView.setAdapter(AdapterUpdater.this.activity.adapter);
            }
        });
    }
}
