package com.lorletix.ovrmonitormetricsservice.ui;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sticky header decoration for recycler view items.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration implements
        RecyclerView.OnItemTouchListener {

    private final Callback callback;

    private GestureDetector gestureDetector;
    // Is a header currently pinned at the top of the screen?
    private boolean headerPinned;
    // Top of the pinned header
    private int pinnedHeaderTop;
    // Bottom of the pinned header
    private int pinnedHeaderBottom;
    // What is the current position shown in this header - position within the data set, not the adapter view positions
    private int pinnedHeaderPosition = RecyclerView.NO_POSITION;
    // The view for the pinned header.  Draw onscreen when applicable.
    private View pinnedHeaderView;
    // Did we intercept a tap on a header?  Used to handle header touch
    private boolean interceptingHeaderTouch;
    // True if the data represented by the header has changed so must be rebound.
    private boolean headerDataDirty = true;

    public StickyHeaderItemDecoration(Callback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        // Cleared before any early return, so touch handling never hit-tests against bounds from
        // an earlier frame.
        headerPinned = false;

        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // A negative header position means the top item has no header, so nothing is pinned.
        int headerPosition = callback.getHeaderPositionForItem(topChildPosition);
        if (headerPosition < 0) {
            return;
        }

        View currentHeader = ensureHeaderView(parent, headerPosition);
        if (currentHeader == null) {
            return;
        }

        int topOffset = 0;
        // The header view is laid out at y 0, so its bottom equals its height.
        int contactPoint = currentHeader.getBottom();
        View childInContact = getChildInContact(parent, contactPoint);
        // If the next header touches this line, the pinned header is shifted up so the incoming
        // one pushes it off. With header height 48 and the next header's top at 30, topOffset is
        // -18 and the header is drawn from -18 to 30. topOffset is never positive, because the
        // contacting child's top is at most the contact point.
        if (childInContact != null) {
            // Could be any child view, must do additional check
            int contactChildPos = parent.getChildAdapterPosition(childInContact);
            if (contactChildPos != RecyclerView.NO_POSITION && callback.isHeader(contactChildPos)) {
                topOffset = childInContact.getTop() - currentHeader.getHeight();
            }
        }

        // save/restore keeps the translation from affecting anything drawn later on this canvas.
        canvas.save();
        canvas.translate(0, topOffset);
        currentHeader.draw(canvas);
        canvas.restore();
        headerPinned = true;
        // Stored in RecyclerView coordinates for the hit test in onInterceptTouchEvent.
        pinnedHeaderTop = topOffset;
        pinnedHeaderBottom = topOffset + currentHeader.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        ensureGestureDetector(recyclerView);
        // Whether to take the gesture is decided only on ACTION_DOWN; later events of the same
        // gesture follow that decision. Both bounds are inclusive.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            interceptingHeaderTouch = headerPinned && pinnedHeaderView != null && motionEvent.getY() >= pinnedHeaderTop && motionEvent.getY() <= pinnedHeaderBottom;
        }
        if (!interceptingHeaderTouch) {
            return false;
        }
        // The DOWN event reaches only this method, so it must be fed to the detector here for a
        // tap to be recognized later.
        gestureDetector.onTouchEvent(motionEvent);
        // Reset only after the detector has seen UP, so onSingleTapUp still sees the flag set.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            interceptingHeaderTouch = false;
        }
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Receives the rest of the gesture once onInterceptTouchEvent has returned true.
        ensureGestureDetector(recyclerView);
        gestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            interceptingHeaderTouch = false;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void ensureGestureDetector(final RecyclerView recyclerView) {
        // Created lazily because it needs the RecyclerView's Context. It is created once and
        // reused.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The flag keeps taps on list items from being reported as header clicks.
                    if (interceptingHeaderTouch && pinnedHeaderPosition != RecyclerView.NO_POSITION) {
                        callback.onHeaderClicked(pinnedHeaderPosition);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Find a view representing one of the CHILDREN at a particular point on screen
     */
    @Nullable
    private View getChildInContact(RecyclerView parent, int contactPoint) {
        View childInContact = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Returns the first child whose span covers contactPoint, top inclusive and bottom
            // exclusive, or null if none does.
            if (child.getBottom() > contactPoint) {
                if (child.getTop() <= contactPoint) {
                    // This child overlaps the contactPoint
                    childInContact = child;
                    break;
                }
            }
        }

        return childInContact;
    }

    /**
     * Find (or create) a view representing a group header at a particular header position, fill it with
     * data, and measure/layout the view.
     *
     * @param recyclerView    The recycler view
     * @param headerPosition  The position of the group header in the data set
     */
    @Nullable
    private View ensureHeaderView(RecyclerView recyclerView, int headerPosition) {
        // Three cases: the same view with clean data is reused; a different position or no view
        // re-inflates; dirty data only rebinds.
        if (pinnedHeaderView != null && pinnedHeaderPosition == headerPosition && !headerDataDirty) {
            // We are already displaying the correct view with correct data
            return pinnedHeaderView;
        }
        if (pinnedHeaderView == null || pinnedHeaderPosition != headerPosition) {
            // We need to recreate the view
            int layoutResId = callback.getHeaderLayout(headerPosition);
            // A layout id of 0 means no header, and onDrawOver then draws nothing.
            if (layoutResId == 0) {
                return null;
            }
            pinnedHeaderView = LayoutInflater.from(recyclerView.getContext()).inflate(layoutResId, recyclerView, false);
            pinnedHeaderPosition = headerPosition;
            // We have a new layout, so we need to measure/layout it (only once!)
            fixLayoutSize(recyclerView, pinnedHeaderView);
        }

        // We either need new data or had a new view.  Bind the data
        callback.bindHeaderData(pinnedHeaderView, headerPosition);
        headerDataDirty = false;

        return pinnedHeaderView;
    }

    /**
     * Measure and layout a view such that later calls to view.draw() will correctly draw it to the canvas
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Width is forced to the parent's width. Height is unspecified, so the header takes the
        // height it asks for. The parent's padding is subtracted from both.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        // Laid out at the origin because it is drawn by translating the canvas instead of being
        // attached to the RecyclerView.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Release the current pinned header view.  Call this if the header layout changes.
     */
    public void invalidateHeader() {
        // Forces a re-inflate, remeasure and rebind on the next draw. Neither this nor
        // invalidateHeaderData requests a redraw itself.
        pinnedHeaderView = null;
        pinnedHeaderPosition = RecyclerView.NO_POSITION;
        headerDataDirty = true;
    }

    /**
     * Notify that the underlying data has changed so must be rebound.  Call this when the underlying data set changes.
     */
    public void invalidateHeaderData() {
        headerDataDirty = true;
    }

    /**
     * Positions passed in are adapter positions from getChildAdapterPosition, or header positions
     * derived from them.
     */
    public interface Callback {
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);

        void onHeaderClicked(int headerPosition);
    }
}
