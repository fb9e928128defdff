/*
 * Starts the app through WebLayer, posts a requestReview call to the PrepWizardAppRate plugin and
 * checks that, with no Play Store, it answers once with a failure carrying the prepare-flow
 * message and a PLAY_STORE_NOT_FOUND code.
 */
package com.brilavan.apprate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sollatro.prepwizard.WebLayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrepWizardAppRateTest {

    @Test
    public void requestReviewAnswersOnceWithTheFlowsOutcome() {
        WebLayer web = new WebLayer();

        // No Play Store here: the real review library fails to prepare the flow.
        String id = web.call("PrepWizardAppRate", "requestReview", new JSObject());

        // Asking for two answers makes the wait run its full 3 s, so a duplicate answer would be
        // caught by the size check.
        List<JSObject> answers = web.answers(id, 2);
        assertEquals(answers.toString(), 1, answers.size());
        assertFalse(answers.get(0).getBool("success"));
        JSObject error = answers.get(0).getJSObject("error");
        assertEquals("Failed to prepare review flow", error.getString("message"));
        // Only part of the code is pinned, so it is matched by substring, with the code itself as
        // the failure message.
        assertTrue(error.getString("code"), error.getString("code").contains("PLAY_STORE_NOT_FOUND"));
    }
}
