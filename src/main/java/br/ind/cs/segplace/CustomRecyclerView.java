/*
 * RecyclerView that reports three scroll situations through optional listeners: reaching the
 * bottom, being pulled down while already at the top, and the finger moving up away from the top.
 * Each listener is a small abstract class set through its setter and may stay null.
 */
package br.ind.cs.segplace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;

public class CustomRecyclerView extends RecyclerView {
    public EndReachedListener onEndReached = null;
    public TopReachedListener onTopReached = null;
    public LeaveTopListener onLeaveTop = null;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public EndReachedListener getOnEndReached() { return onEndReached; }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Fires on every scroll callback while the list cannot scroll further down, so the end
        // listener can be called several times for one arrival at the bottom.
        if(!canScrollVertically(1)) {
            Trace.d("Interface", "Fim da lista");
            if(onEndReached != null)
                onEndReached.onEndReached();
        }
    }

    public LeaveTopListener getOnLeaveTop() {
        return onLeaveTop;
    }

    public TopReachedListener getOnTopReached() {
        return onTopReached;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Move events compare the last historical Y with the current Y: 300 then 280 gives a
        // positive difference, the finger moved up, and the leave-top listener runs before normal
        // scrolling.
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if(event.getHistorySize() > 0) {
                // Descendo
                if (event.getHistoricalY(event.getHistorySize() - 1) - event.getY() > 0) {
                    if(onLeaveTop != null)
                        onLeaveTop.onLeaveTop();
                    return super.onTouchEvent(event);
                }
                // Subindo
                else if (event.getHistoricalY(event.getHistorySize() - 1) - event.getY() < 0) {
                    // When the finger moves down and the list is already at its top, the top
                    // listener runs, the view is pinned at 0, 0 and the event is reported as not
                    // handled.
                    if(!canScrollVertically(-1)) {
                        if(onTopReached != null)
                            onTopReached.onTopReached();
                        scrollTo(0, 0);
                        return false;
                    }
                    return super.onTouchEvent(event);
                }
            }
            // Move events with no history or no vertical change are neither handled here nor
            // passed to the base class.
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setOnEndReached(EndReachedListener l) {
        this.onEndReached = l;
    }

    public void setOnLeaveTop(LeaveTopListener l) {
        this.onLeaveTop = l;
    }

    public void setOnTopReached(TopReachedListener l) {
        this.onTopReached = l;
    }

    public static abstract class EndReachedListener {
        public abstract void onEndReached();
    }
    public static abstract class TopReachedListener {
        public abstract void onTopReached();
    }
    public static abstract class LeaveTopListener {
        public abstract void onLeaveTop();
    }
}
