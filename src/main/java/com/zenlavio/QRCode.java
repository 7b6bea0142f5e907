/*
 * Shows a QR code for one poll, fetched from the poll/controlled/code endpoint using the id extra.
 * onCreate applies the color extra, shows a non-cancelable progress dialog and sends the first
 * request. The refresh icon repeats the request while spinning. On a successful reply, encodeQr
 * renders the returned "code" string into a bitmap for the image view. Every reply path dismisses
 * the dialog and clears the refresh spin.
 */
package com.zenlavio;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QRCode extends AppCompatActivity {

    /**
     * your_QR receives the rendered bitmap; ref is the refresh icon, whose spin the response
     * callbacks clear.
     */
    private ImageView your_QR, ref;
    private User user;
    /**
     * Set only when extras are present; the refresh handler reads the id from it.
     */
    private Bundle bundle;
    private Animation animation;
    private ProgressDialog progressDialog;
    Bitmap bitmap;
    /**
     * Used as both requested width and height for the encoder, and as the stride passed to
     * setPixels.
     */
    public static final int QRcodeWidth = 700;

    /**
     * Requests the code string and displays it as a QR image, with the same x-auth header pattern
     * as the other screens. Errors and false replies show a toast.
     */
    private void get_QR_code(String url) {

        JSONObject postData = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");

                    if (success) {
                        Log.i("API response", "onResponse: " + "\n" + response);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        ref.setAnimation(null);
                        try {
                            // encodeQr returns null when ZXing rejects the content, and
                            // setImageBitmap(null) then clears the image. A WriterException is
                            // only logged, and the dialog is already dismissed at that point.
                            bitmap = encodeQr(response.getString("code"));
                            your_QR.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ref.setAnimation(null);
                        Toast.makeText(QRCode.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ref.setAnimation(null);
                    Toast.makeText(QRCode.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ref.setAnimation(null);
                error.printStackTrace();
                Toast.makeText(QRCode.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }
        };
        APIURL.queue(this).add(jsonObjectRequest);
    }

    /**
     * Turns the encoder's module matrix into a bitmap. Each set module becomes the black resource
     * color and every other module the trans color. Pixels are laid out row-major at index y*width
     * + x; for a 700-wide matrix, module (3, 2) lands at index 1403.
     */
    Bitmap encodeQr(String code) throws WriterException {
        BitMatrix bitMatrix;

        try {
            // An IllegalArgumentException from ZXing ends the method with null instead of a
            // bitmap.
            bitMatrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth, null);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        int black = getResources().getColor(R.color.black);
        int trans = getResources().getColor(R.color.trans);

        int[] pixels = new int[width*height];

        for(int y=0; y<height;y++) {
            int offset = y * width;

            for(int x=0; x<width;x++) {
                pixels[offset + x] = bitMatrix.get(x, y)?black:trans;
            }
        }

        // ARGB_4444 keeps an alpha channel, so the transparent pixels can show what is behind the
        // image view.
        Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        qrBitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, width, height);

        return qrBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        user = new User(QRCode.this);

        your_QR = findViewById(R.id.your_QR);

        // Without extras, no request is sent and bundle stays null.
        if (getIntent() != null && getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
            bundle = getIntent().getExtras();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(bundle.getString("color")));
            }
            // Non-cancelable, so the user waits until a callback dismisses it.
            progressDialog = new ProgressDialog(QRCode.this);
            progressDialog.setTitle("Fetching QR");
            progressDialog.setMessage("Fetching...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            get_QR_code(APIURL.url + "poll/controlled/code/" + bundle.getString("id"));
        }

        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // ref is bound after the first request is queued; the response callbacks use it only when
        // the reply arrives.
        ref = findViewById(R.id.ref);

        ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh shows no new dialog; the callbacks' dismiss call then acts on the
                // first dialog, which is already closed.
                ref.startAnimation(animation);
                get_QR_code(APIURL.url + "poll/controlled/code/" + bundle.getString("id"));
            }
        });

    }
}
