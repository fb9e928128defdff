/*
 * Runs the PrepWizardFireLocation plugin's getLocation against Robolectric's simulated
 * LocationManager. The tests check three outcomes: the first fix mapped to a position, a timeout
 * after 30 s with no fix, and a rejection when location is off. Each test drives the call by
 * waiting for the plugin's listener to register, simulating a fix or advancing the main looper's
 * clock, and then reading the answers. Both listening cases also check that no location listener
 * is left afterwards.
 */
package com.sollatro.firelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sollatro.prepwizard.WebLayer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PrepWizardFireLocationTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own app and reads the
     * shadow of that activity's LocationManager.
     */
    private final WebLayer web = new WebLayer();
    private final ShadowLocationManager locations =
        shadowOf((LocationManager) web.activity.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void getLocationAnswersWithTheFirstFixAndStopsListening() throws Exception {
        String id = web.call("PrepWizardFireLocation", "getLocation", new JSObject());
        // The fix must be simulated only once a listener is registered; sent earlier, it would
        // reach no one.
        assertTrue(web.await(() -> !locations.getLocationUpdateListeners().isEmpty()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setAccuracy(5f);
        fix.setAltitude(12.5);
        fix.setVerticalAccuracyMeters(3f);
        fix.setSpeed(1.5f);
        fix.setBearing(90f);
        fix.setTime(1_700_000_000_000L);
        locations.simulateLocation(fix);
        web.answer(id, 1);
        // Moving the clock past 30 s lets a pending timeout fire, so the two-answer check below
        // proves no rejection or second answer follows the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        List<JSObject> answers = web.answers(id, 2);
        assertEquals(answers.toString(), 1, answers.size());
        JSObject position = answers.get(0).getJSObject("data");
        JSObject coords = position.getJSObject("coords");
        assertEquals(52.37, coords.getDouble("latitude"), 1e-9);
        assertEquals(4.89, coords.getDouble("longitude"), 1e-9);
        // Accuracy, speed, heading and altitude accuracy come from float fields. Vertical accuracy
        // is reported as altitudeAccuracy, bearing as heading and the fix time as timestamp in
        // milliseconds.
        assertEquals(5.0, coords.getDouble("accuracy"), 1e-6);
        assertEquals(12.5, coords.getDouble("altitude"), 1e-9);
        assertEquals(3.0, coords.getDouble("altitudeAccuracy"), 1e-6);
        assertEquals(1.5, coords.getDouble("speed"), 1e-6);
        assertEquals(90.0, coords.getDouble("heading"), 1e-6);
        assertEquals(1_700_000_000_000L, position.getLong("timestamp"));
        // An empty listener list shows the plugin stopped listening after its first fix.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getLocationIsRejectedWhenNoFixArrivesIn30Seconds() {
        String id = web.call("PrepWizardFireLocation", "getLocation", new JSObject());
        assertTrue(web.await(() -> !locations.getLocationUpdateListeners().isEmpty()));

        // No fix is delivered, so when the simulated clock reaches 30 s the plugin's timeout is
        // what answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        JSObject answer = web.answer(id, 1);
        assertFalse(answer.getBool("success"));
        assertEquals("Timed out waiting for a location", answer.getJSObject("error").getString("message"));
        // The listener is removed on timeout as well.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getLocationIsRejectedWhenLocationIsOff() {
        // With location disabled no listener wait is needed; the only expected answer is the
        // provider rejection.
        locations.setLocationEnabled(false);

        String id = web.call("PrepWizardFireLocation", "getLocation", new JSObject());

        JSObject answer = web.answer(id, 1);
        assertFalse(answer.getBool("success"));
        assertEquals("Could not find a suitable provider", answer.getJSObject("error").getString("message"));
    }
}
