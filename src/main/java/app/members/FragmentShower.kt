package app.members

import androidx.fragment.app.Fragment

/**
 * Lets a caller have a fragment shown under a tag.
 */
interface FragmentShower {

    /**
     * Show a fragment
     *
     * @param f fragment instance
     * @param tag tag of the fragment
     */
    fun showFragment(f: Fragment, tag: String?)

}
