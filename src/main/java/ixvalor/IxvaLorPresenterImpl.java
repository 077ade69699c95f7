/*
 * Supplies the dial-in screen with data from LiveMeetManager and builds the string to dial.
 * setData stores the saved location and number. attachView picks which telephony entry to show and
 * pushes the meeting id, participant number and password to the view. ixvaLor turns a chosen
 * number into the full dial string. destroy clears the view, after which ixvaLor dials nothing.
 */
package ixvalor;

import android.net.Uri;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.model.KeyValueItem;

import java.util.List;
import java.util.Objects;

public class IxvaLorPresenterImpl implements IxvaLorPresenter {
    private IxvaLorView view;
    /**
     * Index 0 holds a location, matched against item values, and index 1 a number, matched against
     * item keys; may be null.
     */
    private String[] regions;

    public IxvaLorPresenterImpl() {
    }

    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void setData(String[] regions) {
        this.regions = regions;
    }

    @Override
    public void attachView(IxvaLorView view) {
        this.view = view;
        List<KeyValueItem> telephonyList = LiveMeetManager.getInstance().getTelephonyNumbers();
        if (!telephonyList.isEmpty()) {
            int selected = -1;
            // A non-empty array must hold at least two entries, since regions[1] is read.
            if (null != regions && regions.length > 0) {
                // match the saved number first, then the saved location
                int index = 0;
                for (KeyValueItem item : telephonyList) {
                    if (Objects.equals(item.getKey(), regions[1])) {
                        selected = index;
                        break;
                    }
                    index++;
                }
                if (selected == -1) {
                    index = 0;
                    for (KeyValueItem item : telephonyList) {
                        if (Objects.equals(item.getValue(), regions[0])) {
                            selected = index;
                            break;
                        }
                        index++;
                    }
                }
            }

            // Fallback order is saved number, saved location, the item flagged selected, then the
            // first item. Example: with no key match, if the saved location equals the value of
            // the third item, index 2 is shown.
            if (selected == -1) {
                int index = 0;
                for (KeyValueItem item : telephonyList) {
                    if (item.isSelected()) {
                        selected = index;
                        break;
                    }
                    index++;
                }
            }
            if (selected == -1) {
                selected = 0;
            }
            // The item value is shown as the location and its key as the number.
            this.view.setLocationAndNumber(telephonyList.get(selected).getValue(), telephonyList.get(selected).getKey());
        }
        // This and the following calls run even when the telephony list is empty.
        this.view.setMeetId(LiveMeetManager.getInstance().getMeetId());
        if (null != LiveMeetManager.getInstance().getMyRoster()) {
            this.view.setParticipantNumber(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantNumber()));
        }

        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            this.view.setPasswordText(LiveMeetManager.getInstance().getBinderObject().getPassword());
        }
    }

    @Override
    public void ixvaLor(String number) {

        // "," pauses the dialer, the encoded "#" confirms each entry
        String request = Uri.encode("#");
        // Example: meet id 123456789 and participant 42 give "<number>,,,123456789%23,,42%23".
        // getMyRoster may be null here, as attachView also allows; the participant entry is then left out.
        number = number + ",,," + LiveMeetManager.getInstance().getMeetId() + request;
        if (null != LiveMeetManager.getInstance().getMyRoster()) {
            number = number + ",," + LiveMeetManager.getInstance().getMyRoster().getParticipantNumber() + request;
        }

        if (view != null) {
            view.dialNumber(number);
        }
    }
}
