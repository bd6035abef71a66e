/*
 * Returns a list of suggestions as a Gson-serialized response whose constructor fixes the type to
 * MY_SUGGESTIONS.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetMySuggestionsMessage: the suggestions made under the token.
 */
public class MySuggestionsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Here key "s" holds a list, while CreateSuggestionResponse uses it for one Suggestion. A
     * reader must choose the shape by the message type.
     */
    @SerializedName("s")
    private List<Suggestion> mSuggestions;

    public MySuggestionsResponse(List<Suggestion> suggestions, StatusCode code, long id) {
        super(MessageType.MY_SUGGESTIONS, code, id);

        mSuggestions = suggestions;
    }

    public List<Suggestion> getSuggestions() {
        return mSuggestions;
    }
}
