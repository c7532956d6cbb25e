/*
 * Shows two fixed rows built from the conversation row layout, with every value taken from
 * resources and none from data. Row 0 shows a logo, a name and an introduction. Row 1 shows only a
 * larger message text and hides the icon and the name. The date is hidden on both rows, and
 * getItem returns null, so callers tell the rows apart by position.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.R;

public class ShowAppsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    public ShowAppsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Always two rows; position 0 and position 1 each have a branch in getView.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ConversationHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_entry_conversations, null);
            holder = new ConversationHolder();
            holder.contactIcon = (ImageView) view.findViewById(R.id.conversation_contact_img);
            holder.conversationDate = (TextView) view.findViewById(R.id.conversation_date);
            holder.conversationName = (TextView) view.findViewById(R.id.conversation_name);
            holder.conversationLastMessage = (TextView) view.findViewById(R.id.conversation_last_msg);
            view.setTag(holder);
        } else {
            holder = (ConversationHolder) view.getTag();
        }
        // The date is hidden for every row, since neither row has one.
        holder.conversationDate.setVisibility(View.GONE);
        if(position == 0){
            holder.contactIcon.setImageResource(R.drawable.taonan_logo);
            holder.conversationName.setText(context.getString(R.string.taonan_name));
            holder.conversationLastMessage.setText(context.getString(R.string.taonan_introduce));
        }else if(position == 1){
            holder.conversationLastMessage.setText(context.getString(R.string.developing_new_application));
            // setTextSize(float) takes scaled pixels (sp), while setPadding takes raw pixels.
            holder.conversationLastMessage.setTextSize(20);
            holder.conversationLastMessage.setTextColor(context.getResources().getColor(R.color.top_button_text_color));
            holder.conversationLastMessage.setPadding(5, 0, 0, 0);
            holder.contactIcon.setVisibility(View.GONE);
            holder.conversationName.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * messageStatus is never looked up in this adapter and stays null.
     */
    static class ConversationHolder {
        ImageView contactIcon;
        ImageView messageStatus;
        TextView conversationDate;
        TextView conversationName;
        TextView conversationLastMessage;
    }
}
