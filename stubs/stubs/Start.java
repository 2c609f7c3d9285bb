/*
 * The start: runs the app's main screen under Robolectric (the app's host here) with the
 * simulated board plugged in (vendor 0x27C6, product 0x0818), waits until the screen shows the
 * board as connected, and prints the texts that the screen shows. Not a test.
 * Run: mvn -q test-compile exec:exec@start
 */
package stubs;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.wingcool_gt9_apk.GT9MainActivity;
import com.example.administrator.wingcool_gt9_apk.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void mainScreenWithBoard() throws InterruptedException {
        SimulatedBoard.plugIn(0x27C6, 0x0818, true);
        ActivityController<GT9MainActivity> controller = Robolectric.buildActivity(GT9MainActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.show);
        long deadline = System.currentTimeMillis() + 20000;
        while (!status.getText().toString().startsWith("S818") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(controller.get().getWindow().getDecorView());
        controller.pause().stop().destroy();
        if (!status.getText().toString().startsWith("S818")) {
            throw new AssertionError("the board was not shown as connected");
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
