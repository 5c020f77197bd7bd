/*
 * Copies a title and a body to the system clipboard when a BindingDialog on the login screen is
 * dismissed after its confirm choice. The login activity is used only to reach the clipboard
 * service.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.LoginActivity;

public class ClipboardCopyListener implements DialogInterface.OnDismissListener {
    public final LoginActivity activity;
    public final String header;
    public final String body;

    public ClipboardCopyListener(LoginActivity loginActivity, String title, String content) {
        this.activity = loginActivity;
        this.header = title;
        this.body = content;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cast needs this listener to be set on a BindingDialog; on any other dialog type it
        // throws ClassCastException.
        BindingDialog dialog = (BindingDialog) dialogInterface;
        // A dismiss without confirmation copies nothing.
        if (dialog.confirmed) {
            ClipboardManager clipboardManager =
                    (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService can return null, and then the copy is skipped silently.
            if (clipboardManager != null) {
                // Header and body each end with a newline, so header "A" and body "B" give the
                // clip text "A\nB\n".
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", header + "\n" + body + '\n'));
            }
        }
    }
}
