/*
 * Asks Google Play for review info, then uses it to launch the in-app review dialog, settling the
 * Capacitor call once at the end. The two steps chain through completion listeners: requestReview
 * hands the ReviewInfo, same manager, call and activity to launchReviewFlow only on success, and a
 * failure at either stage rejects the call.
 */
package com.brilavan.apprate;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class PrepWizardAppRate {


    public void requestReview(PluginCall call, AppCompatActivity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        
        // The listener runs after this method has returned, so the call is settled later, from the
        // callback.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Review info obtained; show the in-app review dialog
                ReviewInfo reviewInfo = task.getResult();
                launchReviewFlow(reviewInfo, manager, call, activity);
            } else {
                Exception exception = task.getException();
                // A null exception falls back to "Unknown error" so the rejection still carries a
                // message.
                call.reject("Failed to prepare review flow", exception != null ? exception.getLocalizedMessage() : "Unknown error");
            }
        });
    }
    

    private void launchReviewFlow(ReviewInfo reviewInfo, ReviewManager manager, PluginCall call, AppCompatActivity activity) {
        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
        flow.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.i("AppRate", "Review flow completed successfully.");
                // Resolves with no data, so the caller learns only that the flow ended, not what
                // the user did.
                call.resolve();
            } else {
                Exception exception = task.getException();
                call.reject("Review flow failed", exception != null ? exception.getLocalizedMessage() : "Unknown error");
            }
        });
    }
}
