/*
 * Stand-in for the licence check of the liveness SDK (com.hisign.garrador.HisignAuth, native, not
 * served by any registry). It always refuses: no licence ships and this stand-in holds no key to
 * verify one. Tests that need to get past the check shadow this class in test code.
 */
package com.hisign.garrador;

public final class HisignAuth {

    /** no licence text given */
    public static final int LIC_MISSING = 1;
    /** a licence text that cannot be verified */
    public static final int LIC_INVALID = -1;

    private HisignAuth() {
    }

    /** @return 0 for a valid licence, which this stand-in never finds */
    public static int CheckLic(String licence, String productId) {
        if (licence == null || licence.trim().isEmpty()) {
            return LIC_MISSING;
        }
        return LIC_INVALID;
    }

    /** Whether the accepted licence is a test licence; none is ever accepted. */
    public static boolean isLicenseTest() {
        return false;
    }
}
