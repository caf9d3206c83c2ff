/*
 * Shows a long-duration toast built from the customtoast layout, with the message placed in its
 * msg text view. context and inflater must be set before showToast is called.
 */
package app.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import www.svinfoways.com.directwhatsapp.R;

public class ToastHelper {
    public Context context;
    public LayoutInflater inflater;
    public LinearLayout layout;

    public void showToast(String message) {
        // Inflating with a null root means the layout parameters of the layout's root element are
        // not applied.
        View inflate = this.inflater.inflate(R.layout.customtoast, null);
        ((TextView) inflate.findViewById(R.id.msg)).setText(message);
        Toast toast = new Toast(this.context);
        toast.setView(inflate);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
