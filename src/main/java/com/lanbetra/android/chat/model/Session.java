/*
 * Holds the current login session around a Contact and persists it as a "session" row keyed by
 * username. The user fields are not stored on the session. Each getter reads from the contact and
 * returns "" when none is set, and each setter writes to it, returning this for chaining. Without
 * a contact, those setters silently drop the value.
 */
package com.lanbetra.android.chat.model;

import android.content.ContentValues;

import com.lanbetra.android.chat.sqllite.Domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 令牌
 */
public class Session implements Domain {

    // 数据属性
    private long loginTime;

    private Contact contact;

    // 传输属性
    private String registrationId; // 注册码

    public Session() {
        // Defaults to the construction time in milliseconds; setLoginTime can replace it, for
        // example with a stored value.
        this.loginTime = System.currentTimeMillis();
    }

    @Override
    public ContentValues getDBData() {

        ContentValues map = new ContentValues();

        // Without a contact, username, password, nickname, email and phone are all written as "".
        map.put("username", this.getUsername());
        map.put("password", this.getPassword());
        map.put("nickname", this.getNickName());
        map.put("registrationId", this.getRegistrationId());
        map.put("logintime", this.getLoginTime());
        map.put("email", this.getEmail());
        map.put("phone", this.getPhone());

        return map;
    }

    @Override
    public Map<String, Object> getUniqueKey() {
        Map<String, Object> map = new HashMap<String, Object>();

        // The key column matches the "username" value written by getDBData.
        map.put("username", this.getUsername());

        return map;
    }

    @Override
    public String getTableName() {
        return "session";
    }

    public boolean isLoginedBefore() {
        // Both username and password must be non-null; an empty password still counts as logged
        // in.
        return (contact != null && contact.getUsername() != null && contact
                .getPassword() != null);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getUsername() {
        return (contact == null) ? "" : contact.getUsername();
    }

    public String getPassword() {
        return (contact == null) ? "" : contact.getPassword();
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public String getNickName() {
        return contact == null ? "" : contact.getNickName();
    }

    /**
     * Returns this so calls can be chained, for example setNickName(n).setEmail(e).
     */
    public Session setNickName(String nick_name) {
        if (contact != null) {
            contact.setNickName(nick_name);
        }

        return this;
    }

    public String getEmail() {
        return contact == null ? "" : contact.getEmail();
    }

    public Session setEmail(String email) {

        if (contact != null) {
            contact.setEmail(email);
        }

        return this;
    }

    public String getPhone() {
        return contact == null ? "" : contact.getPhone();
    }

    public Session setPhone(String phone) {

        if (contact != null) {
            contact.setPhone(phone);
        }

        return this;
    }

}
