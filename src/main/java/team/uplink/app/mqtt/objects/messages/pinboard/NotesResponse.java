/*
 * Returns a pinboard id with its notes as a Gson-serialized response whose constructor fixes the
 * type to GET_NOTES.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Note;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetNotesMessage: the pinboard's notes that have not expired.
 */
public class NotesResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Echoes the pinboard id under key "b", the same key GetNotesMessage sent it under, so the
     * receiver can see which board the notes belong to.
     */
    @SerializedName("b")
    private String mPinboardId;

    @SerializedName("n")
    private List<Note> mNotes;

    public NotesResponse(String pinboardId, List<Note> notes, StatusCode code, long id) {
        super(MessageType.GET_NOTES, code, id);

        mPinboardId = pinboardId;
        mNotes = notes;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public List<Note> getNotes() {
        return mNotes;
    }
}
