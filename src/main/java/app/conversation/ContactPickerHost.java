/*
 * Lets a host register one callback that receives picked contacts, a second list, an int and a
 * Bundle.
 */
package app.conversation;

import android.os.Bundle;

import java.util.List;

import app.feed.model.ContactInfo;

public interface ContactPickerHost {
    void setResultListener(ContactPickerCallback contactPickerCallback);

    interface ContactPickerCallback {
        void onResult(List<ContactInfo> contactInfoList, List<Object> list, int i, Bundle bundle);
    }
}
