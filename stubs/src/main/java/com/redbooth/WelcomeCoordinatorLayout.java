/*
 * Stand-in for the redbooth WelcomeCoordinatorLayout pager, written for this project from the calls
 * in WelcomeActivity: a HorizontalScrollView whose inner horizontal LinearLayout holds one page per
 * layout given to addPage, each page as wide as the view. Scrolling reports the scroll position in
 * pixels against the largest scroll, and the page in view through OnPageScrollListener.
 */
package com.redbooth;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class WelcomeCoordinatorLayout extends HorizontalScrollView {

    public interface OnPageScrollListener {
        void onScrollPage(View v, float progress, float maximum);

        void onPageSelected(View v, int pageIndex);
    }

    private final LinearLayout pages;
    private OnPageScrollListener listener;
    private boolean scrollingEnabled = true;
    private int pageSelected = 0;
    /** Page a programmatic smooth scroll is heading for; -1 when none. */
    private int targetPage = -1;
    private boolean flung;

    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void addPage(int... layoutResIds) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int id : layoutResIds) {
            View page = inflater.inflate(id, pages, false);
            page.setLayoutParams(new LinearLayout.LayoutParams(pageWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            pages.addView(page);
        }
        if (listener != null && getNumOfPages() > 0) {
            listener.onPageSelected(this, pageSelected);
        }
    }

    /** The page view at that index, or null. */
    public View getPage(int index) {
        return pages.getChildAt(index);
    }

    public int getNumOfPages() {
        return pages.getChildCount();
    }

    public int getPageSelected() {
        return pageSelected;
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.listener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void setCurrentPage(int page, boolean animated) {
        if (getNumOfPages() == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, getNumOfPages() - 1));
        int x = page * pageWidth();
        if (animated && pageWidth() > 0 && getScrollX() != x) {
            targetPage = page;
            smoothScrollTo(x, 0);
        } else {
            targetPage = -1;
            scrollTo(x, 0);
        }
        selectPage(page);
    }

    private void selectPage(int page) {
        if (page != pageSelected) {
            pageSelected = page;
            if (listener != null) {
                listener.onPageSelected(this, page);
            }
        }
    }

    private int pageWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLayoutParams().width != width) {
                page.getLayoutParams().width = width;
                page.forceLayout();
                pages.forceLayout();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && targetPage < 0) {
            scrollTo(pageSelected * pageWidth(), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = pageWidth();
        int maximum = width * (getNumOfPages() - 1);
        if (width == 0 || maximum <= 0) {
            return;
        }
        if (listener != null) {
            listener.onScrollPage(this, l, maximum);
        }
        if (targetPage >= 0) {
            if (l == targetPage * width) {
                targetPage = -1;
            }
            return;
        }
        selectPage(Math.round((float) l / width));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (!scrollingEnabled) {
            // turned off during a drag (e.g. on reaching the lock page): settle on the selected page
            if (end && pageWidth() > 0) {
                snapTo(pageSelected);
            }
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            targetPage = -1;
        }
        flung = false;
        boolean handled = super.onTouchEvent(ev);
        if (end && !flung && pageWidth() > 0) {
            snapTo(Math.round((float) getScrollX() / pageWidth()));
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        if (pageWidth() > 0) {
            // velocityX > 0 moves the content left, towards the next page
            snapTo(getScrollX() / pageWidth() + (velocityX > 0 ? 1 : 0));
        }
    }

    private void snapTo(int page) {
        page = Math.max(0, Math.min(page, getNumOfPages() - 1));
        smoothScrollTo(page * pageWidth(), 0);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // pages change only by paging, never by focus moving into a half-seen page
        return 0;
    }
}
