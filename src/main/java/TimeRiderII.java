/*
 * Builds the GameView once and keeps data in two RMS record stores. "scores" holds one record per
 * saved game, three UTF strings for name, score and stage; saveRecord writes them, loadRecords
 * reads them back sorted, and hasRecords only counts them. "options" holds one record whose single
 * byte is the language; saveOptions keeps it in record 1 and loadOptions reads it back. Each store
 * method opens and closes the store itself and prints its errors instead of throwing them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game and keeps the high scores and the options in record stores.
 */
public class TimeRiderII extends MIDlet {
    private GameView view;

    protected void startApp() {
        // startApp runs again after pauseApp; the game is made only once
        if (view != null) {
            return;
        }
        try {
            // Any exception from building the game goes to showError, which only prints it.
            view = new GameView(this, Display.getDisplay(this), new ImageCache());
        } catch (Exception e) {
            showError(e + ".start");
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameState.running = false;
        notifyDestroyed();
    }

    public void showError(String message) {
        System.out.println("error:" + message);
    }

    public boolean hasRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count > 0;
        } catch (Exception e) {
            System.out.println("record open err:" + e);
        }
        return false;
    }

    /**
     * Rows of {name, score, stage}, best score first, and one empty row after them: the high-score
     * table lists every row but the last.
     */
    public String[][] loadRecords() {
        String[][] rows = new String[1][];
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // One slot more than the record count for the empty closing row: three records give a
            // length of 4.
            rows = new String[store.getNumRecords() + 1][];
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int count = 0;
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                String[] row = new String[]{in.readUTF(), in.readUTF(), in.readUTF()};
                // insertion sort, highest score first
                int pos = count;
                // Scores are compared as integers. Reading 300, 900, 10 in that order: 300 goes to
                // slot 0, 900 moves it down to give 900, 300, and 10 stays in slot 2. A tie does
                // not shift, so the row read first stays above.
                while (pos > 0 && Integer.parseInt(rows[pos - 1][1]) < Integer.parseInt(row[1])) {
                    rows[pos] = rows[pos - 1];
                    pos--;
                }
                rows[pos] = row;
                count++;
            }
            // The enumeration is released before the store is closed.
            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("record load err:" + e);
        }
        // The empty row is set even when loading failed, so the result always has a last row to
        // drop.
        rows[rows.length - 1] = new String[]{"", "0", "0"};
        return rows;
    }

    public void saveRecord(String[] entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 3; i++) {
                out.writeUTF(entry[i]);
            }
            RecordStore store = RecordStore.openRecordStore("scores", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("record save err:" + e);
        }
    }

    /**
     * Saves the options: the language.
     */
    public void saveOptions() {
        try {
            // The language is kept as one byte, so the values 0 to 2 in use fit.
            byte[] data = new byte[]{(byte) GameState.language};
            RecordStore store = RecordStore.openRecordStore("options", true);
            // A new store numbers its first record 1, so the first save adds it and later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("option save err:" + e);
        }
    }

    /**
     * Reads the saved language into GameState.language, 0 when none is saved.
     */
    public void loadOptions() {
        GameState.language = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("options", true);
            if (store.getNumRecords() > 0) {
                // The byte widens back to an int, so values up to 127 come back unchanged.
                GameState.language = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("option load err:" + e);
        }
    }
}
