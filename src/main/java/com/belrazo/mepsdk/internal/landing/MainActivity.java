package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.landing.TabPagerAdapter;
import app.landing.TabRegistry;
import app.meet.client.MEPClientInternal;
import app.mvp.MxActivity;
import com.belrazo.mepsdk.timeline.TimelineFragment;

/**
 * The tabbed main window (used when the dashboard is off): the tabs that TabRegistry lays out
 * (conversations, overview, calendar or contacts, account) in a pager with a tab bar below.
 */
public class MainActivity extends MxActivity implements TabLayout.OnTabSelectedListener {
    private static final String TAG = "MainActivity";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;
    private HomeFabHelper fabHelper;
    private boolean isLite;
    private View titleView;
    private Toolbar toolbar;
    /** The titles that tabs give themselves through openPage (the calendar's month), by tab class. */
    private final Map<Class<? extends Fragment>, String> pageTitles = new HashMap<>();

    public static Intent createIntent(@NonNull Context context) {
        return createIntentWithTag(context, null);
    }

    /**
     * The tag goes under "from_tag"; "splash" marks a start from the splash screen.
     */
    public static Intent createIntentWithTag(@NonNull Context context, @Nullable String tag) {
        Intent intent = new Intent(context, MainActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(tag)) {
            intent.putExtra("from_tag", tag);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_main);
        viewPager = findViewById(R.id.main_pager);
        tabLayout = findViewById(R.id.main_tabs);
        // The timeline's title (its mode menu: home, summary, archived) stands in the toolbar.
        toolbar = findViewById(R.id.main_toolbar);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle state) {
                if (f instanceof TimelineFragment && ((TimelineFragment) f).createTitleView(MainActivity.this).getParent() == null) {
                    toolbar.removeView(titleView);
                    toolbar.addView(titleView = ((TimelineFragment) f).createTitleView(MainActivity.this));
                }
            }
        }, false);
        isLite = MEPClientInternal.isLiteMode();
        fabHelper = new HomeFabHelper(this, null);
        adapter = new TabPagerAdapter(getSupportFragmentManager(), this, isLite, fabHelper);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showToolbar(position);
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null && !tab.isSelected()) {
                    tab.select();
                }
            }
        });
        tabLayout.addOnTabSelectedListener(this);
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab set follows the user's permissions; rebuild it when they changed meanwhile.
        if (fabHelper.isTabChanged()) {
            Log.d(TAG, "onResume: tabs changed");
            Class<? extends Fragment> current = adapter.getFragmentClass(viewPager.getCurrentItem());
            adapter.getTabs().setup(isLite, fabHelper);
            adapter.notifyDataSetChanged();
            setupTabs();
            selectTab(current);
        }
    }

    private void setupTabs() {
        TabRegistry tabs = adapter.getTabs();
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabs.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab()
                    .setText(tabs.getTabTitle(this, i))
                    .setIcon(tabs.getTabIcon(i));
            tabLayout.addTab(tab, i == viewPager.getCurrentItem());
        }
        // A single tab (lite mode) needs no tab bar.
        tabLayout.setVisibility(tabs.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    private void selectTab(Class<? extends Fragment> fragmentClass) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFragmentClass(i) == fragmentClass) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Shows the tab whose name is page ("Conversations", "Calendar", ...), asked for by the tab of
     * class from.
     */
    public void openPage(String page, Class<? extends Fragment> from) {
        Log.d(TAG, "openPage: page={}, from={}", page, from);
        TabRegistry tabs = adapter.getTabs();
        for (int i = 0; i < tabs.getCount(); i++) {
            if (TextUtils.equals(page, tabs.getTabName(i))) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
        // Not a tab's name: the title of the tab from (the calendar's month), shown while that tab is open.
        pageTitles.put(from, page);
        showToolbar(viewPager.getCurrentItem());
    }

    /** The toolbar holds the timeline's title, or the title the open tab gave itself; else it is gone. */
    private void showToolbar(int position) {
        Class<? extends Fragment> tab = adapter.getFragmentClass(position);
        String title = pageTitles.get(tab);
        toolbar.setTitle(tab == TimelineFragment.class ? null : title);
        if (titleView != null) {
            titleView.setVisibility(tab == TimelineFragment.class ? View.VISIBLE : View.GONE);
        }
        toolbar.setVisibility(tab == TimelineFragment.class || title != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (viewPager.getCurrentItem() != tab.getPosition()) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
