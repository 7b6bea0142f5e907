package com.zenlavio;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class APIURL {
    public static final String url = System.getProperty("api.url", "http://203.0.113.59:80/api/");

    private static RequestQueue queue;

    /** One request queue for the whole app, so that no call starts threads of its own that nothing stops. */
    public static synchronized RequestQueue queue(Context context) {
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }
}
