package project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class BeachBallTest {

    BeachBall midlet;

    @BeforeClass
    public static void emulator() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "project.BeachBall"});
    }

    // Stores the table, then starts the MIDlet again in the same emulator, as the phone does
    static BeachBall start(String table) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeUTF(table);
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
        midlet = start("1@0/2*0~3^0(4)0!5#0%&$+");
    }

    void save(String score) {
        midlet.score.setString(score);
        midlet.commandAction(midlet.cmSave, midlet.objGame);
    }

    @Test
    public void savedScoresAreKeptInOrder() throws Exception {
        save("7");
        save("42");
        save("");
        assertArrayEquals(new int[] {42, 7, 0, 0, 0}, midlet.Gscore);
        assertEquals("1@42/2*7~3^0(4)0!5#0%&$+", stored());
    }

    @Test
    public void storedTableIsReadBackAtStart() throws Exception {
        midlet = start("1@90/2*80~3^70(4)60!5#50%ann&ann@mail.example$+");
        assertArrayEquals(new int[] {90, 80, 70, 60, 50}, midlet.Gscore);
        assertEquals("ann", midlet.newlyname);
        assertEquals("ann@mail.example", midlet.newlyemail);
    }
}
