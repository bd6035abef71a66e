/*
 * Packs a target activity and twelve profile values into a Runnable so they can be applied later
 * on whatever thread runs it. The constructor stores them in public final fields. run passes the
 * twelve values, unchanged and in the same order, to the activity's
 * _lambda$handleUserProfile$1$UserProfileActivity method; nothing is checked or converted on the
 * way.
 */
package team.uplink.app.ui.controller.activities.user;

import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;

// Applies the received profile data on the activity when run.
public final class UserProfileUpdateRunnable implements Runnable {
    public final UserProfileActivity activity;
    public final String name;
    public final Gender gender;
    public final long birthTimestamp;
    public final String description;
    public final Tag firstTag;
    public final Tag secondTag;
    public final List items;
    public final long timestamp;
    public final String email;
    public final String phone;
    public final JsonObject json;
    public final UserState state;

    /**
     * Only references are stored: the items list and the JSON object are not copied, so any
     * changes made to them before run executes are what the activity receives.
     */
    public UserProfileUpdateRunnable(
            final UserProfileActivity activity,
            final String name,
            final Gender gender,
            final long birthTimestamp,
            final String description,
            final Tag firstTag,
            final Tag secondTag,
            final List items,
            final long timestamp,
            final String email,
            final String phone,
            final JsonObject json,
            final UserState state
    ) {
        this.activity = activity;
        this.name = name;
        this.gender = gender;
        this.birthTimestamp = birthTimestamp;
        this.description = description;
        this.firstTag = firstTag;
        this.secondTag = secondTag;
        this.items = items;
        this.timestamp = timestamp;
        this.email = email;
        this.phone = phone;
        this.json = json;
        this.state = state;
    }

    @Override
    public final void run() {
        // Argument order must match the activity method's parameter list; birthTimestamp and
        // timestamp are both long, so swapping them would still compile but apply the wrong
        // values.
        activity._lambda$handleUserProfile$1$UserProfileActivity(name, gender, birthTimestamp, description, firstTag, secondTag, items, timestamp, email, phone, json, state);
    }
}
