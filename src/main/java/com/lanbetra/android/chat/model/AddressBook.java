/*
 * Holds one address-book entry whose phone numbers are kept as a single '|'-joined string, and
 * expands it into Contact records for a given user. toContacts splits the phone string and
 * normalises each piece with StringUtil.formatPhoneNumber. It keeps only numbers
 * StringUtil.isMobilePhone accepts and builds one non-network Contact per distinct number.
 */
package com.lanbetra.android.chat.model;

import com.lanbetra.android.chat.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddressBook implements Serializable {

	private String username;

	private String displayName;

	private String phones; // 以'|'分隔

	private String emails;

	private String addresses;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhones() {
		return phones;
	}

	public void setPhones(String phones) {
		// Dashes are stripped before storing, so "138-0000|139-1111" becomes "1380000|1391111";
		// the argument must be non-null because replace is called on it.
		this.phones = phones.replace("-", "");
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public String getAddresses() {
		return addresses;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}

	@Override
	public String toString() {
		return "username:" + getUsername() + "\ndisplayName:"
				+ getDisplayName() + "\nPhones:" + getPhones() + "\nEmails:"
				+ getEmails() + "\nAddresses:" + getAddresses();
	}

	public List<Contact> toContacts(String user) {

		List<Contact> contacts = new ArrayList<Contact>();
		// 拆分该通讯录所有电话
		String phone_list[] = getPhones().split("\\|");
		String nick_name = getDisplayName();

		for (int i = 0; i < phone_list.length; i++) {

			String real_phone = StringUtil.formatPhoneNumber(phone_list[i]);
			if (StringUtil.isMobilePhone(real_phone)) {
				// A missing or blank display name falls back to the first valid number, and later
				// numbers keep that same nickname.
				if (nick_name == null || "".equals(nick_name.trim())) {
					nick_name = real_phone;
				}
				Contact contact = new Contact();
				contact.setUserId(user);
				contact.setNickName(nick_name);
				contact.setEmail(getEmails());
				contact.setPhone(real_phone);
				contact.setUsername(real_phone);
				contact.setNet(false);
				// contains uses Contact.equals, which compares usernames, and username is the
				// formatted number, so a number listed twice yields one contact.
				if (!contacts.contains(contact)) {
					contacts.add(contact);
				}
			}
		}

		return contacts;
	}
}
