package app.core;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.dalraria.ChangePasswordActivity;
import com.dalraria.R;

/**
 * The notice that the password was changed; its dismissal leads to the login with the new one.
 */
public class LoadingDialog extends Dialog {
    /**
     * OK only dismisses. Anything that follows has to come from a dismiss listener set by whoever
     * shows the dialog.
     */
    public LoadingDialog(ChangePasswordActivity activity, int themeResId) {
        super(activity, themeResId);
        this.setContentView(R.layout.dialog_password_changed);

        Button ok = this.findViewById(R.id.password_changed_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingDialog.this.dismiss();
            }
        });
    }
}
