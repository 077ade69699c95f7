package com.belrazo.meetsdk;

import android.view.View;

import java.util.Collection;

/**
 * The co-browsing component of a meeting (app.quarara.QuaraRaProvider): the shared browser's tabs,
 * who controls it, the annotation tool on it, and its recording. MeetSessionProvider hands it out
 * once co-browsing was started or joined.
 */
public interface QuaraRaComponent {

    /** What happens in the shared browser. */
    interface QuaraRaListener {
        void onToolSwitched(int tool);

        void onControllerChanged(String controller);

        void onUrlOpened();

        void onTabsUpdated();
    }

    /** The co-browsing ended (error: why it failed, null when it simply ended). */
    interface QuaraRaStatusListener {
        void onQuaraRaEnded(MeetError error);
    }

    /** The shared browser's tabs (com.belrazo.confbridge.ConfInfo). */
    Collection<?> getTabs();

    String getController();

    void forceEndQuaraRa(MeetCallback<Void> callback);

    void openUrl(String url, MeetCallback<Void> callback);

    void quitQuaraRa(MeetCallback<Void> callback);

    void selectTool(int tool, MeetCallback<Void> callback);

    void setQuaraRaListener(QuaraRaListener listener);

    void getTool(MeetCallback<Integer> callback);

    void assignControl(String userId, MeetCallback<Void> callback);

    View getContentView();

    void startRecording(MeetCallback<Void> callback);
}
