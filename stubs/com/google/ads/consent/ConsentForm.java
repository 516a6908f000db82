package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

/**
 * Stand-in for Google's consent form: no form service is reached, so the form keeps what it was
 * built with and showing it does nothing.
 */
public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void show() {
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
