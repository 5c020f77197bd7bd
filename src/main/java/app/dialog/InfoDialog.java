/*
 * Shows a notification prompt in the same layout and with the same buttons as the delete
 * confirmation dialog. The prompt text is the notification title string instead of a built
 * question. OK sets confirmed and dismisses, while close and cancel only dismiss. On screens at
 * most 320 pixels tall the buttons and text are made smaller.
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

public class InfoDialog extends Dialog {
    /**
     * Never set false here, so it keeps Java's default of false until OK is tapped.
     */
    public boolean confirmed;
    public InfoDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_confirm);

        // The same textPrompt view that shows the delete question in the confirm layout shows the
        // notification title here.
        TextView title = this.findViewById(R.id.textPrompt);
        title.setText(context.getResources().getString(R.string.title_notification));

        ImageButton close = this.findViewById(R.id.close_confirm);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog.this.dismiss();
            }
        });

        // Cancel behaves exactly like the close icon: it dismisses and leaves confirmed false.
        Button cancel = this.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog.this.dismiss();
            }
        });

        Button confirm = this.findViewById(R.id.btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog.this.confirmed = true;
                InfoDialog.this.dismiss();
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Height is checked in raw pixels, and the width is used for the sizes.
        if (metrics.heightPixels <= 320) {
            // shrink buttons and text on small screens
            ConstraintLayout.LayoutParams param =
                    ((ConstraintLayout.LayoutParams) cancel.getLayoutParams());
            // Integer division rounds down, so a 320-pixel-wide screen gives buttons 80 by 26
            // pixels (80 / 3 = 26).
            param.width = metrics.widthPixels / 4;
            param.height = param.width / 3;
            cancel.requestLayout();
            param =
                    ((ConstraintLayout.LayoutParams) confirm.getLayoutParams());
            param.width = metrics.widthPixels / 4;
            param.height = param.width / 3;
            confirm.requestLayout();

            // getTextSize returns pixels, so the new size is set in pixels too.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() - 2);
        }
    }
}
