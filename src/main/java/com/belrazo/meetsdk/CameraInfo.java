package com.belrazo.meetsdk;

/**
 * The interface for presenting camera information.
 */
public interface CameraInfo {

    /**
     *
     * Select camera facing given.
     *
     * @param cameraFacing            A camera facing.
     * @param cameraSelectionCallback A callback for handling success and error.
     */
    void selectCamera(CameraFacing cameraFacing, MeetCallback<Void> cameraSelectionCallback);

    /**
     * Get the camera facing.
     */
    CameraFacing getCameraFacing();

    /**
     * Switch back and front camera facing if possible.
     *
     * @param cameraSwitchCallback A callback for handling success and error.
     */
    void switchOffCamera(MeetCallback<Void> cameraSwitchCallback);

    /**
     * CameraFacing enum. Back/Front.
     */
    enum CameraFacing {
        /**
         * The int values are set explicitly and returned by getValue. Keep Back at 0 and Front at
         * 1 even if the order changes, since ordinal() is not used.
         */
        Back(0), Front(1);

        private int value;

        CameraFacing(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
