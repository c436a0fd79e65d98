package jp.co.galbevel.myapplicationgl2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving, opening and keeping programs, and the single running instance. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Undo.UndoBuffer[] read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A saved program is a serialised UndoBuffer array, with the start block first.
            return (Undo.UndoBuffer[]) in.readObject();
        }
    }

    @Test
    public void saveListsNinetyNineSlotsAndWritesTheChosenOne() throws Exception {
        Phone phone = Phone.start();
        phone.addBlock(TAG.BTN_WAIT_TAG, phone.startBlock());
        assertTrue(phone.gui().isDirty());

        phone.pressMenu(MenuArea.btns_taglist[1]);
        assertEquals(phone.text(R.string.str_save), shadowOf(dialog()).getTitle());
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Item i stands for the file PROGRAM followed by i + 1 in two digits, then .SEQ. A slot
        // with a file shows its date, and an empty slot shows the nofile text.
        assertEquals(99, items.length);
        File sample = new File(phone.activity.getFilesDir(), "PROGRAM01.SEQ");
        String date = new SimpleDateFormat(phone.text(R.string.file_datefmt)).format(sample.lastModified());
        assertEquals("No.01:\t" + date, items[0].toString());
        assertEquals("No.03:\t" + phone.text(R.string.nofile), items[2].toString());

        shadowOf(dialog()).clickOnItem(2);
        phone.frames(1);
        Undo.UndoBuffer[] saved = read(new File(phone.activity.getFilesDir(), "PROGRAM03.SEQ"));
        assertEquals(2, saved.length);
        assertEquals(TAG.BTN_START_TAG, saved[0].type);
        assertEquals(TAG.BTN_WAIT_TAG, saved[1].type);
        // next holds an index into the same array.
        assertEquals(1, saved[0].next);
        assertFalse(phone.gui().isDirty());
        assertFalse(GLSurf.loadDirtyFlag(phone.activity));
        // progIndex is the zero-based slot last saved or opened.
        assertEquals(2, (int) ReflectionHelpers.getField(phone.gui().menu_area, "progIndex"));
        assertEquals(phone.text(R.string.save_str1) + "03" + phone.text(R.string.save_str2), phone.latestToast());
    }

    @Test
    public void openRebuildsASavedSlotAndAnEmptySlotGivesALoneStartBlock() throws Exception {
        Phone phone = Phone.start();

        phone.pressMenu(MenuArea.btns_taglist[0]);
        assertEquals(phone.text(R.string.str_open), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(0);
        phone.frames(1);
        BodySprite start = phone.startBlock();
        assertEquals(TAG.BTN_OUTPUT_TAG, Phone.next(start).tag);
        assertEquals(TAG.BTN_END_TAG, Phone.next(Phone.next(start)).tag);
        assertEquals(3, phone.prog().getBlocks().length);

        phone.pressMenu(MenuArea.btns_taglist[0]);
        // Slot 42 has no file. It still opens as a lone start block and becomes the current slot.
        shadowOf(dialog()).clickOnItem(41);
        phone.frames(1);
        assertEquals(1, phone.prog().getBlocks().length);
        assertNull(phone.startBlock().next);
        assertEquals(41, (int) ReflectionHelpers.getField(phone.gui().menu_area, "progIndex"));

        // A 3-byte file can't be read, so opening it gives err_3 and leaves progIndex at 41.
        Files.write(new File(phone.activity.getFilesDir(), "PROGRAM07.SEQ").toPath(), new byte[]{1, 2, 3});
        phone.pressMenu(MenuArea.btns_taglist[0]);
        shadowOf(dialog()).clickOnItem(6);
        assertEquals(phone.text(R.string.err_3), phone.latestToast());
        assertEquals(41, (int) ReflectionHelpers.getField(phone.gui().menu_area, "progIndex"));
    }

    @Test
    public void openingWithADirtyProgramAsksToSaveItFirst() {
        Phone phone = Phone.start();
        phone.addBlock(TAG.BTN_WAIT_TAG, phone.startBlock());

        phone.pressMenu(MenuArea.btns_taglist[0]);
        assertEquals(phone.text(R.string.dirty_check1), shadowOf(dialog()).getMessage());
        // Yes saves first and then offers the open dialog. No below skips straight to the open
        // dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals(phone.text(R.string.str_save), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(new File(phone.activity.getFilesDir(), "PROGRAM05.SEQ").exists());
        assertEquals(phone.text(R.string.str_open), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(0);
        phone.frames(1);
        assertEquals(3, phone.prog().getBlocks().length);

        phone.addBlock(TAG.BTN_WAIT_TAG, phone.startBlock());
        phone.pressMenu(MenuArea.btns_taglist[0]);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertEquals(phone.text(R.string.str_open), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(4);
        phone.frames(1);
        // Slot 5 holds the start-and-wait program saved above.
        assertEquals(2, phone.prog().getBlocks().length);
        assertEquals(TAG.BTN_WAIT_TAG, Phone.next(phone.startBlock()).tag);
    }

    @Test
    public void theProgramIsKeptOverPauseAndDestroyForTheNextStart() {
        Phone first = Phone.start();
        first.addBlock(TAG.BTN_WAIT_TAG, first.startBlock());
        // Pausing writes the template file, and the dirty flag outlives destroy.
        first.pause();
        assertTrue(new File(Phone.filesDir(), SaveFile.TEMPLETE_FNAME).exists());
        first.destroy();
        assertTrue(GLSurf.loadDirtyFlag(first.activity));

        Phone next = Phone.start();
        assertEquals(2, next.prog().getBlocks().length);
        assertEquals(TAG.BTN_WAIT_TAG, Phone.next(next.startBlock()).tag);
        assertTrue(next.gui().isDirty());
    }

    @Test
    public void aKeptProgramThatCannotBeRebuiltGivesALoneStartBlockAndErr1() throws Exception {
        Phone.keepSample();
        Undo.UndoBuffer[] kept = read(new File(Phone.filesDir(), SaveFile.TEMPLETE_FNAME));
        // the start block alone, still naming its next block
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(Phone.filesDir(), SaveFile.TEMPLETE_FNAME)))) {
            // Only the start block is kept, and its next still names index 1, so the rebuild
            // fails.
            out.writeObject(Arrays.copyOf(kept, 1));
        }

        Phone phone = Phone.start();
        assertEquals(1, phone.prog().getBlocks().length);
        assertNull(phone.startBlock().next);
        // The err_1 toast appears only after the app has idled for a while.
        phone.idleFor(600);
        assertEquals(phone.text(R.string.err_1), phone.latestToast());
    }

    @Test
    public void aNewerMainActivityMakesTheOlderOneFinish() throws Exception {
        Phone older = Phone.start();
        // Gives the second start a later clock time than the first.
        Thread.sleep(5);
        Phone newer = Phone.start();
        assertNotSame(older.activity, newer.activity);

        older.waitFor("the older activity finishing", 5000, older.activity::isFinishing);
        assertFalse(newer.activity.isFinishing());
    }
}
