package com.lanbetra.android.chat.model;

import android.content.ContentValues;

import com.lanbetra.android.chat.net.jabber.JabberUtil;
import com.lanbetra.android.chat.sqllite.Domain;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天消息
 */
public class Message implements Domain {

    /**
     * Message status, stored and sent by name: I created, S sent, D delivered, R read.
     */
    public enum Status {
        /**
         * Names are stored and sent, so renaming a constant makes existing rows and bodies fail
         * valueOf on reading.
         */
        I, S, D, R;

        public String getName() {
            return name();
        }
    }

    /**
     * Message type, stored and sent by name. F carries an image as JSON (local and remote path),
     * C a command such as CCCIA, N a JSON array of updated contacts, SYS a system notice, and
     * RECEIPT the status of an earlier message identified by its create time.
     */
    public enum Type {
        /**
         * Names are stored and sent, so renaming a constant makes json2Message reject older bodies
         * as an unknown type.
         */
        NORMAL, M, F, SMS, RECEIPT, C, N, SYS;

        public String getName() {
            return name();
        }
    }

    // 数据属性
    private int id; // 本地数据库自增id

    private String sender;

    private String senderNickName;

    private String receiver;

    private String receiverNickName;

    private String message;

    /**
     * Also the value kept by json2Message when the body has no status.
     */
    private Status status = Status.I;

    private Type type = Type.NORMAL;

    private long createTime;

    private long receiveTime; // 0 表示还没有收到

    // 传输属性
    private String telephone; // 不存数据库

    // 界面属性
    private boolean showTime;

    /**
     * A new message is created now, as a normal message in status I.
     */
    public Message() {
        // copy and json2Message overwrite this stamp afterwards with the copied or sent value.
        this.createTime = System.currentTimeMillis();
    }

    /**
     * The id is left out, so an insert always gets a new autoincrement id, and the telephone is
     * left out because the message table has no column for it.
     */
    @Override
    public ContentValues getDBData() {
        ContentValues values = new ContentValues();

        values.put("message", this.getMessage());
        values.put("sender", this.getSender());
        values.put("sendernickname", this.getSenderNickName());
        values.put("receiver", this.getReceiver());
        values.put("receivernickname", this.getReceiverNickName());
        // Null enums are stored as SQL NULL, others by name so Status.valueOf and Type.valueOf can
        // read them back.
        values.put("status", this.status == null ? null : this.status.getName());
        values.put("type", this.type == null ? null : this.type.getName());
        values.put("createtime", this.getCreateTime());
        values.put("receivetime", this.getReceiveTime());

        return values;
    }

    /**
     * Keyed on the local id; the value is a String because DaoImpl.update binds it as one.
     */
    @Override
    public Map<String, Object> getUniqueKey() {
        Map<String, Object> map = new HashMap<String, Object>();

        // Example: id 42 gives "42". A message that was never stored has id 0.
        map.put("id", String.valueOf(this.getId()));

        return map;
    }

    @Override
    public String getTableName() {
        return "message";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    public void setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverNickName() {
        return receiverNickName;
    }

    public void setReceiverNickName(String receiverNickName) {
        this.receiverNickName = receiverNickName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Whether the given user sent this message.
     */
    public boolean isMine(String user) {
        // False for a null user, and for a null sender.
        return user != null && user.equals(this.sender);
    }

    public boolean isSMS() {
        // SMS is compared first, so a null type gives false instead of throwing.
        return Type.SMS.equals(this.type);
    }

    /**
     * The time the user saw the message: the create time for the user's own messages, otherwise
     * the receive time, or the create time while it has not been received.
     */
    public long getRealTime(String user) {
        // Example: own message created 1000, received 5000 gives 1000; someone else's gives 5000,
        // or 1000 while receiveTime is 0.
        if (isMine(user) || receiveTime == 0) {
            return createTime;
        }
        return receiveTime;
    }

    /**
     * Returns a new message with every field copied.
     */
    public Message copy() {
        // The constructor's current time is replaced by the copied createTime below.
        Message m = new Message();
        m.id = this.id;
        m.sender = this.sender;
        m.senderNickName = this.senderNickName;
        m.receiver = this.receiver;
        m.receiverNickName = this.receiverNickName;
        m.message = this.message;
        m.telephone = this.telephone;
        m.status = this.status;
        m.type = this.type;
        m.createTime = this.createTime;
        m.receiveTime = this.receiveTime;
        // showTime is copied too, although message2Json leaves it out.
        m.showTime = this.showTime;
        return m;
    }

    /**
     * The same JSON that goes into a jabber message body, see JabberUtil.message2Json.
     */
    public String toJSONString() {
        try {
            return JabberUtil.message2Json(this);
        } catch (JSONException e) {
            // only strings, enum names and numbers are put, so this does not happen
            throw new IllegalStateException("can't convert message to json: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        sb.append("id: [").append(this.id).append("] ");
        sb.append("sender: [").append(this.sender).append("] ");
        sb.append("senderNickName: [").append(this.senderNickName).append("] ");
        sb.append("receiver: [").append(this.receiver).append("] ");
        sb.append("receiverNickName: [").append(this.receiverNickName).append("] ");
        sb.append("telephone: [").append(this.telephone).append("] ");
        sb.append("type: [").append(this.type).append("] ");
        sb.append("status: [").append(this.status).append("] ");
        sb.append("createTime: [").append(this.createTime).append("] ");
        sb.append("receiveTime: [").append(this.receiveTime).append("] ");
        sb.append("message: [").append(this.message).append("]");
        return sb.toString();
    }
}
