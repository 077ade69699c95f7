/*
 * Maps contiguous tab positions to fragment classes. Each per-tab question (name, title, icon, new
 * fragment) is answered by comparing the class stored at that position. setup must run before any
 * lookup; until then the map is empty and every lookup falls back to its default.
 */
package app.landing;

import app.overview.OverviewHomeFragment;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.profile.ProfileFragment;
import com.belrazo.mepsdk.timeline.TimelineFragment;

import contacts.ContactsFragment;

import app.binder.SessionManager;

import app.workspace.ProgressHideFragment;

public class TabRegistry {
    /**
     * Keys run from 0 to size minus one with no gaps, so size() is the tab count and positions
     * match pager positions.
     */
    private SparseArray<Class<? extends Fragment>> tabClasses = new SparseArray<>(4);
    private boolean isLite;

    /**
     * Returns fixed English names, unlike the localized titles below. An unknown position gives an
     * empty string.
     */
    public String getTabName(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == TimelineFragment.class) return "Conversations";
        if (tabClass == ContactsFragment.class) return "Contacts";
        if (tabClass == CalendarFragment.class) return "Calendar";
        if (tabClass == ProfileFragment.class) return "Settings";
        if (tabClass == OverviewHomeFragment.class) return "Overview";
        if (tabClass == ProgressHideFragment.class) return "Clients";
        return "";
    }

    public Class<? extends Fragment> getTabClass(int position) {
        return tabClasses.get(position);
    }

    public int getCount() {
        return tabClasses.size();
    }

    /**
     * Only the timeline tab gets arguments, carrying the lite flag; every other tab is built with
     * null arguments. A position with no class yields null.
     */
    public Fragment createFragment(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass != null) {
            Bundle args = null;
            if (tabClass == TimelineFragment.class) {
                args = new Bundle();
                args.putBoolean("is_lite", isLite);
            }
            return Fragment.instantiate(ApplicationDelegate.getContext(), tabClass.getName(), args);
        }
        return null;
    }

    public int getTabIcon(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == TimelineFragment.class) {
            return R.drawable.stateful_tab_timeline;
        } else if (tabClass == ContactsFragment.class || tabClass == ProgressHideFragment.class) {
            return R.drawable.stateful_tab_contacts;
        } else if (tabClass == CalendarFragment.class) {
            return R.drawable.stateful_tab_calendar;
        } else if (tabClass == ProfileFragment.class) {
            return R.drawable.stateful_tab_host;
        } else if (tabClass == OverviewHomeFragment.class) {
            return R.drawable.stateful_tab_overview;
        }
        return 0;
    }

    public String getTabTitle(Context context, int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        // The timeline tab is titled Home here but Conversations in getTabPageTitle; the other
        // tabs match in both methods.
        if (tabClass == TimelineFragment.class) {
            return context.getString(R.string.Home);
        } else if (tabClass == ContactsFragment.class) {
            return context.getString(R.string.Contacts);
        } else if (tabClass == CalendarFragment.class) {
            return context.getString(R.string.Calendar);
        } else if (tabClass == ProfileFragment.class) {
            return context.getString(R.string.Account);
        } else if (tabClass == OverviewHomeFragment.class) {
            return context.getString(R.string.Overview);
        } else if (tabClass == ProgressHideFragment.class) {
            return context.getString(R.string.Clients);
        }
        return "";
    }

    public CharSequence getTabPageTitle(Context context, int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == TimelineFragment.class) {
            return context.getString(R.string.Conversations);
        } else if (tabClass == ContactsFragment.class) {
            return context.getString(R.string.Contacts);
        } else if (tabClass == CalendarFragment.class) {
            return context.getString(R.string.Calendar);
        } else if (tabClass == ProfileFragment.class) {
            return context.getString(R.string.Account);
        } else if (tabClass == OverviewHomeFragment.class) {
            return context.getString(R.string.Overview);
        } else if (tabClass == ProgressHideFragment.class) {
            return context.getString(R.string.Clients);
        }
        return "";
    }

    public void setup(boolean isLite, HomeFabHelper helper) {
        this.isLite = isLite;
        // The helper's feature states are snapshotted before getCalendarEnabled is read below.
        helper.snapshotFeatureStates();
        tabClasses.clear();
        tabClasses.put(0, TimelineFragment.class);
        // Lite mode keeps only the timeline tab, so getCount returns 1.
        if (isLite) return;
        tabClasses.put(1, OverviewHomeFragment.class);
        int nextIndex = 2;
        // Calendar and contacts compete for slot 2, so at most one of them appears. Example: with
        // calendar enabled, positions 0 to 3 hold timeline, overview, calendar and profile. With
        // neither, profile sits at 2 and there are 3 tabs.
        if (helper.getCalendarEnabled()) {
            tabClasses.put(nextIndex, CalendarFragment.class);
            nextIndex++;
        } else if (SessionManager.getInstance().getPermissions().isContactsEnabled()) {
            tabClasses.put(nextIndex, ContactsFragment.class);
            nextIndex++;
        }
        tabClasses.put(nextIndex, ProfileFragment.class);
    }

    public void onFragmentInstantiated(Fragment fragment) {
    }
}
