/*
 * Shows a one-line message with an icon and a text color chosen by its level, and logs error and
 * warning messages. The two constructors differ only in taking a string resource id or a plain
 * string. Each one calls setupStyle first, because that call inflates the layout that the later
 * findViewById needs.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.diagnosis.Logger;
import app.model.MessageLevel;

import com.dalraria.R;

public class MessageDialog extends Dialog {
    /**
     * content is a string resource id, passed to setText and also resolved with getString for the
     * log.
     */
    public MessageDialog(Context context, int content, MessageLevel level) {
        super(context, R.style.CustomDialog_SMS);
        setupStyle(context, level);
        TextView textView = findViewById(R.id.sms_verify_content);
        textView.setText(content);
        // Only ERROR and WARNING are logged, and SUCCESS or any other level is shown without a log
        // entry.
        if (level == MessageLevel.ERROR) {
            Logger.error(context.getString(content));
        } else if (level == MessageLevel.WARNING) {
            Logger.warn(context.getString(content));
        }
    }

    /**
     * Declared final because it is called from the constructors, where an override would run
     * before a subclass is set up.
     */
    public final void setupStyle(Context context, MessageLevel level) {
        setContentView(R.layout.dialog_message);
        TextView textView = findViewById(R.id.sms_verify_content);
        ImageView imageView = findViewById(R.id.sms_verify_type);
        // A level other than ERROR, WARNING or SUCCESS keeps the icon and text color from the
        // layout.
        if (level == MessageLevel.ERROR) {
            imageView.setImageResource(R.drawable.ic_ignore);
            textView.setTextColor(context.getResources().getColor(R.color.error));
        } else if (level == MessageLevel.WARNING) {
            imageView.setImageResource(R.drawable.ic_warning);
            textView.setTextColor(context.getResources().getColor(R.color.warnColor));
        } else if (level == MessageLevel.SUCCESS) {
            imageView.setImageResource(R.drawable.ic_circle_ok);
            textView.setTextColor(context.getResources().getColor(R.color.startColor));
        }
    }

    /**
     * Same as the resource-id constructor, except that the text is shown and logged as given.
     */
    public MessageDialog(Context context, String content, MessageLevel level) {
        super(context, R.style.CustomDialog_SMS);
        setupStyle(context, level);
        TextView textView = findViewById(R.id.sms_verify_content);
        textView.setText(content);
        if (level == MessageLevel.ERROR) {
            Logger.error(content);
        } else if (level == MessageLevel.WARNING) {
            Logger.warn(content);
        }
    }
}
