/*
 * Decides from fetched group info whether sign-up needs the terms dialog first: a group that hides
 * terms submits at once, and otherwise the dialog opens. If the fetch fails, the current group
 * held by the user manager is checked the same way.
 */
package app.signup;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.GroupObject;

class SignUpCallback implements ResultCallback2<GroupObject> {

    final SignUpFragment fragment;

    SignUpCallback(SignUpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(GroupObject groupObject) {
        if (groupObject.isTermsPolicyHidden()) {
            fragment.submitSignUp();
        } else {
            fragment.showTermsDialog();
        }
    }

    @Override
    public void onError(int i, String s) {
        GroupObject currentGroup = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
        if (currentGroup.isTermsPolicyHidden()) {
            fragment.submitSignUp();
        } else {
            fragment.showTermsDialog();
        }
    }
}
