/*
 * Shows a bottom-sheet dialog listing the apps that can open a plain http link, and keeps
 * downloadUrl as a field. The constructor asks the package manager for matching activities, keeps
 * those ranked like the first match and stores them as UpMethodEntity rows in items. onCreate
 * anchors the window at the bottom, sizes it from the row count and attaches an AppListAdapter
 * that reads the same items list. Each row gets a DownloadClickListener. items must be filled
 * before onCreate runs, and the constructor always fills it.
 */
package app.chooser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.model.LocalPackageInfo;
import app.ui.model.UpMethodEntity;

import com.dalraria.R;

import java.util.ArrayList;
import java.util.List;

public class AppChooserDialog extends Dialog {

    public List<UpMethodEntity> items = null;
    public Context context;
    public RecyclerView recyclerView;
    public final String downloadUrl;

    public AppChooserDialog(Context context, List<UpMethodEntity> items, String downloadUrl) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.items = null;
        List<UpMethodEntity> entities = new ArrayList<UpMethodEntity>();
        List<LocalPackageInfo> list = new ArrayList<LocalPackageInfo>();
        PackageManager packageManager = this.context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A bare http URI with the BROWSABLE category matches activities that handle web links in
        // general rather than one site.
        intent.setData(Uri.parse("http://"));
        // MATCH_ALL turns off the default-only filter, so activities without CATEGORY_DEFAULT are
        // returned too. An empty result leaves items empty, and the dialog then shows no rows.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (!resolveInfos.isEmpty()) {
            // Keep only the browsers ranked like the first one
            ResolveInfo first = resolveInfos.get(0);
            for (ResolveInfo info : resolveInfos) {
                // Both priority and isDefault must equal those of the first result. For example,
                // if the first has priority 0 and isDefault true, an entry with priority 0 but
                // isDefault false is dropped. The first entry always matches itself, so a
                // non-empty query gives at least one row.
                if (first.priority == info.priority && first.isDefault == info.isDefault) {
                    ActivityInfo activityInfo = info.activityInfo;
                    String packageName = activityInfo.packageName;
                    String className = activityInfo.name;
                    String appName = activityInfo.loadLabel(packageManager).toString();
                    Drawable appIcon = info.activityInfo.loadIcon(packageManager);
                    // Every browser row gets type 0.
                    list.add(new LocalPackageInfo(0, appIcon, appName, packageName, className));
                }
            }
        }
        // Copies each LocalPackageInfo field for field into an UpMethodEntity, keeping the query
        // order.
        for(int i = 0; i < list.size(); i++) {
            LocalPackageInfo pkgInfo = list.get(i);
            entities.add(new UpMethodEntity(pkgInfo.type, pkgInfo.appIcon, pkgInfo.appName, pkgInfo.packageName, pkgInfo.className));
        }
        this.items = entities;
    }

    /**
     * Multiplies by the display density and truncates the result. At density 2.75, 56 dp gives 154
     * px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_chooser_dialog);

        // Set dialog to bottom and animate
        Window window = getWindow();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int iScreenHeight = metrics.heightPixels; // 屏幕高
        int rows = items.size();
        int hTitle = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        int title = dpToPx(32);
        int item = dpToPx(56);
        // Estimated height is the rows plus the title text and the title bar. At density 2 and
        // font scale 1, three rows give 3*112 + 32 + 64 = 432 px.
        int content = rows * item + hTitle + title;
        // Caps the sheet at a third of the screen. A 1920 px screen gives 640.
        int maxHeight = iScreenHeight / 3;

        window.setGravity( Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // With the numbers above, 432 <= 640 gives WRAP_CONTENT. Six rows give 672 + 96 = 768,
        // which is more than 640, so the height is fixed at 640 and the list scrolls.
        if (content > maxHeight) {
            lp.height = maxHeight;
        } else {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BottomDialogAnimation);

        // Init RecyclerView
        recyclerView = findViewById(R.id.app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // Init Adapter
        AppListAdapter adapter = new AppListAdapter();
        recyclerView.setAdapter(adapter);
    }
    

    /**
     * Adapter: bind app list to RecyclerView
     */
    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        public final AppChooserDialog dialog = AppChooserDialog.this;

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_chooser_dialog_item_app, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // position can index items directly because getItemCount reports items.size().
            UpMethodEntity item = items.get(position);
            // load icon
            holder.icon.setImageDrawable(item.appIcon);
            // load text
            holder.label.setText(item.appName);
            // A recycled holder gets a new listener on every bind, so a click always uses the item
            // now shown in that row.
            holder.container.setOnClickListener(new DownloadClickListener(this, item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * App ViewHolder
         */
        public class AppViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public ImageView icon;
            public TextView label;

            public AppViewHolder(View view) {
                super(view);
                // If the item layout lacks one of these IDs, findViewById returns null and binding
                // that row fails.
                container = view.findViewById(R.id.single_app_item);
                icon = view.findViewById(R.id.single_app_item_icon);
                label = view.findViewById(R.id.single_app_item_text);
            }
        }

    }

}
