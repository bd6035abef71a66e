package team.uplink.app.mqtt.bcreceiver.register;

import team.uplink.app.mqtt.bcreceiver.StatusReceiver;

/**
 * The connection status changes (prefix + "STATUS") while a user registers or logs in; passed on
 * like StatusReceiver does.
 */
public class ConnectionStatusReceiver extends StatusReceiver {
}
