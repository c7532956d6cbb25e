/*
 * Backs a chat list view: each Message becomes one row that shows either the incoming or the
 * outgoing half of a shared layout, decided by comparing the sender with the session's username.
 * addListItem appends messages and marks which ones show a time, updateItemStatus changes the
 * delivery status of one sent message, and getView turns status, message type and a stored colour
 * setting into icons, link handling and a bubble background. None of these methods calls
 * notifyDataSetChanged, so rows on screen change only when that is called.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Message.Type;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.util.DateUtil;
import com.lanbetra.android.chat.util.SmileyParser;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	/**
	 * 数据引用
	 */
	private List<Message> messages;

	/* inflater是在构造方法中初始化的，它是用来获取layout xml的实例对象的 */
	private LayoutInflater inflater;

	private AppFactory factory;

	/**
	 * Read once from the factory in the constructor; its username marks which messages are
	 * outgoing and is passed to getRealTime when gaps are measured.
	 */
	private Session session;

	public ChatAdapter(Context context, List<Message> messages,
			AppFactory factory) {
		/**
		 * 实例化inflater
		 */
		this.inflater = LayoutInflater.from(context);

		/**
		 * 引用传递messageL<MessageData>list
		 */
		this.messages = messages;

		this.factory = factory;

		/**
		 * 获取当前会话
		 */
		this.session = this.factory.getSession();

	}

	/***
	 * 向里面添加对话数据
	 * 
	 * @param message
	 */
	public void addListItem(Message message) {
		if (this.messages == null) {
			this.messages = new ArrayList<Message>();
		}
		
		// A time is shown only when the gap to the last message is over 600000 ms (10 minutes):
		// previous 1,000,000 and new 1,700,000 gives 700,000, so it shows; a gap of exactly
		// 600,000 does not. The flag is only ever set to true here, never cleared.
		if (!this.messages.isEmpty()) {
			// 与上一条聊天记录的间隔不超过10分钟则不用显示时间
			boolean ifShow = message.getRealTime(this.session.getUsername())
					- this.messages.get(this.messages.size() - 1).getRealTime(
							this.session.getUsername()) > 600000 ? true : false;
			if (ifShow) {
				message.setShowTime(true);
			}

			this.messages.add(message);
		} else {
			// 第一条对话数据需要显示时间
			message.setShowTime(true);
			this.messages.add(message);
		}
	}

	/**
	 * Scans from the start and updates only the first message sent by the current user whose
	 * createTime matches; received messages are skipped even when the time matches, and no match
	 * leaves everything unchanged.
	 */
	public void updateItemStatus(long createTime, Status status) {
		if (this.messages == null || this.messages.isEmpty()) {
			return;
		}

		Message updateItem = null;
		boolean isSender = false;

		for (int i = 0; i < this.messages.size(); i++) {
			updateItem = this.messages.get(i);
			isSender = this.session.getUsername().equals(
					updateItem.getSender());

			if (isSender && updateItem.getCreateTime() == createTime) {
				updateItem.setStatus(status);
				break;
			}
		}
	}

	public Message getChatContent(int position) {
		return this.messages.get(position);
	}

	public void removeChatContent(int position) {
		this.messages.remove(position);
	}

	public int getCount() {
		return this.messages.size();
	}

	public Object getItem(int position) {
		return this.messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Views are recycled through ChatHolder, so every branch below must set each property it
	 * touches, both visibilities, the autolink mask and the icon, or a row would keep values from
	 * whatever message it last showed.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatHolder holder = null;

		if (convertView == null) {
			// 使用会话界面
			convertView = inflater.inflate(R.layout.list_entry_chat, null);

			holder = new ChatHolder();
			holder.inMessage = (TextView) convertView
					.findViewById(R.id.in_message);
			holder.outMessage = (TextView) convertView
					.findViewById(R.id.out_message);
			holder.messageStatus = (ImageView) convertView
					.findViewById(R.id.message_status);

			holder.in_timestamp = (TextView) convertView
					.findViewById(R.id.in_message_timestamp);
			holder.out_timestamp = (TextView) convertView
					.findViewById(R.id.out_message_timestamp);
			holder.in_msg_part = (RelativeLayout) convertView
					.findViewById(R.id.in_message_part);
			holder.out_msg_part = (RelativeLayout) convertView
					.findViewById(R.id.out_message_part);

			convertView.setTag(holder);
		} else {
			holder = (ChatHolder) convertView.getTag();
		}

		Message msg = this.messages.get(position);

		boolean isSender = this.session.getUsername().equals(msg.getSender());

		if (isSender) {
			holder.in_msg_part.setVisibility(View.GONE);
			holder.out_msg_part.setVisibility(View.VISIBLE);

			String status = msg.getStatus().getName();

			// SMS type wins over any status; otherwise the status name is compared with D, I, R
			// and S, and any other name gets the error icon.
			if (Type.SMS.equals(msg.getType())) {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_sms);
			} else if (Status.D.getName().equals(status)) {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_delivered);
			} else if (Status.I.getName().equals(status)) {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_dot);
			} else if (Status.R.getName().equals(status)) {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_read);
			} else if (Status.S.getName().equals(status)) {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_sent);
			} else {
				holder.messageStatus.setImageResource(R.drawable.convo_receipt_error);
			}
			
			// The bubble colour is read from shared preferences on every outgoing bind, so a
			// changed setting shows on the next redraw; 1 is blue, 2 green, 3 silver, and 0, 4, a
			// missing key or any other value give yellow.
			SharedPreferences sp = convertView.getContext()
					.getSharedPreferences("local_user_info",
							Context.MODE_PRIVATE);
			int chat_window_color = sp.getInt(convertView.getContext()
					.getString(R.string.settings_theme_charwindow_color), 0);
			int selected_chat_window_res; 
			switch (chat_window_color) {
			case 0:
				selected_chat_window_res = R.xml.out_message_selector_yellow;
				break;
			case 1:
				selected_chat_window_res = R.xml.out_message_selector_blue;
				break;
			case 2:
				selected_chat_window_res = R.xml.out_message_selector_green;
				break;
			case 3:
				selected_chat_window_res = R.xml.out_message_selector_silver;
				break;
			case 4:
				selected_chat_window_res = R.xml.out_message_selector_yellow;
				break;
			default:
				selected_chat_window_res = R.xml.out_message_selector_yellow;
				break;
			}
			// F-type messages go through formatImageMessage with links off; all other text goes
			// through formatMessage with every Linkify pattern on.
			if (Type.F.equals(msg.getType())) {
				holder.outMessage.setAutoLinkMask(0);
				holder.outMessage.setText(SmileyParser.getInstance(
						convertView.getContext()).formatImageMessage(
						msg.getMessage()));
			} else {
				holder.outMessage.setAutoLinkMask(Linkify.ALL);
				holder.outMessage.setText(SmileyParser.getInstance(
						convertView.getContext()).formatMessage(msg.getMessage()));
			}
			
			holder.outMessage.setBackgroundResource(selected_chat_window_res);

			// Outgoing rows show createTime while incoming rows below show receiveTime.
			holder.out_timestamp
					.setText(DateUtil.getMessageTimeStamp(convertView
							.getContext().getApplicationContext(),
							msg.getCreateTime()));
		} else {
			holder.out_msg_part.setVisibility(View.GONE);
			holder.in_msg_part.setVisibility(View.VISIBLE);

			if (Type.F.equals(msg.getType())) {
				holder.inMessage.setAutoLinkMask(0);
				holder.inMessage.setText(SmileyParser.getInstance(
								convertView.getContext()).formatImageMessage(
								msg.getMessage()));
			} else {
				holder.inMessage.setAutoLinkMask(Linkify.ALL);
				holder.inMessage.setText(SmileyParser.getInstance(
						convertView.getContext()).formatMessage(msg.getMessage()));
			}

			holder.in_timestamp.setText(DateUtil.getMessageTimeStamp(
					convertView.getContext().getApplicationContext(),
					msg.getReceiveTime()));
		}

		return convertView;
	}

	/**
	 * Caches the row's child views, found once at inflation, in the view's tag so later binds skip
	 * findViewById.
	 */
	static class ChatHolder {
		TextView inMessage;
		TextView outMessage;
		ImageView messageStatus;
		TextView in_timestamp;
		TextView out_timestamp;
		RelativeLayout in_msg_part;
		RelativeLayout out_msg_part;
	}
}
