/*
 * Creates one LivePageFragment per pager position from the page entity the base adapter returns.
 * It registers the given FileImportView as the fragment listener for the pages it creates.
 */
package app.meet.pager2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.model.BinderPage;
import app.model.EntityBase;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.util.Log;
import fileimport.view.FileImportView;

public class MeetPagerAdapter extends CorePagerAdapter {
    private static final String TAG = "MeetPagerAdapter";
    private BinderPage currentLivePage;

    public MeetPagerAdapter(FragmentManager fm, FileImportView l) {
        super(fm);
        setFragmentListener(l);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase entity = this.getPage(position);
        // A missing page still yields a plain empty Fragment, so the pager always gets an item for
        // the position.
        if (entity == null) {
            Log.e(TAG, "getItem fail to get Page!");
            return new Fragment();
        } else {
            // Each freeform BinderPage that is created replaces the recorded live page, so the
            // most recently created one is kept.
            if (entity instanceof BinderPage && ((BinderPage)entity).isFreeformType()){
                currentLivePage = ((BinderPage)entity);
            }

            return LivePageFragment.newInstance2(entity, position);
        }
    }

}
