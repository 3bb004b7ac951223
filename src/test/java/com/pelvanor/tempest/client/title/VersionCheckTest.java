package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** C24's rule: which release counts as newer than the running one. */
class VersionCheckTest {
    @Test
    void aReleaseIsNewerByVersionOrderWithATagsLeadingVStrippedAndByAnyDifferenceWhenUnparseable() {
        assertTrue(VersionCheck.isNewer("v1.2.0", "1.1.5"));
        assertFalse(VersionCheck.isNewer("1.10.0", "1.10.0"));
        assertFalse(VersionCheck.isNewer("1.9.0", "v1.10.0"));
        assertTrue(VersionCheck.isNewer("nightly-b", "nightly-a"));
        assertFalse(VersionCheck.isNewer(" V2.0 ", "2.0"));
    }
}
