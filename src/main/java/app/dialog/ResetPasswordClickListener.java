/*
 * On click, it first calls updateButtonState with both flags false, then sends a reset request
 * built from the activity's field values as they stand at click time, not at construction.
 */
package app.dialog;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

import app.diagnosis.ApiContext;

public class ResetPasswordClickListener implements View.OnClickListener {
	public final ResetPasswordActivity activity;

	public ResetPasswordClickListener(ResetPasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ApiContext apiContext = new ApiContext(activity.getApplicationContext());
		ResetPasswordActivity.updateButtonState(activity, false, false);
		apiContext.resetPassword(activity.resetUrl, activity.userName, activity.oldPassword, activity.newPassword, false,
				activity.confirmPassword, activity.customerId, true);
	}
}
