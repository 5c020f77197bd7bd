/*
 * Shows a notice whose text comes from a string resource ID, and both the confirm and close
 * buttons simply dismiss it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class NoticeDialog2 extends Dialog {

	public NoticeDialog2(Context context, int message) {
		super(context, R.style.UpdateDialog);
		setContentView(R.layout.layout_notice_dialog2);

		TextView tvMessage = findViewById(R.id.tv_content);
		// Because message is a resource ID, setText(int) looks the string up, and an ID that
		// doesn't exist throws during construction.
		tvMessage.setText(message);

		Button ok = findViewById(R.id.btn_confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeDialog2.this.dismiss();
			}
		});

		ImageButton close = findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeDialog2.this.dismiss();
			}
		});

		// Touches outside the window no longer close the dialog, so only the buttons or a back-key
		// cancel end it.
		setCanceledOnTouchOutside(false);
	}
}
