/*
 * An immutable chat message: its action, text, sender id (which ChatAdapter compares with the
 * lesson's user_id) and avatar.
 */
package model;

/**
 * One message of the lesson's chat.
 */
public class ChatMessage {
    public final String action;
    public final String content;
    public final String senderId;
    public final String avatar;

    public ChatMessage(String action, String content, String senderId, String avatar) {
        this.action = action;
        this.content = content;
        this.senderId = senderId;
        this.avatar = avatar;
    }
}
