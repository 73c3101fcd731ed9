/*
 * Builds a test page from index.html by putting harness.js in a script just before </body>, then
 * loads it in headless Chromium with --dump-dom so the browser prints the DOM after the page's
 * scripts have run. The test cuts the text of the <pre id="log"> element out of that dump and
 * compares it with the expected trace, one line per event. A temporary directory holds the page,
 * the dump, Chromium's stderr and its profile. The finally block always deletes that directory,
 * whether the test passes or fails.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The subtitle overlay page (assets/subs/index.html) in Debian's headless Chromium, a build
 * requirement that .ci/run installs. harness.js stands in for SubOverlay and its AndroidSubs
 * bridge and writes what the page shows into #log.
 */
public class SubsPageTest {

    @Test
    public void pageShowsDueCuesInTheVideoRectAndFailsWithoutCues() throws Exception {
        Path dir = Files.createTempDirectory("subs");
        try {
            // The path is relative to the working directory, so the test only finds the page when
            // it runs from the project root.
            String page = new String(Files.readAllBytes(Paths.get("src/main/assets/subs/index.html")),
                    StandardCharsets.UTF_8);
            String harness;
            try (InputStream in = SubsPageTest.class.getResourceAsStream("/subs/harness.js")) {
                harness = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Path html = dir.resolve("harness.html");
            // Every </body> is replaced. If the page has none, the harness is never added, no log
            // appears and the assertion below fails with the dumped DOM.
            Files.write(html, page.replace("</body>", "<script>\n" + harness + "</script>\n</body>")
                    .getBytes(StandardCharsets.UTF_8));
            File out = dir.resolve("dom.html").toFile();
            // The --virtual-time-budget flag lets the page's timers run ahead in virtual time
            // before the dump. The --user-data-dir flag keeps the browser profile inside the temp
            // directory, so the cleanup removes it.
            Process p = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox",
                    "--disable-gpu", "--disable-quic", "--no-first-run",
                    "--disable-background-networking", "--disable-component-update", "--disable-sync",
                    "--user-data-dir=" + dir.resolve("profile"), "--virtual-time-budget=2000",
                    "--dump-dom", html.toUri().toString())
                    .redirectOutput(out).redirectError(dir.resolve("err.txt").toFile()).start();
            // A run longer than 60 s is killed. The test then reads whatever was written, and a
            // missing log shows up in the next assertion.
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            String dom = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            int at = dom.indexOf("<pre id=\"log\">");
            assertTrue("no log in the dumped DOM:\n" + dom, at >= 0);
            // 14 is the length of "<pre id=\"log\">", so the substring starts right after the
            // opening tag and ends at the first </pre> after it.
            String log = dom.substring(at + 14, dom.indexOf("</pre>", at));
            // The trailing "" makes the joined text end in "\n", because every logged line is
            // followed by a newline.
            assertEquals(String.join("\n",
                    // SubRip: due only from start to end, tags dropped; the style JSON's colour,
                    // box, size (2 × 5.33% of 225) and bottom (0.22 × 225) inside the rectangle.
                    "ready",
                    "at 0.5 \"\"",
                    "at 1 \"Hello\"",
                    "at 2.7 \"\"",
                    "at 3.5 \"Second\\nline\"",
                    "at 4 \"\"",
                    "look rgb(255, 225, 77) rgba(0, 0, 0, 0.6) 24px",
                    "video 0,100,400,225 line 49.5 above bottom",
                    // WebVTT handed over as "srt".
                    "ready",
                    "at 5.5 \"VTT cue\"",
                    // ASS: the Dialogue text after the 9th comma, {..} removed, \N a line break.
                    "ready",
                    "at 2 \"Hello, world\\nline two\"",
                    "at 3 \"\"",
                    "look rgb(255, 255, 255) rgba(0, 0, 0, 0) 12px outline",
                    "video 0,100,400,225 line 10.625 above bottom",
                    // clear drops the cues; a text without cues is refused.
                    "at 2 \"\"",
                    "fail no cues", ""), log);
        } finally {
            // Reverse order puts children before their parents, so files are deleted before the
            // directories that hold them. A delete that fails is ignored.
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
