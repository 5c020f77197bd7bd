/*
 * Shows a QR code for a message inside a dialog with a close button. The message is encoded with
 * ZXing into a square bit matrix and copied pixel by pixel into an ARGB bitmap. If the input is
 * empty or the encoding fails, the image view gets a null bitmap and shows nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.diagnosis.Logger;

import com.dalraria.R;

import java.util.Hashtable;

public class QrCodeDialog extends Dialog {
    public QrCodeDialog(Context context, String message, int width) {
        super(context, R.style.CustomDialog);
        this.setContentView(R.layout.dialog_qrcode);

        ImageView qrCode = this.findViewById(R.id.img_qrcode);
        Bitmap qrBitmap = null;

        // A 20-pixel margin is taken off the given width, so a width of 300 gives a 280-by-280
        // code.
        width -= 20;
        // With a null or empty message, or a width under 20 before the margin, no encoding is
        // tried and the bitmap stays null.
        if (message != null
                && !message.isEmpty()
                && width >= 0) {
            try {
                Hashtable<EncodeHintType, String> hintMap = new Hashtable<>();
                // The hints ask for UTF-8 text and error correction level H.
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hintMap.put(EncodeHintType.ERROR_CORRECTION, "H");
                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix result = writer.encode(message, BarcodeFormat.QR_CODE, width, width,
                        hintMap);
                // Pixels are stored row by row at index y * width + x, so at width 280 the point x
                // = 5, y = 2 is index 565.
                int[] pixels = new int[width * width];
                for (int y = 0; y < width; ++y) {
                    for (int x = 0; x < width; ++x) {
                        final int index = y * width + x;
                        // Set modules become opaque black and all other points opaque white.
                        if (result.get(x, y)) {
                            pixels[index] = 0xff000000;
                        } else {
                            pixels[index] = 0xffffffff;
                        }
                    }
                }
                qrBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                // The stride equals the width because the array has no padding between rows.
                qrBitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            } catch (WriterException e) {
                Logger.error("Produce QRCode" + e.getMessage());
            }
        }

        qrCode.setImageBitmap(qrBitmap);

        ImageButton close = this.findViewById(R.id.close_confirm);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QrCodeDialog.this.dismiss();
            }
        });
    }
}
