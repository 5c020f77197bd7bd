package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.diagnosis.ApiContext;
import app.diagnosis.OrchInfoFetcher;
import app.diagnosis.PromptDialogs;

/**
 * First step of a forgotten password, for the customer id the login screen passes: looks up the
 * customer's orchestrator and whether it lets its users reset a password, then has it send a
 * verification code to the phone of the user named. ResetPasswordActivity takes it from there.
 */
public class VerificationInfoActivity extends BaseActivity {
    public String customerId;
    public String userName;
    public String resetUrl;
    public EditText usernameEdit;
    public Button sendButton;

    /**
     * Gets the lookup's reply (12305, 12304) and then the send's (12288).
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            int code = data.getInt("code");
            String content = data.getString("content");
            if (msg.what == 12305) {
                // content is "<login style> <mode>", url the auth URL.
                if (content.contains("ENABLE")) {
                    String orchUrl = ApiContext.base(data.getString("url"));
                    resetUrl = orchUrl + "/resetpassword";
                    // parseInt throws NumberFormatException when the customer id is not numeric.
                    new ApiContext(VerificationInfoActivity.this).sendSms(orchUrl + "/verification/send", Integer.parseInt(customerId),
                            userName, "", true, "", "", handler, null, false);
                    // Returns without enabling the button; it stays off until the send's reply.
                    return true;
                }
                PromptDialogs.showErrorDialog(VerificationInfoActivity.this, R.string.forgot_disabled);
            } else if (msg.what == 12288 && code == 200) {
                Intent i = new Intent();
                i.putExtra("customerId", customerId);
                i.putExtra("userName", userName);
                i.putExtra("resetUrl", resetUrl);
                i.setClass(getApplicationContext(), ResetPasswordActivity.class);
                startActivity(i);
            } else if (content != null && !content.isEmpty()) {
                PromptDialogs.showErrorDialogMessage(VerificationInfoActivity.this, content);
            } else {
                PromptDialogs.showErrorDialogMessage(VerificationInfoActivity.this, getString(R.string.server_response_error_format, code, ""));
            }
            sendButton.setEnabled(true);
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_info);
        // The customerId extra is required; without it toString throws NullPointerException.
        customerId = getIntent().getCharSequenceExtra("customerId").toString();
        TextView customerIdText = findViewById(R.id.forgot_customer_id);
        customerIdText.setText(getString(R.string.forgot_customer_id, customerId));
        usernameEdit = findViewById(R.id.forgot_username);
        sendButton = findViewById(R.id.forgot_send_code);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off until the reply, so that one tap sends one code.
                sendButton.setEnabled(false);
                userName = usernameEdit.getText().toString();
                // The handler was built on the main thread, so replies posted from this thread are
                // handled there.
                new Thread(new OrchInfoFetcher(new ApiContext(VerificationInfoActivity.this), customerId, handler, "forgot")).start();
            }
        });
    }
}
