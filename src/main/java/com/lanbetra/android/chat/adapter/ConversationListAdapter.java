/*
 * Backs a conversation list with a linked list that is filled page by page, on a background
 * thread, from the factory's local data access for the session's user. loadFirstPage empties the
 * list and starts the first load. Each load's task stores the user's total row count and then
 * appends the page on the UI thread. addFirst moves a conversation to the head, or inserts it
 * there and counts it as new. The addConversationDataIng flag is set while a load runs so that
 * addMoreConversationData does not start a second one, and getView maps each entry's status to a
 * pair of icons.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.util.DateUtil;
import com.lanbetra.android.chat.util.SmileyParser;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.LinkedList;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {

    /**
     * Both addFirst and onPostExecute remove an equal element before inserting one, so adding an
     * entry that is already present moves it instead of duplicating it.
     */
    private LinkedList<ConversationData> list = new LinkedList<>();
    private LayoutInflater inflater;
    private AppFactory factory;
    /**
     * Rows per page; page n starts at offset (n - 1) * pageCount, so page 2 starts at row 1000.
     */
    private int pageCount = 1000;
    /**
     * Total rows for the user, as the last background query reported them, plus one for each new
     * conversation passed to addFirst since then.
     */
    private int totalCount = 0;
    /**
     * Next page to request; callers post-increment it, so after loadFirstPage it holds 2.
     */
    private int page = 1;

    private Session session;
    /**
     * True from onPreExecute until onPostExecute ends, including when the result reports failure.
     */
    private boolean addConversationDataIng = false;

    public ConversationListAdapter(Context context, AppFactory factory) {
        inflater = LayoutInflater.from(context);
        this.factory = factory;
        this.session = this.factory.getSession();
    }

    public void loadFirstPage() {
        page = 1;
        list.clear();
        notifyDataSetChanged();
        // Passes page 1 and leaves 2 for the next load.
        addConversationDataInBackground(page++);
    }

    public void addFirst(ConversationData cd) {
        // remove returns false when no equal entry exists; only then is the conversation new to
        // the total, otherwise it is only moved to the front.
        if (!list.remove(cd)) {
            //如果不包括，totalCount就+1 否则不变化 ,但是在列表中要置为第一位
            totalCount++;
        }
        list.addFirst(cd);
        notifyDataSetChanged();
    }

    @Override
    public synchronized View getView(int position, View view, ViewGroup viewGroup) {

        ConversationHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_entry_conversations, null);
            holder = new ConversationHolder();
            holder.contactIcon = (ImageView) view.findViewById(R.id.conversation_contact_img);
            holder.messageStatus = (ImageView) view.findViewById(R.id.conversation_receipt_img);
            holder.conversationDate = (TextView) view.findViewById(R.id.conversation_date);
            holder.conversationName = (TextView) view.findViewById(R.id.conversation_name);
            holder.conversationLastMessage = (TextView) view.findViewById(R.id.conversation_last_msg);

            view.setTag(holder);
        } else {
            holder = (ConversationHolder) view.getTag();
        }

        ConversationData cd = list.get(position);
        // Reset to the read icon first because a recycled row may still show the unread icon of
        // another entry; only status D switches it back to unread.
        holder.contactIcon.setImageResource(R.drawable.email_read);
        if (cd.getStatus().equals(Message.Status.D)) {
            holder.contactIcon.setImageResource(R.drawable.email_unread);
            holder.messageStatus.setImageResource(R.drawable.convo_receipt_delivered);
        } else if (cd.getStatus().equals(Message.Status.I)) {
            holder.messageStatus.setImageResource(R.drawable.convo_receipt_dot);
        } else if (cd.getStatus().equals(Message.Status.S)) {
            holder.messageStatus.setImageResource(R.drawable.convo_receipt_sent);
        } else if (cd.getStatus().equals(Message.Status.R)) {
            holder.messageStatus.setImageResource(R.drawable.convo_receipt_read);
        } else {
            holder.messageStatus.setImageResource(R.drawable.convo_receipt_error);
        }

        holder.conversationDate.setText(DateUtil.getMessageTimeStamp(view.getContext().getApplicationContext(), cd.getTime()));
        holder.conversationName.setText(cd.getNickName());
        holder.conversationLastMessage.setText(SmileyParser.getInstance(view.getContext()).formatMessage(cd.getMessage()));

        return view;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Loads the next page only when fewer entries are held than totalCount, position is within the
     * last eight entries, and no load is running; with 1000 held of 1500, position 993 (> 992)
     * starts page 2.
     */
    private void addMoreConversationData(int position) {
        if ((list.size() < totalCount) && (position > list.size() - 8) && !addConversationDataIng) {
            addConversationDataInBackground(page++);
        }
    }

    private void addConversationDataInBackground(Integer page) {
        AsyncTask<Integer, Void, TaskResult<List<ConversationData>>> asyncTask = new AsyncTask<Integer, Void, TaskResult<List<ConversationData>>>() {
            @Override
            protected void onPreExecute() {
                addConversationDataIng = true;
            }

            @Override
            protected TaskResult<List<ConversationData>> doInBackground(Integer... params) {
                Integer page = params[0];
                // Offset is (page - 1) * pageCount, so page 1 reads rows 0 to 999.
                List<ConversationData> data = factory.getLocalDataAccess().getRecentContactData(session.getUsername(), (page - 1) * pageCount, pageCount);
                // The total is refreshed on every page load, not only the first.
                totalCount = factory.getLocalDataAccess().getRecentContactDataCount(session.getUsername());
                SuleLog.v("addConversationDataInBackground", "size:" + data.size() + ",totalCount:" + totalCount);
                return new TaskResult<>(data);
            }

            @Override
            protected void onPostExecute(TaskResult<List<ConversationData>> result) {
                // On failure the list is left unchanged, but the flag below is still cleared so
                // later loads can start.
                if (result.isSuccess()) {
                    for (ConversationData cd : result.getTarget()) {
                        // Removing before appending moves an entry that is already held, such as
                        // one added by addFirst, to its place in the loaded order.
                        list.remove(cd);
                        list.add(cd);
                    }
                    notifyDataSetChanged();
                }
                addConversationDataIng = false;
            }
        };
        asyncTask.execute(page);
    }

    /**
     * An out-of-range index returns null and reloads everything from page 1.
     */
    public ConversationData getConversationData(int index) {
        try {
            return list.get(index);
        } catch (IndexOutOfBoundsException e) {
            loadFirstPage();
            return null;
        }
    }

    /**
     * Neither removal changes totalCount or notifies the view; the caller has to call
     * notifyDataSetChanged.
     */
    public void removeItem(int index) {
        list.remove(index);
    }

    public void removeAll() {
        list.clear();
    }

    /**
     * Only the first entry whose username matches is marked read, and the view is refreshed only
     * when a match is found.
     */
    public void markToRead(String username){
        for(int i=0;i<list.size();i++){
            if(username.equals(list.get(i).getUsername())){
                list.get(i).setStatus(Message.Status.R);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Keeps a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class ConversationHolder {
        ImageView contactIcon;
        ImageView messageStatus;
        TextView conversationDate;
        TextView conversationName;
        TextView conversationLastMessage;
    }
}
