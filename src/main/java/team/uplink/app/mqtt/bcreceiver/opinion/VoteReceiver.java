package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;

/**
 * Consumes the vote broadcast (prefix + OPINION_VOTE_INTENT). Handlers get the topic and the poll
 * options of its JSON; a vote answered with the id of the user's own request (not negative) also
 * marks the poll as voted.
 */
public class VoteReceiver extends LocalBroadcastReceiver {

    private List<VotesHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final VotesHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final VotesHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Gson gson = MyMessageManager.getInstance().getGson();
        List<PollOption> pollOptions = gson.fromJson(intent.getStringExtra("OPINION_VOTE_JSON"),
                new TypeToken<List<PollOption>>() {
                }.getType());
        String topic = intent.getStringExtra("OPINION_VOTE_TOPIC");
        long messageId = intent.getLongExtra("OPINION_VOTE_MESSAGE_ID", -1);
        for (VotesHandler handler : mHandlers) {
            handler.handleVote(topic, pollOptions);
            if (messageId >= 0) {
                handler.setVoted(topic);
            }
        }
    }
}
