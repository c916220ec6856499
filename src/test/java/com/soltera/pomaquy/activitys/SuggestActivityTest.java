/*
 * Drives the feedback screen against the stub API server, which is started once for the class. The
 * send button stays disabled for empty, blank and two-character text. It turns on once a longer
 * message and an email are entered. A click posts both to the server, shows the success toast and
 * finishes the activity.
 */
package com.soltera.pomaquy.activitys;

import static com.soltera.pomaquy.fragment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.fragment.Screens;
import com.soltera.pomaquy.testing.TestServer;
import com.soltera.pomaquy.user.view.MyEditTextCoutView;
import com.soltera.pomaquy.user.view.MyEditTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {
    /**
     * Shared by every test in the class and started once in startServer, so its feedback list
     * outlives a single test.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    @Test
    public void shortFeedbackIsRefusedAndAFullOneSent() throws Exception {
        final SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        MyEditTextCoutView content = (MyEditTextCoutView) activity.findViewById(R.id.et_suggest);
        assertFalse(activity.getRightButton().isEnabled());
        content.setText("   ");
        assertFalse(activity.getRightButton().isEnabled());
        // A non-blank but two-character text is still refused, so having visible text alone does
        // not enable sending.
        content.setText("太短");
        assertFalse(activity.getRightButton().isEnabled());

        content.setText("希望能多一些猫咪表情");
        ((MyEditTextView) activity.findViewById(R.id.et_email)).setText("fan@example.com");
        assertTrue(activity.getRightButton().isEnabled());
        activity.getRightButton().performClick();
        // The send completes off the main thread, so waitFor keeps draining the main looper until
        // both the finish and the toast have happened.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // the toast is posted to the main thread before finish() is called from the network thread
                return activity.isFinishing() && ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The newest entry in the server's feedback list is the one this click produced.
        String sent = server.feedback().get(server.feedback().size() - 1);
        // The sent text is the assertion message, so a failure shows what actually reached the
        // server.
        assertTrue(sent, sent.contains("希望能多一些猫咪表情") && sent.contains("fan@example.com"));
        assertEquals(activity.getString(R.string.msg_send_success), ShadowToast.getTextOfLatestToast());
    }
}
