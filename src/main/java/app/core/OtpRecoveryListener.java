/*
 * Reads confirmed from the closed dialog itself, so this listener must be attached to a
 * RecoveryCodeDialog. The codes are held from construction until that close.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.BaseMainActivity;

/**
 * Copies the recovery codes to the clipboard when the RecoveryCodeDialog was confirmed, then
 * loads the main screen.
 */
public class OtpRecoveryListener implements DialogInterface.OnDismissListener {
    public final BaseMainActivity activity;
    public final String codes;

    public OtpRecoveryListener(BaseMainActivity baseMainActivity, String recoveryCodes) {
        this.activity = baseMainActivity;
        this.codes = recoveryCodes;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (((RecoveryCodeDialog) dialogInterface).confirmed) {
            ClipboardManager clipboardManager =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service the copy is skipped without notice, and the main screen
            // still loads.
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", codes));
            }
        }
        // Runs on every close, confirmed or not.
        activity.loadMainScreen();
    }
}
