/*
 * Exposes requestReview to the Capacitor bridge as plugin PrepWizardAppRate, forwarding each call
 * with the host activity to one shared PrepWizardAppRate instance.
 */
package com.brilavan.apprate;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PrepWizardAppRate")
public class PrepWizardAppRatePlugin extends Plugin {

    private PrepWizardAppRate implementation = new PrepWizardAppRate();

    @PluginMethod
    public void requestReview(PluginCall call) {
        AppCompatActivity activity = getActivity();
        implementation.requestReview(call, activity);
    }
}
