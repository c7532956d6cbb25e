/*
 * Shows one contact's profile, built from intent extras (username, nickname, email, phone, a "net"
 * flag and "fromWhere"), and offers either opening a conversation or adding the contact. onCreate
 * only finds the views; onService binds the click listener and the SearchResultPresenter, then
 * calls onResumeAfterReady, which fills the views and decides from local data whether the contact
 * is already a friend. That friend flag is shared state: it picks the action-box label, the click
 * behaviour, the call button and mergeLocalData's merge-or-store branch. The progress dialog field
 * is created only inside the click handler, so showProgressDialog and closeProgressDialog assume a
 * click has happened first.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.presenter.PrivateChatPresenter;
import com.lanbetra.android.chat.presenter.SearchResultPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.SuleLog;

public class ProfileActivity extends SuleActivity implements SearchResultPresenter.Display {
    /**
     * Value of the "fromWhere" extra meaning the profile came from a remote search; only then does
     * opening a conversation also merge the contact locally and add it to the contact list, with
     * the progress dialog shown meanwhile.
     */
    public static final String REMOTE_SEARCH = "REMOTE_SEARCH";
    /**
     * Set in onResumeAfterReady from local data, keyed by the session username and the contact's
     * phone (not its username).
     */
    private boolean isFriend;
    private TextView profileNameTextView;
    private TextView profileUsernameTextView;
    private TextView addContactLargeText;
    private TextView addContactSmallText;
    private LinearLayout addContactLayout;
    private ImageView callButton;
    String username = "";

    String nickName;
    String email;
    String phone;
    /**
     * True only when the contact is a friend and the intent carried "net"=true; it stays false for
     * non-friends because only the friend branch sets it, and it makes the call button start an
     * in-app call instead of dialing.
     */
    private boolean isSuleMember = false;// 是否是会员
    private String fromWhere = "";
    private ProgressDialog progressDialog;
    private SearchResultPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_profile);
        prepareBottomButtons();
        Intent intent = this.getIntent();
        // May be null; the REMOTE_SEARCH.equals(fromWhere) test in the click handler still works
        // then and takes the non-remote path.
        fromWhere = intent.getStringExtra("fromWhere");

        profileNameTextView = (TextView) this.findViewById(R.id.profile_name);
        profileUsernameTextView = (TextView) this.findViewById(R.id.profile_username);
        addContactLargeText = (TextView) this.findViewById(R.id.action_text_large);
        addContactSmallText = (TextView) this.findViewById(R.id.action_text_small);
        addContactLayout = (LinearLayout) this.findViewById(R.id.profile_action_box);
        callButton = (ImageView) this.findViewById(R.id.call);
        MobclickAgent.onError(this);
        // Joins the shared ExitActivity list; onStop and onDestroy both remove it again.
        ExitActivity.activitys.add(this);
    }

    @Override
    protected void onService() {
        super.onService();
        addContactLayout.setOnClickListener(clickListener);
        callButton.setOnClickListener(clickListener);
        // The presenter is obtained here rather than in onCreate, and the listeners are attached
        // here too, so the non-friend click path never sees a null presenter.
        presenter = factory.getSearchResultPresenter();
        presenter.bindDisplay(this);
        // Called directly so the profile is filled as soon as the presenter is bound; the fields
        // it sets are what the click handler and mergeLocalData read.
        this.onResumeAfterReady();
    }

    @Override
    protected void onResumeAfterReady() {
        super.onResumeAfterReady();
        Intent intent = getIntent();
        // Extras are re-read on every call, so the fields always reflect the current intent.
        username = intent.getStringExtra("username");
        nickName = intent.getStringExtra("nickname");
        email = intent.getStringExtra("email");
        phone = intent.getStringExtra("phone");
        profileNameTextView.setText(nickName);
        profileUsernameTextView.setText(username);

        isFriend = localDataAccess.isFriend(session.getUsername(), phone);
        if (isFriend) { // 已是好友
            addContactLargeText.setText(this.getString(R.string.activity_new_conversation));
            addContactSmallText.setText(String.format(getString(R.string.send_mesg_to_somebody), nickName));
            isSuleMember = intent.getBooleanExtra("net", false);
            if (isSuleMember) {// 会员好友
                callButton.setBackgroundResource(R.drawable.call_phone_free);
                // Member friends get the free-call icon, but the button is hidden when the device
                // lacks voice support.
                if (AndroidUtil.isSupportVoice()) {
                    callButton.setVisibility(View.VISIBLE);
                } else {
                    callButton.setVisibility(View.GONE);// 不支持语音时隐藏
                }
            } else {// 手机好友
                // Phone-only friends keep whatever visibility the layout gave the button;
                // onCallButtonClicked will dial their number.
                callButton.setBackgroundResource(R.drawable.call_phone);
            }
        } else { // 加为好友
            addContactSmallText.setText(getString(R.string.add_contact_to_chat, nickName));
            addContactLargeText.setText(getString(R.string.add_contact));
            // Hiding the button for non-friends means onCallButtonClicked is only reachable for
            // friends.
            callButton.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profile_action_box:// 加为好友
                    // Built on every click; the friend path shows it only for remote searches,
                    // while the presenter path may show it through this Display.
                    progressDialog = new ProgressDialog(ProfileActivity.this);
                    progressDialog.setMessage(getString(R.string.handling));
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    // Snapshot of the displayed contact, handed either to the background task or
                    // to the presenter.
                    final Contact contact = new Contact();
                    contact.setUsername(username);
                    contact.setNickName(nickName);
                    contact.setPhone(phone);
                    contact.setEmail(email);
                    if (isFriend) {
                        // Computed once outside the task so all three task methods agree on
                        // whether to show the dialog, merge and add.
                        final boolean isRemoteSearch = REMOTE_SEARCH.equals(fromWhere);
                        new AsyncTask<Void, Void, TaskResult<Void>>() {

                            @Override
                            protected void onPreExecute() {
                                if (isRemoteSearch) {
                                    showProgressDialog();
                                }
                            };

                            @Override
                            protected TaskResult<Void> doInBackground(Void... params) {
                                if (isRemoteSearch) {
                                    // isFriend is true on this path, so mergeLocalData takes its
                                    // merge branch, not the store branch.
                                    mergeLocalData();
                                }
                                // The private-chat presenter gets the new username and nickname
                                // only if a display is already bound to it; ChatActivity still
                                // receives both through extras below.
                                PrivateChatPresenter presenter = factory.getPrivateChatPresenter();
                                if (presenter.getDisplay() != null) {
                                    presenter.setUsername(username);
                                    presenter.setNickName(nickName);
                                }
                                if (isRemoteSearch) {// 搜索到了好友，加为好友
                                    factory.getContactListPresenter().addNewContact(contact);
                                }
                                // The result is unused; onPostExecute ignores it.
                                return null;
                            }

                            @Override
                            protected void onPostExecute(
                                    com.lanbetra.android.chat.model.TaskResult<Void> result) {
                                if (isRemoteSearch) {
                                    closeProgressDialog();
                                }
                                // Runs on the UI thread after the background work, so the
                                // conversation opens only once any merge and add have finished.
                                Intent intent = new Intent();
                                intent.putExtra("username", username);
                                intent.putExtra("nickname", nickName);
                                intent.setClass(ProfileActivity.this, ChatActivity.class);
                                startActivity(intent);
                            };
                        }.execute();
                    } else {
                        // Non-friends are handed to the presenter, which can drive this Display's
                        // dialog and mergeLocalData.
                        presenter.onAddContactClicked(contact);
                    }
                    break;
                case R.id.call:
                    onCallButtonClicked();
                    break;
                default:
                    break;
            }
        }
    };

    private void onCallButtonClicked() {
        if (isSuleMember) {// 会员好友
            // If VoIP access reports no call available, nothing happens and no message is shown.
            if (factory.getVoipRemoteAccess().isCallAvailable()) {
                // 角色 主叫
                factory.getVoipRemoteAccess().setCurrentStatus(CallStatusChangeEvent1.BUSY);
                Intent intent = new Intent();
                intent.putExtra("username", username);
                intent.putExtra("nickname", nickName);
                intent.setClass(ProfileActivity.this, CallUserActivity.class);
                startActivity(intent);
            }
        } else {
            // An empty phone extra shows the no-phone alert instead of dialing.
            if (phone.length() > 0)
                AndroidUtil.call(this, phone);
            else {
                ActivityUtil.alert(getApplicationContext(),
                        getString(R.string.no_phone), null);
            }
        }
    }

    @Override
    public void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgressDialog() {
        progressDialog.show();
    }

    @Override
    public void showError(String errMsg) {

    }

    @Override
    public void mergeLocalData() {
        Contact contact = new Contact();
        contact.setUserId(session.getUsername());
        contact.setUsername(username);
        contact.setNickName(nickName);
        contact.setEmail(email);
        contact.setPhone(phone);
        contact.setNet(true);
        SuleLog.v("mergeLocalData", contact.toString());
        if (isFriend) {
            SuleLog.v("mergeLocalData", "----------merge");
            localDataAccess.mergeFriendData(session.getUsername(), contact);
        } else {
            SuleLog.v("mergeLocalData", "----------new");
            localDataAccess.storeFriend(factory, contact, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public Activity asActivity() {
        return this;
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
    protected void onBackButtonDown() {
        // Back always leads to the contact list and finishes this screen instead of returning to
        // the previous activity.
        super.toContactListActivity();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackButtonDown();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Returning true for Back stops the system from also handling the key.
        return true;
    }

    @Override
    protected void onStop() {
        // Finishing in onStop means leaving the screen for any reason closes the profile; the list
        // removal here repeats the one in onDestroy.
        super.onStop();
        ExitActivity.activitys.remove(this);
        this.finish();
    }
}
