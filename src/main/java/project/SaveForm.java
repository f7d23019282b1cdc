/*
 * Collects a player's name and email for a score, keeps a five-entry high-score table in a record
 * store, and talks to a score server over HTTP. The constructor builds the form, saves the current
 * score right away through saveGame, and returns the display to the intro screen. saveGame first
 * runs ifintop, which merges the score into the midlet's Gscore array and rebuilds the shared
 * static gameData string, then writes that string as record 1. getRecords loads gameData back, or
 * seeds a default record through init, and store access ends in close, which nulls the shared rs.
 */
package project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveForm extends Form implements CommandListener {

    BeachBall midlet;
    /**
     * Decides what OK does: while false, the score is saved locally; when true, it is submitted to
     * the server. Nothing in this class sets it, so it starts false.
     */
    boolean submitOnline;
    int score;
    int rc;
    HttpConnection conn;
    /**
     * Shared by the static and instance store methods; it is non-null only between an
     * openRecordStore call and close.
     */
    static RecordStore rs;
    /**
     * Serialized table of five scores, then name, email and country, joined by fixed separator
     * characters. ifintop rebuilds it and getRecords reads it back.
     */
    static String gameData;


    TextField name;
    TextField email;

    Command cmCancel;
    Command cmOK;

    /**
     * Set by the first ifintop call, so the score is inserted into the table only once even though
     * saveGame runs again from commandAction and submit.
     */
    boolean entered;

    public SaveForm(int score, BeachBall midlet) {
        super("Submit Your Score");

        this.score = score;
        this.midlet = midlet;

        cmOK = new Command("OK", Command.SCREEN, 1);
        cmCancel = new Command("Cancel", Command.CANCEL, 1);

        name = new TextField("Your name:", "", 15, TextField.ANY);
        email = new TextField("Email:", "", 30, TextField.ANY);
        append(name);
        append(email);
        addCommand(cmOK);
        addCommand(cmCancel);
        setCommandListener(this);

        // Saving happens before the player types anything, so the score is kept even if the form
        // is never completed; the record holds whatever name and email the midlet already has.
        saveGame();

        midlet.a = 101;
        midlet.currentScreen = 1;

        midlet.display.setCurrent(midlet.objIntro);
    }

    /**
     * Both fields must be non-empty, or a 3-second error alert is shown and nothing is saved. The
     * values are copied into the midlet first because ifintop and submit read them from there.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == cmOK) {
            if (name.getString().length() == 0 || email.getString().length() == 0) {
                Alert altErr = new Alert("ERROR");
                altErr.setString("Name and email can not be blank");
                altErr.setType(AlertType.ERROR);
                altErr.setTimeout(3000);
                Display.getDisplay(midlet).setCurrent(altErr);
            } else {
                midlet.newlyname = name.getString();
                midlet.newlyemail = email.getString();
                if (!submitOnline) {
                    saveGame();
                    Display.getDisplay(midlet).setCurrent(midlet.objIntro);
                    midlet.a = 101;
                } else {
                    // Adds a summary to the form, for example "Name:X\nEmail: y\nScore: 120\n";
                    // note that there is no space after "Name:".
                    this.append(new StringBuffer("Name:").append(midlet.newlyname).append("\nEmail: ").append(midlet.newlyemail).append("\nScore: ").append(score).append("\n").toString());


                    submit();
                }
            }
        } else if (c == cmCancel) {
            Display.getDisplay(midlet).setCurrent(midlet.objIntro);
            midlet.a = 1;
        }
    }


    /**
     * Carries the score down the five slots, swapping whenever a slot holds less. With Gscore
     * {50,40,30,20,10} and score 35, slot 2 becomes 35 and carries 30, slot 3 becomes 30 and
     * carries 20, slot 4 becomes 20, and 10 drops out, giving {50,40,35,30,20} and true. A tie
     * doesn't displace the stored score. gameData is rebuilt on every call, even after entered is
     * set.
     */
    public boolean ifintop() {

        boolean intop = false;
        int j = score;
        // Insert the score into the top five list once, shifting lower scores down
        for (int i = 0; i < 5 && !entered; i++) {
            if (midlet.Gscore[i] < j) {
                intop = true;
                int temp = midlet.Gscore[i];
                midlet.Gscore[i] = j;
                j = temp;
            }
        }
        entered = true;
        gameData = new StringBuffer("1@").append(midlet.Gscore[0]).append("/2*").append(midlet.Gscore[1]).append("~3^").append(midlet.Gscore[2]).append("(4)").append(midlet.Gscore[3]).append("!5#").append(midlet.Gscore[4]).append("%").append(midlet.newlyname).append("&").append(midlet.newlyemail).append("$").append(midlet.newlycountry).append("+").toString();

        return intop;
    }

    /**
     * writeUTF stores a two-byte length followed by modified UTF-8, which getRecords reads with
     * readUTF. Only record 1 is overwritten. A stream IOException is turned into a
     * RecordStoreException, so every failure still reaches close.
     */
    public void saveGame() {
        ifintop();
        try {
            byte[] data = null;
            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream das = new DataOutputStream(baos);
                das.writeUTF(gameData);
                data = baos.toByteArray();
                das.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }
            rs = RecordStore.openRecordStore("_BeachBall", true);
            rs.setRecord(1, data, 0, data.length);
            close();
        } catch (RecordStoreException e) {
            close();
        }
    }

    /**
     * Spaces in the name become underscores before encoding. Only the response code is read into
     * rc, and the body is ignored. Failures are printed and swallowed, and saveGame runs whether
     * or not the request succeeded.
     */
    public void submit() {
        try {
            String urlstr = "http://www.scoreserver.example/backend/scoresubmission.asp?game=BeachBall&name=" + urlEncode(midlet.newlyname.replace(' ', '_')) + "&score=" + score + "&series=N240_320&email=" + urlEncode(midlet.newlyemail) + "&country=" + midlet.newlycountry;
            conn = (HttpConnection) Connector.open(urlstr);
            rc = conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Submit failed");
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
        saveGame();
    }

    /**
     * Writes the zeroed table: five zero scores and an empty name, email and country. It expects
     * rs to be open already, and getRecords closes the store afterwards. On an empty store,
     * addRecord creates record id 1, which saveGame later overwrites.
     */
    private static void init() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            byte[] data = null;
            try {
                gameData = "1@0/2*0~3^0(4)0!5#0%&$+";
                dos.writeUTF(gameData);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                System.out.println(ioe);
                throw new RecordStoreException();
            }
            rs.addRecord(data, 0, data.length);
        } catch (RecordStoreException rse) {
            close();
            System.out.println(rse);
        }
    }

    /**
     * An empty stored string is replaced by the zeroed table. If the read throws an IOException,
     * gameData keeps its previous value. close runs on every path.
     */
    static void getRecords() {
        try {
            byte[] data = null;
            rs = RecordStore.openRecordStore("_BeachBall", true);
            if (rs.getNumRecords() == 0) {
                init();
            } else {
                data = rs.getRecord(1);
                if (data != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        gameData = dis.readUTF();
                        dis.close();
                        if (gameData.equals("")) {
                            gameData = "1@0/2*0~3^0(4)0!5#0%&$+";
                        }
                    } catch (IOException e) {

                    }
                }
            }
        } catch (RecordStoreException rse) {
            System.out.println(rse);
        }
        close();
    }

    /**
     * Errors from closeRecordStore are ignored and rs is nulled either way, so a second call does
     * nothing.
     */
    static void close() {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            rs = null;
        }
    }

    // Percent-encodes a query value as UTF-8, so that spaces and reserved characters reach the server as they are
    static String urlEncode(String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking turns a signed byte into 0–255, so the UTF-8 byte 0xC3 becomes 195 and
            // encodes as %C3 rather than producing a negative index.
            int ch = b[i] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0) {
                sb.append((char) ch);
            } else {
                // The upper and lower four bits each pick one hex digit; for example, a space (32)
                // becomes %20.
                sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Returns ten slots, one per field of the global high-score response. Slots with no data stay
     * null, and a failed request returns an array of ten nulls.
     */
    public String[] getSeverData() {

        HttpConnection c = null;

        InputStream is = null;

        String[] severData = null;

        try {
            severData = new String[10];


            String str = "";
            String urlstr = "http://www.scoreserver.example/backend/globalhighscore1.asp?game=BeachBall&name=" + urlEncode(midlet.newlyname) + "&email=" + urlEncode(midlet.newlyemail);
            System.out.println(urlstr);
            c = (HttpConnection) Connector.open(urlstr);
            is = c.openInputStream();
            // When the server reports a positive length, at most that many bytes are read;
            // otherwise reading stops at the end of the stream. Each byte is cast straight to a
            // char, so multibyte UTF-8 text is not decoded.
            int len = (int) c.getLength();
            c.getResponseCode();
            if (len > 0) {
                int ch;
                int n = 0;
                while (n < len && (ch = is.read()) != -1) {

                    str += (char) ch;
                    n++;
                }

            } else {
                int ch;
                while ((ch = is.read()) != -1) {

                    str += (char) ch;
                }
            }
            System.out.println(str);

            // Fields in the response are separated by "~~"
            int x = 0;
            int i = 0;

            // Each "~~" moves to the next slot and skips both tildes, while a single '~' is kept
            // as text. For example, "A~~120~~B" gives slots A, 120 and B. An empty field leaves
            // its slot null, and anything past the tenth field is dropped.
            while (i < str.length() && x < severData.length) {
                if (str.charAt(i) == '~' && i + 1 < str.length() && str.charAt(i + 1) == '~') {
                    i++;
                    x++;
                } else {

                    if (severData[x] == null) {
                        severData[x] = String.valueOf(str.charAt(i));
                    } else {
                        severData[x] += str.charAt(i);
                    }

                }

                i++;

            }


        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                c.close();
                c = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return severData;

    }

    /**
     * Splits the response at each occurrence of symbol and drops the separator. Adjacent
     * separators give empty strings. After an IOException, the items read so far are still
     * returned.
     */
    public static String[] getListFormURL(String url, String symbol) {
        HttpConnection c = null;

        InputStream is = null;
        int ch;
        Vector temp = new Vector();
        int i;
        StringBuffer sb = new StringBuffer();
        try {
            c = (HttpConnection) Connector.open(url);
            is = c.openInputStream();
            while ((ch = is.read()) != -1) {

                sb.append((char) ch);
                if (sb.toString().endsWith(symbol)) {
                    sb.delete(sb.length() - symbol.length(), sb.length()); // strip the separator
                    temp.addElement(sb);
                    sb = new StringBuffer();
                }
            }
            if (sb.length() != 0) {
                // Without this step, text after the last separator would be lost. For example,
                // "a,b" with "," gives both a and b.
                temp.addElement(sb); // keep the trailing item without separator
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                c.close();
                c = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String[] res = new String[temp.size()];
        for (i = 0; i < res.length; i++) {
            res[i] = temp.elementAt(i).toString();
        }
        return res;
    }
}
