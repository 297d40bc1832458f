package com.music.foryt3;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user starts it: the stub server up, GoMainActivity launched, the main looper driven. */
public final class AppRun {
    private static StubServer server;

    private AppRun() {
    }

    /** Starts the stub server once per run and points the app at it (the setting foryt3.server). */
    public static StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("foryt3.server", server.rootUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app starts, started and resumed as the system would; null when none is started in time. */
    @SuppressWarnings("unchecked")
    public static Activity nextActivity(long millis) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = app.getNextStartedActivity()) != null, millis)) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates and starts, as the system would, each service the app asks to start until one of this type is
     * started; returns that one, or null when the app does not start it in time.
     */
    public static <T extends Service> T service(final Class<T> type, long millis) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Service[] found = new Service[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = app.getNextStartedService()) != null; ) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(cls, next).create().startCommand(0, 1).get();
                found[0] = type.isInstance(service) ? service : null;
            }
            return found[0] != null;
        }, millis);
        return type.cast(found[0]);
    }

    /** Launches GoMainActivity with the settings naming this main screen type; returns the main screen. */
    public static Activity launch(int type) {
        server().setSetting("isEnablePlayer", type);
        return launch();
    }

    /** Launches GoMainActivity against the stub server and returns the main screen it opens. */
    public static Activity launch() {
        server();
        // activities started before and taken by no one (screens of an earlier launch that still listen) are not this start's
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Robolectric.buildActivity(GoMainActivity.class).setup();
        return nextActivity(20000);
    }

    /** The activity as the system recreates it from its saved state (after a rotation it does not handle, or a restore). */
    public static Activity recreated(Activity activity) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** What the screen shows: each shown view with an id or a text, one a line ("id: text"). */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), activity.getResources(), lines);
        return lines;
    }

    /** The made-up data the stub server answers from (stubs/data/NAME.json). */
    public static JSONArray data(String name) {
        try {
            return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data", name + ".json")), "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown views of a type under a view, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown TextView with this text; fails when there is none. */
    public static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no text " + text);
    }

    /** Taps the row that shows this text (the text's parent, as in menus and list rows). */
    public static void tap(View root, String text) {
        ((View) text(root, text).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, Resources res, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            lines.add(id + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), res, lines);
            }
        }
    }
}
