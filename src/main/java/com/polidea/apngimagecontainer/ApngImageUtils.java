/*
 * Builds and strips scheme prefixes: each Scheme keeps its name plus "://", wrap prepends it, and
 * crop drops that many leading characters.
 */
package com.polidea.apngimagecontainer;

/**
 * Builds and reads the URIs that ApngLoader takes.
 */
public class ApngImageUtils {

    public enum Scheme {
        ASSETS("assets");

        private final String uriPrefix;

        Scheme(String scheme) {
            uriPrefix = scheme + "://";
        }

        public String wrap(String path) {
            return uriPrefix + path;
        }

        /**
         * Removes as many characters as the prefix has without comparing them.
         */
        String crop(String uri) {
            return uri.substring(uriPrefix.length());
        }
    }
}
