/*
 * Checks receipt printing and the printer settings screen against the printer object that Host
 * exposes. Its pictures list holds the bitmaps that reached it, and its log holds the printer
 * commands. Each test signs in through Host before it runs, and Host.end runs after it. The print
 * mode is the PrintType entry in the SHARE_State preferences: the value "h" prints receipts, and
 * with no value, printing is off.
 */
package com.miletra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.View;

import com.miletra.stubs.PrinterStandIn;
import com.miletra.stubs.StandIn;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Receipts on the stall's printer, and the printer settings. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private StandIn standIn;
    private String sid;
    /**
     * Taken from Host after boot, so every assertion reads the same printer the app was given.
     */
    private PrinterStandIn printer;

    @Before
    public void signIn() {
        standIn = Host.boot();
        sid = Host.signIn();
        printer = Host.printer;
    }

    @After
    public void end() {
        Host.end();
    }

    private void printMode(String mode) {
        // commit writes synchronously, so the mode is stored before the launch that follows reads
        // it.
        Host.app().getSharedPreferences("SHARE_State", 0).edit().putString("PrintType", mode).commit();
    }

    @Test
    public void anUnprintedPaidOrderIsPrintedAtOnceAndAgainOnTheButton() {
        // "h" is the value that the settings dialog stores for its first item, as
        // thePrintModeIsStoredAndShownAgain confirms.
        printMode("h");
        String oid = Host.paidOrder(sid, "1", "2", "2");
        Main main = Host.launch(Main.class);
        // Nothing is tapped here: Main prints the unprinted order itself, and the shop's isprint
        // flag turning 1 marks that it has.
        Host.waitFor(() -> standIn.shop.orders.get(oid).getIntValue("isprint") == 1);
        assertEquals(1, printer.pictures.size());
        // A receipt bitmap is 380 pixels wide, against 360 for the test print below.
        assertEquals(380, BitmapFactory.decodeFile(printer.pictures.get(0).getPath()).getWidth());
        // Passing the log as the message shows every recorded command when the assertion fails.
        assertTrue(printer.log.toString(), printer.log.contains("feed 3") && printer.log.contains("raw 1d 56 41 00"));

        main.findViewById(R.id.printBTN).performClick();
        // The button prints the same order again, so a second picture arrives.
        Host.waitFor(() -> printer.pictures.size() == 2);
    }

    @Test
    public void withPrintOffAPaidOrderGivesThePrintErrorToast() {
        // printMode is never called here, so PrintType stays unset.
        Host.paidOrder(sid, "1", "2", "2");
        Main main = Host.launch(Main.class);
        Host.waitFor(() -> main.getString(R.string.setting_print_testErr).equals(Host.toast()));
        // The toast comes without any command reaching the printer.
        assertTrue(printer.log.isEmpty());
    }

    @Test
    public void thePrintModeIsStoredAndShownAgain() {
        SettingPrinter settings = Host.launch(SettingPrinter.class);
        assertEquals(settings.getString(R.string.setting_print_off), Host.text(settings.getWindow().getDecorView(), R.id.TextView02));
        ArrayList<View> choose = new ArrayList<>();
        // The row is found by its visible text, since no id is used for it.
        settings.getWindow().getDecorView().findViewsWithText(choose, "选择打印方式", View.FIND_VIEWS_WITH_TEXT);
        choose.get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("tapping 选择打印方式 opens no dialog", dialog);
        // The dialog offers exactly two items, in this order.
        assertArrayEquals(new CharSequence[] {"打印小票", "关闭打印"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("h", Host.app().getSharedPreferences("SHARE_State", 0).getString("PrintType", ""));
        // A new launch proves the label is read back from the stored preference, not kept in the
        // first screen.
        SettingPrinter again = Host.launch(SettingPrinter.class);
        assertEquals("打印小票", Host.text(again.getWindow().getDecorView(), R.id.TextView02));
    }

    @Test
    public void theTestPrintReachesThePrinterOrWithoutOneGivesTheToast() {
        SettingPrinter settings = Host.launch(SettingPrinter.class);
        // The test print goes through even though no print mode was stored.
        settings.goPrint(null);
        Host.waitFor(() -> printer.log.contains("feed 3"));
        assertFalse("no empty bitmap is sent", printer.log.contains("bitmap none"));
        assertEquals(360, BitmapFactory.decodeFile(printer.pictures.get(0).getPath()).getWidth());

        // With no printer plugged in, the same call ends in the print error toast.
        Host.plugPrinter(null);
        SettingPrinter unplugged = Host.launch(SettingPrinter.class);
        unplugged.goPrint(null);
        assertEquals(unplugged.getString(R.string.setting_print_testErr), Host.toast());
    }
}
