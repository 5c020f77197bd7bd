package app.view.listener;

import android.text.Editable;
import android.text.TextWatcher;

import app.VerifyCodeDialog;
import app.diagnosis.ApiContext;
import app.model.LoginUiStyle;

import com.dalraria.view.VerifyCodeView;

/**
 * 验证码输入View TextWatcher
 */
public class VerifyCodeTextWatcher implements TextWatcher {
    public final VerifyCodeView view;

    public VerifyCodeTextWatcher(VerifyCodeView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        view.inputContent = view.editText.getText().toString();

        if (view.inputListener != null) {
            // Login fires on every change while four or more characters are present, so one more
            // character or an edit re-sends it.
            if (view.inputContent.length() >= 4) {
                // 触发到回调
                VerifyCodeDialog.CodeInputListener listener = (VerifyCodeDialog.CodeInputListener) view.inputListener;
                String tokenStr = listener.outer.verifyCodeView.getEditContent();
                (new ApiContext(listener.context)).login(listener.account, listener.password, listener.token, listener.mode, null, listener.outer, tokenStr, "", true, LoginUiStyle.USERNAME_ONLY_UI, true, null, null, null, null);
            }
        }

        // Exactly four boxes; characters beyond the fourth are not displayed.
        for (int i = 0; i < 4; i++) {
            if (i < view.inputContent.length()) {
                view.codeTextViews[i].setText(String.valueOf(view.inputContent.charAt(i)));
            } else {
                // Clear the remaining TextViews
                view.codeTextViews[i].setText("");
            }

        }
    }
}
