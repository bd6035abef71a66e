/*
 * Reports a poll the user already voted on: it checks how the option extra was stored, then calls
 * the matching handleAlreadyVoted overload on each registered handler.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;

/**
 * Consumes the already voted broadcast (prefix + OPINION_ALREADY_VOTED_INTENT). Handlers get the
 * topic and the option: the list overload when the broadcast holds a list (multiple choice
 * polls), else the int overload.
 */
public class AlreadyVotedReceiver extends LocalBroadcastReceiver {

    private List<AlreadyVotedHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final AlreadyVotedHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final AlreadyVotedHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String topic = intent.getStringExtra("OPINION_ALREADY_VOTED_TOPIC");
        // The branch rests on the stored extra's runtime type, not on a flag; an absent option
        // gives null here, fails instanceof and takes the int branch.
        if (intent.getExtras().get("OPINION_ALREADY_VOTED_OPTION") instanceof ArrayList) {
            ArrayList<Integer> options = intent.getIntegerArrayListExtra("OPINION_ALREADY_VOTED_OPTION");
            for (AlreadyVotedHandler handler : mHandlers) {
                handler.handleAlreadyVoted(topic, options);
            }
        } else {
            // An int option such as 2 reaches the int overload as 2; if the extra is absent or not
            // an int, -1 is used instead.
            int option = intent.getIntExtra("OPINION_ALREADY_VOTED_OPTION", -1);
            for (AlreadyVotedHandler handler : mHandlers) {
                handler.handleAlreadyVoted(topic, option);
            }
        }
    }
}
