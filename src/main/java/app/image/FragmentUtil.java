/*
 * Static helpers that each build one FragmentManager transaction and commit it with
 * commitAllowingStateLoss, so a commit made after the state is saved still goes through but can be
 * lost on restore. The add overloads fill in defaults and all end in addFragmentWithAnimation.
 * Add, hide and replace then call executePendingTransactions so the change is applied before they
 * return, while the three remove methods only schedule theirs.
 */
package app.image;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class FragmentUtil {

    private final static String TAG = "l0";

    /**
     * 添加一个Fragment到内容容器
     */
    public static void addFragmentToContent(FragmentManager fm, Fragment fr,
                                            Bundle bundle, String tag) {
        // Always targets the layout_content_container view, with no animation.
        addFragmentWithTag(fm, fr, bundle, tag, R.id.layout_content_container);
    }

    public static void addFragmentById2(FragmentManager fm, Fragment fr,
                                        int containerId) {
        // No arguments and no tag, so the fragment can later be found by container id but not by
        // tag.
        addFragmentWithBundle(fm, fr, null, containerId);
    }

    public static void addFragmentWithBundle(FragmentManager fm, Fragment fr,
                                             Bundle bundle, int containerId) {
        addFragmentWithTag(fm, fr, bundle, null, containerId);
    }

    public static void addFragmentWithTag(FragmentManager fm, Fragment fr,
                                          Bundle bundle, String tag, int containerId) {
        addFragmentWithAnimation(fm, fr, bundle, tag, containerId, 0);
    }

    public static void addFragmentWithAnimation(FragmentManager fm,
                                                Fragment fr, Bundle bundle, String tag, int containerId,
                                                int anim) {
        if (fm == null) {
            Log.e(TAG, "addFragmentById(), fm = null");
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        // A positive anim is the enter animation; zero or a negative value leaves the default
        // transition.
        if (anim > 0) {
            transaction.setCustomAnimations(anim, 0);
        }
        // Without a bundle the fragment keeps whatever arguments it already had.
        if (bundle != null) {
            fr.setArguments(bundle);
        }

        if (tag == null) {
            transaction.add(containerId, fr);
        } else {
            transaction.add(containerId, fr, tag);
        }
        transaction.commitAllowingStateLoss();

        // Runs the commit now, so a findFragmentById or findFragmentByTag right after this call
        // sees the fragment.
        fm.executePendingTransactions();
    }

    public static Fragment findFragmentById(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        if (fm != null && !TextUtils.isEmpty(tag)) {
            return fm.findFragmentByTag(tag);
        } else {
            return null;
        }
    }

    /** Removes the fragment with the exit animation anim (0 = none). */
    public static void removeFragment(FragmentManager fm, Fragment fr, int anim) {
        if (fm == null || fr == null) {
            Log.e(TAG, "removeFragment(), fm or fragment = null");
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (anim > 0) {
            // Here anim fills the exit slot, the second argument, unlike the enter slot used when
            // adding.
            transaction.setCustomAnimations(0, anim);
        }
        transaction.remove(fr);
        // The removal runs later on the main thread, so the fragment can still be found until
        // then.
        transaction.commitAllowingStateLoss();
    }

    public static void hideFragment(FragmentManager fm, Fragment fr,
                                    int anim) {
        if (fm == null) {
            Log.e(TAG, "hideFragmentWithAnimation(), fm = null");
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        if (anim > 0) {
            transaction.setCustomAnimations(0, anim);
        }

        // Hiding keeps the fragment added to the manager; only its view is hidden.
        transaction.hide(fr);
        transaction.commitAllowingStateLoss();

        fm.executePendingTransactions();
    }

    public static void removeFragmentById(FragmentManager fm, int containerId) {
        // Looks up the fragment currently in that container; nothing happens when none is found.
        Fragment fragment = findFragmentById(fm, containerId);
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Finishes with the same transaction call as removeFragmentById.
     */
    public static void removeFragmentByTag(FragmentManager fm, String tag) {
        Fragment fragment = findFragmentByTag(fm, tag);
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public static void replaceFragmentById2(FragmentManager fm, Fragment fr,
                                            Bundle bundle, String tag, int containerId) {

        if (fm == null) {
            Log.e(TAG, "replaceFragmentById(), fm = null");
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();

        if (fr != null && bundle != null) {
            fr.setArguments(bundle);
        }

        // Replace removes every fragment added to that container before adding fr; a null tag adds
        // it untagged.
        transaction.replace(containerId, fr, tag);
        transaction.commitAllowingStateLoss();

        fm.executePendingTransactions();
    }
}
