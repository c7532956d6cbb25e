/*
 * Displays a single conversation with one contact and serves as the display for a
 * PrivateChatPresenter. The presenter pushes the message list, new items and status changes in
 * through addMessageItems, addMessageItem and updateMessageItemStatus, and reads the typed text
 * back through getMessage. Setup runs in two stages: onCreate binds views, then onService binds
 * the presenter and calls onStartAfterReady, which resolves the contact's details and decides
 * whether the contact is a member. Sending passes a one-second throttle, then either a connection
 * check for members or an SMS warning for others. Photos from the camera or picker are stored
 * locally and sent as JSON-bodied messages.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.ChatAdapter;
import com.lanbetra.android.chat.adapter.FaceAdapter;
import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Message.Type;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.presenter.PrivateChatPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.FileUtils;
import com.lanbetra.android.chat.util.SmileyParser;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays one thread of conversation between user and user.
 */
public class ChatActivity extends SuleListActivity implements PrivateChatPresenter.Display, OnCreateContextMenuListener{

	/**
	 * Id passed to showDialog and matched in onCreateDialog; it shares the value 1 with UPDATE_UI
	 * without conflict, because dialog ids and handler message codes are separate namespaces.
	 */
	private static final int DIALOG_FACE_LIST = 1;
	/**
	 * 刷新UI
	 */
	private static final int UPDATE_UI = 1;
	
	public static final String MIME_TYPE_IMAGE = "image/*";

	/**
	 * Set by initParameters: true when no stored contact is found or the contact reports isNet().
	 * It selects the call mode, the send path and whether the add-image button is shown.
	 */
	private Boolean isSuleMember = false;

	private PrivateChatPresenter presenter;
	private ListView messageListView;
	private Button sendMessageButton;
	private EditText inputMessageText;
	private TextView currentChatFriendName;
	private TextView currentChatTelephone;
	private ImageView callButton;
	private ImageView addFaceButton;
	private ChatAdapter chatAdapter;
	private Dialog dialog = null;
	private String username;
	private String telephone;
	private String nickName;
	private String email;
	private ProgressDialog progressDialog;
	private PopupWindow popupWindow;
	/**
	 * Time in milliseconds of the last accepted send; it starts at 0, so the first send always
	 * passes the one-second throttle.
	 */
	private long sendMessageTime = 0;
	
	private TextView captureButton;
	private TextView pickImageButton;
	
	/**
	 * Request codes and menu item ids reuse layout resource ids only as distinct integers; no
	 * layout is inflated through them here.
	 */
	private static final int REQUESTCODE_IMAGE_CAPTURE = R.layout.activity_compose_bak;
	private static final int REQUESTCODE_IMAGE_GET_CONTENT = R.layout.activity_contacts;
	/**
	 * Target file handed to the camera in capturePhoto; it is read and then cleared when the
	 * capture result arrives.
	 */
	private File photoStoreFile;
	private static final int MENU_ADD_IMAGE = R.layout.activity_contacts2;
	private static final int MENU_CAPITURE_IMAGE = R.layout.activity_conversations;
	
	//message context menu
	private static final int COPY_CHAT_CONTENT = R.layout.activity_chat;
	/**
	 * Copy, forward and delete ids are compared against MENU_ADD_IMAGE in onContextItemSelected,
	 * so that split holds only while all three are numerically below it and both image ids are
	 * not.
	 */
	private static final int TRANSFORM_CHAT_CONTENT = R.layout.activity_compose;
	private static final int DELETE_CHAT_CONTENT = R.layout.activity_choose_contacts;
	//-end
	
	private OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener(){

		// Builds a menu only for the choose_image view; it is attached to bottom_bar_add_image in
		// onStartAfterReady, and the choose_image click opens it through openContextMenu.
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			switch(v.getId()){
			case R.id.choose_image:
				menu.setHeaderTitle(R.string.add_picture);
				menu.add(0, MENU_CAPITURE_IMAGE, 0, R.string.capture_image);
				menu.add(0, MENU_ADD_IMAGE, 0, R.string.add_local_pic);
				break;
			}
		}
	};
	
	private OnClickListener onButtonClickListener = new OnClickListener() {
		public void onClick(View view) {
			switch(view.getId()) {
			// After sending, focus moves to the message list so the edit box no longer holds it,
			// and then the keyboard is handled.
			case R.id.button_send_message:
				onSendButtonClicked();
				messageListView.setFocusableInTouchMode(true);
				messageListView.setFocusable(true);
				messageListView.requestFocus();
				hideSoftKeyboard();
				break;
			case R.id.chat_add_face:
				showDialog(DIALOG_FACE_LIST);
				break;
			case R.id.call:
				onCallButtonClicked();
				break;
			// The popup is dismissed before the camera or picker starts, so it is not left open
			// when the user returns.
			case R.id.capture_txt:
				if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
				capturePhoto();
				break;
			case R.id.local_txt:
				if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
				chooseImage();
				break;
			case R.id.choose_image:
				openContextMenu(findViewById(R.id.choose_image));
				break;
			}
		}
	};
	
	private OnItemClickListener onFaceItemClickListener = new OnItemClickListener(){

		/**
		 * 点击item，将emoji表情插入编辑框对应位置
		 * @param parent
		 * @param v
		 * @param position
		 * @param id
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Worked example: with "hello" and the cursor at 2, the text is split into "he" and
			// "llo", the face string is put between them, and the whole text is run through
			// SmileyParser again. At the end of the text the after-part stays empty.
			FaceAdapter faceAdapter = (FaceAdapter)parent.getAdapter();  
            String strInputText = inputMessageText.getText().toString();  
            int cursorIndex = inputMessageText.getSelectionStart();  
            String strBeforeCursor = strInputText.substring(0, cursorIndex);  
            String strAfterCursor = "";  
            if (cursorIndex < strInputText.length()) {  
            	strAfterCursor = strInputText.substring(cursorIndex);  
            }  
            inputMessageText.setText(SmileyParser.getInstance(getApplicationContext()).formatMessage(strBeforeCursor + faceAdapter.getItem(position) + strAfterCursor));
            // The dialog field is the one built in onCreateDialog, so this closes the face picker
            // after one choice.
            dialog.dismiss();
            //将光标移动到文本末尾
            Editable editable = inputMessageText.getText();  
            // Setting the text resets the selection, so the cursor is placed explicitly at the end
            // of the rebuilt text.
            Selection.setSelection(editable, editable.length());
            inputMessageText.findFocus();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);

		// initialise
		List<Integer> ids = new ArrayList<Integer>();
		// These ids go to the base class's prepareBottomButtons; the bottom_bar_add_image field
		// used later is presumably set up there.
		ids.add(R.id.choose_image);
		ids.add(R.id.bottom_bar_recent_contact);
		ids.add(R.id.bottom_bar_mycontacts);
		ids.add(R.id.bottom_bar_back);
		prepareBottomButtons(ids);
		
		this.messageListView = (ListView) findViewById(android.R.id.list);
		this.sendMessageButton = (Button) findViewById(R.id.button_send_message);
		this.inputMessageText = (EditText) findViewById(R.id.txt_new_message);
		this.currentChatFriendName = (TextView) findViewById(R.id.label_chat_title);
		this.currentChatTelephone = (TextView) findViewById(R.id.label_chat_message_date);
		this.callButton = (ImageView) findViewById(R.id.call);
		this.addFaceButton = (ImageView)findViewById(R.id.chat_add_face);

		// The listener is inherited; clearFocus right after keeps the edit box from starting
		// focused.
		inputMessageText.setOnFocusChangeListener(textview_focus_change);
		// 清空编辑栏的焦点状态
		inputMessageText.clearFocus();
		
		MobclickAgent.onError(this);//错误报告采集
		// Registered in the shared ExitActivity list and removed again in onDestroy.
		ExitActivity.activitys.add(this);
	}
	
	@Override
	protected void onService() {
		super.onService();

		//init views' actions
		this.sendMessageButton.setOnClickListener(this.onButtonClickListener);
		this.callButton.setOnClickListener(this.onButtonClickListener);
		this.addFaceButton.setOnClickListener(this.onButtonClickListener);
		
		// The activity itself builds the message list's context menu, unlike the image button,
		// which uses contextMenuListener.
		this.messageListView.setOnCreateContextMenuListener(this);
		
		//init presenter
		this.presenter = this.factory.getPrivateChatPresenter();
		// bindDisplay must come before onStartAfterReady, because that calls
		// presenter.initDisplay, which works through this display.
		this.presenter.bindDisplay(this);
		SuleLog.i("ChatAct1ivity.createPresenter("+this.presenter.hashCode()+")", "add item ["+hashCode()+"]");
		this.onStartAfterReady();
	}

	/**
	 * show popupwindow.
	 */
	private void showPopupWindow() {
        // The popup and its two buttons are built once and then reused. A background drawable is
        // set along with outside touch so that touches outside the window dismiss it.
        if (popupWindow == null) {
        	View popupWindowView = LayoutInflater.from(this).inflate(R.layout.attachment_popup_window, null);
            popupWindow = new PopupWindow(popupWindowView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            
            captureButton = (TextView) popupWindowView.findViewById(R.id.capture_txt);
            pickImageButton = (TextView) popupWindowView.findViewById(R.id.local_txt);
            
            captureButton.setOnClickListener(onButtonClickListener);
            pickImageButton.setOnClickListener(onButtonClickListener);
        }
        // A popup that is already showing is dismissed first, so the later showAsDropDown always
        // starts from a hidden window.
        if (popupWindow.isShowing()) {
        	popupWindow.dismiss();
        }
        popupWindow.showAsDropDown(findViewById(R.id.image_content));
    }
	
	@Override
	protected void onStartAfterReady() {

		// initParameters must run first: it sets isSuleMember, which the branch below reads.
		this.initParameters();
		this.presenter.initDisplay();
		if(isSuleMember){
			if(this.bottom_bar_add_image != null){
				this.bottom_bar_add_image.setVisibility(View.VISIBLE);
				this.bottom_bar_add_image.setOnClickListener(onButtonClickListener);
				this.bottom_bar_add_image.setOnCreateContextMenuListener(contextMenuListener);
			}
			
		}else{
			this.bottom_bar_add_image.setVisibility(View.GONE);
		}
	}

	private void initParameters(){
		// Intent extras fill only fields that are still null or blank, so values already given
		// through setUsername, setNickName or setEmail win.
		if(this.username==null || this.username.trim().length()==0){
			this.username = this.getIntent().getStringExtra("username");
		}
		
		if(this.telephone == null || this.telephone.trim().length()==0){
			this.telephone = getIntent().getStringExtra("phone");
		}
		
		if(this.nickName == null || this.nickName.trim().length()==0){
			this.nickName = this.getIntent().getStringExtra("nickname");
		}
		
		if(this.email == null || this.email.trim().length()==0){
			this.email = this.getIntent().getStringExtra("email");
		}
		
		//改消息的状态
		this.localDataAccess.updateMessageStatus(this.session.getUsername(), this.username, Status.R);
		
		SuleLog.println("ChatActivity.onStartAfterReady " + this.username +"  "+nickName);
		
		Contact contact = this.localDataAccess.findFriend(this.session.getUsername(), this.username);
		// The phone is replaced whatever it held before: the contact's phone when a contact
		// exists, otherwise the empty string. The intent's phone extra and setPhone therefore have
		// no lasting effect here.
		this.telephone = (contact == null)? "":contact.getPhone();
		
		if(contact != null){
			// Stored nickname and email override the intent values only when they are non-empty.
			if (contact.getNickName()!=null && contact.getNickName().length()>0) {
				this.nickName = contact.getNickName();
			}
			if (contact.getPhone()!=null && contact.getPhone().length()>0) {
				this.telephone = contact.getPhone();
			}
			if (contact.getEmail()!=null && contact.getEmail().length()>0) {
				this.email = contact.getEmail();
			}
		}
		
		SuleLog.v("set telephone:", (this.telephone==null)?"no phone":this.telephone);
		
		this.currentChatFriendName.setText(this.nickName);
		
		// A missing contact counts as a member. Members get the free-call icon, shown only where
		// voice is supported; others get the phone icon, and their number is shown under the
		// title.
		this.isSuleMember = (contact==null)||contact.isNet();
		if(this.isSuleMember){
			callButton.setImageResource(R.drawable.call_phone_free);
			if (AndroidUtil.isSupportVoice()) {
				callButton.setVisibility(View.VISIBLE);
			} else {
				callButton.setVisibility(View.GONE);
			}
		}else{
			callButton.setImageResource(R.drawable.call_phone);
			this.currentChatTelephone.setText(this.telephone);
			callButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * call the action of system camera to shot the picture
	 */
	private void capturePhoto(){
		if(!FileUtils.isSDCardAvailible()){
			Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name is the current millisecond time plus .jpg, so each capture gets a new
			// file. EXTRA_OUTPUT makes the camera write the full image to that file.
			photoStoreFile = new File(FileUtils.getImageStorePath()+File.separator+System.currentTimeMillis()+".jpg");
			Uri captureUri = Uri.fromFile(photoStoreFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			
			// The result arrives in onActivityResult under REQUESTCODE_IMAGE_CAPTURE, where
			// photoStoreFile is sent.
			startActivityForResult(intent, ChatActivity.REQUESTCODE_IMAGE_CAPTURE);
		}
	}
	
	/**
	 * choose path to load picture
	 */
	private void chooseImage(){
		if(!FileUtils.isSDCardAvailible()){
			Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(ChatActivity.MIME_TYPE_IMAGE);
			startActivityForResult(intent, ChatActivity.REQUESTCODE_IMAGE_GET_CONTENT);
		}
	}

	private void onCallButtonClicked(){

			// Members get an in-app call only when the VoIP layer reports a call is possible; the
			// status is set to BUSY before CallUserActivity starts. Non-members are dialled by
			// phone number, or alerted when there is none.
			if(isSuleMember){
				if(this.factory.getVoipRemoteAccess().isCallAvailable()){
					this.factory.getVoipRemoteAccess().setCurrentStatus(CallStatusChangeEvent1.BUSY);
					Intent intent = new Intent();
					intent.putExtra("username", this.username);
					intent.putExtra("nickname", this.nickName);
					intent.setClass(this, CallUserActivity.class);
					startActivity(intent);
				}

			}else{
				if (this.telephone.length() > 0) {
					AndroidUtil.call(this, telephone);
				} else {
					ActivityUtil.alert(this.getApplicationContext(), getString(R.string.no_phone), null);
				}
			}

	}

	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) 
				this.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		// When an EditText still has focus the keyboard is shown for it; otherwise it is hidden
		// for the focused view's window.
		if(view instanceof EditText){
			inputManager.showSoftInput(view, 0);
		}else{
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void onSendButtonClicked() {
		// getMessage trims the text, so whitespace-only input sends nothing.
		if (this.getMessage().length() > 0) {
			
			long timeNow = System.currentTimeMillis();
			// Worked example: last send at 10000 ms and a click at 10600 ms give 600 < 1000, so an
			// error is shown and sendMessageTime stays 10000. A click at 11000 ms is accepted.
			if((timeNow-this.sendMessageTime)<1000){
				this.showError(this.getString(R.string.send_message_frequency_error));
			}else{
				this.sendMessageTime = System.currentTimeMillis();
				if (isSuleMember) {
					checkAccountIsLogined();
				} else {
					// For non-members the SMS manager decides whether a warning dialog is needed;
					// if it is, sending resumes only from onActivityResult after the user
					// confirms.
					if (this.factory.getSendSmsMessageManager().isAlertDialog(this.telephone)) {
						this.showWarnSendMessageBySmsDialog();
					} else {
						presenter.onSendButtonClicked();
					}
				}
			}
		}
	}

	/**
	 * 检测服务器是否有效
	 * 如果有效则直接验证账号是否在线，如不在线则重新登录
	 * 登录成功时调用sendMessageUsingJabberServer() 发送消息
	 *
	 */
	private synchronized void checkAccountIsLogined(){
		
		// The connection state is read on the calling thread before the task starts; both
		// doInBackground and onPreExecute use that snapshot.
		final boolean isConnectedAndAuthed = this.factory.getRemoteAccess().isConnectedAndAuthed();
		new AsyncTask<Void, Void, TaskResult<Void>>(){

			@Override
			protected void onPreExecute() {
				// The spinner is shown only when a reconnect is needed; onPostExecute closes it in
				// every case.
				if(!isConnectedAndAuthed){
					ChatActivity.this.showProgressDialog();
				}
			}

			@Override
			protected TaskResult<Void> doInBackground(
					Void... params) {
				TaskResult<Void> result;
				if(!isConnectedAndAuthed){
					try {
						// With no network an error result is returned without trying to log in. A
						// SuleConnectionException from the login attempt becomes an error result
						// holding its message.
						if(!ChatActivity.this.factory.getRemoteAccess().getNetworkIsAvaliable()){
							result = new TaskResult<Void>(ChatActivity.this.getString(R.string.cannot_connection_server));
						}else{
							ChatActivity.this.factory.getRemoteAccess().checkAccountIsLogined(false, true, true);
							result = new TaskResult<Void>(true);
						}
					} catch (SuleConnectionException e) {
						result = new TaskResult<Void>(e.getMessage());
					}
				}else{
					result = new TaskResult<Void>(true);
				}
				return result;
			}

			@Override
			protected void onPostExecute(TaskResult<Void> result) {
				ChatActivity.this.closeProgressDialog();
				// Success sends through the presenter; failure shows an alert with the error and a
				// button that opens wireless settings.
				if(result.isSuccess()){
					ChatActivity.this.sendMessageUsingJabberServer();
				}else{
					new AlertDialog.Builder(ChatActivity.this).setTitle(ChatActivity.this.getString(R.string.sule_alert))
					.setMessage(result.getErrMsg())
					.setPositiveButton(ChatActivity.this.getString(R.string.cancel), null)
					.setNegativeButton(R.string.activity_setting, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Request code 0 matches none of the branches in onActivityResult, so
							// returning from settings does not send by itself.
							ChatActivity.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
						}})
					.create().show();
				}
	
			}

		}.execute();
	}
	
	/**
	 * 发送文字消息
	 */
	private void sendMessageUsingJabberServer(){
		presenter.onSendButtonClicked();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// 获取listview当前选中项
		AdapterContextMenuInfo itemInfo = null;
		try {
			// Menus raised without an AdapterContextMenuInfo, that is not from a list row, get no
			// items.
			itemInfo = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		int index = itemInfo.position;
		
		com.lanbetra.android.chat.model.Message message = this.chatAdapter.getChatContent(index);
		
		if(message != null){
			menu.setHeaderTitle(" ");
			// Copy and forward are left out for messages of type F, whose body is the JSON that
			// sendPhoto builds; delete is always offered.
			if(!Type.F.equals(message.getType())){
				menu.add(0, COPY_CHAT_CONTENT, 0, R.string.copy_chat_content);
				menu.add(0, TRANSFORM_CHAT_CONTENT, 0, R.string.transform);
			}
			menu.add(0, DELETE_CHAT_CONTENT, 0, R.string.delete_chat_conent);
		}
	}   
	
	/**
	 * forward the message text through the compose screen
	 */
	private void transformMessage(com.lanbetra.android.chat.model.Message msg){
		Intent intent = new Intent();
		intent.setClass(this, ComposeActivity.class);
		// Only the message body is passed on; ComposeActivity reads it from the "message" extra.
		intent.putExtra("message", msg.getMessage());
		this.startActivity(intent);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// message menu ids lie below the image menu ids
		if(itemId<MENU_ADD_IMAGE){
			AdapterContextMenuInfo itemInfo = null;
			try {
				itemInfo = (AdapterContextMenuInfo) item
						.getMenuInfo();
			} catch (ClassCastException e) {
				SuleLog.e("ChatActivity.onContextItemSelected", e.getMessage());
				return false;
			}
			int index = itemInfo.position;
			// The row position from the menu info indexes the adapter directly.
			final com.lanbetra.android.chat.model.Message chatContent = this.chatAdapter.getChatContent(index);
			switch(itemId) {
			case COPY_CHAT_CONTENT:
				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(chatContent.getMessage());
				break;
			case TRANSFORM_CHAT_CONTENT:
				transformMessage(chatContent);
				break;
			case DELETE_CHAT_CONTENT:
				// The adapter row is removed only when the presenter reports the stored message
				// deleted. An empty conversation drops the recent-contact entry; otherwise the
				// entry is set to the new last message. Example: with 3 messages, deleting one
				// leaves 2, and the entry gets the message at index 1.
				if(this.presenter.deleteMessage(chatContent.getId())){
					this.chatAdapter.removeChatContent(index);
					this.chatAdapter.notifyDataSetChanged();
					if(chatAdapter.getCount() == 0){
						this.localDataAccess.removeRecentContact(this.session.getUsername(), this.getUsername());
					}else{
						this.localDataAccess.updateRecentContact(this.session.getUsername(), this.getUsername(), this.chatAdapter.getChatContent(this.chatAdapter.getCount()-1));
					}
				}
				break;
			default:
				break;
			}	
		}
		else {
			switch (item.getItemId()) {
				case MENU_CAPITURE_IMAGE:
					capturePhoto();
					break;
				case MENU_ADD_IMAGE:
					chooseImage();
					break;
				default:
					break;
			}
		}
		// Both branches then fall through to the superclass, whose result is returned.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void addMessageItem(final com.lanbetra.android.chat.model.Message message) {
		// Presenter callbacks may arrive off the main thread, so adapter changes run on the UI
		// thread. The refresh is posted through messageHandler and happens in a later loop pass.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				SuleLog.i("ChatActivity.addMessageItem", "add item ["+message.getMessage()+"]");
				
				ChatActivity.this.chatAdapter.addListItem(message);
				Message msg = new Message();
				msg.what = UPDATE_UI;
				ChatActivity.this.messageHandler.sendMessage(msg);
			}
		});
	}
	
	@Override
	public void updateMessageStatus(long messageId, Status statusIng) {
		SuleLog.i("ChatActivity", "updateMessageStatus messageId["+messageId+"] status["+statusIng+"]");
	}
			
	/**
	 * chatAdapter is assigned only here, so addMessageItem, updateMessageItemStatus, the context
	 * menu and list clicks rely on this having run first. Each call replaces the adapter and its
	 * list.
	 */
	@Override
	public void addMessageItems(final List<com.lanbetra.android.chat.model.Message> messages) {
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ChatActivity.this.chatAdapter = new ChatAdapter(ChatActivity.this, messages, factory);
				ChatActivity.this.messageListView.setAdapter(ChatActivity.this.chatAdapter);
			}
		});	
	}

	@Override
	public void clearMessageInput() {
		this.inputMessageText.setText("");
		// The same cancel-and-dismiss step appears in showError and closeProgressDialog, so the
		// spinner from showProgressDialog closes on success and on failure alike.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	@Override
	public String getMessage() {
		return this.inputMessageText.getText().toString().trim();
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	public void showError(final String errMsg) {
		this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Runs on the UI thread so it can be called from background code; any spinner is
				// closed before the toast appears.
				if(ChatActivity.this.progressDialog != null && ChatActivity.this.progressDialog.isShowing()){
					ChatActivity.this.progressDialog.cancel();
					ChatActivity.this.progressDialog.dismiss();
				}
				Toast.makeText(ChatActivity.this, errMsg, Toast.LENGTH_LONG).show();
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SuleLog.i("ChatAct1ivity.createPresenter", "add item");
		// Set true in onResume and false in onPause, so isActivity() reports whether the screen is
		// in the foreground.
		this.isActivity = true;
		MobclickAgent.onResume(this);
	}
 
	@Override
	public void onPause() {
		super.onPause();
		this.isActivity = false;
		MobclickAgent.onPause(this);
	}

	@Override
	public String getUsername() {
		return username;
	}
	
	public String getNickName(){
		return nickName;
	}

	@Override
	public void setUsername(String username) {
		SuleLog.println("ChatActivity.setUsername "+username);
		this.username = username;
	}

	@Override
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	@Override
	public void setPhone(String phone) {
		this.telephone = phone;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public boolean isSuleMember() {
		return isSuleMember;
	}
	
	@Override
	public void closeProgressDialog(){
		if(this.progressDialog!=null && this.progressDialog.isShowing()){
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	/**
	 * 判断当前的Activity是否处于前台运行状态
	 **/
	private boolean isActivity = false;

	/**
	 * Read through the Display interface, which lets callers check whether this screen is
	 * currently in front.
	 */
	@Override
	public boolean isActivity() {
		return isActivity;
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/* 返回键回到会话列表 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		// Back is always consumed, returning true: onBackButtonDown goes to the conversation list
		// and finishes this activity. Other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			onBackButtonDown();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// Only type F rows react. Their JSON "local" value is a file name joined to the image
			// store path, the reverse of what sendPhoto stores. A missing file shows a toast; a
			// JSON error is caught and logged.
			com.lanbetra.android.chat.model.Message message = ChatActivity.this.chatAdapter.getChatContent(position);
			if(message!=null && Type.F.equals(message.getType())){
				String msg = message.getMessage();
				JSONObject obj = new JSONObject(msg);
				String imgurl = obj.getString("local");
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);      
				
				File file = new File(FileUtils.getImageStorePath()+File.separator+imgurl);
				if(!file.exists()){
					Toast.makeText(ChatActivity.this, R.string.fail_to_open_file,Toast.LENGTH_SHORT).show();
					return ;
				}
				intent.setDataAndType(Uri.fromFile(file),"image/*");
				startActivity(intent);
			}
		} catch (Exception e) {
        	SuleLog.e("ChatActivity.onListItemClick", e.getMessage());
        }
	}

	@Override
	public void updateMessageItemStatus(long createTime, Status status) {
		// Unlike addMessageItem, the adapter is updated on the caller's thread; only the notify
		// step is posted through the handler.
		this.chatAdapter.updateItemStatus(createTime, status);
		Message msg = new Message();
		msg.what = UPDATE_UI;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void showProgressDialog() {
		// A new non-cancelable dialog is created on each call and replaces the field, so the close
		// methods act only on the latest one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.connection_server_ing));
		progressDialog.show();
	}

	@Override
	public String getTelephone() {
		// Never returns null; a missing phone is reported as the empty string.
		return this.telephone==null?"":this.telephone;
	}
	
	/**
	 * 刷新UI
	 * UI只能在主线程中刷新
	 */
   private Handler messageHandler = new Handler() {
    // The handler is created with the activity, on the main thread, so updateUI runs there;
    // runOnUiThread inside it then executes at once.
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case UPDATE_UI: {
                updateUI();
                break;
            }
        }
    }
};
	   
	/** 刷新UI */
	private void updateUI() {
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				/*
				 * 刷新适配器， 使其从新读取messageList这个ArrayList里面的数据
				 */
				chatAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FACE_LIST:
			// A new dialog is built when first requested and also stored in the field, so
			// onFaceItemClickListener can dismiss it. Unknown ids return whatever the field
			// currently holds.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.smiley_dialog);
			dialog.setTitle(getString(R.string.choose_simely));
			FaceAdapter faceAdapter = new FaceAdapter(dialog.getContext());
			GridView grid_view = (GridView)dialog.findViewById(R.id.smiley_gridview);
			grid_view.setAdapter(faceAdapter);
			grid_view.setOnItemClickListener(onFaceItemClickListener);
			return dialog;
		default:
			return dialog;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return ActivityUtil.OnCreateOptionsMenu(this, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.OnMenuItemClicked(this, item);
	}
	
	@Override
	public boolean showWarnSendMessageBySmsDialog() {
		// The dialog is an activity started with the nickname and phone. Its confirmation returns
		// with request code R.layout.activity_chat, and this method always returns false.
		Intent intent = new Intent();
		intent.putExtra("nickname", this.getNickName());
		intent.putExtra("phone", this.getTelephone());
		intent.setClass(this, WarnSendMessageBySmsDialog.class);
		this.startActivityForResult(intent, R.layout.activity_chat);
		return false;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; cancelled captures or picks are ignored without a
		// message.
		if(Activity.RESULT_OK==resultCode){
			if(requestCode==R.layout.activity_chat){//短信确认
				this.presenter.onSendButtonClicked();
			}else if(requestCode == REQUESTCODE_IMAGE_CAPTURE){//照相获取照片
				// photoStoreFile is cleared after use so a later result cannot send the same file
				// again.
				if(photoStoreFile != null){
					this.sendPhoto(photoStoreFile);
				}
				photoStoreFile = null;
			}else if(requestCode == REQUESTCODE_IMAGE_GET_CONTENT){//从SD卡中拿去照片
				InputStream inputStream = null;
				try{
					ContentResolver cr = this.getContentResolver();
					Uri originalUri = data.getData();
					inputStream = cr.openInputStream(originalUri);  
					// The stream is decoded into a bitmap before any path lookup; a null bitmap is
					// turned into an exception so the shared catch shows the image-format toast.
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);  
					inputStream.close();
					if(bitmap == null){
						throw new Exception("image format error!");
					}					
					
					String realPath = null;
					// The file system path is looked up in the media store; when that gives
					// nothing, or the provider has no path column, the path part of the URI is
					// used instead.
					Cursor cursor = cr.query(originalUri,null,null,null,null);
					if(cursor!=null){
						cursor.moveToFirst();
						int actual_image_column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if(actual_image_column >= 0){
							realPath = cursor.getString(actual_image_column);
						}
						cursor.close();
					}
					
					if(TextUtils.isEmpty(realPath)){
						realPath = originalUri.getPath();
					}
					
					// The source path only supplies the suffix. The stored file is named with the
					// current milliseconds plus FileUtils.getImageSuffix of the source, and the
					// decoded bitmap is written into the image store under that name.
					File localFile = new File(realPath);
					String fileName = Long.toString(System.currentTimeMillis())+FileUtils.getImageSuffix(localFile);
					
					realPath = FileUtils.getImageStorePath();
					File file = FileUtils.storeDrawableToFile(bitmap, realPath+File.separator+fileName);
					if(file!=null){
						this.sendPhoto(file);
					}
				}catch(Exception ex){
					SuleLog.e("ChatActivity.ChooseImage.error", ex.getMessage());
					Toast.makeText(this, R.string.image_format_error,Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	private void sendPhoto(File file){
		try{
			String filepath = file.getAbsolutePath();
			// Keeps only the part after the last separator; for example "/store/123.jpg" gives
			// "123.jpg". onListItemClick rejoins it with the image store path.
			String path  = filepath.substring(filepath.lastIndexOf(File.separator)+1);
			com.lanbetra.android.chat.model.Message message=new com.lanbetra.android.chat.model.Message();
			message.setReceiver(this.getUsername());
			message.setReceiverNickName(this.getNickName());
			message.setTelephone(this.getTelephone());
			JSONObject jsonObject = new JSONObject();
			// "remote" starts empty; the presenter's sendImageMessage receives both the message
			// and the file for the actual upload.
			jsonObject.put("local", path);
			jsonObject.put("remote", "");
			message.setMessage(jsonObject.toString());
			message.setType(Type.F);
			message.setStatus(Status.I);
			
			this.presenter.sendImageMessage(message, file);
			// triggerBottomButtonVisibility is inherited; it is called after the send is handed to
			// the presenter.
			triggerBottomButtonVisibility();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
	}

	@Override
	protected void onBackButtonDown() {
		// The conversation list opens first and then this activity finishes, so back never returns
		// here.
		super.toConversationListActivity();
		ChatActivity.this.finish();
	}
}
