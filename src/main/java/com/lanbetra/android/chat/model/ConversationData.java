/*
 * Models one recent-conversation row per user and contact, mapped to the conversation table
 * through getDBData, getUniqueKey and getTableName. getUniqueKey, equals and hashCode all rest on
 * the pair user plus username, so a stored row and a list entry are identified the same way.
 * isSuleMember is a display flag that getDBData leaves out of the stored values.
 */
package com.lanbetra.android.chat.model;

import android.content.ContentValues;

import com.lanbetra.android.chat.sqllite.Domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 最近联系人：每个联系人和用户之间最后一条消息
 */
public class ConversationData implements Domain {

    // 数据属性
    private String user; // 所属用户

    private String username; // 联系人

    private String nickName;

    private String message;

    private String sender; // 最后一条消息的发送者

    /**
     * Status of the last message; null is allowed and stays null in getDBData and toString.
     */
    private Message.Status status;

    private long time;

    // 界面属性
    private boolean isSuleMember; // 不存数据库

    /**
     * The nickname column is NOT NULL, so a row without a nickname is stored with the username
     * instead.
     */
    @Override
    public ContentValues getDBData() {

        ContentValues values = new ContentValues();

        // user is the owning account, which isLastMsgOwner compares against sender.
        values.put("user", this.user);
        values.put("username", this.getUsername());
        // Example: nickName null and username "bob" store "bob"; both null store an empty string.
        values.put("nickname", this.nickName != null ? this.nickName
                : (this.username != null ? this.username : ""));
        values.put("message", this.getMessage());
        // The status goes in by name, such as "R", or as null when unset.
        values.put("status", this.status == null ? null : this.status.getName());
        values.put("sender", this.sender);
        values.put("time", this.getTime());

        return values;
    }

    /**
     * One row per user and contact.
     */
    @Override
    public Map<String, Object> getUniqueKey() {
        // A fresh map on each call, so a caller can change it without touching this object.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("user", this.user);
        map.put("username", this.getUsername());

        return map;
    }

    /**
     * Names the table whose columns match the keys that getDBData puts.
     */
    @Override
    public String getTableName() {
        return "conversation";
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Message.Status getStatus() {
        return status;
    }

    public void setStatus(Message.Status status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSuleMember() {
        return isSuleMember;
    }

    public void setIsSuleMember(boolean isSuleMember) {
        this.isSuleMember = isSuleMember;
    }

    /**
     * Whether the user sent the last message of the conversation.
     */
    public boolean isLastMsgOwner() {
        // Returns false when user is null, even if sender is null too.
        return user != null && user.equals(sender);
    }

    /**
     * Equal when user and username are equal, so a list drops the old row of a conversation
     * before the new one is added.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof ConversationData)) {
            return false;
        }
        ConversationData other = (ConversationData) obj;
        // Null-tolerant comparison of both key fields: two conversations with null user and the
        // same username are equal.
        return (user == null ? other.user == null : user.equals(other.user))
                && (username == null ? other.username == null : username.equals(other.username));
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal objects hash alike; a null field counts
        // as 0.
        int result = (user == null) ? 0 : user.hashCode();
        return 31 * result + ((username == null) ? 0 : username.hashCode());
    }

    @Override
    public String toString() {
        // Status prints as its enum name and time as the raw long value.
        StringBuffer sb = new StringBuffer("");
        sb.append("user: [").append(this.user).append("] ");
        sb.append("username: [").append(this.username).append("] ");
        sb.append("nickName: [").append(this.nickName).append("] ");
        sb.append("sender: [").append(this.sender).append("] ");
        sb.append("status: [").append(this.status).append("] ");
        sb.append("time: [").append(this.time).append("] ");
        sb.append("message: [").append(this.message).append("]");
        return sb.toString();
    }
}
