/*
 * Drives the first-run consent flow under Robolectric. A fresh LoginActivity finishes itself and
 * starts PrivacyActivity. The intro text there carries two clickable spans, and the first one
 * leads to the policy detail screen. Accepting writes the FIRSTRUNNING and ACCEPTPOLICY settings
 * and starts LoginActivity again, which then stays open in the customer layout. Declining finishes
 * the privacy screen without starting anything and leaves the first-run flag unchanged.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.model.LoginUiStyle;
import app.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void firstRunAsksForConsentThenOpensTheCustomerIdStep() {
        // No settings are saved yet, so LoginActivity hands over to consent instead of showing its
        // form. setup() runs create, start and resume, so the redirect has already happened when
        // get() returns.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent toPrivacy = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        TextView intro = privacy.findViewById(R.id.privacy_text);
        Spanned text = (Spanned) intro.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // onClick only needs a View, so the intro TextView itself is passed to fire the first
        // link.
        links[0].onClick(intro);
        Intent toPolicy = shadowOf(privacy).getNextStartedActivity();
        PrivacyDetailActivity detail = Robolectric.buildActivity(PrivacyDetailActivity.class, toPolicy).setup().get();
        assertEquals(privacy.getString(R.string.privacy_policy_text),
                ((TextView) detail.findViewById(R.id.privacy_detail_text)).getText().toString());

        privacy.findViewById(R.id.privacy_accept).performClick();
        // The defaults differ from the expected values, so either assertion fails if its key was
        // never written.
        assertEquals("0", AppUtils.getSetting("FIRSTRUNNING", "1"));
        assertEquals("1", AppUtils.getSetting("ACCEPTPOLICY", "0"));
        assertTrue(privacy.isFinishing());
        Intent back = shadowOf(privacy).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        // Started from the intent that PrivacyActivity sent back, the login screen must not
        // redirect a second time.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(LoginUiStyle.CUSTOMER_UI, login.uiStyle);
        assertEquals(View.VISIBLE, login.findViewById(R.id.customer_id).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.customer_login_button).getVisibility());
        assertFalse(login.customerLoginButton.loading);
    }

    @Test
    public void declineLeavesAndAsksAgainNextTime() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.privacy_decline).performClick();
        assertTrue(privacy.isFinishing());
        // A null here shows that declining starts no screen, not even the login.
        assertNull(shadowOf(privacy).getNextStartedActivity());
        // The default equals the expected value here, so this only shows the flag was not written
        // as "0".
        assertEquals("1", AppUtils.getSetting("FIRSTRUNNING", "1"));
    }
}
