// Stands in for the support library's android.support.v4.widget.SwipeRefreshLayout: a FrameLayout where
// pulling the content down while it is scrolled to the top calls onRefresh, and a spinner shows while
// refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private ProgressBar spinner;
    private boolean refreshing;
    private final int touchSlop;
    private final float triggerDistance;
    private float downY;
    private boolean pulled; // the current gesture has already called onRefresh

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (spinner == null) {
            // Added last, so it lies over the content.
            spinner = new ProgressBar(getContext());
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            startGesture(ev);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            startGesture(ev);
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            pull(ev);
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downY = ev.getY();
        pulled = false;
    }

    // True while the gesture is a downward pull of content at its top; past the trigger distance
    // it starts the refresh, once per gesture.
    private boolean pull(MotionEvent ev) {
        View content = getChildAt(0);
        float distance = ev.getY() - downY;
        if (refreshing || content == null || content == spinner || content.canScrollVertically(-1) || distance <= touchSlop)
            return false;
        if (!pulled && distance > triggerDistance) {
            pulled = true;
            setRefreshing(true);
            if (listener != null)
                listener.onRefresh();
        }
        return true;
    }
}
