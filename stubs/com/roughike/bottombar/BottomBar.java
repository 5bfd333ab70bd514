package com.roughike.bottombar;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BottomBar library, which no registry serves: a bar whose tabs are its
 * BottomBarTab children in the layout. The first tab starts selected; setting the select listener
 * tells it that tab's id, as the library does; tapping a tab selects it and tells the select
 * listener its id, tapping the selected tab tells the reselect listener.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

    public interface OnTabSelectListener {
        void onTabSelected(@IdRes int tabId);
    }

    public interface OnTabReselectListener {
        void onTabReSelected(@IdRes int tabId);
    }

    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;
    private BottomBarTab selectedTab;
    private int activeTabColor;
    private int inActiveTabColor;
    private float inActiveTabAlpha = 1f;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        List<BottomBarTab> tabs = getAllTabs();
        for (BottomBarTab tab : tabs) {
            tab.setOnClickListener(this);
        }
        if (!tabs.isEmpty()) {
            selectedTab = tabs.get(0);
        }
        updateTabs();
    }

    public List<BottomBarTab> getAllTabs() {
        List<BottomBarTab> tabs = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomBarTab) {
                tabs.add((BottomBarTab) getChildAt(i));
            }
        }
        return tabs;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (selectedTab != null) listener.onTabSelected(selectedTab.getId());
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public void setActiveTabColor(int color) {
        activeTabColor = color;
        updateTabs();
    }

    public void setInActiveTabColor(int color) {
        inActiveTabColor = color;
        updateTabs();
    }

    public void setInActiveTabAlpha(float alpha) {
        inActiveTabAlpha = alpha;
        updateTabs();
    }

    @Override
    public void onClick(View v) {
        if (v == selectedTab) {
            if (reselectListener != null) reselectListener.onTabReSelected(v.getId());
            return;
        }
        selectedTab = (BottomBarTab) v;
        updateTabs();
        if (selectListener != null) selectListener.onTabSelected(v.getId());
    }

    private void updateTabs() {
        for (BottomBarTab tab : getAllTabs()) {
            boolean selected = tab == selectedTab;
            tab.setSelected(selected);
            tab.setTextColor(selected ? activeTabColor : inActiveTabColor);
            tab.setAlpha(selected ? 1f : inActiveTabAlpha);
        }
    }
}
