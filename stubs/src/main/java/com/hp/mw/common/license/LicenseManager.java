/*
 * Stand-in for the licence manager (not part of the broker). It refuses every licence, so the
 * broker runs with its default limit.
 */
package com.hp.mw.common.license;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class LicenseManager {
    /** @throws IOException always: no licence is accepted. */
    public static Properties getLicenseValues(byte[] key, URL licenseURL) throws IOException {
        throw new IOException("licence refused: " + licenseURL);
    }
}
