/*
 * Lifecycle hooks a helper receives from a fragment of type V, from creation through view
 * creation, resume, activity result and destroy, plus attachPresenter to hand it a presenter.
 */
package app.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface FragmentLifecycle<T extends Presenter, V extends Fragment> {

    void onCreate(V fragment, Bundle savedInstance);

    void onViewCreated(V fragment, View rootView, Bundle savedInstance);

    void attachPresenter(T presenter);

    void onDestroy(V fragment);

    void onResume(V fragment);

    void onActivityResult(V fragment, int request, int resultCode, Intent data);
}
