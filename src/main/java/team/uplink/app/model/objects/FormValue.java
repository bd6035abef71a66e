/*
 * One field of a form: a name, a position, a type and a required flag, all mapped by Gson. Sorting
 * uses position, while equality and hashing use name plus type.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormValueType;

public class FormValue implements Comparable<FormValue>
{
    @SerializedName("n")
    private String mName;
    @SerializedName("p")
    private int mPosition;
    @SerializedName("t")
    private FormValueType mType;
    @SerializedName("r")
    private boolean mRequired;

    public FormValue(String name, int position, FormValueType type, boolean required)
    {
        mName = name;
        mPosition = position;
        mType = type;
        mRequired = required;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public void setPosition(int position)
    {
        mPosition = position;
    }

    public FormValueType getType()
    {
        return mType;
    }

    public void setType(FormValueType type)
    {
        mType = type;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public void setRequired(boolean required)
    {
        mRequired = required;
    }

    @Override
    public int compareTo(FormValue formValue)
    {
        // Subtraction gives the sign of the ordering. Positions 2 and 5 give -3, so position 2
        // sorts first.
        return mPosition - formValue.getPosition();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Both name and type must be non-null; null and non-FormValue arguments are never equal.
        if (!(obj instanceof FormValue)) return false;
        // The position and the required flag are ignored, so the same name and type at different
        // positions are equal.
        return mName.equals(((FormValue) obj).getName()) && mType.equals(((FormValue) obj).getType());
    }

    @Override
    public int hashCode()
    {
        // Equal name and type build the same concatenated string, so equal values hash alike. A
        // null type throws.
        return (mName + mType.getValue()).hashCode();
    }
}
