/*
 * Wraps a LocationManager supplied at construction as a read-only property.
 */
package com.sollatro.firelocation

import android.location.LocationManager

class PrepWizardFireLocation(val locationManager: LocationManager)
