/*
 * Drives the Fs plug-in the way the host does: each method is looked up by name, given a JSON
 * options object, a PluginContext around a fresh Activity and a callback that queues every answer
 * as "CODE TEXT". Tests then compare those answers and check the files, archives and started
 * intents they leave behind. call() collects only answers given before the method returns, while
 * download() waits up to ten seconds for a later one and then checks that no second answer
 * follows. Every path lives under a TemporaryFolder root, and downloads are served by a local
 * HttpServer.
 */
package com.lt.plugin.fs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import core.Callback;
import core.PluginContext;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies working Android classes such as Base64, Uri and Intent, plus shadows that
 * record the activities an Activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FsTest {
    /**
     * The rule makes a fresh root before each test and removes it after, so files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by every callback and read by both call and download; a blocking queue lets download
     * wait for an answer that arrives after invoke has returned.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final Fs fs = new Fs();
    private Activity activity;

    @Before
    public void setUp() {
        // shadowOf(activity) later reads back, in order, the intents the plug-in started through
        // this activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls the method by name as the host does; returns the answers it gave at once, as "CODE TEXT". */
    private List<String> call(String method, Object... keysAndValues) throws Exception {
        invoke(method, keysAndValues);
        List<String> given = new ArrayList<>();
        // drainTo takes only what is already queued, so an answer given after invoke returns is
        // missed here; comparing with answer(...) also catches a second answer.
        answers.drainTo(given);
        return given;
    }

    /** Calls the method by name as the host does; its answers, as "CODE TEXT", go to answers. */
    private void invoke(String method, Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments are taken in pairs, key then value; for ("s", p, "a", "x") the options become
        // {"s": p, "a": "x"}. An odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Code 1 with text "file not exist" queues "1 file not exist"; an empty text leaves a
        // trailing space, as in "0 ".
        Callback callback = (code, text) -> answers.add(code + " " + text);
        // Any exception the method throws arrives wrapped in InvocationTargetException and fails
        // the test.
        Fs.class.getMethod(method, JSONObject.class, PluginContext.class, Callback.class)
                .invoke(fs, options, new PluginContext(activity), callback);
    }

    private String download(Object... keysAndValues) throws Exception {
        invoke("download", keysAndValues);
        // null after ten seconds without an answer, which then fails the caller's assertEquals.
        String given = answers.poll(10, TimeUnit.SECONDS);
        // The extra 100 ms wait proves the download answered exactly once.
        assertNull("a second answer", answers.poll(100, TimeUnit.MILLISECONDS));
        return given;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private File file(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Replaces an existing file, which copiesButNeverOverwrites uses to change its source; the
        // parent directory must already exist.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> answer(String text) {
        return singletonList(text);
    }

    @Test
    public void writesAppendsAndReadsTextAndBinary() throws Exception {
        String text = path("dir/a.txt");
        // The second writeText replaces "old", so only "one " is left before the append; the read
        // shows a newline after the last line.
        assertEquals(answer("0 "), call("writeText", "s", text, "a", "old"));
        assertEquals(answer("0 "), call("writeText", "s", text, "a", "one "));
        assertEquals(answer("0 "), call("appendText", "s", text, "a", "two"));
        assertEquals(answer("0 one two\n"), call("readText", "s", text));

        String binary = path("b.bin");
        call("writeBinary", "s", binary, "a", Base64.encodeToString(new byte[]{1, 2}, Base64.DEFAULT));
        call("appendBinary", "s", binary, "a", Base64.encodeToString(new byte[]{3}, Base64.DEFAULT));
        // A single base-64 character cannot be decoded; the byte check below shows this failed
        // append left the file unchanged.
        assertEquals(answer("1 bad base-64"), call("appendBinary", "s", binary, "a", "a"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(binary).toPath()));
        // Base64.DEFAULT ends its output with a line break, so the expected text is built with the
        // same flag.
        assertEquals(answer("0 " + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT)), call("readBinary", "s", binary));
    }

    @Test
    public void readsAssets() throws Exception {
        assertEquals(answer("0 hello asset\n"), call("readText", "s", "/android_asset/hello.txt"));
        assertEquals(answer("0 " + Base64.encodeToString("hello asset\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)),
                call("readBinary", "s", "/android_asset/hello.txt"));
        assertEquals(answer("1 file not exist"), call("readText", "s", "/android_asset/none.txt"));
    }

    @Test
    public void digestsFiles() throws Exception {
        String abc = file("abc.txt", "abc").getPath();
        assertEquals(answer("0 900150983cd24fb0d6963f7d28e17f72"), call("md5", "s", abc));
        assertEquals(answer("0 a9993e364706816aba3e25717850c26c9cd0d89d"), call("sha1", "s", abc));
        assertEquals(answer("0 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), call("sha256", "s", abc));
        // An empty file is answered as an error rather than with the digest of no bytes.
        assertEquals(answer("1 file is empty"), call("md5", "s", file("empty", "").getPath()));
    }

    @Test
    public void checksExistenceMakesDirectoriesAndSizesFiles() throws Exception {
        String dir = path("x/y");
        // exist and mkdir answer through the code alone, with the text "null"; mkdir on an
        // existing directory answers 1.
        assertEquals(answer("1 null"), call("exist", "s", dir));
        assertEquals(answer("0 null"), call("mkdir", "s", dir));
        assertTrue(new File(dir).isDirectory());
        assertEquals(answer("0 null"), call("exist", "s", dir));
        assertEquals(answer("1 null"), call("mkdir", "s", dir));

        assertEquals(answer("0 3"), call("size", "s", file("abc.txt", "abc").getPath()));
        // A missing file sizes as 0, not as an error.
        assertEquals(answer("0 0"), call("size", "s", path("none")));
    }

    @Test
    public void copiesButNeverOverwrites() throws Exception {
        String src = file("src.txt", "abc").getPath();
        String dest = path("sub/dest.txt");
        assertEquals(answer("0 "), call("copy", "s", src, "d", dest));
        assertEquals("abc", read(dest));
        file("src.txt", "new");
        // The source now holds "new", so finding "abc" still in place proves the copy was refused
        // rather than repeated.
        assertEquals(answer("1 destination file is exist"), call("copy", "s", src, "d", dest));
        assertEquals("abc", read(dest));
        assertEquals(answer("1 source file not exist"), call("copy", "s", path("none"), "d", path("other")));
    }

    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // A name ending in "/" is a directory entry with no data; each file entry holds
                // its own name, so reading it back gives that name.
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    @Test
    public void unzipsIntoTheDestination() throws Exception {
        String out = path("out");
        assertEquals(answer("0 "), call("unzip", "s", zip("a.zip", "dir/", "dir/x.txt").getPath(), "d", out));
        assertEquals("dir/x.txt", read(out + "/dir/x.txt"));
    }

    @Test
    public void unzipRefusesEntriesThatClimbOut() throws Exception {
        // Unpacked naively, this entry would land in the temporary root beside out, which is why
        // evil.txt is looked for there.
        List<String> given = call("unzip", "s", zip("evil.zip", "../evil.txt").getPath(), "d", path("out"));
        assertEquals(answer("1 invalid zip entry: ../evil.txt"), given);
        assertFalse(new File(path("evil.txt")).exists());
    }

    @Test
    public void unzipsProtectedArchivesWithTheRightPasswordOnly() throws Exception {
        File content = file("secret.txt", "hidden");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        String archive = path("p.zip");
        // zip4j writes the file with ZipCrypto encryption under the password "right".
        new ZipFile(archive, "right".toCharArray()).addFile(content, parameters);
        String out = path("out");
        assertEquals(answer("1 missing password"), call("unzip", "s", archive, "d", out));
        // The text is the message of the exception zip4j raises for a wrong password.
        assertEquals(answer("1 Wrong password!"), call("unzip", "s", archive, "d", out, "pwd", "wrong"));
        assertEquals(answer("0 "), call("unzip", "s", archive, "d", out, "pwd", "right"));
        assertEquals("hidden", read(out + "/secret.txt"));
    }

    @Test
    public void opensAFileInAnotherApp() throws Exception {
        File pdf = file("doc.pdf", "%PDF");
        assertEquals(answer("0 "), call("open", "s", pdf.getPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(pdf), started.getData());
        assertEquals("application/pdf", started.getType());
        // Tested with a mask because other flags may be set on the intent too.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharesAFileThroughAChooser() throws Exception {
        File text = file("note.txt", "abc");
        assertEquals(answer("0 "), call("share", "s", text.getPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share file", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the real ACTION_SEND intent as an extra, and the file travels as its
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(text), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void convertsPaths() throws Exception {
        String path = path("a b.txt");
        assertEquals(answer("0 " + Uri.fromFile(new File(path))), call("toUri", "s", path));
        assertEquals(answer("0 " + path), call("toAbsolute", "s", "file://" + path));
    }

    @Test
    public void listsNamesSorted() throws Exception {
        file("b", "");
        file("c", "");
        file("a", "");
        // Files were made in the order b, c, a, so the sorted answer shows the method sorts; a
        // missing directory lists as an empty array.
        assertEquals(answer("0 [\"a\",\"b\",\"c\"]"), call("list", "s", tmp.getRoot().getPath()));
        assertEquals(answer("0 []"), call("list", "s", path("none")));
    }

    @Test
    public void deletesADirectoryWithItsContents() throws Exception {
        String dir = path("d");
        call("writeText", "s", dir + "/e/f.txt", "a", "x");
        assertEquals(answer("0 "), call("delete", "s", dir));
        assertFalse(new File(dir).exists());
    }

    @Test
    public void answersTheInvalidPathStringOnce() throws Exception {
        assertEquals(answer("1 invalid path"), call("readText", "s", ""));
        assertEquals(answer("1 invalid path"), call("exist", "s", "relative/a.txt"));
        assertEquals(answer("1 invalid path"), call("open", "s", "relative.pdf"));
        assertEquals(answer("1 invalid path"), call("unzip", "s", zip("a.zip", "x").getPath(), "d", "relative"));
        // list wraps its error in a JSON object, unlike the plain text of the other methods.
        assertEquals(answer("1 {\"msg\":\"invalid path\"}"), call("list", "s", "relative"));
    }

    @Test
    public void answersAMissingFileOnce() throws Exception {
        String none = path("none");
        for (String method : new String[]{"readText", "readBinary", "md5", "open", "share"}) {
            assertEquals(method, answer("1 file not exist"), call(method, "s", none));
        }
        assertEquals(answer("1 zip file not exist"), call("unzip", "s", none, "d", path("out")));
        // None of the failed open or share calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsFromAnHttpServer() throws Exception {
        // Port 0 lets the system pick a free port; the handler serves "fresh" only at /f.pdf and
        // answers 404 with no body (length -1) elsewhere.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "fresh".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/f.pdf");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.pdf";
            String saved = path("dl/f.pdf");
            // The dl directory does not exist yet, so the save must create it.
            assertEquals("0 ", download("url", url, "path", saved));
            assertEquals("fresh", read(saved));

            String kept = file("kept.pdf", "old").getPath();
            // Without force the existing file is kept and the answer is still success.
            assertEquals("0 ", download("url", url, "path", kept));
            assertEquals("old", read(kept));
            // force replaces the old content, and autoOpen starts a view intent once the file is
            // saved.
            assertEquals("0 ", download("url", url, "path", kept, "force", true, "autoOpen", true));
            assertEquals("fresh", read(kept));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.fromFile(new File(kept)), started.getData());

            // The 404 fails the download with the transfer's message; nothing is saved, and
            // autoOpen starts nothing.
            assertEquals("1 HTTP 404 for " + url + "x", download("url", url + "x", "path", path("missing.pdf"), "autoOpen", true));
            assertFalse(new File(path("missing.pdf")).exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // In finally so the server stops, freeing its port, even when an assertion fails.
            server.stop(0);
        }
        // These options are refused before any request is made, and the answer is already queued
        // when call drains it.
        assertEquals(answer("1 must be a http or https url"), call("download", "url", "ftp://host/f", "path", path("f")));
        assertEquals(answer("1 missing url"), call("download", "path", path("f")));
    }
}
