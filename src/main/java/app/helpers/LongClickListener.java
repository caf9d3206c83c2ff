/*
 * On a long press outside selection mode, marks the pressed item as selected and shows its check
 * mark along with the delete, select-all and share menu items. It then turns on selection mode 100
 * ms later through EnableSelectRunnable. In selection mode it does nothing, and it returns true in
 * both cases, which consumes the long press.
 */
package app.helpers;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.Objects;

import www.svinfoways.com.directwhatsapp.R;
import www.svinfoways.com.directwhatsapp.WhatsAppStatusActivity;

public class LongClickListener implements View.OnLongClickListener {
    public final WhatsAppStatusActivity.StatusAdapter adapter;

    public LongClickListener(WhatsAppStatusActivity.StatusAdapter statusAdapter) {
        this.adapter = statusAdapter;
    }

    @Override
    public boolean onLongClick(View view) {
        WhatsAppStatusActivity activity = this.adapter.outer;
        if (!activity.selectionMode) {
            Objects.requireNonNull(activity);
            ImageView imageView = (ImageView) view.findViewById(R.id.checked);
            imageView.setVisibility(View.VISIBLE);
            // The check image's tag holds the item's index in statusFiles, so a missing tag would
            // fail here.
            Integer num = (Integer) imageView.getTag();
            activity.statusFiles.get(num).selected = true;
            MenuItem deleteItem = activity.menu.findItem(R.id.delete);
            MenuItem allCheckItem = activity.menu.findItem(R.id.allcheck);
            MenuItem shareItem = activity.menu.findItem(R.id.share);
            deleteItem.setVisible(true);
            allCheckItem.setVisible(true);
            shareItem.setVisible(true);
            // selectionMode is still false for these 100 ms, so another long press in that time
            // runs this branch again.
            new Handler().postDelayed(new EnableSelectRunnable(activity), 100);
        }
        return true;
    }
}
