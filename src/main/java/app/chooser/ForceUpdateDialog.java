package app.chooser;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ActionListener;

import com.dalraria.R;

/**
 * Forced update view
 *
 */
public class ForceUpdateDialog extends BaseUpdateDialog {

    /**
     * Constructor
     *
     * @param context     context
     * @param forceUpdate Mandatory update
     * @param message     Update content
     * @param version     Version information
     * @param downloadUrl Download address
     * @param listener    Called when the dialog is closed
     */
    public ForceUpdateDialog(
            Context context,
            boolean forceUpdate,
            String message,
            String version,
            String downloadUrl,
            ActionListener listener
    ) {
        super(context);

        // Customizing a dialog View
        this.setContentView(R.layout.dialog_force_update);
        ImageButton closeIcon = this.findViewById(R.id.btn_close_icon);
        Button updateBtn = this.findViewById(R.id.btn_to_download_update);

        // Close
        closeIcon.setOnClickListener(e -> {
            this.dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });

        // The chooser opens on top without dismissing this dialog, so a forced update stays on
        // screen after a download is started.
        updateBtn.setOnClickListener(e -> {
            // Let the user choose how to download
            AppChooserDialog dialog = new AppChooserDialog(this.getContext(), null, downloadUrl);
            dialog.show();
        });

        // Title depends on whether the update is forced
        TextView tipTitle = this.findViewById(R.id.avd_updating);
        if (forceUpdate) {
            tipTitle.setText(context.getResources().getString(R.string.popup_must_update));
        } else {
            tipTitle.setText(context.getResources().getString(R.string.popup_find_new_version));
        }

        // Setting version number
        TextView versionTV = this.findViewById(R.id.version_force);
        // A null version is concatenated as the text "null".
        versionTV.setText(context.getResources().getString(R.string.update_version) + version + ":");

        // Setting Main Content
        // Sliding the contentTV
        TextView contentTV = this.findViewById(R.id.msg_version_intro_force);
        contentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentTV.setText(message);

/****************************************Processing dynamic layouts*******************/
        // Re-modify our button size
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        // Button height is a tenth of the screen height, capped at 40dp; e.g. a 1920 px screen at
        // density 3 gives 192 px, capped to 120 px.
        int tempUpdateBtnHeight = screenHeight / 10;
        int maxUpdateBtnHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40,
                dm
        );
        if (tempUpdateBtnHeight > maxUpdateBtnHeight) {
            tempUpdateBtnHeight = maxUpdateBtnHeight;
        }
        ConstraintLayout.LayoutParams UpdateBtnlp = (ConstraintLayout.LayoutParams) updateBtn.getLayoutParams();
        UpdateBtnlp.height = tempUpdateBtnHeight;
        // The bottom margin is set equal to the button height, so the gap scales with it.
        UpdateBtnlp.setMargins(
                UpdateBtnlp.leftMargin,
                UpdateBtnlp.topMargin,
                UpdateBtnlp.rightMargin,
                tempUpdateBtnHeight
        );
        updateBtn.requestLayout();

        // Back and outside touches cannot dismiss the dialog; only the close icon does, and it
        // then calls onCancel.
        this.setCancelable(false);
    }
}
