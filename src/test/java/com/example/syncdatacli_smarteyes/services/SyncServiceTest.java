/*
 * Robolectric tests that run SyncService against a local HttpServer playing the upload and QR
 * endpoints, with the companion app's database and pictures in a temporary folder. setUp starts
 * the server on a free port and points the sync.url, qr.url and ping.host properties at it. Each
 * test seeds companion rows, starts the service, advances the main looper's clock with run, and
 * checks what the server recorded and each row's isSync column. openCompanionDatabase must precede
 * the add helpers, since it installs the companion package and opens db.
 */
package com.example.syncdatacli_smarteyes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.example.syncdatacli_smarteyes.PhoneLauncher;
import com.example.syncdatacli_smarteyes.helppers.DatabaseHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Written as the Mac of config rows and the Device of seeded rows; with its colons removed it
     * also names the device's picture folder, Pictures/AABBCCDDEE01/.
     */
    private static final String DEVICE = "AA:BB:CC:DD:EE:01";
    /**
     * Bytes written as each image row's file; the image test expects them back unchanged as the
     * upload's file part.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * Milliseconds in a day, used to age rows in the cleanup test.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Its root becomes the companion app's data directory and external storage once
     * openCompanionDatabase installs it.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    private HttpServer server;
    /**
     * Raw upload bodies, decoded as ISO-8859-1 so that every byte becomes one char and file parts
     * compare equal to JPEG. The lists are CopyOnWriteArrayList because server handler threads add
     * to them while the test thread reads them.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    /**
     * Authorization header of each upload, at the same index as its body in uploads.
     */
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private final List<String> qrForms = new CopyOnWriteArrayList<>();
    /**
     * Status the upload handler puts in its reply; volatile because a test changes it between runs
     * while the handler reads it on a server thread.
     */
    private volatile String status = "OK";
    private SQLiteDatabase db;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            uploads.add(body);
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The reply echoes the request's Device and Time fields as device and thoigian, next
            // to the current status.
            reply(exchange, "{\"status\":\"" + status + "\",\"device\":\"" + field(body, "Device")
                    + "\",\"thoigian\":\"" + field(body, "Time") + "\"}");
        });
        server.createContext("/qr", exchange -> {
            qrForms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Fixed reply that the QR test expects to find, whole, as the upload's KBYT field.
            reply(exchange, "{\"kbyt\":\"green\"}");
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("sync.url", base + "/upload");
        System.setProperty("qr.url", base + "/qr");
        System.setProperty("ping.host", "localhost");
        // doInBackground runs as the timer hands the task on, so each tick is complete when idling returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once; clearing the properties keeps one test's URLs and
        // host from leaking into the next.
        server.stop(0);
        System.clearProperty("sync.url");
        System.clearProperty("qr.url");
        System.clearProperty("ping.host");
    }

    @Test
    public void infoRowIsPostedWithTokenAndMarkedByTheReply() throws Exception {
        openCompanionDatabase();
        addConfig("0912345678", "");
        Date time = new Date();
        long id = addInfo(time, "QR-1", "0");
        // An ERROR reply is expected to leave the row marked 2 instead of 1.
        status = "ERROR";
        startAndRun(6);

        assertEquals(1, uploads.size());
        String body = uploads.get(0);
        assertEquals(DEVICE, field(body, "Device"));
        assertEquals(format("dd-MM-yyyy HH:mm:ss", time), field(body, "Time"));
        // The form fields Lat and Long carry the row's lat and lng columns; joining the seven
        // values with | lets one assertion cover them all.
        assertEquals("36.5|ESP32|uuid-1|-60|21.02|105.85|QR-1", field(body, "Temps") + "|" + field(body, "Manufacture")
                + "|" + field(body, "UUID") + "|" + field(body, "RSSI") + "|" + field(body, "Lat") + "|"
                + field(body, "Long") + "|" + field(body, "Qrcodedata"));
        // a location is missing, so no QR lookup: KBYT is the QR data itself
        assertEquals("QR-1", field(body, "KBYT"));
        assertTrue(qrForms.isEmpty());
        // The Bearer token must verify with SyncService.KEY and must name the device as its
        // audience.
        Claims claims = Jwts.parser().setSigningKey(SyncService.KEY.getBytes())
                .parseClaimsJws(authorizations.get(0).substring("Bearer ".length())).getBody();
        assertEquals(DEVICE, claims.getAudience());
        assertEquals("2", isSync("tbl_info", id));

        // With an OK reply, the same row, now marked 2, is posted again and becomes 1, which makes
        // a second upload.
        status = "OK";
        run(6);
        assertEquals(2, uploads.size());
        assertEquals("1", isSync("tbl_info", id));

        // A minute earlier gives a Created value that differs from the first row's. With the
        // server stopped the post itself fails, and the row is expected to end marked 2, as with
        // the ERROR reply.
        long unsent = addInfo(new Date(time.getTime() - 60000), "QR-2", "0");
        server.stop(0);
        run(6);
        assertEquals("2", isSync("tbl_info", unsent));
    }

    @Test
    public void qrLookupReplyIsSentAsKbyt() throws Exception {
        openCompanionDatabase();
        addConfig("0912345678", "GateA");
        long id = addInfo(new Date(), "QR-7", "0");
        startAndRun(6);

        // Exactly one lookup is expected, a form of the config's tell, the QR data and the
        // location.
        assertEquals(List.of("A=0912345678&B=QR-7&X=GateA"), qrForms);
        // The whole lookup reply, not one of its fields, becomes KBYT.
        assertEquals("{\"kbyt\":\"green\"}", field(uploads.get(0), "KBYT"));
        assertEquals("1", isSync("tbl_info", id));
    }

    @Test
    public void infoRowOfDeviceWithoutConfigIsSentWithItsQrData() throws Exception {
        openCompanionDatabase();
        // No tbl_kbytconfig row has this device's Mac, so there is no phone or location for a
        // lookup.
        long id = addInfo(new Date(), "QR-3", "0");
        startAndRun(6);

        assertTrue(qrForms.isEmpty());
        assertEquals("QR-3", field(uploads.get(0), "KBYT"));
        assertEquals("1", isSync("tbl_info", id));
    }

    @Test
    public void serviceKeepsRunningWithoutCompanionApp() {
        // No companion package is installed here, so the service has no companion database to
        // read.
        startAndRun(12);

        assertTrue(uploads.isEmpty());
        // A task still queued after twelve seconds shows that the service keeps scheduling work
        // despite the missing package.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void imageRowIsPostedWithItsFileAndMarkedSent() throws Exception {
        openCompanionDatabase();
        Date time = new Date();
        long id = addImage(time, "0");
        startAndRun(3);

        assertEquals(1, uploads.size());
        String body = uploads.get(0);
        assertEquals(DEVICE, field(body, "Device"));
        assertEquals(format("dd-MM-yyyy HH:mm:ss", time), field(body, "Time"));
        // The part's file name is the picture's own name, such as 101500_face.jpg, not its whole
        // Url.
        assertTrue(body.contains("filename=\"" + picture(time, "_face.jpg").getName() + "\""));
        assertEquals(new String(JPEG, StandardCharsets.ISO_8859_1), field(body, "file"));
        assertEquals("1", isSync("tbl_images", id));
    }

    @Test
    public void nothingIsSentWithoutConnection() throws Exception {
        // Names under .invalid never resolve, so the connection check fails.
        System.setProperty("ping.host", "no-such-host.invalid");
        openCompanionDatabase();
        addConfig("0912345678", "GateA");
        long id = addInfo(new Date(), "QR-1", "0");
        startAndRun(6);

        assertTrue(uploads.isEmpty());
        // The row keeps 0 rather than being marked 2 as a failed post would be.
        assertEquals("0", isSync("tbl_info", id));
    }

    @Test
    public void cleanupDeletesOldRowsWithTheirFilesAndKeepsTheRest() throws Exception {
        // No connection, so nothing is uploaded and the isSync values seeded here stay as they are
        // for the run.
        System.setProperty("ping.host", "no-such-host.invalid");
        openCompanionDatabase();
        long now = System.currentTimeMillis();
        // Ages: synced 5 days, failed 9 days, synced 1 day, and an unsent image 9 days and one
        // second. The extra second gives the image a Created value apart from the failed row's.
        Date[] times = {new Date(now - 5 * DAY), new Date(now - 9 * DAY), new Date(now - DAY), new Date(now - 9 * DAY - 1000)};
        long oldSynced = addInfo(times[0], "QR-1", "1");
        long failed = addInfo(times[1], "QR-2", "2");
        long recentSynced = addInfo(times[2], "QR-3", "1");
        // The seed helpers give info rows no file, so each of the first three gets an _info.txt at
        // its picture path.
        for (int i = 0; i < 3; i++) {
            Files.write(picture(times[i], "_info.txt").toPath(), "info".getBytes(StandardCharsets.UTF_8));
        }
        long oldUnsentImage = addImage(times[3], "0");
        startAndRun(10);

        // Expected: the 5-day synced row and the 9-day unsent image are removed with their files,
        // while the 9-day failed row and the 1-day synced row keep theirs.
        assertFalse(exists("tbl_info", oldSynced) || picture(times[0], "_info.txt").exists());
        assertFalse(exists("tbl_images", oldUnsentImage) || picture(times[3], "_face.jpg").exists());
        assertTrue(exists("tbl_info", failed) && picture(times[1], "_info.txt").exists());
        assertTrue(exists("tbl_info", recentSynced) && picture(times[2], "_info.txt").exists());
    }

    @Test
    public void connectionIsCheckedOffTheMainThread() throws Exception {
        // Each background task runs on a fresh thread that is joined, so ticks still finish before
        // idling returns, while isConnected runs off the main thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        openCompanionDatabase();
        long id = addInfo(new Date(), "QR-1", "0");
        // Built directly rather than through MainActivity, so that this subclass records its
        // checks.
        CheckingSyncService service = Robolectric.buildService(CheckingSyncService.class).create().startCommand(0, 1).get();
        run(6);

        assertFalse(service.checks.isEmpty());
        // No check ran on the main looper's thread.
        assertFalse(service.checks.contains(Looper.getMainLooper().getThread()));
        assertEquals("1", isSync("tbl_info", id));
    }

    @Test
    public void timersCloseTheirCursorsWhenNothingIsDue() throws Exception {
        // The database stays empty, so no timer finds anything due.
        openCompanionDatabase();
        SyncService service = PhoneLauncher.startApp();
        List<Cursor> cursors = new CopyOnWriteArrayList<>();
        // Wraps a helper on the companion's context so that every cursor its six query methods
        // return is recorded.
        DatabaseHelper helper = new DatabaseHelper(service.createPackageContext(PhoneLauncher.COMPANION, 0)) {
            @Override public Cursor getRecordNotSync() { return kept(super.getRecordNotSync()); }
            @Override public Cursor getRecordImageNotSync() { return kept(super.getRecordImageNotSync()); }
            @Override public Cursor cleanDBAndFileInfo() { return kept(super.cleanDBAndFileInfo()); }
            @Override public Cursor cleanDBAndFileInfoNotSync() { return kept(super.cleanDBAndFileInfoNotSync()); }
            @Override public Cursor cleanDBAndFileImage() { return kept(super.cleanDBAndFileImage()); }
            @Override public Cursor cleanDBAndFileImageNotSync() { return kept(super.cleanDBAndFileImageNotSync()); }

            private Cursor kept(Cursor cursor) {
                cursors.add(cursor);
                return cursor;
            }
        };
        // The service's helper fields are replaced after start, so only queries made during
        // run(10) are recorded.
        service.database_helper_getDataNotSync = service.database_helper_getDataImageNotSync = helper;
        service.database_helper_getCreatedFileInfoToDelete = service.database_helper_getCreatedFileInfoNotSyncToDelete = helper;
        service.database_helper_getCreatedFileImageToDelete = service.database_helper_getCreatedFileImageNotSyncToDelete = helper;
        run(10);

        // Eight cursors in ten seconds: the count depends on how often the timers query, and each
        // cursor must be closed even with no rows.
        assertEquals(8, cursors.size());
        assertTrue(cursors.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void destroyedServiceSendsNothingMore() throws Exception {
        openCompanionDatabase();
        // Destroyed straight after start, before any row exists.
        PhoneLauncher.startApp().onDestroy();
        long id = addInfo(new Date(), "QR-1", "0");
        run(12);

        assertTrue(uploads.isEmpty());
        // The row is untouched after twelve seconds, so no timer sent anything after onDestroy.
        assertEquals("0", isSync("tbl_info", id));
    }

    /** The service, noting the thread of each connection check. */
    public static class CheckingSyncService extends SyncService {
        /**
         * Worker threads add to this list, so it is a CopyOnWriteArrayList.
         */
        final List<Thread> checks = new CopyOnWriteArrayList<>();

        @Override
        public boolean isConnected() throws InterruptedException, IOException {
            // Records the calling thread, then lets SyncService do the real check.
            checks.add(Thread.currentThread());
            return super.isConnected();
        }
    }

    private void openCompanionDatabase() throws Exception {
        // Installs the companion with its data in the temporary folder, then opens DatabaseHelper
        // through the companion's package context, so db is the database the service updates. The
        // add helpers write through db.
        PhoneLauncher.installCompanion(phone.getRoot());
        db = new DatabaseHelper(RuntimeEnvironment.getApplication().createPackageContext(PhoneLauncher.COMPANION, 0))
                .getWritableDatabase();
    }

    private void addConfig(String tell, String location) {
        ContentValues config = new ContentValues();
        config.put("tell", tell);
        // A location of "" counts as missing, so rows of this device get no QR lookup.
        config.put("location", location);
        config.put("Mac", DEVICE);
        db.insert("tbl_kbytconfig", null, config);
    }

    private long addInfo(Date time, String qrCode, String isSync) {
        ContentValues info = new ContentValues();
        info.put("Device", DEVICE);
        // Created drops the colons of the time, so 10:15:00 becomes 101500, while Time keeps them.
        // The upload is expected to send the day first, as dd-MM-yyyy HH:mm:ss. The returned row
        // id is what exists and isSync look up by ID.
        info.put("Created", format("yyyy-MM-dd HHmmss", time));
        info.put("Time", format("yyyy-MM-dd HH:mm:ss", time));
        info.put("Temps", "36.5");
        info.put("Manufacture", "ESP32");
        info.put("UUID", "uuid-1");
        info.put("RSSI", "-60");
        info.put("lat", "21.02");
        info.put("lng", "105.85");
        info.put("isSync", isSync);
        info.put("QrcodeData", qrCode);
        return db.insert("tbl_info", null, info);
    }

    private long addImage(Date time, String isSync) throws IOException {
        // Writes the picture before the row. Url is the picture's path below Pictures; for a row
        // at 10:15:00 it ends in /AABBCCDDEE01/<yyyyMMdd>/101500_face.jpg.
        Files.write(picture(time, "_face.jpg").toPath(), JPEG);
        ContentValues image = new ContentValues();
        image.put("Device", DEVICE);
        image.put("Created", format("yyyy-MM-dd HHmmss", time));
        image.put("Url", "/" + DEVICE.replace(":", "") + "/" + format("yyyyMMdd/HHmmss", time) + "_face.jpg");
        image.put("isSync", isSync);
        return db.insert("tbl_images", null, image);
    }

    /** The companion's file for a row created at time, under Pictures/<device>/<yyyyMMdd>/. */
    private File picture(Date time, String suffix) {
        File file = new File(phone.getRoot(), "Pictures/" + DEVICE.replace(":", "") + "/"
                + format("yyyyMMdd/HHmmss", time) + suffix);
        // Creating the parent folders here lets callers write the file at once; the file itself is
        // not created.
        file.getParentFile().mkdirs();
        return file;
    }

    private boolean exists(String table, long id) {
        // True when exactly one row of the table has that ID.
        return DatabaseUtils.queryNumEntries(db, table, "ID = ?", new String[]{String.valueOf(id)}) == 1;
    }

    private String isSync(String table, long id) {
        // Table names come only from this class, so they are joined into the SQL, while the id is
        // bound as an argument.
        return DatabaseUtils.stringForQuery(db, "SELECT isSync FROM " + table + " WHERE ID = ?",
                new String[]{String.valueOf(id)});
    }

    private static void startAndRun(int seconds) {
        PhoneLauncher.startApp();
        run(seconds);
    }

    private static void run(int seconds) {
        // Advances the paused main looper's clock by that many seconds and runs every task due in
        // between; with the inline executor, their background work is done when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String format(String pattern, Date time) {
        return new SimpleDateFormat(pattern).format(time);
    }

    /** The value of one multipart form field. */
    private static String field(String body, String name) {
        // Requiring "; name=" leaves filename= unmatched. Further header lines are skipped up to
        // the blank line, and the value runs lazily to the first CRLF before --. A part with
        // name="Device", a blank line, then AA:BB:CC:DD:EE:01 gives that address; an absent field
        // gives null. DOTALL lets a file value span line breaks.
        Matcher value = Pattern.compile("; name=\"" + name + "\"[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--",
                Pattern.DOTALL).matcher(body);
        return value.find() ? value.group(1) : null;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent, and closing the body ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
