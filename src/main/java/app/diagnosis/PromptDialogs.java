/*
 * Shows one prompt dialog at a time through the shared static currentDialog. Each show dismisses
 * the previous dialog, builds a MessageDialog from a string resource or a text, then widens its
 * window to the screen width minus 20dp and pins it to the top. The error and warning helpers only
 * choose the level and the source of the text; the success helper adds a 3-second auto-dismiss
 * through mainHandler. The state is shared without locking.
 */
package app.diagnosis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.dialog.MessageDialog;
import app.model.MessageLevel;

import com.dalraria.BaseActivity;

/**
 * 提示信息弹窗工具类 
 */
public class PromptDialogs {
    /**
     * Created with the Looper of the thread that first initializes this class, so the delayed
     * dismissals run on that thread.
     */
    public static final Handler mainHandler = new Handler();
    public static MessageDialog currentDialog;

    /**
     * The reference is cleared only after a successful dismiss; a dialog that is not showing stays
     * referenced.
     */
    public static void dismissCurrentDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                Logger.error("Prompt dialog dismiss: " + e.getMessage());
            }
        }
    }

    /**
     * 显示提示弹窗
     * @param context 上下文对象
     * @param stringId 字符串资源ID
     * @param level 消息级别
     * @param message 自定义消息内容
     */
    public static void showPromptDialog(Context context, int stringId, MessageLevel level, String message) {
        // 如果已经有弹窗显示，先关闭它
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                Logger.error("Prompt dialog dismiss: " + e.getMessage());
            }
        }
        
        // A null message selects the resource-ID constructor; the text helpers pass 0 as the ID.
        if (message == null) {
            currentDialog = new MessageDialog(context, stringId, level);
        } else {
            currentDialog = new MessageDialog(context, message, level);
        }
        
        try {
            // The window is adjusted only after show(), and any failure in showing or resizing is
            // just logged, while currentDialog still points at the new dialog.
            currentDialog.show();
            
            // 设置窗口宽度
            Window window = currentDialog.getWindow();
            if (window != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                WindowManager.LayoutParams params = window.getAttributes();
                
                // 20dp is converted to pixels for this screen; for example, at density 3.0 that is
                // 60px, so a 1080px-wide screen gets a 1020px dialog.
                float pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);

                params.width = context.getResources().getDisplayMetrics().widthPixels - (int) pixelValue;
                window.setAttributes(params);
                window.setGravity(Gravity.TOP);
            }
        } catch (Exception e) {
            Logger.error("Prompt dialog: " + e.getMessage());
        }
    }
    
    /**
     * 显示原生错误提示弹窗
     * @param context 上下文对象
     * @param stringId 字符串资源ID
     */
    public static void showErrorDialog(Activity context, int stringId) {
        showPromptDialog(context, stringId, MessageLevel.ERROR, null);
    }


    public static void showErrorDialogMessage(Activity context, String message) {
        showPromptDialog(context, 0, MessageLevel.ERROR, message);
    }

    /**
     * These variants take the context from the host dialog.
     */
    public static void showErrorDialogForDialog(Dialog dialog, int stringId) {
        showPromptDialog(dialog.getContext(), stringId, MessageLevel.ERROR, null);
    }

    public static void showErrorDialogMessageForDialog(Dialog dialog, String message) {
        showPromptDialog(dialog.getContext(), 0, MessageLevel.ERROR, message);
    }
    
    /**
     * 显示原生成功提示弹窗,3秒后自动关闭
     * @param context 上下文对象
     * @param stringId 字符串资源ID
     */
    public static void showSuccessDialog(Context context, int stringId) {
        // 先清除可能存在的定时任务
        mainHandler.removeCallbacksAndMessages(null);

        // The removeCallbacksAndMessages(null) call above clears every pending task on the shared
        // handler, so an earlier success timer cannot fire during this prompt.
        showPromptDialog(context, stringId, MessageLevel.SUCCESS, null);
        // This dialog is captured so the timer can tell whether it is still the current one.
        final MessageDialog successDialog = currentDialog;

        // 设置新的定时任务
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses the success prompt after 3 seconds, unless a later prompt replaced it.
                if (currentDialog == successDialog && currentDialog.isShowing()) {
                    try {
                        currentDialog.dismiss();
                        currentDialog = null;
                    } catch (Exception e) {
                        Logger.error("Prompt dialog dismiss: " + e.getMessage());
                    }
                }
            }
        }, 3000);
    }
    
    /**
     * 显示原生警告提示弹窗
     * @param context 上下文对象
     * @param stringId 字符串资源ID
     */
    public static void showWarningDialog(Activity context, int stringId) {
        showPromptDialog(context, stringId, MessageLevel.WARNING, null);
    }
    
    /**
     * 显示原生警告提示弹窗(仅当 BaseActivity.isActive 为真时)
     * @param context 上下文对象
     * @param stringId 字符串资源ID
     */
    public static void showWarningDialogIfEnabled(Activity context, int stringId) {
        // When BaseActivity.isActive is false nothing happens, and no existing dialog is dismissed
        // either.
        if(!BaseActivity.isActive){
            return;
        }
        showPromptDialog(context, stringId, MessageLevel.WARNING, null);
    }
}
