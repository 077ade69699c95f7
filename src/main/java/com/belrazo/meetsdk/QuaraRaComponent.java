package com.belrazo.meetsdk;

/**
 * The co-browse part of a joined meeting. app.quarara.QuaraRaProvider implements it over the
 * co-browse engine.
 */
public interface QuaraRaComponent {

    /** Told about the co-browse session. */
    interface QuaraRaListener {
        void onQuaraRaUpdated(QuaraRaComponent component);

        void onQuaraRaEnded(QuaraRaComponent component);
    }

    /** Told once how a co-browse start or join ended (null error = it ended normally). */
    interface QuaraRaStatusListener {
        void onResult(MeetError error);
    }

    void quitQuaraRa(MeetCallback<Void> callback);
}
