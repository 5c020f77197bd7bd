/*
 * Asks the user to confirm deleting an account, with a close icon, a cancel button and an OK
 * button. Each of the three closes the dialog, and only OK sets confirmed first, so code that
 * watches the dismiss tells the choice by that flag. On screens at most 320 pixels tall the
 * buttons are resized and the prompt text gets smaller.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.R;

public class ConfirmDialog extends Dialog {
    /**
     * Starts false, and only the OK button sets it to true just before dismissing.
     */
    public boolean confirmed;
    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialog);
        confirmed = false;
        this.setContentView(R.layout.dialog_confirm);

        // The prompt is the two resource strings joined by a space and followed by " ?".
        String content = context.getResources().getString(R.string.menu_delete);
        content += " " + context.getResources().getString(R.string.account);
        content += " ?";
        TextView textView = this.findViewById(R.id.textPrompt);
        textView.setText(content);

        ImageButton close = this.findViewById(R.id.close_confirm);
        // The close icon and the cancel button both dismiss with confirmed still false, so callers
        // cannot tell them apart.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog.this.dismiss();
            }
        });

        Button cancel = this.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog.this.dismiss();
            }
        });

        Button confirm = this.findViewById(R.id.btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog.this.confirmed = true;
                ConfirmDialog.this.dismiss();
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The threshold compares raw pixels, not dp, so the same device may fall on either side of
        // it depending on its density.
        if (metrics.heightPixels <= 320) {
            // shrink buttons and text on small screens
            ConstraintLayout.LayoutParams param =
                    ((ConstraintLayout.LayoutParams) cancel.getLayoutParams());
            // Each button gets a quarter of the screen width and a third of that as its height, so
            // a 480-pixel-wide screen gives 120 by 40 pixels.
            param.width = metrics.widthPixels / 4;
            param.height = param.width / 3;
            // requestLayout is needed because the layout params object was changed in place and
            // not set again.
            cancel.requestLayout();
            param =
                    ((ConstraintLayout.LayoutParams) confirm.getLayoutParams());
            param.width = metrics.widthPixels / 4;
            param.height = param.width / 3;
            confirm.requestLayout();

            // getTextSize returns pixels, so the new size is set in pixels too.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 2);
        }
    }
}
