/*
 * Handles a tap on one entry of the app chooser list by opening the update in the app the entry
 * names. The entry's type picks the route: type 0 sends the owning dialog's download URL to the
 * exact activity given by packageName and className, type 1 opens an app store page, and any other
 * type does nothing.
 */
package app.chooser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.diagnosis.Logger;
import app.ui.model.UpMethodEntity;

/**
 * Download button click callback
 *
 */
public class DownloadClickListener implements View.OnClickListener {

    // 点击者当前所在adapter
    public final AppChooserDialog.AppListAdapter adapter;

    // 点击者点击的下载管理器item
    public final UpMethodEntity item;

    /**
     * 带参数的构造器
     *
     * @param adapter adapter
     * @param item   下载管理器item
     */
    public DownloadClickListener(AppChooserDialog.AppListAdapter adapter, UpMethodEntity item) {
        this.adapter = adapter;
        this.item = item;
    }

    /**
     * 点击回调
     *
     * @param view 点击的view
     */
    @Override
    public void onClick(View view) {

        if (item.type == 0) {
            // 使用网页升级
            Logger.debug("web click downloadUrl:" + adapter.dialog.downloadUrl);

            // 获取当前的调用者
            AppChooserDialog d = adapter.dialog;


            // 用选中的应用打开下载地址
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(d.downloadUrl));
            // Setting the explicit class makes the chosen app handle the URL, so the system does
            // not show its own chooser again.
            intent.setClassName(item.packageName, item.className);
            d.context.startActivity(intent);

        } else if (item.type == 1) {
            // 使用应用市场升级
            switchInstallWay(adapter.dialog.context, item.packageName);
        }
    }

    /**
     * 跳转应用市场进行下载安装
     *
     * @param pkgName 应用市场包名
     */
    private void switchInstallWay(Context context, String pkgName) {
        String appPkgName = context.getPackageName();

        try {
            if (!TextUtils.isEmpty(appPkgName)) {
                // The store page is keyed by this app's own package name; pkgName only decides
                // which store app opens it, and an empty pkgName lets the system choose.
                Uri uri = Uri.parse("market://details?id=" + appPkgName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // 指定了应用市场时使用它
                if (!TextUtils.isEmpty(pkgName)) {
                    intent.setPackage(pkgName);
                }
                // NEW_TASK lets startActivity work from a Context that is not an Activity; the
                // type 0 path above starts its intent without it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // A failure such as no app handling the intent is only printed, so the tap does
            // nothing visible.
            e.printStackTrace();
        }
    }
}
