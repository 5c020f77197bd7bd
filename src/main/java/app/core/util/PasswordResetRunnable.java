/*
 * Sends the password change on whatever thread runs it, blocking there, then moves to the UI
 * thread to act on the reply. Only 200 and 401 return before the submit button is re-enabled;
 * every other reply shows an error prompt and then turns the button back on.
 */
package app.core.util;

import android.util.Pair;

import app.diagnosis.ApiContext;
import app.diagnosis.PromptDialogs;
import app.model.ErrorCode;

import com.dalraria.ChangePasswordActivity;
import com.dalraria.R;

/**
 * Sends the password change: POST {"oldPassword","newPassword"} to resetUrl with the session's
 * token. 200 shows the changed notice, 401 ends the session, anything else an error prompt.
 */
public class PasswordResetRunnable implements Runnable {
    public final ApiContext client;
    public final String resetUrl;
    public final ChangePasswordActivity activity;
    /**
     * ApiContext.execute sends this as the X-LW-AUTH-HEADER header when it is not empty.
     */
    public final String token;
    public final String oldPassword;
    public final String newPassword;

    public PasswordResetRunnable(ApiContext client, String resetUrl, ChangePasswordActivity activity, String token,
                                 String oldPassword, String newPassword) {
        this.client = client;
        this.resetUrl = resetUrl;
        this.activity = activity;
        this.token = token;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void run() {
        // reply.first holds an HTTP status or an ErrorCode value from ApiContext.execute. reply is
        // final so that the UI runnable can read it.
        final Pair<Integer, String> reply = client.post(resetUrl,
                ApiContext.body("oldPassword", oldPassword, "newPassword", newPassword), token, null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int code = reply.first;
                if (code == 200) {
                    // Returns with the submit button still off.
                    ChangePasswordActivity.showProgressDialog(activity, true);
                    return;
                }
                if (code == 401) {
                    // onSessionExpired turns the button back on.
                    activity.handleSessionExpired();
                    return;
                }
                // ErrorCode failures, where no HTTP reply came, each map to a message of their
                // own.
                if (code == ErrorCode.UNKNOWNHOST.getValue()) {
                    PromptDialogs.showErrorDialog(activity, R.string.errUnknownHost);
                } else if (code == ErrorCode.CONNECTERROR.getValue()) {
                    PromptDialogs.showErrorDialog(activity, R.string.errConnection);
                } else if (code == ErrorCode.JSONERROR.getValue()) {
                    PromptDialogs.showErrorDialog(activity, R.string.errSystemError);
                } else if (code == ErrorCode.TIMEOUT.getValue()) {
                    PromptDialogs.showErrorDialog(activity, R.string.errTimeout);
                } else {
                    String format = activity.getString(R.string.unknown_error_prompt);
                    // An empty error text falls back to the generic prompt with the code; for
                    // example, status 500 fills the format with 500 and an empty string.
                    PromptDialogs.showErrorDialogMessage(activity,
                            reply.second.isEmpty() ? String.format(format, code, "") : reply.second);
                }
                // Reached by every code except 200 and 401, so the user can submit again.
                activity.submitButton.setEnabled(true);
            }
        });
    }
}
