/*
 * Chooses the first screen after launch once a network connection is available. Without stored
 * user details, or when the login check reports the session as not valid, it waits three seconds
 * and opens the intro slider on a first launch or the login screen otherwise. A logged-in user
 * goes to Dashboard: after three seconds if offline, or after a dashboard request whose response,
 * when success is true, is passed along as the json extra. Each startActivity call here is
 * followed by finish(), so this screen does not stay on the back stack.
 */
package com.zenlavio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * Created in onCreate before checkRecur runs, since proceed and the request headers both read
     * it.
     */
    User user;

    /**
     * Calls itself again from the Retry action, so the snackbar keeps coming back until a check
     * succeeds; proceed runs only once a connection is reported.
     */
    private void checkRecur(){
        if(!InternetConnection.checkConnection(SplashScreen.this)){
            final View rootView = findViewById(android.R.id.content);
            final Snackbar snackbar = Snackbar.make(rootView,"No Internet Connection. Please connect to Internet to proceed!",Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  checkRecur();
                }
            }).show();
        }
        else
            proceed();
    }

    private void proceed(){
        SharedPreferences pref= getSharedPreferences("status",MODE_PRIVATE);
        // Defaults to true when the first key has not been stored, which routes to Slider.
        final boolean isFirstLaunch = pref.getBoolean("first", true);

        // With no stored details there is no session to check, so the login check is skipped.
        if(user.getUserDetails()==null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        Intent intent;

                        if (isFirstLaunch) {
                            intent = new Intent(SplashScreen.this, Slider.class);

                        } else {
                            intent = new Intent(SplashScreen.this, LoginSignUp.class);
                        }

                        startActivity(intent);
                        finish();

                }
            },3000);
        }

        else{
            // isLoggedIn answers through the callback, so routing waits until onSuccess runs.
            user.isLoggedIn(new VolleyCallback() {
                @Override
                public void onSuccess(boolean logged) {
                    if(logged){
                        // Connectivity is checked again because it may have dropped since
                        // checkRecur.
                        if(InternetConnection.checkConnection(SplashScreen.this)){
                            get_dash_polls(APIURL.url + "dashboard");
                        }
                        else
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent;

                                    intent = new Intent(SplashScreen.this, Dashboard.class);

                                    startActivity(intent);
                                    finish();
                                }
                            },3000);
                    }
                    else {
                        // reset is called on the user before routing the same way as the
                        // no-details branch.
                        user.reset();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent;

                                if (isFirstLaunch) {
                                    intent = new Intent(SplashScreen.this, Slider.class);

                                } else {
                                    intent = new Intent(SplashScreen.this, LoginSignUp.class);
                                }

                                startActivity(intent);
                                finish();
                            }
                        },3000);
                    }
                }
            });
        }
    }


    public void get_dash_polls(String url) {
        JSONObject params=new JSONObject();


        // The empty JSONObject is passed as the request body of this GET.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Intent intent=new Intent(SplashScreen.this,Dashboard.class);
                    // optBoolean yields false when success is missing, so Dashboard then opens
                    // without the json extra after a toast.
                    if(response.optBoolean("success")) {
                        Log.i("API response", "onResponse: \n" + response);
                        intent.putExtra("json",response.toString());
                    }
                    else
                        Toast.makeText(SplashScreen.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();

                    startActivity(intent);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
             public void onErrorResponse(VolleyError error) {
               error.printStackTrace();
                Toast.makeText(SplashScreen.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                // A failed request still opens Dashboard, only without the json extra.
                Intent intent=new Intent(SplashScreen.this,Dashboard.class);
                startActivity(intent);
                finish();
            }
        }){
            @Override
            public Map<String,String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                // Volley asks for headers when the request is sent, so the stored user details
                // must still hold the token at that point.
                params.put("x-auth",user.getUserDetails().get("token"));
                return params;
            }
        };

        APIURL.queue(SplashScreen.this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        user = new User(getApplicationContext());

        // Fullscreen hides the status bar while the splash is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        checkRecur();

    }
}
