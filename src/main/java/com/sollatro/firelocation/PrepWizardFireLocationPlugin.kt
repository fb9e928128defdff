/*
 * Exposes a Capacitor plugin method that answers a JavaScript call with a single location fix.
 * getLocation picks an enabled fine-accuracy provider, then registers a listener and a 30-second
 * timeout on the calling thread's looper. Whichever fires first cancels the other.
 * getJSObjectForLocation turns the fix into the coords/timestamp object returned to JavaScript.
 */
package com.sollatro.firelocation

import android.Manifest
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

@CapacitorPlugin(
    name = "PrepWizardFireLocation",
    permissions = [Permission(alias = "fine_location", strings = [Manifest.permission.ACCESS_FINE_LOCATION])]
)
class PrepWizardFireLocationPlugin : Plugin() {

    /**
     * Requests a location update and resolves the call with a "GeolocationPosition"-like object
     * built from the first update received, or rejects it when none arrives within 30 seconds.
     */
    @PluginMethod
    fun getLocation(call: PluginCall) {
        // The as? cast gives null instead of throwing when the service is missing or is not a
        // LocationManager.
        val service = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (service == null) {
            call.reject("Could not get a location service")
            return
        }

        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE

        // Passing true limits the choice to enabled providers, so null means no usable provider is
        // switched on.
        val bestProvider = service.getBestProvider(criteria, true)
        if (bestProvider == null) {
            call.reject("Could not find a suitable provider")
            return
        }
        // This is declared first and assigned below because its body must pass locationListener to
        // removeUpdates, and locationListener must exist before that body is built.
        var listener: ((Location) -> Unit)? = null
        val locationListener = LocationListener { listener!!.invoke(it) }
        // Updates and the timeout both run on this thread's looper, so only one of them answers.
        val timeout = Handler(Looper.myLooper()!!)
        listener = {
            // Stop listening after the first update
            timeout.removeCallbacksAndMessages(null)
            service.removeUpdates(locationListener)

            val result = getJSObjectForLocation(it)
            call.resolve(result)
        }
        try {
            // Asks for updates no more often than every 1000 ms and 1 metre apart; only the first
            // one is used.
            service.requestLocationUpdates(
                bestProvider, 1000, 1f, locationListener
            )
            // A provider may never deliver a fix, for example indoors.
            timeout.postDelayed({
                service.removeUpdates(locationListener)
                call.reject("Timed out waiting for a location")
            }, 30_000)
        } catch (unlikely: Throwable) {
            call.reject("Failed to call requestLocationUpdates")
        }
    }

    internal fun getJSObjectForLocation(location: Location): JSObject {
        val ret = JSObject()
        val coords = JSObject()
        ret.put("coords", coords)
        // Fix time in milliseconds since the Unix epoch.
        ret.put("timestamp", location.time)
        coords.put("latitude", location.latitude)
        coords.put("longitude", location.longitude)
        coords.put("accuracy", location.accuracy)
        coords.put("altitude", location.altitude)
        // verticalAccuracyMeters exists only from API 26, so on older devices the altitudeAccuracy
        // key is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            coords.put("altitudeAccuracy", location.verticalAccuracyMeters)
        }
        coords.put("speed", location.speed)
        coords.put("heading", location.bearing)
        return ret
    }
}
