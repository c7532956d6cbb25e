/*
 * Shows conversations from a LinkedList of its own, filled from the list given to the constructor.
 * addFirst and addLast move an entry that is already present to the head or the tail instead of
 * duplicating it. getView picks the portrait, the text colours and a localized status prefix from
 * Message.Status, and the prefix is placed in front of the last message. None of the mutators
 * notify the view, so callers must call notifyDataSetChanged. A phone-button listener finds its
 * row from an Integer position tag and passes that conversation to an OnPhoneButtonClickListener.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.util.DateUtil;
import com.lanbetra.android.chat.util.SmileyParser;

import java.util.LinkedList;
import java.util.List;

/**
 * @Description: 聊天界面的列表
 */
public class ConversationListAdapter1 extends BaseAdapter {

	/**
	 * Adding to or removing from the caller's list later does not change this list; the
	 * ConversationData objects themselves are shared.
	 */
	private LinkedList<ConversationData> mData;
	private LayoutInflater inflater;
	
	private OnPhoneButtonClickListener onPhoneButtonClickListener;
	
	/**
	 * data must be non-null, since its size is read directly.
	 */
	public ConversationListAdapter1(Context context, List<ConversationData> data){
		inflater = LayoutInflater.from(context);
		mData = new LinkedList<ConversationData>();
		int length = data.size();
		for(int i = 0; i < length; i++) {
			mData.add(data.get(i));
		}
	}
	

	/**
	 * Moves an equal entry that is already held to the head, or inserts the entry there.
	 */
	public void addFirst(ConversationData cd){
		mData.remove(cd);
		mData.addFirst(cd);
	}
	
	@Override
	public int getCount() {
		return mData != null?mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData != null ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ConversationHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_entry_conversations, null);
			holder = new ConversationHolder();
			holder.contactIcon = (ImageView) convertView.findViewById(R.id.conversation_contact_img);
			holder.conversationDate = (TextView) convertView.findViewById(R.id.conversation_date);
			holder.conversationName = (TextView) convertView.findViewById(R.id.conversation_name);
			holder.conversationLastMessage = (TextView) convertView.findViewById(R.id.conversation_last_msg);

			convertView.setTag(holder);
		} else {
			holder = (ConversationHolder) convertView.getTag();
		}
		
		ConversationData cd =  mData.get(position);
		// Stays empty for statuses other than D, S and R, so the message is shown without a
		// prefix.
		String msg_status="";
		// Reset for each bind so that a recycled row does not keep the new-message portrait; only
		// status D sets it again.
		holder.contactIcon.setImageResource(R.drawable.portrait_trans);
		if (cd.getStatus().equals(Message.Status.D)) {
			holder.conversationName.setTextColor(Color.BLACK);
			holder.conversationDate.setTextColor(Color.parseColor(convertView.getContext().getString(R.color.conversation_timestamp_color)));
			msg_status=String.format(convertView.getContext().getString(R.string.message_status), convertView.getContext().getString(R.string.convo_receipt_delivered));
			 holder.contactIcon.setImageResource(R.drawable.portrait_new_trans);
		} else if (cd.getStatus().equals(Message.Status.S)) {
			 holder.conversationName.setTextColor(Color.GRAY);
			 holder.conversationDate.setTextColor(Color.GRAY);
			msg_status=String.format(convertView.getContext().getString(R.string.message_status), convertView.getContext().getString(R.string.convo_receipt_send));
		}else if (cd.getStatus().equals(Message.Status.R)){
			
			holder.conversationName.setTextColor(Color.GRAY);
			 holder.conversationDate.setTextColor(Color.GRAY);
			// For read conversations the prefix depends on who sent the last message: the send
			// label if it was the owner, the delivered label otherwise.
			if(cd.isLastMsgOwner()){
				msg_status=String.format(convertView.getContext().getString(R.string.message_status), convertView.getContext().getString(R.string.convo_receipt_send));
			}else{
				msg_status=String.format(convertView.getContext().getString(R.string.message_status), convertView.getContext().getString(R.string.convo_receipt_delivered));
			}
		}

		holder.conversationDate.setText(DateUtil.getMessageRelativeTimeStamp(convertView.getContext().getApplicationContext(), cd.getTime()));
		// Stores the row position as an Integer, the form that phoneButtonClickListener reads back
		// from a view tag.
		holder.conversationDate.setTag(position);
		holder.conversationName.setText(cd.getNickName());
		holder.conversationLastMessage.setText(SmileyParser.getInstance(convertView.getContext()).formatMessage(msg_status+cd.getMessage()));

		return convertView;
	}
	
	/**
	 * Unlike getItem, it throws IndexOutOfBoundsException for a bad position instead of returning
	 * null.
	 */
	public ConversationData getConversationData(int position){
		return mData.get(position);
	}
	
	public void removeItem(int index){
		mData.remove(index);
	}

	/**
	 * Only the first matching entry is marked read.
	 */
	public void markToRead(String username){
		for(ConversationData cd:mData){
			if(username.equals(cd.getUsername())){
				cd.setStatus(Message.Status.R);
				break;
			}
		}
	}
	
	public void removeAllItem(){
		mData.clear();
	}

	/**
	 * Moves an equal entry that is already held to the tail, or appends the entry.
	 */
	public void addLast(ConversationData cd) {
		mData.remove(cd);
		if(cd.getStatus().equals(Message.Status.D)){
			//未读
		}
		mData.addLast(cd);
	}
	
	/**
	 * A null or empty list is ignored; each entry goes through addLast, so a duplicate inside cds
	 * ends up at its last position.
	 */
	public void addLast(List<ConversationData> cds) {
		if (cds != null && cds.size() > 0) {
			for (ConversationData cd : cds) {
				addLast(cd);
			}
		}
	}
	
	public interface OnPhoneButtonClickListener {
		void onClick(ConversationData cd);
	}

	public void setOnPhoneButtonClickListener(OnPhoneButtonClickListener listener) {
		this.onPhoneButtonClickListener = listener;
	}
	
	private static class ConversationHolder {
		public ImageView contactIcon;
		public ImageView messageStatus;
		public TextView conversationDate;
		public TextView conversationName;
		public TextView conversationLastMessage;
	}
	
	/**
	 * Does nothing when no listener is set or the view's tag is not an Integer; otherwise the tag
	 * is the position in mData.
	 */
	private android.view.View.OnClickListener phoneButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (onPhoneButtonClickListener != null) {
				Object _temp_position = v.getTag();
				if (_temp_position != null && _temp_position instanceof Integer) {
					Integer position = (Integer) _temp_position;
					ConversationData cd =  mData.get(position);
					onPhoneButtonClickListener.onClick(cd);
				}
			}
		}
	};

}
