package com.velbeto.wizztour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.velbeto.wizztour.Activity.LoginPage;
import com.velbeto.wizztour.Activity.MainActivity;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once per test JVM; the app
 * reads its address and key from the settings NativeUtils hands out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            System.setProperty("wizztour.url", server.baseUrl());
            System.setProperty("wizztour.apiKey", server.data.getString("api_key"));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(10_000_000);
        }
    }

    public static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Waits for the next activity the app starts, checks its class and starts it. */
    public static <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
    }

    /**
     * Waits for the next screen of the app's own that it starts and checks its class; intents to
     * other apps (permission requests, settings) started meanwhile are passed over.
     */
    public static Intent nextIntent(Class<?> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the app as the launcher does, from the manifest's launcher entry. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in from the app's start through LoginPage, as a new user does; returns the main screen. */
    public static MainActivity login(String username, String password) throws Exception {
        app().getSharedPreferences("MyAppPrefs", 0).edit().clear().commit();
        launch();
        LoginPage login = follow(LoginPage.class);
        login.usernameField.setText(username);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        return follow(MainActivity.class);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
