package app.calibration;

/**
 * Calibration events from {@link CalibrationManager} to the calibration screen. Each member is
 * called for one CalibrationManager message, and the screen shows that message id as the
 * NewCalibrationPanel period code given below.
 */
public interface CalibrationCallback {
    /**
     * Drawing the eight starts (code 0, SEND_DRAW_EIGHT_MESSAGE).
     */
    void onDrawEightStart();

    /**
     * The eight is being drawn (code 1, DRAW_EIGHT_UPDATE).
     */
    void onDrawingEight();

    /**
     * The eight was drawn and the next step follows (code 2, UPDATE_CALIBRATION_STEP).
     */
    void onDrawEightSuccess();

    /**
     * Drawing the eight failed (code 3, DRAW_EIGHT_FAILED).
     */
    void onDrawEightFailed();

    /**
     * Placing the controller level starts (code 10, SEND_PLACE_HANDLE_MESSAGE).
     */
    void onPlaceHandleStart();

    /**
     * The controller is being placed (code 11, PLACE_HANDLE_UPDATE).
     */
    void onPlacingHandle();

    /**
     * The controller was placed (code 12, PLACE_HANDLE_SUCCESS).
     */
    void onPlaceHandleSuccess();

    /**
     * Placing the controller failed (code 13, PLACE_HANDLE_FAILED).
     */
    void onPlaceHandleFailed();

    /**
     * Calibration is complete or not needed (code 20, UPDATE_NO_CALIBRATE).
     */
    void onCalibrationFinish();
}
