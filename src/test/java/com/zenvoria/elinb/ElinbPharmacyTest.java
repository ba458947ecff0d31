/*
 * Checks the application's login gate in front of its conversation and chat screens. A failed
 * login starts no activity, while a good one starts the IM activity with a text naming the user.
 * Later calls reuse the login kept in the application.
 */
package com.zenvoria.elinb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.mobileim.StandInImActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ElinbPharmacyTest {
    @Test
    public void loginOpensConversationsAndChatOnceLoggedIn() {
        ElinbPharmacy app = (ElinbPharmacy) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        app.getConversationActivityIntent("doctor1", "");
        // getNextStartedActivity removes what it returns, so each check sees only the start made
        // by the call just before it.
        assertNull("a failed login opens nothing", shadow.getNextStartedActivity());

        app.getConversationActivityIntent("doctor1", "secret");
        Intent list = shadow.getNextStartedActivity();
        assertEquals(StandInImActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Conversations of doctor1", list.getStringExtra(StandInImActivity.EXTRA_TEXT));

        // Already logged in: no new login is made, so the empty password is never checked.
        app.getChattingActivityIntent("doctor1", "", "pharmacist");
        assertEquals("Chat of doctor1 with pharmacist", shadow.getNextStartedActivity().getStringExtra(StandInImActivity.EXTRA_TEXT));
    }
}
