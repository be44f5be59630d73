/*
 * Turns touches on a RecyclerView into item callbacks. A GestureDetector tells a tap from a long
 * press, and the child view under the touch point, with its position, goes to ItemClickCallback.
 * Touches are only observed, never consumed, so the list keeps scrolling normally.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ChatItemTouchListener implements RecyclerView.OnItemTouchListener
{
    public static interface ItemClickCallback
    {
        void onItemClick(View view, int pos);
        void onItemLongClick(View view, int pos);
    }

    private ItemClickCallback listener;
    private GestureDetector gestureDetector;

    public ChatItemTouchListener(Context context, final RecyclerView recyclerView, final ItemClickCallback listener)
    {
        this.listener = listener;
        gestureDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public void onLongPress(MotionEvent e)
            {
                View childView = recyclerView.findChildViewUnder(e.getX(),e.getY());
                if (childView!=null && listener!= null)
                {
                    listener.onItemLongClick(childView,recyclerView.getChildPosition(childView));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Returning true makes gestureDetector.onTouchEvent report a completed tap on the
                // finger-up event, which is what triggers onItemClick in onInterceptTouchEvent.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
        final View childView = recyclerView.findChildViewUnder(e.getX(),e.getY());
        if (childView!=null && listener!=null && gestureDetector.onTouchEvent(e))
        {
            listener.onItemClick(childView,recyclerView.getChildPosition(childView));
        }

        // Returning false leaves the event to the RecyclerView and its children, so this listener
        // never takes over a gesture.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
        // Nothing
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // Nothing
    }
}
