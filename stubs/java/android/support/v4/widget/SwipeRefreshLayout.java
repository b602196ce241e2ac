package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for support-v4's SwipeRefreshLayout, which r7 lacks: a layout around one scrolling
 * child. Pulling down while the child is at its top calls onRefresh; while refreshing, a bar in
 * the colour scheme's first colour shows along the top.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float PULL_DISTANCE_DP = 64f;

    private final Paint paint = new Paint();
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    /**
     * Only the first colour is kept; the library's SwipeRefreshLayout cycles its spinner through
     * every colour given.
     */
    public void setColorSchemeResources(int... colorResIds) {
        paint.setColor(getResources().getColor(colorResIds[0], null));
    }

    private boolean childAtTop() {
        return getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
    }

    private float pulled(MotionEvent event) {
        return downY < 0 ? 0 : (event.getY() - downY) / getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = childAtTop() ? event.getY() : -1;
            return false;
        }
        // Takes the gesture over once it moves down from the child's top.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && pulled(event) > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = childAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (!refreshing && pulled(event) >= PULL_DISTANCE_DP) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            // A flat bar at the top takes the place of the library's circular progress spinner.
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
