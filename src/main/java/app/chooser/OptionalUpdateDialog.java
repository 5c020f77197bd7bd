/*
 * Builds the non-mandatory update dialog and stores the user's answer in the settings that
 * buildUpdateFlags reads on later checks. Ignoring the version writes it under the skip key, which
 * stops both the yellow dot and the popup for that version unless the update is forced. Closing or
 * deferring writes today's date and the version under the later keys, so the popup returns on the
 * first check of a later day or when a different version appears. Downloading opens the app
 * chooser with the URL and leaves this dialog open. The rest of the constructor sizes the image,
 * text and buttons from the screen height.
 */
package app.chooser;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ActionListener;

import com.dalraria.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Optional upgrade view
 *
 */
public class OptionalUpdateDialog extends BaseUpdateDialog {

    /**
     * Constructor
     *
     * @param context     context
     * @param forceUpdate Mandatory update
     * @param message     Update content
     * @param version     Version information
     * @param url         Download address
     * @param listener    Callback listener
     */
    public OptionalUpdateDialog(
            Context context,
            boolean forceUpdate,
            String message,
            String version,
            String url,
            ActionListener listener
    ) {
        super(context);

        // Customizing a dialog View
        this.setContentView(R.layout.dialog_optional_update);

        // These lookups must run after setContentView, since findViewById searches the layout set
        // there.
        Button notNow = this.findViewById(R.id.btn_remind_me_later);
        Button downloadVersion = this.findViewById(R.id.btn_download_version);
        Button manualUpdateBtn = this.findViewById(R.id.btn_to_download_update);

        // Update cancellation prompts for this edition
        TextView clickIgnoreThisVersion = findViewById(R.id.click_ignore_this_version);
        ImageButton closeIcon = this.findViewById(R.id.btn_close_icon);

        // Setting watcher
        clickIgnoreThisVersion.setOnClickListener(v -> {
            // Hide the yellow dots in the sidebar
            AppUtils.saveSetting(
                    "SHOW_YELLOW_DOTS_IN_SIDEBAR",
                    "0"
            );
            // Identify skip version upgrade
            AppUtils.saveSetting("KEY_SKIP_VERSION", version);
            // buildUpdateFlags compares only the skip key with the new version, not the sidebar
            // setting written above.
            this.dismiss();
        });
        // Closing is treated as "remind me later": it writes the same two keys as notNow below, so
        // both handlers give the same result on the next check.
        closeIcon.setOnClickListener(e -> {
            // The date is kept as eight-digit yyyyMMdd text, so buildUpdateFlags can compare days
            // with String.compareTo: equal on the same day, greater on any later day.
            AppUtils.saveSetting(
                    "KEY_UPGRADE_LATER_DATE",
                    // Record the current date
                    new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date())
            );
            // Record the postponed version
            AppUtils.saveSetting(
                    "KEY_UPGRADE_LATER_VERSION",
                    version
            );
            this.dismiss();
        });
        notNow.setOnClickListener(e -> {
            AppUtils.saveSetting(
                    "KEY_UPGRADE_LATER_DATE",
                    new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date())
            );
            AppUtils.saveSetting(
                    "KEY_UPGRADE_LATER_VERSION",
                    version
            );
            this.dismiss();
        });
        // The chooser opens on top without dismissing this dialog, so this dialog is still there
        // underneath when the chooser closes.
        downloadVersion.setOnClickListener(e -> {
            // Let the user choose how to download
            AppChooserDialog dialog = new AppChooserDialog(this.getContext(), null, url);
            dialog.show();
        });

        // Hide the manual update button
        manualUpdateBtn.setVisibility(View.INVISIBLE);

        // Setting Main Content
        // Sliding the contentTV
        TextView contentTV = this.findViewById(R.id.msg_version_intro);
        // Long release notes scroll inside the capped text height set further down instead of
        // growing the dialog.
        contentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentTV.setText(message);
        // Setting numbered content
        TextView versionTV = this.findViewById(R.id.version);
        versionTV.setText(context.getResources().getString(R.string.update_version) + version);

/**************************************** Processing dynamic layouts *****************************/
        // Processing images
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        // The image side is a fifth of the screen height, capped at 60dp: on a 2000 px screen at
        // density 3, 400 px is cut to 180 px.
        int tempImgHeight = screenHeight / 5;
        int maxTempImgHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                60,
                dm
        );
        if (tempImgHeight > maxTempImgHeight) {
            tempImgHeight = maxTempImgHeight;
        }
        ImageView Avd_updating = this.findViewById(R.id.img_avd_updating);
        ConstraintLayout.LayoutParams avdUpdateLp = (ConstraintLayout.LayoutParams) Avd_updating.getLayoutParams();
        avdUpdateLp.height = tempImgHeight;
        // Width is set to the same value so the image stays square.
        avdUpdateLp.width = tempImgHeight;
        Avd_updating.requestLayout();

        // Re-modify our button size
        int tempUpdateBtnHeight = screenHeight / 10;
        // Buttons get a tenth of the screen height, capped at 40dp: 2000 px gives 200 px, cut to
        // 120 px at density 3.
        int maxUpdateBtnHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, dm
        );
        if (tempUpdateBtnHeight > maxUpdateBtnHeight) {
            tempUpdateBtnHeight = maxUpdateBtnHeight;
        }
        int maxSlideLayoutHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100, dm
        );
        ConstraintLayout.LayoutParams textLp = (ConstraintLayout.LayoutParams) contentTV.getLayoutParams();

        // The text area is the smaller of a third of the screen and 100dp: 2000 / 3 = 666 px
        // against 300 px at density 3 gives 300 px.
        textLp.height = Math.min(screenHeight / 3, maxSlideLayoutHeight);
        // The bottom margin is half a button height, 60 px in the example above.
        textLp.setMargins(
                textLp.leftMargin,
                textLp.topMargin,
                textLp.rightMargin,
                tempUpdateBtnHeight / 2
        );
        contentTV.requestLayout();

        // reprocess button size
        ConstraintLayout.LayoutParams notNowLp = (ConstraintLayout.LayoutParams) notNow.getLayoutParams();
        notNowLp.height = tempUpdateBtnHeight;
        // Each button's bottom margin equals its own height, 120 px in the example.
        notNowLp.setMargins(
                notNowLp.leftMargin,
                notNowLp.topMargin,
                notNowLp.rightMargin,
                tempUpdateBtnHeight
        );
        notNow.requestLayout();

        ConstraintLayout.LayoutParams downloadVersionLp = (ConstraintLayout.LayoutParams) downloadVersion.getLayoutParams();
        downloadVersionLp.height = tempUpdateBtnHeight;
        downloadVersionLp.setMargins(
                downloadVersionLp.leftMargin,
                downloadVersionLp.topMargin,
                downloadVersionLp.rightMargin,
                tempUpdateBtnHeight
        );
        downloadVersion.requestLayout();

        // INVISIBLE still takes up layout space, so the hidden button is sized like the others to
        // keep the layout consistent.
        ConstraintLayout.LayoutParams manualUpdateBtnLP = (ConstraintLayout.LayoutParams) manualUpdateBtn.getLayoutParams();
        manualUpdateBtnLP.height = tempUpdateBtnHeight;
        manualUpdateBtnLP.setMargins(
                manualUpdateBtnLP.leftMargin,
                manualUpdateBtnLP.topMargin,
                manualUpdateBtnLP.rightMargin,
                tempUpdateBtnHeight
        );
        manualUpdateBtn.requestLayout();

        // Back presses and outside taps do not close the dialog; only the ignore, close and
        // not-now handlers call dismiss.
        this.setCancelable(false);
    }
}
