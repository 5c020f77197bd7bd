/*
 * Shows an upgrade or service notice built from an UpgradeInfo, in one of two forms. With the
 * template "upgrade" it shows a fixed title and tips with start and end times, and the recharge
 * flag picks the expiry wording. With any other template it shows the info's own title and a
 * message with the time placeholders filled in. Both buttons set confirmed and dismiss; the window
 * is centered, limited in height, and cannot be cancelled.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import app.ui.model.UpgradeInfo;

import com.dalraria.R;

public class UpgradeDialog extends Dialog {
    /**
     * Set true by both the close icon and the OK button, so after either of them it is true.
     */
    public boolean confirmed;
    public UpgradeDialog(Context context, UpgradeInfo info, boolean recharge) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_upgrade);

        TextView title = this.findViewById(R.id.upg_dialog_title);
        LinearLayout upgradeLayout = this.findViewById(R.id.upgrade_layout);
        TextView messageLayout = this.findViewById(R.id.upg_dialog_message);
        TextView tips = this.findViewById(R.id.upgrade_tips);

        String template = info.getTemplate();
        // Only the exact, case-sensitive string "upgrade" picks the upgrade form; a null, empty or
        // other template shows the message form.
        if (!TextUtils.isEmpty(template) && template.equals("upgrade")) {
            upgradeLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            // recharge changes only the title and tips texts; the start and end times are shown
            // the same way.
            if (recharge) {
                title.setText(context.getString(R.string.upgrade_upgrade_expire));
                tips.setText(context.getString(R.string.recharge_tips));
            } else {
                title.setText(context.getString(R.string.upgrade_upgrade_title));
                tips.setText(context.getString(R.string.upgrade_tips));
            }
            TextView timeline = this.findViewById(R.id.upgrade_timeline);
            TextView expire = this.findViewById(R.id.upgrade_endtime);
            timeline.setText(info.getStartTime());
            expire.setText(info.getEndTime());
        } else {
            upgradeLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            title.setText(info.getTitle());
            // Each placeholder is replaced everywhere it occurs, so "From ${startTime} to
            // ${endTime}" with times S and E becomes "From S to E".
            String message = info.getMessage()
                    .replace("${startTime}", info.getStartTime())
                    .replace("${endTime}", info.getEndTime());
            messageLayout.setText(message);
        }

        ImageButton close = this.findViewById(R.id.close_upgrade);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeDialog.this.confirmed = true;
                UpgradeDialog.this.dismiss();
            }
        });

        Button confirm = this.findViewById(R.id.upgrade_btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeDialog.this.confirmed = true;
                UpgradeDialog.this.dismiss();
            }
        });

        Window window = this.getWindow();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();

        // The height is 80% of the screen height but no more than the 504 dp value, so a
        // 1000-pixel-tall screen gets 800 pixels when that is below the cap.
        int height = (int) (metrics.heightPixels * 0.8);
        int max = AppUtils.dpToPx(getContext(), 504);
        if (height < max) {
            params.height = height;
        } else {
            params.height = max;
        }
        // The width is always 80% of the screen width, truncated to whole pixels.
        params.width = (int) (metrics.widthPixels * 0.8);
        window.setAttributes(params);

        // Not cancelable, so only the two buttons close it.
        this.setCancelable(false);
    }
}
