/*
 * Keeps a VerifyCodeView in step with its EditText. After each edit it copies the text into
 * inputContent, submits it once four or more characters are present, and shows the first four
 * characters one per TextView, blanking the rest.
 */
package app.view.listener;

import android.text.Editable;
import android.text.TextWatcher;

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

        // Without a listener nothing is submitted. With one, submit runs on every edit that leaves
        // four or more characters, so typing a fifth calls it again, and it runs before the
        // TextViews update.
        if (view.inputListener != null) {
            // The code is submitted once four characters are typed.
            if (view.inputContent.length() >= 4) {
                // 触发到回调
                view.inputListener.submit(view.inputContent);
            }
        }

        // Exactly four slots are filled, so codeTextViews needs at least four entries and
        // characters after the fourth are not shown; for example, "12" shows 1, 2, blank, blank.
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
