/*
 * Callbacks the dial-in presenter uses to push meeting details to the screen and to start dialing.
 */
package ixvalor;

import app.mvp.MxView;

public interface IxvaLorView extends MxView {
    void setParticipantNumber(String s);

    void setMeetId(String s);

    void setPasswordText(String s);

    void setLocationAndNumber(String location, String number);

    void dialNumber(String number);
}
