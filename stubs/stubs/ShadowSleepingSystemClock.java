/*
 * Stand-in for the device's SystemClock.sleep under Robolectric: a real pause of the calling
 * thread, as on a device. Robolectric's own SystemClock only moves its simulated clock, so the
 * app's polling loops (device discovery every 100 ms, frame polling) would spin without pause.
 */
package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

    /** Sleeps the whole time even when interrupted, then restores the interrupt, as Android does. */
    @Implementation
    protected static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
