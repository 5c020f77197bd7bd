package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppUtils;

import app.dialog.AgreementSpan;
import app.dialog.PolicySpan;

/**
 * First-run screen: links to the privacy policy and the user agreement, and asks the user to
 * accept them before the login screen opens.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // The two document names in the text open PrivacyDetailActivity through their spans.
        String policy = getString(R.string.privacy_policy_title);
        String agreement = getString(R.string.privacy_agreement_title);
        String intro = getString(R.string.privacy_intro, policy, agreement);
        SpannableString content = new SpannableString(intro);
        // indexOf gives -1 when privacy_intro does not contain the title, and setSpan then throws;
        // every translation must include both titles.
        int start = intro.indexOf(policy);
        content.setSpan(new PolicySpan(this), start, start + policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the first occurrence of the title gets the span.
        start = intro.indexOf(agreement);
        content.setSpan(new AgreementSpan(this), start, start + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView introView = findViewById(R.id.privacy_text);
        introView.setText(content);
        // Without this movement method, taps on the spans never reach their click handlers.
        introView.setMovementMethod(LinkMovementMethod.getInstance());

        Button accept = findViewById(R.id.privacy_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both settings are written before LoginActivity starts.
                AppUtils.saveSetting("FIRSTRUNNING", "0");
                AppUtils.saveSetting("ACCEPTPOLICY", "1");
                // LoginActivity reads "privacyReturn" to sign in at once if an id is already known.
                Intent intent = new Intent();
                intent.putExtra("privacyReturn", true);
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                // Finished so that Back from the login screen does not return to this one.
                finish();
            }
        });

        // Nothing is saved, so the next start asks again.
        Button decline = findViewById(R.id.privacy_decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
