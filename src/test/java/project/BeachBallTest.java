/*
 * Drives BeachBall end to end in a headless emulator with in-memory record stores, against a local
 * score server reached through the HTTP proxy settings. Before each test the record is reset to an
 * empty table and the MIDlet restarted; tests press commands by label, set fields directly, and
 * check scores, the stored record string, the screen shown and the server's replies.
 */
package project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public class BeachBallTest {

    static Process scoreServer;
    BeachBall midlet;

    // Starts the score server's stand-in, which the proxy setting points the game's URLs at, and the emulator
    @BeforeClass
    public static void emulator() throws Exception {
        // Port 0 lets the system pick a free port, which the server prints; the relative path
        // needs the project root as working directory.
        scoreServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "0").start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // readLine blocks until the port is printed, which the server does only once it is
        // listening.
        System.setProperty("http.proxyPort", new BufferedReader(new InputStreamReader(scoreServer.getInputStream())).readLine());
        // The system class loader gives the MIDlet the test's own classes, so the cast in start
        // succeeds.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "project.BeachBall"});
    }

    @AfterClass
    public static void stop() {
        scoreServer.destroy();
    }

    // Stores the table, then starts the MIDlet again in the same emulator, as the phone does
    static BeachBall start(String table) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeUTF(table);
        // Opened without creating, so the store and its record 1 must already exist from the
        // MIDlet's first start; writeUTF's length prefix is what stored reads back.
        RecordStore rs = RecordStore.openRecordStore("_BeachBall", false);
        rs.setRecord(1, out.toByteArray(), 0, out.size());
        rs.closeRecordStore();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return (BeachBall) MIDletBridge.getCurrentMIDlet();
    }

    static String stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("_BeachBall", false);
        String table = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
        rs.closeRecordStore();
        return table;
    }

    @Before
    public void startEmpty() throws Exception {
        // Zero scores and empty name, email and country, whatever earlier tests stored.
        midlet = start("1@0/2*0~3^0(4)0!5#0%&$+");
    }

    // The screen shown once the emulator's event thread has run what is queued
    Displayable current() throws InterruptedException {
        // The countdown runs only after events already queued, so getCurrent sees the screen
        // changes they made; after five seconds the screen is read anyway.
        CountDownLatch shown = new CountDownLatch(1);
        midlet.display.callSerially(shown::countDown);
        shown.await(5, TimeUnit.SECONDS);
        return midlet.display.getCurrent();
    }

    // Presses the command so labelled on the screen shown, as the phone's soft keys do
    void press(String label) throws InterruptedException {
        current();
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                access.commandAction(c, access.getCurrent());
                return;
            }
        }
        // A label missing from the shown screen fails the test, naming that screen's title.
        fail(label + " is not on " + access.getCurrent().getTitle());
    }

    void save(String score) throws InterruptedException {
        press("Play");
        midlet.score.setString(score);
        press("Save");
    }

    void ok(String name, String email) throws InterruptedException {
        midlet.saveForm.name.setString(name);
        midlet.saveForm.email.setString(email);
        press("OK");
    }

    @Test
    public void savedScoresAreKeptInOrder() throws Exception {
        save("7");
        save("42");
        // An empty score saves nothing and leaves the table as it is.
        save("");
        assertArrayEquals(new int[] {42, 7, 0, 0, 0}, midlet.Gscore);
        assertEquals("1@42/2*7~3^0(4)0!5#0%&$+", stored());
    }

    @Test
    public void storedTableIsReadBackAtStart() throws Exception {
        // The email's '@' comes after field 0's own mark, so the split still finds the scores.
        midlet = start("1@90/2*80~3^70(4)60!5#50%ann&ann@mail.example$+");
        assertArrayEquals(new int[] {90, 80, 70, 60, 50}, midlet.Gscore);
        assertEquals("ann", midlet.newlyname);
        assertEquals("ann@mail.example", midlet.newlyemail);
    }

    @Test
    public void formRefusesBlankFieldsAndCancelGoesBack() throws Exception {
        save("42");
        press("Name");
        // Either blank field brings up an ERROR alert whose OK returns to the form.
        ok("", "ann@mail.example");
        assertEquals("ERROR", current().getTitle());
        press("OK");
        ok("ann", "");
        assertEquals("ERROR", current().getTitle());
        press("OK");
        // Refused entries store only the score.
        assertEquals("1@42/2*0~3^0(4)0!5#0%&$+", stored());
        press("Cancel");
        assertSame(midlet.objIntro, current());
    }

    @Test
    public void formKeepsNameAndEmailWithTheTable() throws Exception {
        save("42");
        press("Name");
        ok("ann", "ann@mail.example");
        assertSame(midlet.objIntro, current());
        assertEquals("1@42/2*0~3^0(4)0!5#0%ann&ann@mail.example$+", stored());
    }

    @Test
    public void submittedScoreComesBackAsGlobalHighScore() throws Exception {
        save("42");
        press("Submit");
        // The name comes back with spaces as underscores, and rc is 200, as the server answers.
        ok("ann & co", "ann+1@mail.example");
        assertEquals(200, midlet.saveForm.rc);
        press("Cancel");
        press("Global");
        assertEquals("ann_&_co 42\n", ((Alert) current()).getString());
    }

    @Test
    public void listFromUrlIsSplitOnTheSeparator() throws Exception {
        String server = "http://www.scoreserver.example/backend/";
        // The list page answers the game's top five, highest first, joined with the same ~~ the
        // split uses.
        SaveForm.getListFormURL(server + "scoresubmission.asp?game=List&name=ann&score=42", "~~");
        SaveForm.getListFormURL(server + "scoresubmission.asp?game=List&name=bob&score=50", "~~");
        String[] list = SaveForm.getListFormURL(server + "globalhighscore1.asp?game=List", "~~");
        assertArrayEquals(new String[] {"bob", "50", "ann", "42"}, list);
    }

    @Test
    public void submitWithNoServerKeepsTheScore() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding then closing a socket on port 0 gives a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            save("42");
            press("Submit");
            ok("ann", "ann@mail.example");
            assertTrue(current() instanceof SaveForm);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // With no server rc stays 0 and the form stays shown, yet the entry is still stored.
        assertEquals(0, midlet.saveForm.rc);
        assertEquals("1@42/2*0~3^0(4)0!5#0%ann&ann@mail.example$+", stored());
    }
}
