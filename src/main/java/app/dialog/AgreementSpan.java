/*
 * A clickable text span that, when tapped, opens PrivacyDetailActivity from the held
 * PrivacyActivity, passing "agreement" under the extra key "type".
 */
package app.dialog;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalraria.PrivacyActivity;
import com.dalraria.PrivacyDetailActivity;

public class AgreementSpan extends ClickableSpan {
	public final PrivacyActivity activity;

	public AgreementSpan(PrivacyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent();
		intent.putExtra("type", "agreement");
		// The class is resolved through the application context, but the intent is started from
		// the activity, so it needs no new-task flag.
		intent.setClass(activity.getApplicationContext(), PrivacyDetailActivity.class);
		activity.startActivity(intent);
	}
}
