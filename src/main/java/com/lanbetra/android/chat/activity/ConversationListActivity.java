/*
 * Shows the signed-in user's recent conversations as a list and handles the actions on it: calling
 * or dialling a contact, opening or deleting a chat, composing, searching and inviting. Once
 * onService runs, it binds itself to a RecentContactPresenter as its Display, loads the first rows
 * at once and the rest in a background task, and starts a handler loop that redraws the list every
 * two minutes. The same handler also carries the invite check, which runs after the version check
 * ends without an update. When the server reports a newer version, a dialog offers to download the
 * package to external storage; it is handed to the installer only if its package name and
 * signatures match the installed app.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.ConversationListAdapter1;
import com.lanbetra.android.chat.adapter.ConversationListAdapter1.OnPhoneButtonClickListener;
import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.net.Config;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.presenter.RecentContactPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.AndroidUtil.CallLogBean;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConversationListActivity extends SuleListActivity implements
      RecentContactPresenter.Display, OnCreateContextMenuListener {

   /**
    * Used only as distinct `what` codes for the handler messages; the values come from layout ids,
    * so the two never collide.
    */
   private static final int REFRESH_UI_METHOD_ID = R.layout.activity_invite_contacts;
   private static final int INVITE_FRIEND_METHOD_ID = R.layout.activity_login;
   
   /**
    * Item ids for the two context menu entries; onContextItemSelected switches on these same
    * values.
    */
   private static final int OPEN_CHAT_MENU = R.layout.activity_profile;
   private static final int DELETE_CHAT_MENU = R.layout.activity_register_account;

   private ConversationListAdapter1 adapter;
   private ListView conversationList;
   private Button composeButton;
   private Button searchButton;
   private Button inviteButton;
   private RecentContactPresenter presenter;
   /**
    * Handles the phone button on a row: members get an in-app call, everyone else gets the phone
    * dialler with the number stored for that friend.
    */
   private OnPhoneButtonClickListener onPhoneButtonClickListener = new OnPhoneButtonClickListener() {

      @Override
      public void onClick(ConversationData cd) {
         if (cd.isSuleMember()) {
            // When no call is available the tap does nothing. Otherwise the status is set to BUSY
            // before the call screen opens, so other callers see this user as taken while it
            // starts.
            if (factory.getVoipRemoteAccess().isCallAvailable()) {
               factory.getVoipRemoteAccess().setCurrentStatus(CallStatusChangeEvent1.BUSY);
               Intent intent = new Intent();
               intent.putExtra("username", cd.getUsername());
               intent.putExtra("nickname", cd.getNickName());
               intent.setClass(ConversationListActivity.this,
                     CallUserActivity.class);
               ConversationListActivity.this.startActivity(intent);
            }
         } else {
            // Non-members are looked up among the current user's friends to find a phone number.
            Contact contact = localDataAccess.findFriend(session.getUsername(),
                  cd.getUsername());
            // A missing contact, a null phone or an empty phone all give the same "no phone" alert
            // instead of a dial attempt.
            if (contact == null
                  || contact.getPhone() == null
                  || contact.getPhone().length() <= 0) {
               ActivityUtil.alert(ConversationListActivity.this
                     .getApplicationContext(), getString(R.string.no_phone),
                     null);
            } else {
               AndroidUtil.call(ConversationListActivity.this, contact
                     .getPhone());
            }
         }
      }
   };

   /**
    * Created in the version check's onPreExecute but shown only once a download starts. Its cancel
    * button aborts the download, and downLoadFile reuses it to show byte progress.
    */
   public ProgressDialog checkVersionProgressDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      SuleLog.d("ConversationListActivity.onCreate.Start", "Used Memory: "
            + getUsedMemory());

      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_conversations);

      searchButton = (Button) findViewById(R.id.button_search);
      composeButton = (Button) findViewById(R.id.button_compose);
      inviteButton = (Button) findViewById(R.id.button_invite);
      conversationList = (ListView) findViewById(android.R.id.list);

      // Registered here and removed again in onDestroy, so ExitActivity's list holds this screen
      // only while it exists.
      MobclickAgent.onError(this);
      
      ExitActivity.activitys.add(this);

      SuleLog.d("ConversationListActivity.onCreate.End", "Used Memory: "
            + getUsedMemory());
   }

   @Override
   protected void onStart() {
      SuleLog.d("ConversationListActivity.onStart.Start", "Used Memory: "
            + getUsedMemory());
      super.onStart();
      SuleLog.d("ConversationListActivity.onStart.End", "Used Memory: "
            + getUsedMemory());
   }

   @Override
   protected void onStartAfterReady() {
      SuleLog.d("ConversationListActivity.onStartAfterReady.Start",
            "Used Memory: " + getUsedMemory());

      
      // The first 20 rows are read on the calling thread so the list has content at once; the
      // remainder is read in the background below.
      List<ConversationData> cds = factory.getLocalDataAccess().getRecentContactData(
            session.getUsername(), 0, 20);
      
      adapter = new ConversationListAdapter1(getApplicationContext(), cds);
      
      adapter.setOnPhoneButtonClickListener(onPhoneButtonClickListener);
      conversationList.setAdapter(adapter);
      
      SuleLog.d("ConversationListActivity.onStartAfterReady.middle",
            "Used Memory: " + getUsedMemory());
      // The task is created and executed on the UI thread, because older AsyncTask versions
      // require that for onPostExecute to run on the main thread.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            new AsyncTask<Void, Void, TaskResult<List<ConversationData>>>() {
               @Override
               protected TaskResult<List<ConversationData>> doInBackground(
                     Void... params) {
                  try {
                     // Reads with the arguments 20 and 1000; its rows are appended after the first
                     // batch, not merged with it.
                     List<ConversationData> cds = factory.getLocalDataAccess()
                           .getRecentContactData(session.getUsername(), 20,
                                 1000);
                     return new TaskResult<List<ConversationData>>(cds);
                  } catch (Exception ex) {
                     // Any failure becomes a TaskResult that carries only the message, which
                     // onPostExecute shows as an alert.
                     return new TaskResult(ex.getMessage());
                  }
               }

               @Override
               protected void onPostExecute(
                     TaskResult<List<ConversationData>> result) {
                  // An empty successful result leaves the adapter untouched, so the list is not
                  // redrawn for nothing.
                  if (result.isSuccess()) {
                     if (result.getTarget().size() > 0) {
                        adapter.addLast(result.getTarget());
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     ActivityUtil.alert(getApplicationContext(), result
                           .getErrMsg(), null);
                  }
               }
            }.execute();
         }
      });
      SuleLog.d("ConversationListActivity.onStartAfterReady.End",
            "Used Memory: " + getUsedMemory());
   }

   @Override
   protected void onService() {
      SuleLog.d("ConversationListActivity.onService.Start", "Used Memory: "
            + getUsedMemory());
      super.onService();
      // The listeners are wired here rather than in onCreate, so the buttons and the context menu
      // only work once the service side is ready and the presenter exists.
      searchButton.setOnClickListener(onButtonClickListener);
      composeButton.setOnClickListener(onButtonClickListener);
      inviteButton.setOnClickListener(onButtonClickListener);
      conversationList.setOnCreateContextMenuListener(this);

      // Set up presenter stuff.
      presenter = factory.getRecentContactPresenter();
      
      // After binding, the presenter can push rows, status changes and errors back through the
      // Display methods below.
      presenter.bindDisplay(this);
      SuleLog.i("ConversationListActivity.create", "create presenter");
      
      // Must run after bindDisplay: it creates the adapter, and the Display callbacks and the
      // refresh handler all use it.
      onStartAfterReady();
      onResumeAfterReady();

      // Starts the two-minute redraw cycle described on refreshUIRunnable.
      handler.post(refreshUIRunnable);

      // The version check decides what comes next: either the update dialog or the invite check.
      checkApplicationVersion();

      SuleLog.d("ConversationListActivity.onService.End", "Used Memory: "
            + getUsedMemory());
   }

   protected void onResume() {
      super.onResume();
      Intent intent = getIntent();
      intent.getExtras();

      addBottomToolBar();
      // The refresh loop stopped by onPause starts again; before onService there is no list yet.
      if (adapter != null) {
         handler.post(refreshUIRunnable);
      }
      // True only between onResume and onPause, and read through isActivity().
      isActivity = true;
      MobclickAgent.onResume(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Stops the refresh loop, with its delayed message, and any pending invite check while the
      // screen is not in front.
      handler.removeCallbacks(refreshUIRunnable);
      handler.removeMessages(REFRESH_UI_METHOD_ID);
      handler.removeMessages(INVITE_FRIEND_METHOD_ID);
      MobclickAgent.onPause(this);
      isActivity = false;
   }

   
   /**
    * Passes the three bottom bar ids to prepareBottomButtons on each resume.
    */
   private void addBottomToolBar() {
      List<Integer> bottomBarIds = new ArrayList<Integer>();
      bottomBarIds.add(R.id.bottom_bar_recent_contact);
      bottomBarIds.add(R.id.bottom_bar_mycontacts);
      bottomBarIds.add(R.id.bottom_bar_setting);
      prepareBottomButtons(bottomBarIds);
   }

   // //////////////////////////////////////////////////////////////////////
   // Click Handlers
   // //////////////////////////////////////////////////////////////////////

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterContextMenuInfo info;
      // If the menu info is not adapter info, no position is known, so no items are added and the
      // menu stays empty.
      try {
         info = (AdapterContextMenuInfo) menuInfo;
      } catch (ClassCastException e) {
         return;
      }
      int index = info.position;
      ConversationData cd = adapter.getConversationData(index);
      // A row without data gets no header and no entries.
      if (cd != null) {
         menu.setHeaderTitle(cd.getNickName());
         menu.add(Menu.NONE, OPEN_CHAT_MENU, Menu.NONE, getString(R.string.open_chat));
         menu.add(Menu.NONE, DELETE_CHAT_MENU, Menu.NONE, getString(R.string.delete_chat));
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
      AdapterContextMenuInfo info;
      try {
         // A wrong info type is logged and reported as not handled, without touching the list.
         info = (AdapterContextMenuInfo) item.getMenuInfo();
      } catch (ClassCastException e) {
         SuleLog.e("ConversationListActivity.onContextItemSelected", e
               .getMessage());
         return false;
      }
      int index = info.position;
      ConversationData cd = adapter.getConversationData(index);
      SuleLog.println("groupID"+ item.getGroupId() + "|itemid" + item.getItemId());
      switch (item.getItemId()) {
      case OPEN_CHAT_MENU:
         openChat(cd.getUsername(), cd.getNickName(), "", "");
         break;
      // The presenter is told first and the row is then removed by index. Because of that, index
      // must still point at the same row as when the menu opened. Finally the friend's stored
      // information is deleted too.
      case DELETE_CHAT_MENU:
         presenter.onRemoveContactItemClicked(cd.getUsername());
         adapter.removeItem(index);
         adapter.notifyDataSetChanged();
         
         AndroidUtil.deleteFriendInformation(this, cd.getUsername());
         break;
      }
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
      return super.onContextItemSelected(item);
   }
   
   /**
    * Marks the conversation read and clears the notification before the presenter opens the chat,
    * so the unread mark is gone when the user returns. Phone and email are passed as empty strings
    * by both callers.
    */
   private void openChat(String username, String nickName, String phone, String email) {
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
      adapter.markToRead(username);
      PresenterUtil.clearNotification(ConversationListActivity.this);
      adapter.notifyDataSetChanged();
      presenter.onRecentlyContactItemClicked(username, nickName, phone, email);
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
      super.onListItemClick(l, v, position, id);
      ConversationData cd = adapter.getConversationData(position);
      openChat(cd.getUsername(), cd.getNickName(), "", "");
      SuleLog.d("ConversationListActivity", "Used Memory: " + getUsedMemory());
   }

   public Activity asActivity() {
      return this;
   }

   // //////////////////////////////////////////////////////////////////////
   // View Display
   // //////////////////////////////////////////////////////////////////////

   @Override
   public void addRecentlyContactItem(final ConversationData cd) {
      // The presenter may call this from any thread, so the change to the adapter is moved to the
      // UI thread. New rows go to the top.
      runOnUiThread(new Runnable() {
         public void run() {
            SuleLog.d("ConversationListActivity", "Used Memory: "
                  + getUsedMemory());
            SuleLog.i("ConversationListActivity.addRecentlyContactItem", "add item["
                  + cd + "]");
            // addFirst inserts without checking for a row with the same username, so the list can
            // hold it twice.
            adapter.addFirst(cd);
            adapter.notifyDataSetChanged();
            SuleLog.d("ConversationListActivity", "Used Memory: "
                  + getUsedMemory());
         }
      });
   }

   

   @Override
   public void showError(final String errMsg) {
      // Safe to call from a background thread, for example from the download's IOException
      // handler, because the toast is posted to the UI thread.
      runOnUiThread(new Runnable() {
         public void run() {
            Toast.makeText(ConversationListActivity.this, errMsg,
                  Toast.LENGTH_SHORT).show();
         }
      });
   }

   /** 检测版本更新 */
   private void checkApplicationVersion() {
      // The server query runs off the UI thread with the shared preferences file that the invite
      // check also uses.
      new AsyncTask<String, Void, Map<String, Object>>() {
         protected Map<String, Object> doInBackground(String... params) {
            SharedPreferences sp = getSharedPreferences(
                  "local_user_info", Context.MODE_PRIVATE);
            return factory.getSuleServer().checkHasNewVersion(
                  getApplicationContext(), sp);
         }

         protected void onPostExecute(Map<String, Object> result) {
            // The update dialog appears only when the server says "result" is true and no download
            // progress is already showing; in every other case the invite check runs instead.
            if ((Boolean) (result.get("result"))
                  && !checkVersionProgressDialog.isShowing()) {
               // Saved for onCreateDialog, which appends it to the update message on a new line.
               updateMessage = "\n" + result.get("summary");
               showDialog(R.id.update_application);
            } else {
               // Sends the invite check through the handler, so it runs on the main thread after
               // this callback returns.
               handler.sendEmptyMessage(INVITE_FRIEND_METHOD_ID);
            }
         }

         @Override
         protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only built here. The horizontal, determinate style lets downLoadFile
            // set the maximum to the byte length and the progress to the bytes read so far.
            checkVersionProgressDialog = new ProgressDialog(
                  ConversationListActivity.this);
            checkVersionProgressDialog
                  .setMessage(getString(R.string.update_dialog_progress_message));
            checkVersionProgressDialog
                  .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            checkVersionProgressDialog.setIndeterminate(false);
            checkVersionProgressDialog.setCancelable(false);
            // Cancelling stops the dialog and the running request, then falls back to the invite
            // check just as a declined update does.
            checkVersionProgressDialog.setButton(
                  getString(R.string.cancel_update),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        checkVersionProgressDialog.cancel();
                        httpGet.abort();
                        handler.sendEmptyMessage(INVITE_FRIEND_METHOD_ID);
                     }
                  });
         }

      }.execute("");
   }
   /**
    * The text after the first line of the update dialog message, set just before showDialog.
    */
   private String updateMessage;

   /**
    * Set by the download thread so that the progress dialog's cancel button can abort the request.
    */
   private HttpGet httpGet;

   /**
    * Shown while the presenter loads contacts for an invite and closed through
    * closeProgressDialog.
    */
   private ProgressDialog inviteProgressDialog;

   private void checkAndInviteFriend() {
      // The current time is passed under the key username + "SEND_SMS"; the invite starts only if
      // LocalResolver returns that very value.
      String val = String.valueOf(System.currentTimeMillis());

      String currentUser = session.getUsername();
      String value = LocalResolver.logSharedPreferences(
            getSharedPreferences("local_user_info",
                  Context.MODE_PRIVATE), currentUser + "SEND_SMS", val);
      // When a "friend" table exists, the contact table is upgraded for this user. If checkLogin
      // also succeeds, the login status is stored and contacts are updated to friends.
      if(factory.getLocalDataAccess().isTableExists("friend")){
         final String current_user_name = factory.getSession().getUsername();
         factory.getLocalDataAccess().upgradeContactTableForV1(current_user_name);
         if (checkLogin()) {
            LocalResolver.updateLoginStatus(getApplicationContext(), true);
            factory.getLocalDataAccess().updateContactsToMyFriend(factory.getSession().getUsername());
         }
      }
      // String comparison against the exact timestamp string created above.
      if (val.equals(value)) {
         beginToInvite();
      }
   }

   /**
    * Shows a spinner that cannot be cancelled, then asks the presenter to gather the contacts. The
    * results come back through showInviteDialog, and the spinner through closeProgressDialog.
    * Exceptions are only printed.
    */
   private void beginToInvite() {
      try {
         inviteProgressDialog = new ProgressDialog(this);
         inviteProgressDialog.setMessage(getString(R.string.loading_contact));
         inviteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         inviteProgressDialog.setIndeterminate(false);
         inviteProgressDialog.setCancelable(false);
         inviteProgressDialog.show();
         presenter.fullContacts();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Lets the presenter check whether this screen is in the foreground.
    */
   private boolean isActivity = false;

   public boolean isActivity() {
      return isActivity;
   }

   public void makeItemBlinking(String sender) {
      SuleLog.i("ConversationListActivity.makeItemBlinking", "item [" + sender + "] start blinking");
   }

   /**
    * Ignored until the adapter exists. Otherwise every row whose username equals receiver gets the
    * new status, so duplicate rows all change; createTime is not used.
    */
   public void updateRecentlyContactItem(final String receiver, final long createTime,
         final Status status) {
      if (adapter != null) {
         runOnUiThread(new Runnable() {
            public void run() {
               // Compares with receiver.equals, so a null receiver fails here rather than matching
               // nothing.
               for (int i = 0; i < adapter.getCount(); i++) {
                  if (receiver.equals(adapter.getConversationData(i).getUsername())) {
                     adapter.getConversationData(i).setStatus(status);
                  }
               }
               adapter.notifyDataSetChanged();
            }
         });
      }
   }

   /**
    * Empties the adapter on the UI thread; it needs the adapter created in onStartAfterReady.
    */
   public void clearItems() {
      runOnUiThread(new Runnable() {
         public void run() {
            adapter.removeAllItem();
            adapter.notifyDataSetChanged();
         }
      });
   }

   @Override
   public void showInviteDialog(List<CallLogBean> result) {
      // An empty list gives a "no contacts" toast. Otherwise the list goes to InviteFriendActivity
      // as one Serializable extra under "result".
      if (result.size() > 0) {
         Intent intent = new Intent();
         intent.putExtra("result", (Serializable) result);
         intent.setClass(this, InviteFriendActivity.class);
         startActivity(intent);
      } else {
         showError(getString(R.string.has_no_contacts));
      }
   }

   /**
    * Sends the delayed refresh message every two minutes (2 * 60 * 1000 ms). The handler reposts
    * this runnable each time, which keeps the cycle going until onPause removes the callbacks and
    * the message; onResume starts it again.
    */
   private Runnable refreshUIRunnable = new Runnable() {
      @Override
      public void run() {
         handler.sendEmptyMessageDelayed(REFRESH_UI_METHOD_ID, 2 * 60 * 1000);
      }
   };

   /**
    * Redraws at once and posts refreshUIRunnable, which queues another two-minute refresh message.
    */
   public void refresh() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            adapter.notifyDataSetChanged();
            handler.post(refreshUIRunnable);
         }
      });
   }

   /**
    * Created on the thread that builds the activity, so handleMessage, the adapter redraws and
    * checkAndInviteFriend run on the main thread.
    */
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         switch (msg.what) {
         case REFRESH_UI_METHOD_ID:
            // After a redraw it posts the runnable again, which schedules the next message two
            // minutes later and keeps the loop going.
            adapter.notifyDataSetChanged();
            handler.post(refreshUIRunnable);
            break;
         case INVITE_FRIEND_METHOD_ID:
            checkAndInviteFriend();
            break;
         }
      }
   };
   

   /**
    * Shared by all the screen's buttons; it picks the action by view id. Only search, compose and
    * invite are wired to it in onService.
    */
   private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
      public void onClick(View view) {
         Intent intent = new Intent();

         switch (view.getId()) {
         case R.id.button_search:
            onSearchRequested();
            break;
         case R.id.button_contacts:
            intent.setClass(ConversationListActivity.this,
                  ContactsListActivity.class);
            startActivity(intent);

            break;
         case R.id.button_compose:
            // Go to compose messages
            intent.setClass(ConversationListActivity.this,
                  ComposeActivity.class);
            startActivity(intent);
            break;
         // Starts the invite flow directly, without the timestamp check that checkAndInviteFriend
         // applies.
         case R.id.button_invite:
            beginToInvite();
            break;
         }
         SuleLog.d("ConversationListActivity", "Used Memory: "
               + getUsedMemory());
      }
   };

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean isHomeKey = false;
      // Only the first press of Back (repeat count 0) sends the app home and is consumed. Held
      // repeats and all other keys go to the superclass, whose answer is returned.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
         // 处理返回键事件
         super.toHome();
         isHomeKey = true;
      } else {
         isHomeKey = super.onKeyDown(keyCode, event);
      }
      return isHomeKey;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   /**
    * A horizontal fling over the list switches each visible row between its avatar and its delete
    * icon.
    */
   private GestureDetector mVfDetector = new GestureDetector(
         new GestureDetector.OnGestureListener() {
            private static final int SWIPE_MIN_DISTANCE = 80;
            private static final int SWIPE_THRESHOLD_VELOCITY = 160;

            @Override
            public boolean onDown(MotionEvent e) {
               return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
               return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                  float distanceX, float distanceY) {
               return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                  float velocityX, float velocityY) {
               // A leftward fling must travel more than 80 px and move faster than 160 px/s. For
               // example, start x 300 and end x 200 gives 100 > 80, so with enough speed the
               // delete icons appear.
               if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  // ViewFlipper left
                  System.out.println("ViewFlipper left");
                  // Only the currently visible child views are changed; rows scrolled out of view
                  // keep the layout the adapter gives them.
                  int count = conversationList.getChildCount();
                  for (int i = 0; i < count; i++) {
                     View view = conversationList.getChildAt(i);
                     ImageView img = (ImageView) view
                           .findViewById(R.id.conversation_contact_img);
                     img.setVisibility(View.GONE);
                     ImageView deleteIcon = (ImageView) view
                           .findViewById(R.id.delete_icon);
                     deleteIcon.setVisibility(View.VISIBLE);
                  }
                  adapter.notifyDataSetChanged();
                  return true;
               } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                  // ViewFlipper right
                  System.out.println("ViewFlipper right");
                  int count = conversationList.getChildCount();
                  for (int i = 0; i < count; i++) {
                     View view = conversationList.getChildAt(i);
                     ImageView img = (ImageView) view
                           .findViewById(R.id.conversation_contact_img);
                     img.setVisibility(View.VISIBLE);
                     ImageView deleteIcon = (ImageView) view
                           .findViewById(R.id.delete_icon);
                     deleteIcon.setVisibility(View.GONE);
                  }
                  adapter.notifyDataSetChanged();
                  return true;
               }
               return false;
            }
         });

   /**
    * Only R.id.update_application gets a title, message and buttons; any other id returns an empty
    * dialog from the builder.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      SuleLog.i("ConversationListActivity", "create dialog");
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

      switch (id) {
      case R.id.update_application:
         String message = getString(R.string.update_dialog_message)
               + updateMessage;
         alertBuilder.setTitle(R.string.update_dialog_title).setMessage(
               message).setPositiveButton(R.string.setting_dialog_ok,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Accepting starts the download from a fixed address; from there the progress
                     // dialog and the install step take over.
                     downLoadFile("http://downloads.example/a.apk");
                  }
               }).setNegativeButton(R.string.setting_dialog_cancel,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Declining the update falls through to the invite check, as when no update
                     // exists.
                     handler.sendEmptyMessage(INVITE_FRIEND_METHOD_ID);
                  }
               });
         break;
      }

      return alertBuilder.create();
   }

   // Downloads the new version apk to external storage, then starts its install
   private void downLoadFile(final String lastVersionDownloadUrl) {
      // Shown on the UI thread before the worker starts, so the cancel button is available for the
      // whole transfer.
      checkVersionProgressDialog.show();
      SuleLog.v("Update version:", "start new thread to download file");
      new Thread() {
         public void run() {
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            // Connect and read timeouts both use Config.HTTP_TIMEOUT; getting a connection from
            // the manager may take up to 30000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, Config.HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, Config.HTTP_TIMEOUT);
            ConnManagerParams.setTimeout(httpParams, 30000);
            SuleLog.v("Update version:", lastVersionDownloadUrl);
            httpGet = new HttpGet(lastVersionDownloadUrl);
            try {
               SuleLog.v("Update version:", "open last version apk");
               HttpResponse response = client.execute(httpGet);
               HttpEntity entity = response.getEntity();
               int precent;
               // The progress maximum is the content length in bytes, cast to int.
               final long length = entity.getContentLength();
               checkVersionProgressDialog.setMax((int) length);
               InputStream is = entity.getContent();
               if (is != null) {
                  // Saved under a fixed name in the root of external storage; updateInstall opens
                  // that same name, so the two must match.
                  File file = new File(Environment.getExternalStorageDirectory(),
                        "sule.apk");

                  FileOutputStream fileOutputStream = new FileOutputStream(file);
                  byte[] buf = new byte[1024];
                  int ch = -1;
                  int download = 0;
                  // The length is cast to int before dividing, giving one tenth of the length. For
                  // a length of 1,000,000 the step is 100,000.
                  int notifyTicker = (int) length / 10;
                  int lastNotifyPos = download;
                  while ((ch = is.read(buf)) != -1) {
                     fileOutputStream.write(buf, 0, ch);
                     download += ch;
                     // Percentage for the log only. For example, 500,000 of 1,000,000 bytes gives
                     // 50.
                     precent = (int) ((download * 1.0 / length) * 100);
                     checkVersionProgressDialog.setProgress(download);

                     // The secondary bar moves one tenth ahead each time the download passes it.
                     // With a step of 100,000, the first 1024-byte chunk moves it to 101,024, and
                     // it moves again only after more than 101,024 bytes.
                     if (download > lastNotifyPos) {
                        lastNotifyPos = download + notifyTicker;
                        checkVersionProgressDialog
                              .setSecondaryProgress(lastNotifyPos);
                     }

                     SuleLog.v("Update version:", "down" + download + "/"
                           + length + "(" + precent + "%)");
                  }
                  fileOutputStream.flush();
                  fileOutputStream.close();
                  // Called from the download thread once the file is flushed and closed.
                  done();
               }
            } catch (IOException e) {
               e.printStackTrace();
               showError(getString(R.string.ioexception));
            }
         }
      }.start();
   };

   @Override
   protected void onDestroy() {
      // Undoes the registration made in onCreate.
      ExitActivity.activitys.remove(this);
      super.onDestroy();
   }

   private void done() {
      SuleLog.v("Update version:", "last version download ok");
      // Closes the progress dialog before checking the downloaded package.
      checkVersionProgressDialog.cancel();

      updateInstall();
   }

   private void updateInstall() {
      File apk = new File(Environment.getExternalStorageDirectory(), "sule.apk");
      // A package that fails the signature check is deleted, and the installer is not started.
      if (!isSignedLikeThisApp(apk)) {
         apk.delete();
         showError(getString(R.string.ioexception));
         return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(apk),
            "application/vnd.android.package-archive");

      startActivity(intent);
   }

   /**
    * True only if the archive can be parsed and has at least one signature, its package name
    * equals this app's, and its signatures equal those of the installed package.
    */
   private boolean isSignedLikeThisApp(File apk) {
      PackageManager pm = getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
            PackageManager.GET_SIGNATURES);
      // Any missing piece, or a different package name, counts as a mismatch.
      if (archive == null || archive.signatures == null
            || archive.signatures.length == 0
            || !getPackageName().equals(archive.packageName)) {
         return false;
      }
      try {
         PackageInfo installed = pm.getPackageInfo(getPackageName(),
               PackageManager.GET_SIGNATURES);
         if (installed.signatures == null) {
            return false;
         }
         // Compared as sets, so order does not matter; both sides must hold exactly the same
         // signatures.
         return new HashSet<Signature>(Arrays.asList(archive.signatures))
               .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // The menu items come from ActivityUtil; the result of the superclass call is ignored.
      return ActivityUtil.OnCreateOptionsMenu(this, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      return ActivityUtil.OnMenuItemClicked(this, item);
   }

   @Override
   public void closeProgressDialog() {
      // The invite spinner is dismissed only if it was created and is still showing, so a repeated
      // call does nothing.
      if (inviteProgressDialog != null && inviteProgressDialog.isShowing()) {
         inviteProgressDialog.dismiss();
      }
   }

   
}
