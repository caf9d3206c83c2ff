package app.helpers;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.Objects;

import www.svinfoways.com.directwhatsapp.R;
import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class LongClickListener implements View.OnLongClickListener {
    public final WhatsAppStatusActivity.StatusAdapter holder;

    public LongClickListener(WhatsAppStatusActivity.StatusAdapter statusAdapter) {
        this.holder = statusAdapter;
    }

    @Override
    public boolean onLongClick(View view) {
        WhatsAppStatusActivity activity = this.holder.outer;
        // Only a long press outside selection mode marks an item; later long presses do nothing.
        if (!activity.selectionMode) {
            Objects.requireNonNull(activity);
            ImageView imageView = (ImageView) view.findViewById(R.id.checked);
            imageView.setVisibility(View.VISIBLE);
            // The checked view's tag must hold the item's index in statusFiles.
            Integer num = (Integer) imageView.getTag();
            activity.statusFiles.get(num).selected = true;
            MenuItem findItem = activity.menu.findItem(R.id.delete);
            MenuItem findItem2 = activity.menu.findItem(R.id.allcheck);
            MenuItem findItem3 = activity.menu.findItem(R.id.share);
            findItem.setVisible(true);
            findItem2.setVisible(true);
            findItem3.setVisible(true);
            // Selection mode starts 100 ms later on this thread's looper, not at once.
            new Handler().postDelayed(new EnableSelectRunnable(activity), 100);
        }
        // The long press is always consumed.
        return true;
    }
}
