/*
 * Base class for the screen tests, run under Robolectric. It resets the static state in
 * ConstantsActivity before each test, keeps the controller of every screen it opens, and after the
 * test tears down any screen not yet destroyed. The app's threads post results to the main looper,
 * so waitUntil and idleFor idle it in a loop with short sleeps until a condition or a time is
 * reached. The text helpers walk the view tree for TextViews, which also finds buttons and radio
 * buttons.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Opens the app's screens as the app does and closes them after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * Every controller this test opened, in opening order; closeScreens and controllerOf read it.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void resetSharedState() {
        ConstantsActivity.activityList.clear();
        ConstantsActivity.language = "zh";
        ConstantsActivity.bHaveChange = false;
        ConstantsActivity.screenview = "landscape";
        ConstantsActivity.bScreenHaveChange = false;
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            // Skips screens a test already destroyed itself, as the receiver test in
            // MainScreenTest does.
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The controller that opened this screen, to close or re-create it as the system does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        // Matches by identity; a screen not opened through open ends in an AssertionError.
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not opened here: " + activity);
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(Robolectric.buildActivity(type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return open(Robolectric.buildActivity(type, intent));
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        // Registered before setup so closeScreens finds it; setup takes the screen through create,
        // start and resume and makes it visible.
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Runs what the app's threads post to the main thread until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // 30 s limit; the condition is checked before each idle, so one that already holds returns
        // at once without idling.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms sleep lets the app's own threads move on between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is posted to the main thread at least once, and for this long. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // One idle runs first so even ms = 0 processes posted work; the loop then idles until the
        // time has passed.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void waitForText(Activity activity, int id, String part) {
        // Matches a part of the text, not the whole.
        waitUntil(() -> text(activity, id).contains(part));
    }

    /** Every text that the screen shows, in layout order. */
    protected static List<String> shownTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // TextViews are gathered depth first in child order, with no check on visibility.
        for (TextView textView : textViews(view, new ArrayList<>())) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    /** The view that shows this text. */
    protected static View viewWithText(Activity activity, String text) {
        // Returns the first view whose whole text matches exactly; buttons and radio buttons count
        // because they extend TextView.
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // A view is checked as a TextView and, separately, descended into if it is a ViewGroup.
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    protected static Intent nextStartedActivity() {
        // Takes the oldest started intent not yet taken, or null when there is none.
        return application().getNextStartedActivity();
    }

    protected static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}
