package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the suggestions made under the suggestions token; answered by a MySuggestionsResponse.
 */
public class GetMySuggestionsMessage {

    @SerializedName("k")
    private String mToken;

    public GetMySuggestionsMessage(String token) {
        mToken = token;
    }
}
