/*
 * Shows contacts as rows that each hold a checkbox, and records the selection in a Bundle that
 * maps a phone number to a nickname, so contacts that share a number are selected together. A row
 * click toggles the checkbox and then runs the checkbox branch of the same handler. getView
 * rebuilds each row's checked state and background from the Bundle, so recycled rows match it.
 * selectAll and selectAppointUser change only the Bundle, so the caller must redraw.
 * getSelectContact returns the live Bundle.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.util.AndroidUtil.CallLogBean;

import java.util.List;

public class InviteFriendAdapter extends BaseAdapter {

    static class InviteFriendHolder {
        TextView nickNameText;
        TextView phoneText;
        CheckBox checkbox;
    }

    private List<CallLogBean> contacts;

    private LayoutInflater inflater;

    /**
     * Keys are phone numbers and values are nicknames.
     */
    private Bundle selectedContacts = new Bundle();

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox tag is the row position set in getView; it is turned into a string and
            // parsed back to an int. The checkbox's parent must be a LinearLayout.
            if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                CallLogBean contact = getContact(Integer.parseInt(String.valueOf(checkBox.getTag())));
                LinearLayout layout = (LinearLayout) checkBox.getParent();
                if (checkBox.isChecked()) {
                    selectedContacts.putString(contact.phone, contact.nickName);
                    layout.setBackgroundResource(R.drawable.contacts_choose_bg_selected);
                } else {
                    selectedContacts.remove(contact.phone);
                    layout.setBackgroundResource(R.drawable.contacts_choose_bg);
                }
            } else if (v instanceof LinearLayout) {
                CheckBox checkbox = (CheckBox) v.findViewById(android.R.id.selectedIcon);
                if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                } else {
                    checkbox.setChecked(true);
                }
                onClick(checkbox);
            }
        }
    };


    public InviteFriendAdapter(Context context, List<CallLogBean> contacts) {

        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.selectedContacts = new Bundle();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows here, although getView, selectAll and addContacts read
        // contacts directly.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteFriendHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_entry_invite_contacts, null);
            holder = new InviteFriendHolder();
            holder.checkbox = (CheckBox) convertView
                    .findViewById(android.R.id.selectedIcon);
            holder.nickNameText = (TextView) convertView.findViewById(R.id.contact_nickname);
            holder.phoneText = (TextView) convertView.findViewById(R.id.phone_field);


            convertView.setTag(holder);

            // Listeners are attached only when a row is inflated; they get the position from the
            // tag, so recycled rows still work.
            holder.checkbox.setOnClickListener(onClickListener);
            convertView.setOnClickListener(onClickListener);
        } else {
            holder = (InviteFriendHolder) convertView.getTag();
        }

        CallLogBean contact = contacts.get(position);
        holder.nickNameText.setText(contact.nickName);
        holder.phoneText.setText(contact.phone);
        // The row is retagged on every bind so the click handler sees the position currently
        // shown.
        holder.checkbox.setTag(position);

        if (selectedContacts.containsKey(contact.phone)) {
            holder.checkbox.setChecked(true);
            convertView.setBackgroundResource(R.drawable.contacts_choose_bg_selected);
        } else {
            holder.checkbox.setChecked(false);
            convertView.setBackgroundResource(R.drawable.contacts_choose_bg);
        }
        return convertView;
    }

    private CallLogBean getContact(int index) {
        return contacts.get(index);
    }

    /**
     * The selection is cleared first, so passing false leaves nothing selected.
     */
    public void selectAll(boolean isChecked) {
        selectedContacts.clear();
        if (isChecked) {
            for (int i = 0; i < contacts.size(); i++) {
                CallLogBean contact = getContact(i);
                selectedContacts.putString(contact.phone, contact.nickName);
            }
        }
    }

    /**
     * Adds the first min(size, 4) contacts, so 2 contacts give 2 and 10 give 4; earlier selections
     * are kept.
     */
    public void selectAppointUser() {
        if (contacts != null) {
            int temp_size = contacts.size() < 4 ? contacts.size() : 4;
            for (int i = 0; i < temp_size; i++) {
                CallLogBean contact = getContact(i);
                selectedContacts.putString(contact.phone, contact.nickName);
            }
        }
    }

    public Bundle getSelectContact() {
        return selectedContacts;
    }

    /**
     * Appends to the same list object passed to the constructor, so the caller's list grows too.
     */
    public void addContacts(List<CallLogBean> bean) {
        contacts.addAll(bean);

    }

}
