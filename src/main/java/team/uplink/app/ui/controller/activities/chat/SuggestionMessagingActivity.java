package team.uplink.app.ui.controller.activities.chat;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.adapters.chat.MessengerSuggestionAdapter;

/**
 * The chat about a suggestion (extra "json": the Suggestion as Gson JSON). Its text heads the
 * chat; only text is sent here. The screen listens to the suggestion's topic while shown.
 */
public class SuggestionMessagingActivity extends BaseMessagingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        String json = getIntent().getStringExtra("json");
        Suggestion suggestion = json != null ? new Gson().fromJson(json, Suggestion.class) : null;
        if (suggestion == null || suggestion.getTopic() == null) {
            finish();
            return;
        }
        mTopic = suggestion.getTopic();
        mSubscribeWhileShown = true;
        initMessenger(suggestion.getTitle());
        findViewById(R.id.messenger_record_btn).setVisibility(View.GONE);

        // Every stored page, below the suggestion itself, which stays the oldest row: so no older
        // page is asked for
        List<CommMessage> messages = new ArrayList<>();
        List<CommMessage> page;
        do {
            page = DbChatsManager.getMessagesFromTopic(mTopic, messages.size(), false);
            messages.addAll(page);
        } while (page.size() == 50);
        messages.add(new AdminCommMessage("suggestion" + mTopic, null, null, null, mTopic, suggestion.getTimestamp(),
                suggestion.getText(), MessageStatus.DELIVERED, 0, null, null));
        mEndReached = true;
        mAdapter = new MessengerSuggestionAdapter(messages, this, new MediaClickListener(), this, new OnQuoteClickListener());
    }

    /**
     * Only text: no attachment menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void sendTyping() {
        // Typing is not shown in suggestion chats
    }
}
