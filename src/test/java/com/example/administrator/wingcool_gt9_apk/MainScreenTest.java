/*
 * Covers the main screen: its IP line and board state, a board whose USB permission comes late,
 * the language and orientation choices, the buttons that open each screen, receivers left by
 * screens closed at once, and the exit button. Language changes are checked by finishing the open
 * screens and then opening the intent the app started, as the system would. The exit test installs
 * a SecurityManager so that System.exit becomes a catchable exception instead of ending the test
 * run.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.RadioButton;

import org.junit.Test;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import stubs.SimulatedBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MainScreenTest extends ScreenTest {

    @Test
    public void showsIpAddressAndDisconnectedWithoutBoard() {
        GT9MainActivity main = open(GT9MainActivity.class);
        String ip = text(main, R.id.ipaddressshow);
        // The address must be dotted IPv4 and not a loopback one.
        assertTrue(ip, ip.matches("IP Address : \\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertFalse(ip, ip.startsWith("IP Address : 127."));
        // Waits for the screen's receiver for com.host2device before expecting a board state.
        waitUntil(() -> application().hasReceiverForIntent(new Intent("com.host2device")));
        waitForText(main, R.id.show, "disconnected");
    }

    @Test
    public void boardWithoutPermissionConnectsOnceGranted() {
        SimulatedBoard board = SimulatedBoard.plugIn(0x27C6, 0x0818, false);
        GT9MainActivity main = open(GT9MainActivity.class);
        waitUntil(() -> application().hasReceiverForIntent(new Intent("com.host2device")));
        // Half a second with the board present but not permitted must still leave it disconnected.
        idleFor(500);
        assertEquals("disconnected", text(main, R.id.show));
        board.grantPermission();
        // A later grant is enough; the screen connects without being reopened.
        waitForText(main, R.id.show, "S818 connected");
    }

    @Test
    public void languageChoiceReopensMainScreenInThatLanguage() {
        GT9MainActivity main = open(GT9MainActivity.class);
        ContactUs contact = open(ContactUs.class);
        DataAnalysis analysis = open(DataAnalysis.class);
        // The language button finishes every open screen, not only the main one, and starts the
        // main screen again.
        viewWithText(main, "中文").performClick();
        assertTrue(main.isFinishing());
        assertTrue(contact.isFinishing());
        assertTrue(analysis.isFinishing());
        // nextStartedActivity takes the queued intent, which the test then opens itself, because
        // Robolectric records started screens without launching them.
        Intent reopen = nextStartedActivity();
        assertEquals(GT9MainActivity.class.getName(), reopen.getComponent().getClassName());

        GT9MainActivity chinese = open(GT9MainActivity.class, reopen);
        List<String> texts = shownTexts(chinese);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("程序升级", "数据分析", "退出", "未连接")));

        viewWithText(chinese, "English").performClick();
        GT9MainActivity english = open(GT9MainActivity.class, nextStartedActivity());
        texts = shownTexts(english);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Firmware Update", "Data Analysis", "Exit")));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "zh")
    public void systemLanguageDecidesUntilAChoiceIsMade() {
        // The zh qualifier sets the system locale, and with bHaveChange reset to false the screen
        // follows it and checks the Chinese radio button.
        GT9MainActivity main = open(GT9MainActivity.class);
        assertTrue(((RadioButton) main.findViewById(R.id.radio_zh)).isChecked());
        assertTrue(shownTexts(main).containsAll(Arrays.asList("程序升级", "未连接")));
    }

    @Test
    public void orientationButtonsSetRequestedOrientation() {
        GT9MainActivity main = open(GT9MainActivity.class);
        // Landscape is the starting orientation, matching screenview as ScreenTest resets it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        main.findViewById(R.id.radio_portrait).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        main.findViewById(R.id.radio_landscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        GT9MainActivity main = open(GT9MainActivity.class);
        // Pairs of a button label and the screen class it must start.
        Object[][] buttons = {{"Config", Config.class}, {"Firmware Update", FirmwareUpdate.class},
                {"Data Analysis", DataAnalysis.class}, {"Noise Analysis", NoiseAnalysis.class},
                {"Demo Tools", DemoTools.class}, {"IIC Operation", IICOperation.class}, {"Contact Us", ContactUs.class}};
        for (Object[] button : buttons) {
            viewWithText(main, (String) button[0]).performClick();
            Intent intent = nextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            // Opening the started intent and finding its decor view shown proves that each target
            // screen can be created from that intent.
            assertTrue(open((Class<? extends android.app.Activity>) button[1], intent).getWindow().getDecorView().isShown());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceScreensClosedInTheirFirstSecondLeaveNoReceiver() {
        // Each device screen is torn down right after setup, well within its first second.
        for (Class<?> type : new Class<?>[]{GT9MainActivity.class, IICOperation.class, FirmwareUpdate.class,
                DataAnalysis.class, NoiseAnalysis.class}) {
            android.app.Activity screen = open((Class<? extends android.app.Activity>) type);
            controllerOf(screen).pause().stop().destroy();
        }
        // 1.5 s of idling lets any work still posted by those screens run, after which no receiver
        // may remain.
        idleFor(1500);
        assertTrue(application().getRegisteredReceivers().isEmpty());
    }

    @Test
    public void exitFinishesScreensAndEndsProcess() {
        GT9MainActivity main = open(GT9MainActivity.class);
        ContactUs contact = open(ContactUs.class);
        int[] exitStatus = {-1};
        // checkPermission accepts everything so the rest of the test runs normally, while
        // checkExit records the status and throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            main.findViewById(R.id.Exit).performClick();
            // Reached only if the click returned without calling System.exit.
            fail("the process did not end");
        } catch (SecurityException expected) {
            assertEquals(0, exitStatus[0]);
        } finally {
            // Removed in finally so that later tests run without the manager.
            System.setSecurityManager(null);
        }
        // Since exit throws, code after it in the click never runs, so these screens were finished
        // before System.exit was called.
        assertTrue(main.isFinishing());
        assertTrue(contact.isFinishing());
    }
}
