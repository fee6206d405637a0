/*
 * Exercises the dialog helpers from worker threads on a Robolectric AuthActivity. A message box
 * posted while the activity is paused appears only after resume. The certificate question blocks
 * its caller until a button or a cancel answers it. The select picker hands back single or
 * multiple choices. The main looper is idled by hand, because Robolectric runs queued UI work only
 * when asked, and ShadowAlertDialog is reset so the latest dialog belongs to the current step.
 */
package com.midavel.android.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ActivityController<AuthActivity> controller;

    @Before
    public void startApp() {
        // Clears the static context before building the activity, so nothing from an earlier test
        // carries over.
        SliderContext.instance = null;
        controller = Robolectric.buildActivity(AuthActivity.class).setup();
        // Forgets any dialog shown during setup, so getLatestAlertDialog returns only dialogs the
        // test itself opens.
        ShadowAlertDialog.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Thread worker(Runnable work) {
        Thread thread = new Thread(work);
        thread.start();
        return thread;
    }

    /**
     * Lets the UI thread run until a worker's dialog shows.
     */
    private static AlertDialog shownDialog() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. The worker posts its
        // dialog, so the looper must be idled for it to appear. The result is null if nothing
        // showed.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aMessageShownWhileThePageIsPausedAppearsOnResume() throws Exception {
        controller.pause();
        Thread thread = worker(() -> MessageBoxFragment.show("Portal", "No connection"));
        // Spins until the worker blocks in WAITING, meaning show is holding it while the activity
        // is paused, or until the thread has ended.
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.resume();
        // Resuming releases the held message, so the worker can return; the join is bounded at
        // five seconds.
        thread.join(5000);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No connection", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theCertificateQuestionHoldsTheRequestUntilAnswered() throws Exception {
        AtomicReference<Boolean> answer = new AtomicReference<Boolean>();
        Thread thread = worker(() -> answer.set(CertificateDialogFragment.ask("portal.example", null)));
        AlertDialog dialog = shownDialog();
        // The asking thread is still blocked while the question is on screen, so the request
        // cannot continue unanswered.
        assertTrue(thread.isAlive());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        thread.join(5000);
        assertTrue(answer.get());

        ShadowAlertDialog.reset();
        thread = worker(() -> answer.set(CertificateDialogFragment.ask("portal.example", null)));
        // A cancel instead of a button answers false.
        shownDialog().cancel();
        idle();
        thread.join(5000);
        assertFalse(answer.get());
    }

    @Test
    public void thePickerHandsOnTheChosenValues() throws Exception {
        AtomicReference<String[]> chosen = new AtomicReference<String[]>();
        String[] values = { "red", "green", "blue" };
        AuthActivity activity = controller.get();
        Handler handler = new Handler(Looper.getMainLooper());

        // With false, one tap on item 2 delivers "blue" alone and replaces the preselected
        // "green", with no confirm button.
        activity.mJsSelectPickerController.show(false, values, new String[] { "green" }, handler, chosen::set);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertArrayEquals(new String[] { "blue" }, chosen.get());

        ShadowAlertDialog.reset();
        // With true, taps add to the preselection and the positive button delivers it, so
        // preselected "red" plus tapped "blue" gives {"red","blue"}.
        activity.mJsSelectPickerController.show(true, values, new String[] { "red" }, handler, chosen::set);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[] { "red", "blue" }, chosen.get());
    }
}
