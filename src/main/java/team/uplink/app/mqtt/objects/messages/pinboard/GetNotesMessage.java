package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the notes of a pinboard; answered by a NotesResponse.
 */
public class GetNotesMessage {

    @SerializedName("b")
    private String mPinboardId;

    public GetNotesMessage(String pinboardId) {
        mPinboardId = pinboardId;
    }
}
