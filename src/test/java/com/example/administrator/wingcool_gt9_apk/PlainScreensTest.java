/*
 * Checks screens that need no board. These are the config screen's text and two pages, also after
 * the system re-creates it; the contact screen following the chosen language; and the touch demo,
 * where two fingers down at once must leave two separate traces in different colours. The touch
 * test uses native graphics so that the drawn bitmap holds real pixels.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PlainScreensTest extends ScreenTest {

    @Test
    public void configShowsItsTextAndPages() {
        Config config = open(Config.class);
        // idleFor(0) still runs posted main-thread work once, so anything the screen adds after
        // setup is in place.
        idleFor(0);
        assertTrue(ConstantsActivity.activityList.contains(config));
        ViewGroup container = config.findViewById(R.id.fl_content);
        assertEquals(config.getString(R.string.config_text),
                ((TextView) container.findViewById(R.id.txt_content)).getText().toString());
        ViewPager pager = config.findViewById(R.id.vpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(config.getString(R.string.config_gt9), config.getString(R.string.config_gt7)),
                shownTexts(pager));

        // re-created by the system, as after the process ended in the background
        Config restored = controllerOf(config).recreate().get();
        idleFor(0);
        assertEquals(Arrays.asList(config.getString(R.string.config_text)),
                shownTexts(restored.findViewById(R.id.fl_content)));
    }

    @Test
    public void contactUsIsInTheChosenLanguage() {
        GT9MainActivity main = open(GT9MainActivity.class);
        // The choice is made on the main screen, and the contact screen opened afterwards follows
        // it.
        viewWithText(main, "中文").performClick();
        ContactUs contact = open(ContactUs.class);
        assertTrue(shownTexts(contact).contains("如需本工具及其所驱动触摸芯片的技术支持，请联系您的供应商。"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachFingerDrawsItsOwnTrace() {
        DemoTools demo = open(DemoTools.class);
        View view = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof MyView);
        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1; each touch call passes both, and its count decides how
        // many the event carries.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, fingers, 1, 20, 20, 0, 0));
        // Pointer index 1 goes into the action's index bits: the second finger lands at (20, 200)
        // while the first stays at (20, 20).
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, 2, 20, 20, 20, 200));
        // Both fingers move right together in steps of 20 up to x = 200, one along y = 20 and one
        // along y = 200.
        for (int x = 20; x <= 200; x += 20) {
            view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, fingers, 2, x, 20, x, 200));
        }
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, 2, 200, 20, 200, 200));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, fingers, 1, 200, 20, 0, 0));

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // x = 110 lies midway along both traces; both must be drawn and differ in colour, while
        // (110, 110) between them stays white, so no stroke joins the fingers.
        int first = bitmap.getPixel(110, 20);
        int second = bitmap.getPixel(110, 200);
        assertNotEquals(Color.WHITE, first);
        assertNotEquals(Color.WHITE, second);
        assertNotEquals(first, second);
        assertEquals(Color.WHITE, bitmap.getPixel(110, 110));
    }

    private static MotionEvent touch(long time, int action, MotionEvent.PointerProperties[] fingers, int count,
                                     float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // After the coords come no meta or button state, precision 1 on both axes, and zero device
        // id, edge flags, source and flags.
        return MotionEvent.obtain(time, time, action, count, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
