/*
 * Lists the kinds of value a form field can hold. Each has a one-letter Gson name for JSON and an
 * integer code that fromInteger maps back.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum FormValueType {
    @SerializedName("s")STRING(0),
    @SerializedName("b")BOOLEAN(1),
    @SerializedName("i")INTEGER(2),
    @SerializedName("d")DATE(3),
    @SerializedName("t")TIME(4);

    private int mValue;

    FormValueType(int value){
        mValue = value;
    }

    /**
     * Codes outside 0–4 fall back to STRING, so 9 yields STRING; these codes are separate from the
     * JSON letters.
     */
    public static FormValueType fromInteger(int value){
        switch (value){
            case 0:
                return STRING;
            case 1:
                return BOOLEAN;
            case 2:
                return INTEGER;
            case 3:
                return DATE;
            case 4:
                return TIME;
            default:
                return STRING;
        }
    }

    public int getValue() {
        return mValue;
    }
}
