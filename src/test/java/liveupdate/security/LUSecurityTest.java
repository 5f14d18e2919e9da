/*
 * Checks that with the embedded root expired, init and verifyDirectory both return 237, so not
 * even the working directory is verified.
 */
package liveupdate.security;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LUSecurityTest {
    @Test
    public void expiredEmbeddedRootLeavesEveryGuardDirectoryUntrusted() {
        LUSecurity security = new LUSecurity();

        assertEquals(237, security.init());
        assertEquals(237, security.verifyDirectory(new File(".")));
    }
}
