/*
 * Sends a suggestion's title, text and token as a Gson-serialized request, passing the request id
 * to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Makes a suggestion under the suggestions token; answered by a CreateSuggestionResponse.
 */
public class CreateSuggestionMessage extends BaseIdMessage {

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    /**
     * Uses key "k", the same key GetMySuggestionsMessage uses for its token.
     */
    @SerializedName("k")
    private String mToken;

    public CreateSuggestionMessage(String title, String text, String token, long id) {
        super(id);

        mTitle = title;
        mText = text;
        mToken = token;
    }
}
