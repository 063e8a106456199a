package com.pelnolia.billing;

import java.security.SecureRandom;

/**
 * Security helpers for Market billing requests.
 */
public class BillingSecurity {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A purchase whose signed data has been checked.
     */
    public static class VerifiedPurchase {
    }

    /**
     * Returns a random nonce for a GET_PURCHASE_INFORMATION request.
     */
    public static long generateNonce() {
        return RANDOM.nextLong();
    }
}
