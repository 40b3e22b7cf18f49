/*
 * Robolectric tests that save invoices and quotes through InvoiceManager, open the overview or
 * time-tracking screen from the main screen's menu, and check the sums shown and the rows in the
 * timetracking table. Each test begins with setUp. document() then stores rows, started() clicks a
 * menu item and builds the activity named by the intent that click started, and shown() reads a
 * TextView. The phone tests pause a screen before they read the table. The two tablet tests use a
 * large landscape configuration, where both screens appear inside the main activity and no new
 * activity is started.
 */
package de.dorvoza.android.invoiceenroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The revenue overviews and time tracking, started from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class OverviewAndTimeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshApp(false);
    }

    /**
     * Shifts today's date by amount in the given Calendar field and formats it as yyyy-MM-dd.
     * Calendar.add clamps the day, so MONTH -1 on a 31st lands on the last day of the shorter
     * month before.
     */
    private static String day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Saves one document of the type named by the string resource, with gross = net × 1.19. For
     * example, net 200.00 gives gross 238.0000 and tax 38.0000, because multiplying scale 2 by
     * scale 2 gives scale 4. The paid amount is the whole gross when paidOn is non-empty, else
     * 0.00.
     */
    private void document(int type, String date, StatusAdapter.InvoiceStatus status, String net, String paidOn) {
        Document d = new Document();
        d.setType(context.getString(type));
        // The date followed by the status's string form makes the number unique for each date and
        // status within a test, and the partial-payment test rebuilds it the same way to look the
        // row up again.
        d.setNumber(date + status);
        d.setDate(date);
        d.setStatus(status.ordinal());
        BigDecimal netTotal = new BigDecimal(net);
        BigDecimal gross = netTotal.multiply(new BigDecimal("1.19"));
        d.setNetTotal(netTotal);
        d.setTaxTotal(gross.subtract(netTotal));
        d.setGrossTotal(gross);
        d.setPaidAmount(paidOn.isEmpty() ? new BigDecimal("0.00") : gross);
        d.setPaidDate(paidOn);
        InvoiceManager.getInstance(context, d.getType()).saveInvoice(d);
        TestSupport.idle();
    }

    /**
     * Builds the main screen, clicks the menu item, and builds and sets up the activity class
     * named in the started intent, passing it that intent. It returns the controller so tests can
     * recreate or pause the screen. A class that cannot be loaded becomes an AssertionError, which
     * fails the test.
     */
    private ActivityController<? extends Activity> started(int menuItem) {
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        // getNextStartedActivity takes the intent off the queue, so each call to started() reads
        // the intent of its own click.
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            TestSupport.idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void invoiceOverviewSumsOpenOverdueAndTheMonthsAndYears() {
        String today = day(Calendar.DAY_OF_MONTH, 0);
        String lastMonth = day(Calendar.MONTH, -1);
        String lastYear = day(Calendar.YEAR, -1);
        // Paid today at net 100 (gross 119), overdue last month at net 200 (gross 238), and sent
        // last year at net 50 (gross 59.50). The two unpaid ones are the open ones.
        document(R.string.db_invoice, today, StatusAdapter.InvoiceStatus.PAID, "100.00", today);
        document(R.string.db_invoice, lastMonth, StatusAdapter.InvoiceStatus.OVERDUE, "200.00", "");
        document(R.string.db_invoice, lastYear, StatusAdapter.InvoiceStatus.SENT, "50.00", "");

        Activity overview = started(R.id.action_overview_invoices).get();
        assertEquals("2", shown(overview, R.id.sumOpenInvoices));
        assertEquals("297.50", shown(overview, R.id.sumOpen));       // 238.00 + 59.50
        assertEquals("1", shown(overview, R.id.sumOverdueInvoices));
        assertEquals("238.00", shown(overview, R.id.sumOverdue));
        assertEquals("100.00|19.00|119.00", shown(overview, R.id.sumNetThisMonth) + "|"
                + shown(overview, R.id.sumTaxThisMonth) + "|" + shown(overview, R.id.sumGrossThisMonth));
        assertEquals("200.00|38.00|238.00", shown(overview, R.id.sumNetLastMonth) + "|"
                + shown(overview, R.id.sumTaxLastMonth) + "|" + shown(overview, R.id.sumGrossLastMonth));
        // When today is in January, one month back falls in the previous year. The 200.00 invoice
        // then counts for last year, giving this year 100.00 and last year 50 + 200 = 250.00. In
        // every other month this year is 100 + 200 = 300.00 and last year stays 50.00.
        boolean lastMonthThisYear = lastMonth.substring(0, 4).equals(today.substring(0, 4));
        assertEquals(lastMonthThisYear ? "300.00" : "100.00", shown(overview, R.id.sumNetThisYear));
        assertEquals(lastMonthThisYear ? "50.00" : "250.00", shown(overview, R.id.sumNetLastYear));
        // Only the invoice paid this month adds to the paid sum, at its full gross.
        assertEquals("119.00", shown(overview, R.id.sumGrossThisMonthPaid));
    }

    @Test
    public void partPaymentsAreSplitAtTheSetDecimalsInEachPeriod() {
        // Zero decimals, so the paid split shows whole numbers.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_prices_decimals", "0").commit();
        InvoiceManager invoices = InvoiceManager.getInstance(context, context.getString(R.string.db_invoice));
        // One invoice dated today and one a month back. Each date is both the document date and
        // the paid date, so each period gets one part payment.
        for (String paidOn : new String[]{day(Calendar.DAY_OF_MONTH, 0), day(Calendar.MONTH, -1)}) {
            document(R.string.db_invoice, paidOn, StatusAdapter.InvoiceStatus.PARTLY_PAID, "200.00", paidOn);
            Document d = invoices.getInvoiceByNumber(paidOn + StatusAdapter.InvoiceStatus.PARTLY_PAID);
            // Paying half means 119.00 paid. At the 19 % rate that splits into 100 net and 19 tax,
            // because 119 / 1.19 = 100.
            d.setPaidAmount(new BigDecimal("119.00"));    // half of the gross 238.00
            d.setTaxRate(new BigDecimal("19"));            // its one tax rate
            invoices.saveInvoice(d);
            TestSupport.idle();
        }
        Activity overview = started(R.id.action_overview_invoices).get();
        assertEquals(shown(overview, R.id.sumNetLastMonthPaid) + "|" + shown(overview, R.id.sumTaxLastMonthPaid),
                shown(overview, R.id.sumNetThisMonthPaid) + "|" + shown(overview, R.id.sumTaxThisMonthPaid));
        // Stripping every non-digit keeps the check independent of separators or symbols around
        // the number.
        assertEquals("100", shown(overview, R.id.sumNetThisMonthPaid).replaceAll("\\D", ""));
    }

    @Test
    public void aTurnedOverviewShowsItsSumsOnce() {
        document(R.string.db_invoice, day(Calendar.DAY_OF_MONTH, 0), StatusAdapter.InvoiceStatus.SENT, "100.00", "");
        ActivityController<? extends Activity> screen = started(R.id.action_overview_invoices);
        // Recreating acts as a configuration change. A single fragment afterwards shows the sums
        // were not added a second time, and the open sum is the sent invoice's gross of 119.00.
        screen.recreate();
        TestSupport.idle();
        assertEquals(1, screen.get().getFragmentManager().getFragments().size());
        assertEquals("119.00", shown(screen.get(), R.id.sumOpen));
    }

    @Test
    public void quoteOverviewSumsOpenAndOverdueQuotes() {
        String today = day(Calendar.DAY_OF_MONTH, 0);
        // Sent 119.00 plus overdue 238.00 gives the 357.00 open sum. The NEW quote at 400.00
        // counts neither as open nor as overdue.
        document(R.string.db_quote, today, StatusAdapter.InvoiceStatus.SENT, "100.00", "");
        document(R.string.db_quote, today, StatusAdapter.InvoiceStatus.OVERDUE, "200.00", "");
        document(R.string.db_quote, today, StatusAdapter.InvoiceStatus.NEW, "400.00", "");

        Activity overview = started(R.id.action_overview_quotes).get();
        assertEquals("2", shown(overview, R.id.sumOpenQuotes));
        assertEquals("357.00", shown(overview, R.id.sumOpen));
        assertEquals("1", shown(overview, R.id.sumOverdueQuotes));
        assertEquals("238.00", shown(overview, R.id.sumOverdue));
    }

    @Test
    public void aTimeEntryIsSavedLoadedBackAndChanged() {
        ActivityController<? extends Activity> screen = started(R.id.action_time_tracking);
        ((EditText) screen.get().findViewById(R.id.project)).setText("Website");
        // The entry is written when the screen pauses. TestSupport.row gives the columns of the
        // first row, so [0] here is the _id.
        pause(screen);
        String id = TestSupport.row("SELECT _id, project FROM timetracking")[0];
        assertEquals("Website", TestSupport.row("SELECT project FROM timetracking WHERE _id=?", id)[0]);

        // Reopening with the row's id as a long "id" extra loads the saved project, and the second
        // pause must update that same row.
        ActivityController<TimeTrackingActivity> again = Robolectric.buildActivity(TimeTrackingActivity.class,
                new Intent(context, TimeTrackingActivity.class).putExtra("id", Long.parseLong(id))).setup();
        EditText project = (EditText) again.get().findViewById(R.id.project);
        assertEquals("Website", project.getText().toString());
        project.setText("Shop");
        pause(again);
        assertEquals("Shop", TestSupport.row("SELECT project FROM timetracking WHERE _id=?", id)[0]);
    }

    @Test
    public void aTurnedTimeEntryIsSavedOnce() {
        ActivityController<? extends Activity> screen = started(R.id.action_time_tracking);
        ((EditText) screen.get().findViewById(R.id.project)).setText("Website");
        // After recreate and a second project name, count(*) and max(project) joined as "1|Shop"
        // prove there is one row holding the latest name.
        screen.recreate();
        TestSupport.idle();
        ((EditText) screen.get().findViewById(R.id.project)).setText("Shop");
        pause(screen);
        assertEquals("1|Shop", String.join("|", TestSupport.row("SELECT count(*), max(project) FROM timetracking")));
    }

    @Test
    public void anEmptyProjectIsNotSaved() {
        // With the project left blank, pausing writes nothing, and TestSupport.row returns null
        // for an empty result.
        pause(started(R.id.action_time_tracking));
        assertNull(TestSupport.row("SELECT * FROM timetracking"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletTheOverviewAndTimeTrackingOpenInThePane() {
        document(R.string.db_invoice, day(Calendar.DAY_OF_MONTH, 0), StatusAdapter.InvoiceStatus.SENT, "100.00", "");
        InvoiceEnRoute main = Robolectric.buildActivity(InvoiceEnRoute.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_overview_invoices);
        TestSupport.idle();
        assertEquals("119.00", shown(main, R.id.sumOpen));

        shadowOf(main).clickMenuItem(R.id.action_time_tracking);
        TestSupport.idle();
        ((EditText) main.findViewById(R.id.project)).setText("Website");
        // On the tablet the entry is saved with the accept action, not by pausing, and no separate
        // activity is started.
        shadowOf(main).clickMenuItem(R.id.action_accept);
        TestSupport.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Website", TestSupport.row("SELECT project FROM timetracking")[0]);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletATurnedOverviewKeepsItsForm() {
        document(R.string.db_invoice, day(Calendar.DAY_OF_MONTH, 0), StatusAdapter.InvoiceStatus.SENT, "100.00", "");
        // A selected category is stored before the main screen is built. The overview shown in the
        // pane must still show 119.00 after main.recreate().
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("prefs_selected_category", 1).commit();
        ActivityController<InvoiceEnRoute> main = Robolectric.buildActivity(InvoiceEnRoute.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_overview_invoices);
        TestSupport.idle();
        main.recreate();
        TestSupport.idle();
        assertEquals("119.00", shown(main.get(), R.id.sumOpen));
    }

    /**
     * Pauses the screen, which is when a time entry is written, and then idles.
     */
    private static void pause(ActivityController<? extends Activity> screen) {
        screen.pause();
        TestSupport.idle();
    }
}
