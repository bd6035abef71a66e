package team.uplink.stub.server;

import com.google.gson.JsonObject;

/**
 * Stands in for the company server's handling of the requests a client sends about itself
 * (MyMessageManager: sendActive, sendFCMToken, getBrokerSecret).
 */
final class ClientRequests {

    private final HostServer mServer;
    private final State mState;

    private ClientRequests(HostServer server) {
        mServer = server;
        mState = server.mState;
    }

    static void register(HostServer server) {
        ClientRequests r = new ClientRequests(server);
        server.on("b/m/v1/user_active", r::active);
        // b/m/v1/user_push_token {"k": token}: the stand-in sends no push messages, so the token is not kept; no answer
        server.on("b/m/v1/user_push_token", request -> { });
        server.on("b/m/v1/broker_secret", r::brokerSecret);
    }

    /** b/m/v1/user_active {}: the user is active now (its profile's last active); no answer */
    private void active(Request request) {
        mState.mLastActive.put(request.user(), HostServer.nowMicros());
    }

    /** b/m/v1/broker_secret {}: answers {"mt": "BROKER_SECRET", "sc", "ri", "s": the company's secret} */
    private void brokerSecret(Request request) {
        JsonObject m = HostServer.response("BROKER_SECRET", HostServer.OK, request.requestId());
        m.addProperty("s", mState.mCompany.get("brokerSecret").getAsString());
        mServer.answer(request, m);
    }
}
