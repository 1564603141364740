/*
 * RecyclerView meant to sit inside a ViewPager2. It finds the pager among its ancestors whenever a
 * child is attached. In dispatchTouchEvent it blocks the pager from intercepting on touch-down,
 * lets it intercept only while horizontal movement from the down point exceeds vertical movement,
 * and blocks it again on up or cancel.
 */
package com.elvozo.guoransheng.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAtViewPager2 extends RecyclerView {
    private int downX;
    private int downY;
    private ViewParent viewPagerParent = null;

    public RecyclerViewAtViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewAtViewPager2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Walks up at most ten ancestors looking for the enclosing ViewPager2
    private void findViewPager2() {
        for (int i = 0; i < 10; i++) {
            // The pager is recognised by its class name as a string, so this view never references
            // the ViewPager2 type.
            if (viewPagerParent != null && viewPagerParent.getClass().getName().equals("androidx.viewpager2.widget.ViewPager2")) {
                break;
            }
            if (viewPagerParent == null) {
                viewPagerParent = getParent();
            } else {
                viewPagerParent = viewPagerParent.getParent();
            }
        }
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
        // The search runs when a child is attached rather than in a constructor, where getParent()
        // still returns null.
        findViewPager2();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                if (viewPagerParent != null) {
                    // Until the drag direction is known, the pager is kept from taking the
                    // gesture.
                    viewPagerParent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();

                int disX = Math.abs(moveX - downX);
                int disY = Math.abs(moveY - downY);
                // Suppose the finger goes down at (100,200). A move to (130,210) gives disX 30 >
                // disY 10, so the pager may intercept and change page. A move to (105,260) gives
                // disY 55, so the list keeps the gesture. Equal distances count as vertical.
                if (disX > disY) {
                    if (viewPagerParent != null) {
                        viewPagerParent.requestDisallowInterceptTouchEvent(false);
                    }
                } else {
                    if (viewPagerParent != null) {
                        viewPagerParent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;

            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (viewPagerParent != null) {
                    // This restores the blocked state so the next gesture starts the same way.
                    viewPagerParent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
