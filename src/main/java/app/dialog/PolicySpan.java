/*
 * Works like the agreement span but passes "policy" as the "type" extra, so the same detail
 * activity opens for both links and only that extra tells them apart.
 */
package app.dialog;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalraria.PrivacyActivity;
import com.dalraria.PrivacyDetailActivity;

public class PolicySpan extends ClickableSpan {
	public final PrivacyActivity activity;

	public PolicySpan(PrivacyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent();
		intent.putExtra("type", "policy");
		intent.setClass(activity.getApplicationContext(), PrivacyDetailActivity.class);
		activity.startActivity(intent);
	}
}
