/*
 * Shows a message dialog in the UpdateDialog style. The OK button dismisses it and sets confirmed
 * to true, while the close button only dismisses it, so callers read confirmed afterwards to learn
 * how it ended.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class ConfirmDialog2 extends Dialog {

	public ConfirmDialog2(Context context, String message) {
		super(context, R.style.UpdateDialog);

		setContentView(R.layout.layout_confirm_dialog2);

		TextView tvMessage = findViewById(R.id.tv_message);
		tvMessage.setText(message);

		ImageButton close = findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog2.this.dismiss();
			}
		});

		Button ok = findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog2.this.dismiss();
				// This is set after dismiss(), and this class never resets it, so a reused
				// instance keeps true from an earlier OK.
				confirmed = true;
			}
		});
	}

	/** The user click confirmed or not. */
	public boolean confirmed;
}
