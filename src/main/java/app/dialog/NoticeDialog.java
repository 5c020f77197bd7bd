/*
 * Shows a notice message in a centered dialog that only its two buttons can close. Both the close
 * icon and the OK button set confirmed and dismiss, and the window is sized to most of the screen
 * width.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class NoticeDialog extends Dialog {
    /**
     * Set true by both buttons, so it stays false only if the dialog is dismissed by some other
     * call.
     */
    public boolean confirmed;
    public NoticeDialog(Context context, String message) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_notice);

        TextView tips = this.findViewById(R.id.notice_dialog_message);
        tips.setText(message);

        ImageButton close = this.findViewById(R.id.close_notice);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoticeDialog.this.confirmed = true;
                NoticeDialog.this.dismiss();
            }
        });

        Button confirm = this.findViewById(R.id.notice_btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoticeDialog.this.confirmed = true;
                NoticeDialog.this.dismiss();
            }
        });

        // Window attributes are changed after setContentView, and setAttributes is needed for the
        // new size to take effect.
        Window window = this.getWindow();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 85% of the screen width, truncated, so 1080 pixels give 918, while the
        // height follows the content.
        params.width = (int) (metrics.widthPixels * 0.85);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // Not cancelable, so the back key and touches outside do not close it.
        this.setCancelable(false);
    }
}
