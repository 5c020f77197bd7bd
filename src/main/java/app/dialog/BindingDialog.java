package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

/**
 * Shows the server's device-binding hint. confirmed is true only after the copy button, so the
 * dismiss listener copies the hint and the serial for the administrator.
 */
public class BindingDialog extends Dialog {
    /**
     * Stays false when closed with the close button, back or a touch outside.
     */
    public boolean confirmed;

    public BindingDialog(Context context, String hint) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.layout_confirm_dialog2);

        TextView message = this.findViewById(R.id.tv_message);
        message.setText(hint);

        ImageButton close = this.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindingDialog.this.dismiss();
            }
        });

        Button confirm = this.findViewById(R.id.btn_ok);
        confirm.setText(R.string.binding_copy);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so the dismiss listener already sees it.
                BindingDialog.this.confirmed = true;
                BindingDialog.this.dismiss();
            }
        });
    }
}
