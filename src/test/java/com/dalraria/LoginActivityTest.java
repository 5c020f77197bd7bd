/*
 * Checks that the login screen validates the customer id before any request. Each bad input shows
 * its error in the prompt dialog and leaves the button idle, and only a valid id reaches
 * ApiContext.login. The login manager is replaced with an anonymous subclass that records the
 * customer id instead of sending anything.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.callback.AuthResultCallback;
import app.callback.EventMarker;
import app.callback.LoginCallback;
import app.callback.StateMarker;
import app.diagnosis.ApiContext;
import app.diagnosis.PromptDialogs;
import app.model.LoginUiStyle;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void customerIdMistakesShowTheirErrorAndSendNothing() {
        AppUtils.saveSetting("FIRSTRUNNING", "0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final List<String> sent = new ArrayList<>();
        login.loginManager = new ApiContext(login) {
            @Override
            public void login(String customerId, String password, String username, String authUrl, String token,
                              LoginCallback callback, String validation, String otpMiddleToken, boolean changePass,
                              LoginUiStyle uiStyle, boolean isManualLogin, AuthResultCallback authCallback,
                              Map<String, String> mapParam, EventMarker events, StateMarker state) {
                // Records only the id; no callback runs, so the button stays in its loading state.
                sent.add(customerId);
            }
        };

        String blank = login.getString(R.string.err_customer_id_is_blank);
        String invalid = login.getString(R.string.invalid_customer_id);
        // Empty input gives the blank error. Eleven digits, a leading zero, a letter, 2147483648
        // (one above Integer.MAX_VALUE) and a lone minus each give the invalid error.
        String[][] mistakes = {{"", blank}, {"12345678901", invalid}, {"0123", invalid}, {"12a4", invalid},
                {"2147483648", invalid}, {"-", invalid}};
        for (String[] mistake : mistakes) {
            login.customerIdEdit.setText(mistake[0]);
            login.customerLoginButton.performClick();
            TextView shown = PromptDialogs.currentDialog.findViewById(R.id.sms_verify_content);
            // The input is the assertion message, so a failure names the case.
            assertEquals(mistake[0], mistake[1], shown.getText().toString());
            assertFalse(mistake[0], login.customerLoginButton.loading);
        }
        assertTrue(sent.isEmpty());

        // A valid id goes out, and the button spins until the answer.
        login.customerIdEdit.setText("2147483647");
        login.customerLoginButton.performClick();
        assertEquals("2147483647", sent.get(0));
        assertTrue(login.customerLoginButton.loading);
    }
}
