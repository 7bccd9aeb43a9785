package ad.view;

/**
 * Lifecycle, error and event callbacks that an ad view delivers to its host.
 */
public interface DialogCallback {

    public void onShow();

    public void onClose();

    public void onClick();

    public void onError(int error);

    public void onEvent(int eventId, String eventName);
}
