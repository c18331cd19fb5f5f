/*
 * Horizontal scroll view that can be locked and that reports finger drags to a Handler instead of
 * scrolling itself. While scrolling is enabled, each move event sends message 1 with float extras
 * x and y, which hold the change since the previous move. A size change sends message 2 with no
 * data. tX and tY keep the last touch point between events, with 0 meaning no point yet, and are
 * cleared when the gesture ends or is cancelled.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScroll extends HorizontalScrollView {

    private boolean enableScrolling = true;

    /**
     * Messages go out with sendMessage, so they are handled later on the handler's own looper, not
     * inside the touch callback.
     */
    private Handler listner = null;

    float tX = 0;
    float tY = 0;

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    public HScroll(Context context) {
        super(context);
    }

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListner(Handler _listner)
    {
        listner = _listner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnableScrolling()) {
            // When locked, returning false keeps this view from taking the gesture away from its
            // children.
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
                // A stored 0 counts as no previous point. The first move of a gesture therefore
                // reports 0, and a finger sitting exactly on x = 0 or y = 0 also yields a zero
                // change on that axis.
                if(tX == 0)
                    tX = ev.getX();
                if(tY == 0)
                    tY = ev.getY();

                // Previous minus current: a finger moving from x = 100 to x = 90 gives moveX = 10,
                // so positive values mean leftward or upward motion.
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

        // Every path returns false and the superclass handler is never called, so the view does
        // not scroll through its own touch handling.
        return false;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Notify the listener that the size changed
        if(listner != null)
        {
            Message msg = new Message();
            msg.what = 2;
            listner.sendMessage(msg);
        }
    }
}
