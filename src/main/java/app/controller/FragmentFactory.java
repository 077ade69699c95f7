package app.controller;

import androidx.fragment.app.Fragment;

/**
 * A controller that builds the fragment showing its screen.
 */
public interface FragmentFactory {
    Fragment createFragment();
}
