/*
 * Adds auto-repeat to a key: in normal mode touching down clicks at once and then keeps clicking
 * while held, using a Handler and a repeating Runnable. In the parent Keypad's editable mode it
 * only clicks on release, and only if the touch was not cancelled or moved outside. The view's
 * parent must be a Keypad, since every touch reads its editable flag.
 */
package ObneLio;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

public class RepeatKey extends KeyButton
{
    boolean repeating = false;
    /**
     * Uses the looper of the thread that builds the view, so the repeat task runs on that thread.
     */
    Handler handler = new Handler();
    RepeatTask repeatTask = new RepeatTask();
    boolean touchDown = false;

    public RepeatKey(int keyCode, String label, Context context)
    {
        super(keyCode, label, context);
    }

    public boolean isOutside(MotionEvent e)
    {
        return e.getX() < 0 || e.getX() > width ||e.getY() < 0 || e.getY() > height;
    }

    public class RepeatTask implements Runnable
    {
        @Override
        public void run()
        {
            // Clearing repeating stops the chain: a task already posted runs once more but does
            // nothing and does not re-post itself.
            if (repeating)
            {
                performClick();
                handler.postDelayed(repeatTask, 100);
            }
        }
    }

    public void cancelRepeat()
    {
        handler.removeCallbacks(repeatTask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch (e.getAction())
        {
            case (MotionEvent.ACTION_DOWN):
                setPressed(true);
                touchDown = true;
                if (!((Keypad) getParent()).editable)
                {
                    performClick();
                    repeating = true;
                    handler.removeCallbacks(repeatTask);
                    // The first repeat waits 500 ms, then run re-posts every 100 ms.
                    handler.postDelayed(repeatTask, 500);
                    break;
                }
                break;
            case (MotionEvent.ACTION_UP):
                setPressed(false);
                // In editable mode the click is deferred to release, so a touch that moved out or
                // was cancelled selects nothing.
                if (((Keypad) getParent()).editable)
                {
                    if (touchDown)
                        performClick();
                }
                else
                    repeating = false;
                touchDown = false;
                break;
            case (MotionEvent.ACTION_CANCEL):
                setPressed(false);
                if (!touchDown)
                    break;
                if (((Keypad) getParent()).editable)
                {
                    touchDown = false;
                }
                else
                {
                    touchDown = false;
                    repeating = false;
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                if (touchDown)
                    if (isOutside(e))
                    {
                        setPressed(false);
                        if (((Keypad) getParent()).editable)
                        {
                            if (!touchDown)
                                break;
                            touchDown = false;
                        }
                        else
                        {
                            touchDown = false;
                            repeating = false;
                            break;
                        }
                    }
                break;
        }
        // Returning true keeps the following move, up and cancel events coming to this view.
        return true;
    }
}
