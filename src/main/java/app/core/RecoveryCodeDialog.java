/*
 * Builds the recovery-code dialog from its layout, fills the codes into a formatted string, and
 * records in confirmed whether the copy button closed it.
 */
package app.core;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.BaseMainActivity;
import com.dalraria.R;

/**
 * Shows the OTP recovery codes once. confirmed is true only after the copy button.
 */
public class RecoveryCodeDialog extends Dialog {
    /**
     * Starts false, so a close by the back key or by cancel leaves it false.
     */
    public boolean confirmed;

    public RecoveryCodeDialog(BaseMainActivity activity, String codes) {
        super(activity, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_recovery_code);

        TextView codesText = this.findViewById(R.id.recovery_codes);
        codesText.setText(activity.getString(R.string.main_recovery_codes, codes));

        Button copy = this.findViewById(R.id.recovery_copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss, so the dismiss listener reads true.
                RecoveryCodeDialog.this.confirmed = true;
                RecoveryCodeDialog.this.dismiss();
            }
        });
    }
}
