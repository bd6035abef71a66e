/*
 * Stand-in for net.gotev:uploadservice 4.x (network.ServerResponse), not served by Maven Central.
 * The server's answer to an upload.
 */
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

/**
 * HTTP status code and body of the server's answer to an upload.
 */
public class ServerResponse {

    private final int mCode;
    private final byte[] mBody;

    public ServerResponse(int code, byte[] body) {
        mCode = code;
        mBody = body;
    }

    public int getCode() {
        return mCode;
    }

    public String getBodyString() {
        return new String(mBody, StandardCharsets.UTF_8);
    }
}
