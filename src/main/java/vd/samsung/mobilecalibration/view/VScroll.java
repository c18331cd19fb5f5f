/*
 * Vertical scroll view with the same lock and drag reporting as the horizontal one. When scrolling
 * is enabled, each move event sends message 1 to the Handler set with setListner, carrying float
 * extras x and y equal to the previous touch point minus the current one. tX and tY keep the last
 * point between events, use 0 as not set, and reset on up or cancel. Unlike the horizontal view,
 * it sends no message on a size change.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VScroll extends ScrollView {

    private boolean enableScrolling = true;

    private Handler listner = null;

    float tX = 0;
    float tY = 0;

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    public VScroll(Context context) {
        super(context);
    }

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListner(Handler _listner)
    {
        listner = _listner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnableScrolling()) {
            // A locked view returns false here so that touches pass on to its children.
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (isEnableScrolling())
        {
            int action = ev.getAction();

            if(action == MotionEvent.ACTION_MOVE)
            {
                // Zero is the not-set marker, so the first move after a reset reports 0 for that
                // axis.
                if(tX == 0)
                    tX = ev.getX();
                if(tY == 0)
                    tY = ev.getY();

                // A finger moving down from y = 200 to y = 230 gives moveY = -30.
                float moveX = tX - ev.getX();
                float moveY = tY - ev.getY();

                // Move event
                if(listner != null)
                {
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putFloat("x",moveX);
                    bundle.putFloat("y",moveY);
                    msg.setData(bundle);
                    listner.sendMessage(msg);
                }

                tX = ev.getX();
                tY = ev.getY();
            }

            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                // reset
                tX = 0;
                tY = 0;
            }
        } else {
            return false;
        }

        // Returns false on every path without calling ScrollView.onTouchEvent, so the built-in
        // drag scrolling does not run from here.
        return false;
    }
}
