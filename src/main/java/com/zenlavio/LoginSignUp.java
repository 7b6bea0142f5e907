/*
 * Handles the e-mail and password screen. Each button first runs fieldsFilled, then calls send
 * with a flag that picks the endpoint. A successful sign-up calls send again with the flag off, so
 * one tap on Sign up ends in a session when both calls succeed. Each call makes its own
 * progressDialog, and the second is only created after the first was dismissed in onResponse.
 * Failures of either call leave the user on this screen with a toast.
 */
package com.zenlavio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSignUp extends AppCompatActivity {

    EditText emailInput, passwordInput;
    Button loginButton, signUpButton;
    ProgressDialog progressDialog;
    User user;

    // Shakes the first empty field; true when both are filled in
    private boolean fieldsFilled() {
        // The e-mail is checked first, so when both fields are blank only the e-mail field shakes
        // and a single toast shows.
        for (EditText field : new EditText[]{emailInput, passwordInput}) {
            // Trimming means a field holding only spaces counts as empty.
            if (field.getText().toString().trim().isEmpty()) {
                field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                Toast.makeText(this, "Enter your e-mail and password", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Posts the fields to auth/signup or auth/login. A sign-up is followed by a log-in, and a
     * log-in stores the session and opens the Dashboard.
     */
    private void send(final boolean signUp) {
        // The e-mail is trimmed and kept final because the log-in response stores it in the
        // session.
        final String email = emailInput.getText().toString().trim();
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            // The password goes out exactly as typed, spaces included, although fieldsFilled
            // checked a trimmed copy.
            body.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(signUp ? "Signing up..." : "Logging in...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, APIURL.url + (signUp ? "auth/signup" : "auth/login"), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (!response.getBoolean("success")) {
                        Toast.makeText(LoginSignUp.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                    } else if (signUp) {
                        // The chained log-in re-reads both fields and makes its own request and
                        // dialog. Its response is the one that stores the token.
                        send(false);
                    } else {
                        // Stores the e-mail and the response token through User. finish then takes
                        // this screen off the back stack, so Back from the Dashboard does not
                        // return here.
                        user.createLoginSession(email, response.getString("token"));
                        startActivity(new Intent(LoginSignUp.this, Dashboard.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginSignUp.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(LoginSignUp.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        });
        APIURL.queue(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sign_up);

        user = new User(getApplicationContext());

        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        signUpButton = findViewById(R.id.signup);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsFilled()) send(false);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsFilled()) send(true);
            }
        });
    }
}
