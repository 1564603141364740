/*
 * Bottom navigation bar that maps menu items to fragments. Chained setContainerId and addItem
 * calls fill parallel lists of fragments, titles and selected and unselected icons. initNavigation
 * then installs onItemSelected. A selection is resolved to a list index by title, the item icons
 * are swapped, and showFragment hides the previous fragment and shows or adds the chosen one
 * through a transaction on the hosting AppCompatActivity.
 */
package com.elvozo.guoransheng.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.ArrayList;
import java.util.List;

public class BottomNaView extends BottomNavigationView {
    /**
     * The four lists stay parallel because addItem appends to all of them together: entry i in
     * each list describes the same item, and it must match menu item i.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> selectIcons = new ArrayList<>();
    private final List<Integer> unselectIcons = new ArrayList<>();
    /**
     * This is the fragment shown last. It is hidden on the next switch.
     */
    private Fragment currentFragment;
    /**
     * Zero means no container has been set, and showFragment then refuses to add fragments that
     * are not yet added.
     */
    private int containerId;

    public interface NavIndexListener {
        void onIndexSelected(int index);
    }

    private NavIndexListener navIndexListener;

    public BottomNaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    public BottomNaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor forces labels to always show and turns shifting off on each item
        // view. Any exception along the way, such as a ClassCastException from an unexpected
        // child, is printed and construction continues.
        @SuppressLint("RestrictedApi") BottomNavigationMenuView navigationMenuView = (BottomNavigationMenuView) getChildAt(0);
        try {
            navigationMenuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            for (int i = 0; i < navigationMenuView.getChildCount(); i++) {
                @SuppressLint("RestrictedApi") BottomNavigationItemView itemView = (BottomNavigationItemView) navigationMenuView.getChildAt(i);
                itemView.setShifting(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BottomNaView setContainerId(int containerId) {
        this.containerId = containerId;
        return this;
    }

    public BottomNaView addItem(Fragment fragment, String title, @DrawableRes int selectIcon, @DrawableRes int unselectIcon) {
        fragments.add(fragment);
        titles.add(title);
        this.selectIcons.add(selectIcon);
        this.unselectIcons.add(unselectIcon);
        return this;
    }

    public BottomNaView setNavIndexListener(NavIndexListener navIndexListener) {
        this.navIndexListener = navIndexListener;
        return this;
    }

    public void initNavigation() {
        // Clearing the tint makes the icons draw in their own colours, so the distinct selected
        // and unselected drawables stay visible.
        setItemIconTintList(null);
        setOnNavigationItemSelectedListener(this::onItemSelected);
        invalidate();
    }

    private boolean onItemSelected(MenuItem item) {
        // The index comes from matching the item's title against titles. indexOf returns the first
        // match, so items that share a title all resolve to the earliest index.
        final int index = titles.indexOf(item.getTitle().toString());
        item.setIcon(selectIcons.get(index));
        // Every other menu item is reset to its unselected icon. The loop bound is
        // selectIcons.size(), so the menu must hold at least as many items as were added.
        for (int i = 0; i < selectIcons.size(); i++) {
            if (index != i) {
                getMenu().getItem(i).setIcon(unselectIcons.get(i));
            }
        }
        showFragment(index);
        return true;
    }

    protected void showFragment(int index) {
        Fragment fragment = fragments.get(index);
        // A null fragment entry does nothing at all: the listener is not called and no transaction
        // is made.
        if (fragment == null) {
            return;
        }
        // The listener fires before the transaction is built, so it is still notified when
        // containerId is 0 and the fragment is never added.
        if (navIndexListener != null) {
            navIndexListener.onIndexSelected(index);
        }
        FragmentTransaction ft = ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
        // A fragment that is already added is only shown. A new one is added to the container, and
        // it gets its index as a tag only when nothing has been shown before.
        if (fragment.isAdded()) {
            if (currentFragment != null) {
                ft.hide(currentFragment).show(fragment);
            } else {
                ft.show(fragment);
            }
        } else {
            // This return leaves the transaction uncommitted and currentFragment unchanged.
            if (containerId == 0) return;
            if (currentFragment != null) {
                ft.hide(currentFragment).add(containerId, fragment);
            } else {
                ft.add(containerId, fragment, String.valueOf(index));
            }
        }
        currentFragment = fragment;
        ft.commit();
    }

}
