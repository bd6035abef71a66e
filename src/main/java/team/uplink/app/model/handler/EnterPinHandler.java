package team.uplink.app.model.handler;

/**
 * Asked to let the user enter the PIN.
 */
public interface EnterPinHandler {
    void handleEnterPin();
}
