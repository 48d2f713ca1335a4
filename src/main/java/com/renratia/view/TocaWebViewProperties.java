/*
 * Immutable settings for one TocaWebView, built only through Builder. The URL is required and
 * every other value has a default.
 */
package com.renratia.view;

/**
 * Properties of a web page to be shown in a {@link TocaWebView}.
 */
public class TocaWebViewProperties {

    public final String url;
    public final String callbackDidAppear;
    public final String callbackDidDisappear;
    public final boolean appendHomeButtonParameter;
    public final boolean forwardNonHttpLinks;
    public final boolean precheckServer;

    /**
     * Copies the builder's values, so changing the builder afterwards does not change an instance
     * that was already built.
     */
    private TocaWebViewProperties(Builder builder) {
        this.url = builder.url;
        this.callbackDidAppear = builder.callbackDidAppear;
        this.callbackDidDisappear = builder.callbackDidDisappear;
        this.appendHomeButtonParameter = builder.appendHomeButtonParameter;
        this.forwardNonHttpLinks = builder.forwardNonHttpLinks;
        this.precheckServer = builder.precheckServer;
    }

    /**
     * Builder for web view properties. Use this when creating a TocaWebViewProperties object.
     */
    public static class Builder {
        private final String url;
        /**
         * Callback names default to empty strings rather than null.
         */
        private String callbackDidAppear = "";
        private String callbackDidDisappear = "";
        /**
         * All three switches default to false: the URL is used unchanged, every link loads inside
         * the page, and no server check is made.
         */
        private boolean appendHomeButtonParameter = false;
        private boolean forwardNonHttpLinks = false;
        private boolean precheckServer = false;

        public Builder(String url) {
            this.url = url;
        }

        public Builder callbackDidAppear(String val) {
            this.callbackDidAppear = val;
            return this;
        }

        public Builder callbackDidDisappear(String val) {
            this.callbackDidDisappear = val;
            return this;
        }

        public Builder appendHomeButtonParameter(boolean val) {
            this.appendHomeButtonParameter = val;
            return this;
        }

        public Builder forwardNonHttpLinks(boolean val) {
            this.forwardNonHttpLinks = val;
            return this;
        }

        public Builder precheckServer(boolean val) {
            this.precheckServer = val;
            return this;
        }

        /**
         * Each call returns a new instance holding the builder's current values, so one builder
         * can make several instances.
         */
        public TocaWebViewProperties build() {
            return new TocaWebViewProperties(this);
        }
    }
}
