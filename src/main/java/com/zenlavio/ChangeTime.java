/*
 * Loads a poll's post, organisation, id, status, start and end from the intent extras and posts a
 * new start and end to poll/time/<id>. The two Calendar fields are the shared state. The picker
 * callbacks change these objects in place, and the Save handler reads them back, so nothing else
 * carries the chosen times. Saving is blocked with a toast unless the end is strictly later than
 * the start. The static helpers showTime, pickDateTime and send hold no activity state, which is
 * why step1 and PollDetailed can call them from elsewhere.
 */
package com.zenlavio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a poll's creator move its start and end. Once the poll is active only the end can move.
 */
public class ChangeTime extends AppCompatActivity {

    TextView postText, orgText;
    Button startButton, endButton, saveButton;
    /**
     * Both calendars start at the current time, and onCreate then overwrites them from the extras.
     * Because the pickers change these same objects, save_time sends whatever was picked last.
     */
    Calendar startTime = Calendar.getInstance(), endTime = Calendar.getInstance();
    Bundle extras;

    /**
     * Appends the date in medium style and the time in short style, in the default locale, to the
     * label. The label supplies its own trailing space, as in "From: ".
     */
    static void showTime(Button button, String label, Calendar time) {
        button.setText(label + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(time.getTime()));
    }

    /**
     * Asks for a date and then a time of day; once both are set, sets them in the calendar and shows
     * it on the button. step1 picks its times with it too.
     */
    static void pickDateTime(final Context context, final Button button, final String label, final Calendar time) {
        // Both dialogs open on the calendar's current values, so opening a picker again shows the
        // last choice. The calendar is written only in onTimeSet, so cancelling either dialog
        // leaves it unchanged.
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                // The time dialog is built only after a date is set, and year, month and day are
                // kept as finals for its callback. The true argument asks for a 24-hour clock.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // DatePicker reports a zero-based month and Calendar.set expects one, so
                        // the month needs no shift.
                        time.set(year, month, day, hour, minute);
                        // Clearing seconds and milliseconds makes the saved value a whole minute.
                        // Without this, any seconds the calendar already held would stay in the
                        // posted millis.
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);
                        showTime(button, label, time);
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
            }
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_time);

        // Everything else in onCreate is read from these extras, and save_time later reads the id
        // from them, so they are kept as a field.
        extras = getIntent().getExtras();

        postText = findViewById(R.id.post);
        orgText = findViewById(R.id.org);
        startButton = findViewById(R.id.From);
        endButton = findViewById(R.id.To);
        saveButton = findViewById(R.id.save);

        postText.setText(extras.getString("post"));
        orgText.setText(extras.getString("org"));
        // Bundle.getLong returns 0 for a missing key, which would show the epoch.
        startTime.setTimeInMillis(extras.getLong("startTime"));
        endTime.setTimeInMillis(extras.getLong("endTime"));
        showTime(startButton, "From: ", startTime);
        showTime(endButton, "To: ", endTime);

        // The constant comes first, so a missing status leaves the start button enabled. Only the
        // start is locked for an active poll; the end stays editable.
        if ("Active".equals(extras.getString("status"))) {
            startButton.setEnabled(false);
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(ChangeTime.this, startButton, "From: ", startTime);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(ChangeTime.this, endButton, "To: ", endTime);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Equal times are refused as well as reversed ones. With a start of 10:00, an end
                // of 09:30 or of 10:00 both give the toast, and no request is sent.
                if (endTime.getTimeInMillis() <= startTime.getTimeInMillis()) {
                    Toast.makeText(ChangeTime.this, "The end must be after the start", Toast.LENGTH_SHORT).show();
                } else {
                    save_time();
                }
            }
        });
    }

    private void save_time() {
        JSONObject body = new JSONObject();
        try {
            // Sent nested as {"timespan":{"startTime":…,"endTime":…}}, with both values in epoch
            // milliseconds.
            body.put("timespan", new JSONObject().put("startTime", startTime.getTimeInMillis()).put("endTime", endTime.getTimeInMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(this, APIURL.url + "poll/time/" + extras.getString("id"), body, "The time has been changed");
    }

    /**
     * Posts the body with the session's token. On success it says so and finishes the activity; a
     * refusal shows the server's error. PollDetailed sends its vote with it too.
     */
    static void send(final Activity activity, String url, JSONObject body, final String done) {
        // The token is not read here. getHeaders reads it from this User when Volley builds the
        // request.
        final User user = new User(activity.getApplicationContext());
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Sending...");
        // The dialog cannot be cancelled by the user. Each callback below dismisses it before
        // anything else, which is the only thing that removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    // getBoolean throws when success is missing or not boolean-like, and so does
                    // getString when a refusal has no error. Both cases fall into the catch and
                    // show the generic message.
                    if (response.getBoolean("success")) {
                        Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
                        // Only a success finishes the activity. A refusal leaves it open with the
                        // user's choices intact.
                        activity.finish();
                    } else {
                        Toast.makeText(activity, response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends both network failures and non-2xx responses here, and both get the
                // same generic toast.
                progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(activity, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                // The session token travels only in this x-auth header, never in the body.
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }
        };
        APIURL.queue(activity).add(request);
    }
}
