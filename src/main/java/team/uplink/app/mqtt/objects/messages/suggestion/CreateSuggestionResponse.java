/*
 * Returns one Suggestion object as a Gson-serialized response. The constructor fixes the type to
 * CREATE_SUGGESTION and passes code and id on.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a CreateSuggestionMessage: the new suggestion with its topic.
 */
public class CreateSuggestionResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Uses key "s", as MySuggestionsResponse does, where the same key holds a list instead of one
     * object.
     */
    @SerializedName("s")
    private Suggestion mSuggestion;

    public CreateSuggestionResponse(Suggestion suggestion, StatusCode code, long id) {
        super(MessageType.CREATE_SUGGESTION, code, id);

        mSuggestion = suggestion;
    }

    public Suggestion getSuggestion() {
        return mSuggestion;
    }
}
