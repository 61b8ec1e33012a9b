/*
 * Sets a log folder that does not exist yet before init, logs in, and checks that both log files
 * went to that folder and not to the app's files folder.
 */
package com.syroren;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** setLoggerFilePath before init puts the log files in that folder; an empty path returns false. */
@RunWith(RobolectricTestRunner.class)
public class HMRLoggerFilePathTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loggerFilePath() throws Exception {
        File dir = new File(tmp.getRoot(), "logs");
        // The folder is under a fresh temporary root, so it does not exist yet; the call still
        // returns true.
        assertTrue(HMR.setLoggerFilePath(dir.getPath()));
        // An empty path is refused and keeps the folder set before.
        assertFalse(HMR.setLoggerFilePath(""));

        TestApp.init();
        assertNotNull(TestApp.login(51, "cn", "token-51").succeeded);

        String log = new String(Files.readAllBytes(new File(dir, "HMR.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("appVersion: 1.0"));
        // Lines written at login also land in this file, as the uid 51 shows.
        assertTrue(log.contains("uid: 51"));
        assertTrue(new File(dir, "Service.log").length() > 0);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "HMR.log").exists());
    }
}
