package app.chooser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import app.util.AppUtils;

import app.diagnosis.Logger;

import com.dalraria.CustomApplication;
import com.dalraria.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base dialog for update prompts
 *
 */
public class BaseUpdateDialog extends Dialog {

    /**
     * Constructor
     */
    public BaseUpdateDialog(Context context) {
        super(context, R.style.Theme_XJYVPN_Dialog);
    }

    /**
     * Decide whether to show the new version, the yellow dot and the update dialog
     *
     * @param newVersion   new version, null if there is none
     * @param forceUpgrade Is it a forced upgrade?
     * @return Update flags by name
     */
    public static Map<String, Boolean> buildUpdateFlags(String newVersion, boolean forceUpgrade) {
        // All three flags start false and are only ever set to true below, so a later branch can
        // add a popup but never take one back.
        Map<String, Boolean> flags = new HashMap<>();
        // Whether to pop up the update dialog
        flags.put("PopupDlg", false);
        // Can you show yellow dots on the left？
        flags.put("ShowYellowDot", false);
        // Whether to show the new version
        flags.put("ShowNewVersion", false);
        // Dates are kept as yyyyMMdd text, so compareTo orders them by day; the default "0" sorts
        // before every such date.
        String updateTime = AppUtils.getSetting("KEY_UPGRADE_LATER_DATE", "0");
        // A fixed locale keeps the date digits the same on every device, which the text comparison
        // with the saved date relies on.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE)
                .format(new Date());
        String lastDenyUpdateVersion = AppUtils.getSetting("KEY_UPGRADE_LATER_VERSION", "");
        String skipUpdateVersion = AppUtils.getSetting("KEY_SKIP_VERSION", "");
        // Whether this is the first check; the flag is cleared afterwards
        boolean isFirstCheckUpgrade = CustomApplication.firstUpgradeCheck;
        // Only the first call after the flag is set sees isFirstCheckUpgrade true; every later
        // call takes the check-again branch.
        if (CustomApplication.firstUpgradeCheck) {
            CustomApplication.firstUpgradeCheck = false;
        }
        // Can you show the new version tags?
        if (newVersion != null) {
            flags.put("ShowNewVersion", true);
            // A skipped version still gets the version tag but no dot and no popup; a forced
            // upgrade ignores the skip.
            if (!skipUpdateVersion.isEmpty() && skipUpdateVersion.equals(newVersion) && !forceUpgrade) {
                Logger.debug("other lastSkipVersion:" + skipUpdateVersion + " newVersion:" + newVersion + " forceUpgrade:" + forceUpgrade);
            } else {
                // At least put yellow dots in the left bar.
                flags.put("ShowYellowDot", true);
                // Forced upgrade: pop up directly
                if (forceUpgrade) {
                    Logger.debug("force upgrade");
                    flags.put("PopupDlg", true);
                }
                if (isFirstCheckUpgrade) {
                    Logger.debug("First check, last version is " + lastDenyUpdateVersion + " new version is " + newVersion + " last date is " + updateTime + " now is " + today);
                    // A version other than the postponed one
                    if (!lastDenyUpdateVersion.equals(newVersion)) {
                        flags.put("PopupDlg", true);
                    } else {
                        // Same version: remind again on a later day
                        if (today.compareTo(updateTime) > 0) {
                            flags.put("PopupDlg", true);
                        }
                    }
                } else {
                    Logger.debug("check again, last version is " + lastDenyUpdateVersion + " new version is " + newVersion + " last date is " + updateTime + " now is " + today);
                    // On later checks a postponed version never pops up again, whatever the date.
                    if (!lastDenyUpdateVersion.equals(newVersion)) {
                        flags.put("PopupDlg", true);
                    }
                }
            }
        }
        return flags;
    }

    /**
     * Window attention changed after callback
     *
     * @param hasFocus do you get focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Window win = getWindow();
        if (hasFocus && win != null) {
            View view = win.getDecorView();
            Logger.debug("layout " + "Height:" + view.getHeight() + "Width:" + view.getWidth());

            // If the width or height is 0, it means that an exception has occurred.
            // Call requestLayout to resume normal.
            if (view.getHeight() == 0 || view.getWidth() == 0) {
                view.requestLayout();
                Logger.debug("layout abnormality, re layout");
            } else {
                Logger.debug("no issues with layout");
            }
        }
    }
}
