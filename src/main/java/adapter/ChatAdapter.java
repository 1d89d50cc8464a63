/*
 * Shows the lesson's chat messages in a RecyclerView, one inflated item_chat row per message. Each
 * bind compares the message's senderId with the lesson's "user_id" to pick colour and alignment.
 * The adapter reads the list it was given directly, so whoever adds to that list must also notify
 * the adapter for rows to appear.
 */
package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.evritix.study.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.ChatMessage;

/**
 * The lesson's chat list: the student's own messages (sent as the lesson's user_id) at the end, in their own
 * colour, the others' at the start.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {
    private final Context context;
    private final ArrayList<ChatMessage> messages;
    private final HashMap<String, String> lessonData;

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages, HashMap<String, String> lessonData) {
        this.context = context;
        this.messages = messages;
        this.lessonData = lessonData;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // senderId must not be null, since equals is called on it; a message from "student-1" in a
        // lesson whose user_id is "student-1" counts as own.
        boolean own = message.senderId.equals(lessonData.get("user_id"));
        holder.messageText.setText(message.content);
        // Rows are recycled, so colour and gravity are set on every bind, not only for own
        // messages; otherwise a reused row would keep the previous message's look. The root of
        // item_chat must be a LinearLayout for the cast below.
        holder.messageText.setBackgroundColor(ContextCompat.getColor(context, own ? R.color.chat_own : R.color.chat_other));
        ((LinearLayout) holder.itemView).setGravity(own ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView messageText;

        MessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tvMessage);
        }
    }
}
