/*
 * Builds a row of four equal-width boxes and lays a full-size EditText for numbers over them.
 * setEditContent and clearAllInputState only change the EditText's text, so what the boxes and
 * inputContent show is left to the attached VerifyCodeTextWatcher. getEditContent returns
 * inputContent, which this class never assigns after it starts empty.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.view.listener.VerifyCodeTextWatcher;

import com.dalraria.R;

/**
 * Four code boxes over one hidden EditText that takes the typing; VerifyCodeTextWatcher copies the
 * typed digits into the boxes.
 */
public class VerifyCodeView extends FrameLayout {
    /**
     * Callback for a finished or abandoned entry; it is stored in inputListener, and this class
     * itself never calls it.
     */
    public interface InputCompleteListener {
        void submit(String code);

        void close();
    }

    public String inputContent = "";
    public EditText editText;
    public InputCompleteListener inputListener;
    public TextView[] codeTextViews = new TextView[4];

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout boxes = new LinearLayout(context);
        // 8 dp converted to pixels and used as a margin on both sides of each box, so neighbouring
        // boxes sit 16 dp apart.
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < codeTextViews.length; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(24);
            box.setTextColor(Color.BLACK);
            box.setBackgroundResource(R.drawable.verify_code_box);
            // Width 0 with weight 1 splits the row equally among the boxes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(gap, 0, gap, 0);
            boxes.addView(box, params);
            codeTextViews[i] = box;
        }
        addView(boxes, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Transparent text, no cursor and no background: only the boxes show what was typed.
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the input at one character per box, four, so extra digits are dropped.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeTextViews.length)});
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setBackground(null);
        editText.addTextChangedListener(new VerifyCodeTextWatcher(this));
        // Added after the boxes so it is drawn on top and takes the taps, while its transparent
        // text lets the boxes show through.
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        inputListener = listener;
    }

    public void clearAllInputState() {
        // Clears through the EditText, so the attached watcher sees the change just as it would a
        // deletion.
        editText.setText("");
    }

    public String getEditContent() {
        return inputContent;
    }

    public void setEditContent(String content) {
        editText.setText(content);
    }
}
