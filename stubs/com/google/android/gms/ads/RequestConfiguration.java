// Stand-in for the Mobile Ads SDK (no network): the global request configuration.
package com.google.android.gms.ads;

public class RequestConfiguration {
    final String maxAdContentRating;

    RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    /**
     * A builder starting from this configuration.
     */
    public Builder d() {
        return new Builder(maxAdContentRating);
    }

    public static class Builder {
        private String maxAdContentRating;

        Builder(String maxAdContentRating) {
            this.maxAdContentRating = maxAdContentRating;
        }

        /**
         * Sets the maximum ad content rating.
         */
        public Builder a(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration a() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
