/*
 * Declares what a project-creation screen exposes (search visibility, create-button state and
 * title) plus callbacks for create clicks, contact taps and collapsing the action view.
 */
package app.invite2;

import android.view.View;

import app.feed.model.ContactInfo;

public interface ProjectCreationView {
    
    void setSearchVisible(boolean visible);

    void setCreateButtonEnabled(boolean enabled);

    void setTitle(String title);

    interface ProjectCreationCallbacks {
        void onCreateProjectClick(View view);
        void onCreateSocialClick(View view);
        void onContactClick(ContactInfo contact);
        void collapseActionView();
    }
}
