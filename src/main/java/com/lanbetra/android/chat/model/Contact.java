/*
 * Represents one contact owned by a user and maps it to a row of the "contact" table through the
 * Domain methods. Setters normalise as they store: userId, username and email are lowercased and
 * the phone goes through StringUtil.formatPhoneNumber. getDBData reads every value through the
 * getters, so the derived sign and the corrected group are what get persisted. Two contacts are
 * equal only when their usernames match.
 */
package com.lanbetra.android.chat.model;

import android.content.ContentValues;

import com.lanbetra.android.chat.sqllite.Domain;
import com.lanbetra.android.chat.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 联系人信息
 */
public class Contact implements Serializable, Domain {

    private static final long serialVersionUID = 3355142048472761400L;

    public static final boolean isSMSUser = false;

    private String userId; // 所属用户

    // 数据属性
    private String username;

    private String password;

    private String email;

    private String nickName;

    private String phone;

    private String sign; // 签名

    /**
     * The default of 1 also serves as the fallback group in getDBData.
     */
    private Integer group = 1; // 用于客户端管理分组

    // 传输字段
    private Boolean net = true; // 是否联网

    private Boolean miss = false; // 未通信联系人

    @Override
    public ContentValues getDBData() {

        ContentValues databases = new ContentValues();

        databases.put("user", this.getUserId());
        databases.put("username", this.getUsername());
        databases.put("password", this.getPassword());
        databases.put("nickname", this.getNickName());
        databases.put("email", this.getEmail());
        databases.put("phone", this.getPhone());
        databases.put("net", this.isNet());
        databases.put("sign", this.getSign());

        // Only the stored row is corrected, not the field: setGroup(0) or setGroup(null) is
        // written as groupid 1, while setGroup(3) stays 3.
        Integer group = this.getGroup();
        if (group == null || group <= 0) {
            group = 1;
        }

        databases.put("groupid", group);

        return databases;
    }

    @Override
    public Map<String, Object> getUniqueKey() {
        // The key holds only the owning user's id, under the same "user" column that getDBData
        // writes.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("user", this.getUserId());

        return map;
    }

    @Override
    public String getTableName() {
        return "contact";
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        // A null userId throws NullPointerException here, unlike setEmail, which lets null
        // through.
        this.userId = userId.toLowerCase();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username.toLowerCase();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // A null email stays null instead of being lowercased.
        this.email = (null == email) ? email : email.toLowerCase();
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        // Values already formatted, such as those from AddressBook.toContacts, are passed through
        // StringUtil.formatPhoneNumber a second time.
        this.phone = StringUtil.formatPhoneNumber(phone);
    }

    public Integer getGroup() {
        return group;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        sb.append("userId: [").append(this.userId).append("] ");
        sb.append("username: [").append(this.username).append("] ");
        sb.append("password: [").append(this.password).append("] ");
        sb.append("nickName: [").append(this.nickName).append("] ");
        sb.append("phone: [").append(this.phone).append("] ");
        sb.append("email: [").append(this.email).append("] ");
        sb.append("Net: [").append(this.net).append("] ");
        sb.append("sign:[").append(this.sign).append("]");
        return sb.toString();
    }

    public Boolean isNet() {
        return net;
    }

    public void setNet(Boolean net) {
        this.net = net;
    }

    public String getRealAccount() {
        // Phone wins whenever it is non-empty. For example, phone "" with username "abc" gives
        // "abc".
        return ((null == phone) || "".equals(phone)) ? username : phone;
    }

    public boolean isTelephoneUser() {
        // This checks username, not phone; AddressBook.toContacts sets both to the same number.
        return StringUtil.isMobilePhone(this.username);
    }

    public String getSign() {
        // A missing sign is derived from the nickname by StringUtil.cn2FirstChar on every call,
        // not cached.
        return (null == this.sign) ? StringUtil.cn2FirstChar(
                this.getNickName()) : this.sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void generateSign() {

    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof Contact)) {
            return false;
        }

        Contact _temp_contact = (Contact) obj;

        // A contact with a null username is never equal to anything, including itself.
        return username != null ? getUsername().equals(
                _temp_contact.getUsername()) : false;
    }

    public Boolean isMiss() {
        return miss;
    }

    public void setMiss(Boolean miss) {
        this.miss = miss;
    }
}
