/*
 * Copies a title and a body to the clipboard when a BindingDialog on the OTP verify screen is
 * dismissed after being confirmed. Apart from the activity whose clipboard service it uses, it
 * works the same way as the login-screen copy listener.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.OtpCodeVerify;

public class ClipboardOtpListener implements DialogInterface.OnDismissListener {
    public final OtpCodeVerify verifier;
    public final String header;
    public final String body;

    public ClipboardOtpListener(OtpCodeVerify otpCodeVerify, String title, String content) {
        verifier = otpCodeVerify;
        header = title;
        body = content;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Attaching this listener to any dialog other than a BindingDialog makes the cast fail
        // with ClassCastException.
        BindingDialog dialog = (BindingDialog) dialogInterface;
        // The confirmed flag is read only at dismiss time, so cancelling or closing without
        // confirmation copies nothing.
        if (dialog.confirmed) {
            ClipboardManager clipboardManager =
                    (ClipboardManager) this.verifier.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                // The clip text is the header, a newline, the body and a trailing newline, under
                // the label "Label".
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", header + "\n" + body + '\n'));
            }
        }
    }
}
