/*
 * Covers the app's start: the splash screen, the slides on a first launch, sign-up and login, the
 * token check at start, the dashboard menu with logout, and the offline retry. Every test begins
 * with resetServer, which also marks the first launch as done, so only the slide test clears that
 * flag. Most tests launch an activity and use Harness.next to wait for, check and start the
 * activity it hands over to. Stored credentials are read back through User, and tokens are checked
 * against the server's verify endpoint.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetServer();
    }

    private static void fill(LoginSignUp screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    /**
     * Asks the server whether it still accepts the token.
     */
    private static boolean tokenValid(String token) throws Exception {
        return call("POST", "auth/verify/token", new JSONObject().put("token", token), null).getBoolean("success");
    }

    @Test
    public void firstLaunchGoesThroughTheSlidesToLoginSignUp() throws Exception {
        // Clearing the "status" preferences makes the splash treat this as a first launch and open
        // the slides.
        app.getSharedPreferences("status", 0).edit().clear().commit();
        Slider slider = next(launch(SplashScreen.class, null), Slider.class);
        // Three slides: nothing may be started before each click, and only the third click hands
        // over to login.
        for (int page = 0; page < 3; page++) {
            assertNull(shadowOf(slider).getNextStartedActivity());
            slider.findViewById(R.id.next).performClick();
        }
        next(slider, LoginSignUp.class);
        // Finishing the slides must store the first-launch flag as false.
        assertFalse(app.getSharedPreferences("status", 0).getBoolean("first", true));
    }

    @Test
    public void signUpAndLogInReachTheDashboardWithTheTokenStoredEncrypted() throws Exception {
        LoginSignUp screen = launch(LoginSignUp.class, null);
        fill(screen, "ann@example.com", "pw1");
        screen.findViewById(R.id.signup).performClick();
        next(screen, Dashboard.class);
        String token = new User(app).getUserDetails().get("token");
        // The token read back through User must be one the server accepts.
        assertTrue(tokenValid(token));
        // The raw string under "token" in the USER preferences must differ from it, so it is not
        // kept in plain form.
        assertNotEquals(token, app.getSharedPreferences("USER", 0).getString("token", "").trim());

        screen = launch(LoginSignUp.class, null);
        fill(screen, "ann@example.com", "pw1");
        screen.findViewById(R.id.login).performClick();
        next(screen, Dashboard.class);
        // Logging in again issues a different token from the one given at sign-up.
        assertNotEquals(token, new User(app).getUserDetails().get("token"));
    }

    @Test
    public void aStartWithAValidTokenSkipsToTheDashboardWithItsPolls() throws Exception {
        // Bob's controlled private poll, with Ann as its only voter and running now, gives Ann an
        // active card.
        poll(account("bob@example.com"), "Chair", -60000, 3600 * 1000, List.of("Ann", "Bob"), null, List.of("ann@example.com"), true);
        logIn("ann@example.com");
        SplashScreen splash = launch(SplashScreen.class, null);
        // peek waits for the splash to hand over without consuming the intent that next reads
        // below.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // no connection, so that the Dashboard shows the splash's JSON and fetches nothing
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Dashboard dashboard = next(splash, Dashboard.class);
        // The dashboard gets the splash's successful polls answer as its json extra.
        assertTrue(new JSONObject(dashboard.getIntent().getStringExtra("json")).getBoolean("success"));
        RecyclerView active = dashboard.findViewById(R.id.rv_active);
        waitFor(() -> active.findViewHolderForAdapterPosition(0) != null);
        // A controlled poll's card must show the control indicator.
        assertEquals(View.VISIBLE, active.getChildAt(0).findViewById(R.id.control).getVisibility());
    }

    @Test
    public void aDashboardRefusedAtTheStartStillOpensTheDashboard() throws Exception {
        String token = logIn("ann@example.com");
        SplashScreen splash;
        // the server waits for its lock, so the token is verified only after the start has run
        synchronized (server) {
            splash = launch(SplashScreen.class, null);
        }
        // the answer waits on the main looper; the session ends before the dashboard is asked for
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // Ending the session now makes the splash's later dashboard request fail.
        call("GET", "auth/logout", null, token);
        // The dashboard must still open, with no json and with the error toast.
        assertNull(next(splash, Dashboard.class).getIntent().getStringExtra("json"));
        assertEquals("Oops! Please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartThatCannotReachTheServerGoesToLogIn() throws Exception {
        logIn("ann@example.com");
        // The port is kept so that the server can be started again where api.url already points,
        // for the tests that follow.
        int port = new URL(server.url()).getPort();
        server.stop();
        try {
            next(launch(SplashScreen.class, null), LoginSignUp.class);
        } finally {
            // Restarting in finally keeps the shared static server usable even when the assertion
            // fails.
            server = ApiServer.start(port);
        }
    }

    @Test
    public void theMenuShowsThePartnerAndAboutAndLogsOut() throws Exception {
        String token = logIn("ann@example.com");
        Dashboard dashboard = launch(Dashboard.class, null);
        dashboard.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();

        // The listener is called directly with each menu item, as a tap on that item would.
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.partner));
        Dialog partner = ShadowDialog.getLatestDialog();
        assertNotNull(textView(partner.getWindow().getDecorView(), "Hosting Partner"));
        partner.dismiss();
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.about));
        next(dashboard, About.class);

        listener.onMenuItemClick(menu.getMenu().findItem(R.id.logout));
        // Logout asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(dashboard, LoginSignUp.class);
        // Logging out must clear the stored e-mail and end the token on the server.
        assertNull(new User(app).getUserDetails().get("email"));
        assertFalse(tokenValid(token));
        // With no session left, the splash must lead to login.
        next(launch(SplashScreen.class, null), LoginSignUp.class);
    }

    @Test
    public void withoutAConnectionTheSplashOffersRetry() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so that it can be restored for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = launch(SplashScreen.class, null);
        waitFor(() -> textView(splash.getWindow().getDecorView(), "No Internet Connection. Please connect to Internet to proceed!") != null);
        // While offline, the splash must not hand over to any screen.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Restoring the network before Retry lets the next start go through to login, since no one
        // is logged in.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shown(splash, "Retry").performClick();
        next(splash, LoginSignUp.class);
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
        account("bob@example.com");
        LoginSignUp screen = launch(LoginSignUp.class, null);
        // An empty password is refused on the device, before any request is made.
        fill(screen, "bob@example.com", "");
        screen.findViewById(R.id.login).performClick();
        assertEquals("Enter your e-mail and password", ShadowToast.getTextOfLatestToast());

        fill(screen, "bob@example.com", "wrong");
        screen.findViewById(R.id.login).performClick();
        // The wrong password is refused by the server, so the toast arrives asynchronously and no
        // screen is started.
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
