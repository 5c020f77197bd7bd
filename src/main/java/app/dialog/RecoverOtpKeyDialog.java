/*
 * Collects a recovery code, checks it locally and, if it is valid, starts RecoverCodeVerifyTask on
 * a new thread against a recover URL derived from authUrl. The outcome goes to the hosting
 * context, which must implement SmsResultCallback, not back to this dialog. recoverCode keeps the
 * last text read, including entries that were rejected.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalraria.R;
import com.dalraria.view.LoadingButton;

import app.callback.SmsResultCallback;
import app.diagnosis.ApiContext;
import app.diagnosis.PromptDialogs;
import app.diagnosis.RecoverCodeVerifyTask;

public class RecoverOtpKeyDialog extends Dialog {

	public String recoverCode = "";

	public RecoverOtpKeyDialog(final Context context, final String otpMiddleToken, final String authUrl, final String customerId) {
		super(context, R.style.UpdateDialog);

		setContentView(R.layout.layout_recover_otp_key_dialog);

		// Only the first "/auth" occurrence matters in practice, but replace swaps every one; a
		// URL without it is used unchanged.
		final String recoverUrl = authUrl.replace("/auth", "/recoverOtpKey");
		final EditText otpInput = findViewById(R.id.et_recover_key);

		ImageButton close = findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecoverOtpKeyDialog.this.dismiss();
			}
		});

		Button cancel = findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecoverOtpKeyDialog.this.dismiss();
			}
		});

		confirmButton = findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the button is loading, so a second verify task is not
				// started.
				if (confirmButton.loading) {
					return;
				}

				recoverCode = otpInput.getText().toString();

				if (recoverCode.isEmpty()) {
					PromptDialogs.showErrorDialogForDialog(RecoverOtpKeyDialog.this, R.string.recover_otp_key_hint);
					return;
				}

				// The checks run in this order: not empty, then exactly 16 characters, then ASCII
				// letters and digits only. For example, "ab12CD34ef56GH78" passes, while
				// "ab12-CD34ef56GH7" is 16 long but fails the pattern and gets the same message as
				// a wrong length.
				if (recoverCode.length() != 16) {
					PromptDialogs.showErrorDialogForDialog(RecoverOtpKeyDialog.this, R.string.no_otp_key_left);
					return;
				}

				if (!recoverCode.matches("^[0-9a-zA-Z]+$")) {
					PromptDialogs.showErrorDialogForDialog(RecoverOtpKeyDialog.this, R.string.no_otp_key_left);
					return;
				}

				confirmButton.startLoading();
				ApiContext apiContext = new ApiContext(getContext());
				// Throws ClassCastException unless the constructor's context implements
				// SmsResultCallback.
				SmsResultCallback callback = (SmsResultCallback) context;
				new Thread(new RecoverCodeVerifyTask(apiContext, recoverUrl, customerId, otpMiddleToken, recoverCode, callback)).start();
			}
		});
	}

	/**
	 * It is assigned in the constructor, before any click can run the listener that reads it.
	 */
	public final LoadingButton confirmButton;
}
