package com.zenlavio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Runs the API server stand-in for the tests and drives the app's screens as a person would. */
class Harness {

    static ApiServer server;

    /** A fresh, empty server, with the app pointed at it. */
    static void resetServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.url", server.url());
        }
        server.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("status", 0).edit().putBoolean("first", false).commit();
    }

    static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("x-auth", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs the account up and logs it in on the server; returns its token. */
    static String account(String email) throws Exception {
        JSONObject fields = new JSONObject().put("email", email).put("password", "secret");
        call("POST", "auth/signup", fields, null);
        return call("POST", "auth/login", fields, null).getString("token");
    }

    /** Logs the app in as the account, as LoginSignUp does. */
    static String logIn(String email) throws Exception {
        String token = account(email);
        new User(RuntimeEnvironment.getApplication()).createLoginSession(email, token);
        return token;
    }

    /**
     * Creates a poll on the server. Times are relative to now, in ms. weights (one per rank) make
     * it weighted; voters make it private.
     */
    static String poll(String token, String title, long start, long end, List<String> candidates,
                       int[] weights, List<String> voters, boolean controlled) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject body = new JSONObject().put("title", title).put("organisation", "Org of " + title)
                .put("color", "#3F51B5").put("controlled", controlled)
                .put("timespan", new JSONObject().put("startTime", now + start).put("endTime", now + end))
                .put("candidates", new JSONArray(candidates))
                .put("type", voters == null ? "public" : "private")
                .put("votingType", weights == null ? "normal" : "weighted");
        if (voters != null) body.put("voters", new JSONArray(voters));
        if (weights != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < weights.length; i++) array.put(new JSONObject().put("vote", i + 1).put("weight", weights[i]));
            body.put("weights", array);
        }
        return call("POST", "poll/new", body, token).getString("id");
    }

    static void vote(String token, String id, String... names) throws Exception {
        call("POST", "poll/vote/" + id, new JSONObject().put("votes", new JSONArray(List.of(names))), token);
    }

    /** Has the creator move the poll's end to now, so that it is over. */
    static void endNow(String token, String id) throws Exception {
        JSONObject timespan = call("GET", "poll/time/" + id, null, token).getJSONObject("timespan");
        timespan.put("endTime", Math.max(timespan.getLong("startTime") + 1, System.currentTimeMillis()));
        call("POST", "poll/time/" + id, new JSONObject().put("timespan", timespan), token);
        Thread.sleep(5);
    }

    /** Picks a date with the picker that the activity's button opens; returns the time picker that follows. */
    static TimePickerDialog pickDate(Activity activity, int button, Calendar time) {
        activity.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a date and a time with the pickers that the activity's button opens. */
    static void pickTime(Activity activity, int button, Calendar time) {
        TimePickerDialog clock = pickDate(activity, button, time);
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, with the clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    interface Step {
        void run() throws Exception;
    }

    /** Takes a step whose call the server refuses: the progress dialog that it shows goes, and a toast tells. */
    static void refused(Step step) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        step.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && ShadowToast.shownToastCount() > toasts);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, checks its class and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            fail("started " + started[0].getComponent().getClassName() + ", not " + type.getName());
        }
        return launch(type, started[0]);
    }

    /** Clicks the card at the position of a list, once it is laid out. */
    static void click(RecyclerView list, int position) throws InterruptedException {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The texts of the visible TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static TextView textView(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView shown(Activity activity, String text) {
        TextView view = textView(activity.getWindow().getDecorView(), text);
        assertNotNull("not shown: " + text, view);
        return view;
    }
}
