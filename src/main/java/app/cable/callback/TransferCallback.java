package app.cable.callback;

/**
 * Firmware transfer callback
 */
public interface TransferCallback {

    /**
     * Action when progress increase some steps
     *
     * @param index index
     */
    void onProgress(int index);
}
