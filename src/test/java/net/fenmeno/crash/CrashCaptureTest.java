/*
 * Checks that installing the crash capture makes an uncaught exception end up in crash.txt in the
 * app's files directory, together with only the newest breadcrumbs, and that the exception is then
 * passed on to the handler that was the default before install. The test puts in its own recording
 * handler first and restores the real one at the end.
 */
package net.fenmeno.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    @Test public void crashIsWrittenWithTheLastCrumbsAndHandedOn() throws Exception {
        // Saved so the finally block can restore the process-wide handler; otherwise later tests
        // would run with this test's handlers still installed.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            // Set before install so there is a previous handler to pass on to; the one-element
            // array lets the lambda record the throwable.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            Application app = RuntimeEnvironment.getApplication();
            CrashCapture.install(app);
            // Two-digit numbers keep a check for step-09 from matching inside a longer number.
            for (int i = 0; i < 60; i++) CrashCapture.crumb("info", String.format("step-%02d", i));
            IllegalStateException boom = new IllegalStateException("boom");
            // Calls the handler directly instead of throwing, so the test thread survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            assertSame(boom, handedOn[0]);
            String report = new String(Files.readAllBytes(
                    new File(app.getFilesDir(), "crash.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(report.contains("java.lang.IllegalStateException: boom"));
            assertTrue(report.contains("at net.fenmeno.crash.CrashCaptureTest"));
            assertTrue(report.contains(" info step-59"));
            assertTrue(report.contains(" info step-10"));
            assertFalse(report.contains("step-09"));
            // Splitting with limit -1 keeps trailing empties, so length minus one counts the
            // crumbs exactly. With step-10 to step-59 present and step-09 gone, the report holds
            // the last MAX crumbs, which here makes MAX 50.
            assertEquals(CrashCapture.MAX, report.split("info step-", -1).length - 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
