package com.google.ads.consent;

/**
 * Stand-in for Google's consent status values.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
