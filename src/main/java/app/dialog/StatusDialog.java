/*
 * Shows whether the account is logged in and whether the network is ready, each with a success or
 * ignore icon and a matching string. After the views are filled, the button's constraints are
 * rewritten in code so that it lines up with the split view. The close icon only dismisses the
 * dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dalraria.R;

public class StatusDialog extends Dialog {
    public StatusDialog(Context context,
                        boolean isAccountReady,
                        boolean isNetworkReady) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_status);

        TextView accountInfo = this.findViewById(R.id.txt_account_status);
        TextView networkInfo = this.findViewById(R.id.txt_network_status);
        ImageView accountStatus = this.findViewById(R.id.ic_account_status);
        ImageView networkStatus = this.findViewById(R.id.ic_network_status);
        ConstraintLayout status = this.findViewById(R.id.status_dialog_layout);

        // Each flag picks both the icon and the text, so the two always match.
        if (isAccountReady) {
            accountStatus.setImageResource(R.drawable.ic_success);
            accountInfo.setText(R.string.account_login);
        } else {
            accountStatus.setImageResource(R.drawable.ic_ignore);
            accountInfo.setText(R.string.logout);
        }

        // Network status is set independently of the account status, so all four pairs of states
        // can be shown.
        if (isNetworkReady) {
            networkStatus.setImageResource(R.drawable.ic_success);
            networkInfo.setText(R.string.network_ready);
        } else {
            networkStatus.setImageResource(R.drawable.ic_ignore);
            networkInfo.setText(R.string.network_not_ready);
        }

        // re-anchor the button to the split view
        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the constraints of the layout that is already inflated, so this must come
        // after setContentView.
        constraintSet.clone(status);
        // Start and end are cleared first, so the old horizontal anchors do not compete with the
        // new left anchor.
        constraintSet.clear(R.id.button, ConstraintSet.START);
        constraintSet.clear(R.id.button, ConstraintSet.END);
        constraintSet.connect(R.id.button, ConstraintSet.LEFT, R.id.dialog_split, ConstraintSet.LEFT);
        // applyTo writes the edited constraints back to the same layout, and nothing changes on
        // screen without it.
        constraintSet.applyTo(status);

        ImageButton close = this.findViewById(R.id.close_confirm);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusDialog.this.dismiss();
            }
        });
    }
}
