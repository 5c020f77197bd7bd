/*
 * Sends an SMS verification code to a phone number and logs the user in with the code they type.
 * The send button calls ApiContext.sendSms with this dialog's handler and starts a 60-second
 * countdown that keeps the button disabled. Completing the code input calls ApiContext.login with
 * this dialog as the LoginCallback. onUserValidated then saves the settings and cancels the dialog
 * on success, or posts a message that ResponseHandler turns into an error prompt. The UserProfile
 * in request is shared state: the countdown writes secondsLeft, buildRequest fills smsCode, and
 * closed marks a close by the user or by success.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AppUtils;

import app.callback.LoginCallback;
import app.diagnosis.ApiContext;
import app.diagnosis.Logger;
import app.diagnosis.PromptDialogs;
import app.ui.model.UserProfile;
import app.model.AuthType;
import app.model.ErrorCode;
import app.model.LoginUiStyle;

import com.dalraria.R;
import com.dalraria.view.VerifyCodeView;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsVerifyDialog extends Dialog implements LoginCallback {
    /**
     * While a countdown runs, its text is the remaining seconds followed by "s", for example
     * "42s".
     */
    public TextView sendButton;
    public VerifyCodeView codeInput;
    /**
     * Built with no looper argument, so it uses the looper of the thread that builds the dialog,
     * and ResponseHandler runs there.
     */
    public Handler handler;
    public String phoneNumber;
    /**
     * Set true only when a user login fails with content that contains both "401" and "binding",
     * just before the dialog is dismissed.
     */
    public boolean bindingFailed;
    public UserProfile request;
    public Context context;
    public CodeCountdown countdown;
    /**
     * Blocks repeated sends. It is false from a tap on send until the countdown finishes or a
     * failed send resets the button.
     */
    public boolean canSend = true;

    public SmsVerifyDialog(Context context,
                           String phoneNumber,
                           String customerId,
                           String ssoToken,
                           String url,
                           String identityType,
                           String tenantName,
                           boolean sendOnOpen) {
        super(context, R.style.CustomDialog);
        // The handler must exist before the send click below, because sendOnOpen can fire that
        // click inside this constructor.
        handler = new Handler(new SmsVerifyDialog.ResponseHandler());
        bindingFailed = false;
        this.setContentView(R.layout.dialog_sms_verify);
        // The SMS code and the seconds left are filled in later, by buildRequest and by the
        // countdown.
        request = new UserProfile(phoneNumber, customerId, ssoToken, url, identityType, "", 0L, tenantName);
        // Not cancelable, so Back and outside touches do nothing; the dialog closes only through
        // the close button, the input's close, a binding failure or a successful login.
        this.setCancelable(false);
        this.phoneNumber = phoneNumber;
        this.context = context;
        TextView numberView = findViewById(R.id.sms_verify_number);
        sendButton = findViewById(R.id.sms_verify_send);

        // display only the last 15 characters
        String number = this.phoneNumber;
        // A 19-character number keeps only characters 5 through 19, via substring(4, 19).
        int len = number == null ? 0 : number.length();
        if (len > 15) {
            number = this.phoneNumber.substring(len - 15, len);
        }
        // invalid number shown as "Invalid Number"
        if (this.phoneNumber == null || this.phoneNumber.length() == 0) {
            number = "Invalid Number";
        }
        numberView.setText(number);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("sms click send");
                // Later taps return at once until the button is re-enabled.
                if (!canSend) {
                    return;
                }
                // The button is disabled before the URL check.
                canSend = false;
                sendButton.setClickable(false);
                sendButton.setTextColor(Color.GRAY);
                String sendUrl = url;
                if (sendUrl == null || "".equals(sendUrl)) {
                    PromptDialogs.showErrorDialogForDialog(SmsVerifyDialog.this, R.string.toast_config_error);
                    return;
                }
                // The last path segment is replaced, so ".../api/login" becomes
                // ".../api/verification/send", and a URL with no slash is used as it is.
                int index = sendUrl.lastIndexOf("/");
                if (index != -1) {
                    sendUrl = sendUrl.substring(0, index) + "/verification/send";
                }
                // Integer.parseInt throws NumberFormatException if customerId is not a plain
                // integer.
                new ApiContext(context).sendSms(sendUrl, Integer.parseInt(customerId), ssoToken, phoneNumber,
                        true, tenantName, "",handler, null, true);
                // The countdown starts as soon as the request is sent, not when it succeeds; a
                // failed send cancels it in ResponseHandler.
                countdown = new CodeCountdown(60000, 1000);
                countdown.start();
            }
        });

        ImageButton closeButton = this.findViewById(R.id.sms_verify_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SmsVerifyDialog.this.dismiss();
                // The flag is set after dismiss, so any dismiss listener that reads closed
                // sees the old value.
                SmsVerifyDialog.this.request.closed = true;
            }
        });

        codeInput = this.findViewById(R.id.code_view);

        codeInput.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void submit(String code) {
                // Logs in with the typed code; this dialog receives the result. The boxes are
                // emptied for the next try.
                new ApiContext(context).login(customerId, identityType, ssoToken, url, null, SmsVerifyDialog.this,
                        code, "", true, LoginUiStyle.USERNAME_ONLY_UI, true, null, null, null, null);
                codeInput.clearAllInputState();
            }

            @Override
            public void close() {
                SmsVerifyDialog.this.dismiss();
            }
        });

        // performClick runs the same listener, so the canSend and URL checks apply to the
        // automatic send too.
        if (sendOnOpen) {
            sendButton.performClick();
        }
    }

    /**
     * Restores the send button's countdown from the seconds left that an earlier dialog kept in
     * request.secondsLeft. With none left it finishes at once and the button is ready.
     */
    public void setSecondsLeft(long secondsLeft) {
        canSend = false;
        sendButton.setClickable(false);
        sendButton.setTextColor(Color.GRAY);
        // For example, 25 seconds left becomes a 25000 ms timer that ticks each second.
        countdown = new CodeCountdown(secondsLeft * 1000, 1000);
        countdown.start();
    }

    /**
     * Puts the send button back to its ready state. Seconds left of -1 means no countdown is
     * active.
     */
    public static void resetSendButton(SmsVerifyDialog dialog) {
        dialog.sendButton.setClickable(true);
        // The ready color is the link color resource, which replaces the gray set while sending.
        dialog.sendButton.setTextColor(dialog.context.getResources().getColor(R.color.link));
        dialog.sendButton.setText(R.string.sms_verify_send_code);
        dialog.canSend = true;
        dialog.request.secondsLeft = -1;
    }

    public class CodeCountdown extends CountDownTimer {
        public CodeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59800 ms left shows as 59.
            long seconds = millisUntilFinished / 1000;

            // seconds is a long, so this holds only for one second or more; a tick with less than
            // a second left keeps the earlier text until onFinish.
            if (seconds > 0.1) {
                sendButton.setText(seconds + "s");
                // The seconds left are kept in the shared request so they outlast this dialog.
                request.secondsLeft = seconds;
            }
        }

        @Override
        public void onFinish() {
            resetSendButton(SmsVerifyDialog.this);
        }
    }

    /**
     * Reads the current input each time and returns the shared request object, which now holds
     * that code.
     */
    public UserProfile buildRequest() {
        String code = codeInput.getEditContent();
        request.smsCode = code;
        return request;
    }

    @Override
    public void onUserValidated(AuthType type,int result, final String customerId,
                                String password, final String userName,
                                String authUrl, final String content,
                                final String serial) {
        // 12289 is the default message, a generic login failure; it is changed to 12290 for a
        // timeout or 12291 for a failure with details.
        Message msg = new Message();
        msg.what = 12289;
        // Only result 0 leads to parsing the content, and even then success needs the
        // X-LW-AUTH-HEADER key.
        if (result == 0) {
            Logger.info(context.getString(R.string.error_format));
            try {
                // Content that is not a JSON object makes the parse or the cast throw, which goes
                // to the catch and posts the generic failure.
                JSONObject jsonData = (JSONObject) new JSONTokener(content).nextValue();
                if (jsonData.has("X-LW-AUTH-HEADER")) {
                    Logger.info(context.getString(R.string.rpt_login_success, userName));
                    HashMap<String, String> info = new HashMap<>();
                    // A missing key or true stores "1", and only an explicit false stores "0".
                    if (jsonData.has("allowChangePass")) {
                        String permitChange = "1";
                        boolean changePass = jsonData.getBoolean("allowChangePass");
                        if (!changePass) {
                            permitChange = "0";
                        }
                        info.put("allowChangePass", permitChange);
                    } else {
                        info.put("allowChangePass", "1");
                    }
                    info.put("USERNAME", userName);
                    info.put("PASSWORD", password);
                    info.put("CUSTOMERID", customerId);
                    info.put("AUTHURL", authUrl);
                    // The token saved is the value of the X-LW-AUTH-HEADER field in the response.
                    info.put("TOKEN", jsonData.getString("X-LW-AUTH-HEADER"));
                    info.put("SN", serial);
                    info.put("OUTERAUTH", "0");
                    AppUtils.saveSettings(info);
                    request.closed = true;
                    // cancel, not dismiss, closes the dialog once login succeeds; closed is
                    // set before it.
                    this.cancel();
                } else {
                    Logger.error(context.getString(R.string.error_login) + content);
                    Logger.error(context.getString(R.string.rpt_login_error));
                    handler.sendMessage(msg);
                }
            } catch (Exception e1) {
                Logger.error(context.getString(R.string.error_login) + content);
                Logger.error(context.getString(R.string.rpt_login_error));
                handler.sendMessage(msg);
            }
        } else if (result == ErrorCode.TIMEOUT.getValue()){
            msg.what = 12290;
            handler.sendMessage(msg);

        } else {
            // For any type other than USER a non-zero, non-timeout result does nothing here: no
            // prompt and no log.
            if (AuthType.USER.equals(type)) {

                // The default failure text is replaced by the server content whenever that content
                // is non-empty.
                String detail = context.getResources().getString(R.string.tips_authorization_failed);
                if (content != null && content.length() != 0) {
                    detail = content;
                }
                boolean bindFail = content != null && content.contains("binding");
                // Content such as "401 binding required" matches both words, so the dialog only
                // records the binding failure and closes without a prompt.
                if ((content != null && content.contains("401") && bindFail)) {
                    bindingFailed = true;
                    this.dismiss();
                } else {
                    msg.what = 12291;
                    Bundle data = new Bundle();
                    data.putString("info", detail);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                // The failure is logged on both branches, after the dismiss or the message.
                Logger.error(context.getString(R.string.rpt_user_auth_failed, result, userName, customerId));
            }
        }
    }

    /**
     * Left empty because this dialog reacts only to onUserValidated.
     */
    @Override
    public void onValidateFailed(String baseUrl) {}

    @Override
    public void onForgetPasswordEnabled(boolean enabled) {}

    /**
     * Turns posted messages into prompts on the handler's thread. Case 12288 reads a code and a
     * content string from the message data after a send; the other three cases come from
     * onUserValidated.
     */
    public class ResponseHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 12288:
                    Bundle data = msg.getData();
                    int code = data.getInt("code");
                    String error = data.getString("content");

                    // On success the countdown keeps running, so the user must wait before sending
                    // again.
                    if (code == 200) {
                        Logger.info(context.getString(R.string.rpt_send_success));
                        PromptDialogs.showSuccessDialog(getContext(), R.string.tips_send_success);
                    } else {
                        // The countdown is cancelled and the button reset so that a failed send
                        // can be retried at once.
                        if (countdown != null) {
                            countdown.cancel();
                        }
                        resetSendButton(SmsVerifyDialog.this);
                        // Server error text takes priority, and the error code is mapped to a
                        // message only when no text came back.
                        if (error != null && !error.isEmpty()) {
                            Logger.error(context.getString(R.string.error_send_message) + error);
                            PromptDialogs.showErrorDialogMessageForDialog(SmsVerifyDialog.this, error);
                        } else {
                            if (code == ErrorCode.TIMEOUT.getValue()) {
                                PromptDialogs.showErrorDialogForDialog(SmsVerifyDialog.this, R.string.error_http_slow);
                            } else if (code == ErrorCode.JSONERROR.getValue()) {
                                PromptDialogs.showErrorDialogForDialog(SmsVerifyDialog.this, R.string.tips_authorization_failed);
                            } else {
                                // The format gets the code and an empty string, so code 500 fills
                                // the first placeholder with 500 and the second with nothing.
                                String error2 = getContext().getResources().getString(R.string.server_response_error_format);
                                PromptDialogs.showErrorDialogMessageForDialog(SmsVerifyDialog.this,
                                        String.format(error2, code, ""));
                            }
                        }
                    }
                    break;
                case 12289:
                    PromptDialogs.showErrorDialogForDialog(SmsVerifyDialog.this, R.string.tips_login_failed);
                    break;
                case 12290:
                    PromptDialogs.showErrorDialogForDialog(SmsVerifyDialog.this, R.string.error_http_slow);
                    break;
                case 12291:
                    Bundle info = msg.getData();
                    PromptDialogs.showErrorDialogMessageForDialog(SmsVerifyDialog.this,
                            info.getString("info"));
                    break;
            }
            // Returning true for every what, including unknown values, stops the Handler from
            // passing the message to its own handleMessage.
            return true;
        }
    }
}
