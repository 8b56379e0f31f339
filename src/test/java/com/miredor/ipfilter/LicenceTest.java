/*
 * Starts the program in a separate JVM, from a folder holding self-signed user and vendor
 * certificates and with no licence mock. It expects exit status 1, output ending in the
 * certificate error code, and no exception.
 */
package com.miredor.ipfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Issue 2: the program refuses to start without a vendor licence. */
class LicenceTest {

    @Test
    void startWithSelfMadeCertificatesIsRefused() throws Exception {
        File folder = new File("nolicence");
        folder.mkdirs();
        // Both certificates are self-made, so the user certificate is not signed by the vendor key
        // even though its subject carries the licence prefix.
        TestSupport.makeCertificate(folder, "user", "CN=SA-IPFILTER-FULL: Someone");
        TestSupport.makeCertificate(folder, "vendor", "CN=Vendor");

        // headless: a window opened after the check would end in a HeadlessException
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "com.miredor.ipfilter.GUI")
                .directory(folder).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(1, process.waitFor());
        assertTrue(output.matches("(?s).*Certificate verfication error code: \\d+\\s*"), output);
        assertFalse(output.contains("Exception"), output);
    }
}
