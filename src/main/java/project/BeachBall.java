/*
 * Runs a high-score table: startApp loads the stored record through SaveForm, splits it into five
 * scores and a name, email and country, and builds an intro form and a score-entry form.
 * commandAction switches between them; saving a non-empty score hands it to a new SaveForm and
 * adds Name, Submit and Global to the intro form.
 */
package project;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BeachBall extends MIDlet implements CommandListener {

    Display display;
    Form objIntro;
    Form objGame;
    SaveForm saveForm;
    int a;
    int currentScreen;
    int[] Gscore = new int[5];
    String newlyname = "";
    String newlyemail = "";
    String newlycountry = "";

    StringItem table;
    TextField score;
    Command cmPlay;
    Command cmSave;
    Command cmName;
    Command cmSubmit;
    Command cmGlobal;
    Command cmExit;

    protected void startApp() {
        // startApp runs again on resume after a pause; returning here keeps the forms and scores
        // already built.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        SaveForm.getRecords();

        // gameData is 1@S1/2*S2~3^S3(4)S4!5#S5%NAME&EMAIL$COUNTRY+: each field stands between two marks
        String[] fields = new String[8];
        // Each open-mark search starts at the previous close mark, not after it, because
        // neighbouring fields share marks: '%' closes field 4 and opens field 5. In 1@0/2*7~...
        // field 0 runs from after '@' at index 1 up to '/' at 3, giving 0.
        int end = 0;
        for (int i = 0; i < fields.length; i++) {
            int start = SaveForm.gameData.indexOf("@*^)#%&$".charAt(i), end) + 1;
            end = SaveForm.gameData.indexOf("/~(!%&$+".charAt(i), start);
            fields[i] = SaveForm.gameData.substring(start, end);
        }
        for (int i = 0; i < 5; i++) {
            Gscore[i] = Integer.parseInt(fields[i]);
        }
        newlyname = fields[5];
        newlyemail = fields[6];
        newlycountry = fields[7];

        table = new StringItem(null, "");
        // Nine numeric characters, even with a minus sign, always fit an int, so parseInt on a
        // save cannot overflow.
        score = new TextField("Score", "", 9, TextField.NUMERIC);
        cmPlay = new Command("Play", Command.SCREEN, 1);
        cmSave = new Command("Save", Command.SCREEN, 1);
        cmName = new Command("Name", Command.SCREEN, 2);
        cmSubmit = new Command("Submit", Command.SCREEN, 3);
        cmGlobal = new Command("Global", Command.SCREEN, 4);
        cmExit = new Command("Exit", Command.EXIT, 1);
        objIntro = new Form("BeachBall");
        objIntro.append(table);
        objIntro.addCommand(cmPlay);
        objIntro.addCommand(cmExit);
        objIntro.setCommandListener(this);
        // Stands in for the game: its score is entered by hand
        objGame = new Form("Game over");
        objGame.append(score);
        objGame.addCommand(cmSave);
        objGame.setCommandListener(this);
        showScores();
        display.setCurrent(objIntro);
    }

    /**
     * Lists rows as 1. 42 and empties the score field so the next game starts blank.
     */
    void showScores() {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            list.append(i + 1).append(". ").append(Gscore[i]).append("\n");
        }
        table.setText(list.toString());
        score.setString("");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
        if (c == cmPlay) {
            display.setCurrent(objGame);
        } else if (c == cmSave && score.getString().length() > 0) {
            saveForm = new SaveForm(Integer.parseInt(score.getString()), this);
            objIntro.addCommand(cmName);
            objIntro.addCommand(cmSubmit);
            objIntro.addCommand(cmGlobal);
            showScores();
        } else if (c == cmSave) {
            display.setCurrent(objIntro);
        } else if (c == cmName || c == cmSubmit) {
            saveForm.submitOnline = c == cmSubmit;
            display.setCurrent(saveForm);
        } else if (c == cmGlobal) {
            // saveForm is set by this point, since Global only appears on the intro form after a
            // save.
            String[] severData = saveForm.getSeverData();
            StringBuffer list = new StringBuffer();
            // Name and score alternate; rows stop at the first null or when no full pair is left,
            // so {bob, 50, ann, 42} shows two lines.
            for (int i = 0; i + 1 < severData.length && severData[i] != null; i += 2) {
                list.append(severData[i]).append(' ').append(severData[i + 1]).append('\n');
            }
            display.setCurrent(new Alert("Global", list.toString(), null, AlertType.INFO));
        } else if (c == cmExit) {
            notifyDestroyed();
        }
    }
}
