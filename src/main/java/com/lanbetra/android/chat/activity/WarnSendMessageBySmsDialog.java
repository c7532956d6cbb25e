/*
 * Dialog-styled screen that warns before a message goes out as SMS and returns the user's choice
 * to the caller. In onService it reads the contact's nickname and phone from the launching intent,
 * fills in the warning text and only then wires the agree and cancel buttons. Agree returns
 * RESULT_OK and, when the checkbox is ticked and a phone was given, records that phone with the
 * SMS send manager; cancel returns RESULT_CANCELED. The activity sits in ExitActivity.activitys
 * from creation until it stops or is destroyed.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;

public class WarnSendMessageBySmsDialog extends SuleActivity {

    private Button agreeButton;
    private Button cancelButton;
    private CheckBox isAlertAgainBox;
    private TextView remindContentTextView;

    private String nickname;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warn_send_message_by_sms_dialog);

        agreeButton = (Button) findViewById(R.id.warn_send_message_by_sms_dialog_agree);
        cancelButton = (Button) findViewById(R.id.warn_send_message_by_sms_dialog_cancel);
        isAlertAgainBox = (CheckBox) findViewById(R.id.warn_send_message_by_sms_dialog_alert_again);

        remindContentTextView = (TextView) findViewById(R.id.warn_send_message_by_sms_dialog_content);

        // Both onStop and onDestroy remove this entry again.
        ExitActivity.activitys.add(this);
        MobclickAgent.onError(this);
    }

    @Override
    protected void onService() {
        super.onService();
        Intent intent = getIntent();
        nickname = intent.getStringExtra("nickname");
        // A missing extra becomes empty, so the formatted warning shows no name rather than the
        // word null.
        nickname = nickname == null ? "" : nickname;

        // Phone may stay null; onAgreeButtonClicked then skips the insert.
        phone = intent.getStringExtra("phone");

        remindContentTextView.setText(getString(R.string.warn_send_message_by_sms_dialog_content,
                nickname));

        // Listeners are attached only here, so the buttons do nothing until this hook has run.
        agreeButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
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

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.warn_send_message_by_sms_dialog_agree :
                    WarnSendMessageBySmsDialog.this.onAgreeButtonClicked(phone);
                    break;
                case R.id.warn_send_message_by_sms_dialog_cancel :
                    WarnSendMessageBySmsDialog.this.onCancelButtonClicked();
                    break;
            }

        }

    };

    private void onAgreeButtonClicked(String phone) {
        Intent intent = new Intent();

        // The record is written only when the phone is non-empty and the box is ticked; RESULT_OK
        // is returned either way.
        if (!TextUtils.isEmpty(phone) && isAlertAgainBox.isChecked()) {
            factory.getSendSmsMessageManager().insertRecord(phone);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onCancelButtonClicked() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        ExitActivity.activitys.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ExitActivity.activitys.remove(this);
        finish();
    }

}
