package app.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalraria.R;

/**
 * Help for the OTP set-up screen: how to install an authenticator app and add the key to it.
 */
public class InfoDialog extends Dialog {
    /**
     * The close button only dismisses; nothing is recorded, so a dismiss listener cannot tell how
     * the dialog was closed.
     */
    public InfoDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_otp_info);

        ImageButton close = this.findViewById(R.id.otp_info_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog.this.dismiss();
            }
        });
    }
}
