/*
 * Unlike Google's SDK form, which is a web page loaded over the network, this builds a plain item
 * list and never uses privacyUrl.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's consent form: no form service is reached. Loading tells the listener at
 * once that the form has loaded; showing it is a plain dialog listing the options it was built
 * with, and the user's choice goes to the listener (ad-free: UNKNOWN, preferring ad-free).
 */
public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        // Reports a successful load at once, inside load(). Google's SDK reports it later, once
        // the form has loaded.
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        List<String> labels = new ArrayList<>();
        final List<ConsentStatus> answers = new ArrayList<>();
        if (builder.personalizedAdsOption) {
            labels.add("Personalised ads");
            answers.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalizedAdsOption) {
            labels.add("Non-personalised ads");
            answers.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFreeOption) {
            labels.add("Ad-free");
            answers.add(ConsentStatus.UNKNOWN);
        }
        new AlertDialog.Builder(builder.context)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> builder.listener
                        .onConsentFormClosed(answers.get(which), answers.get(which) == ConsentStatus.UNKNOWN))
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
