/*
 * Stand-in for jp.co.recruit_lifestyle's WaveSwipeRefreshLayout, which no registry serves: the
 * members the status screen calls, with the pull gesture handed on to androidx.swiperefreshlayout's
 * SwipeRefreshLayout and each setting to its nearest one there.
 */
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Told when a pull asks for a refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setWaveColor(int color) {
        setProgressBackgroundColorSchemeColor(color);
    }

    /**
     * How far the indicator may be pulled down; 0 keeps the default.
     */
    public void setMaxDropHeight(int height) {
        setSlingshotDistance(height);
    }
}
