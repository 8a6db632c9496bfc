/*
 * Robolectric tests of the first-run flow in StartActivity against a local ForecastServer.
 * Refusing the privacy policy closes the activity. Accepting it opens a province list, and the
 * chosen province is sent to the server before MainActivity opens. A connection error offers a
 * retry that reopens the same list.
 */
package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import forecastserver.ForecastServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private ForecastServer server;
    private StartActivity start;
    /**
     * Index of "015,Milano" in R.array.province. The province dialog is expected to list items in
     * that same order, which connectionErrorOffersToRetry checks.
     */
    private int milano;

    @Before
    public void setUp() {
        server = Fixtures.startServer(null);
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        milano = Arrays.asList(start.getResources().getStringArray(R.array.province)).indexOf("015,Milano");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Accepts the privacy policy and picks Milano in the province list. */
    private void acceptAndPickMilano() {
        start.findViewById(R.id.start_accept).performClick();
        assertTrue(Fixtures.app().isPrivacyAccepted());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(milano);
    }

    @Test
    public void refusingPrivacyCloses() {
        start.findViewById(R.id.start_refuse).performClick();
        assertTrue(start.isFinishing());
        assertFalse(Fixtures.app().isPrivacyAccepted());
    }

    @Test
    public void firstRunOpensChosenProvinceForecast() {
        acceptAndPickMilano();
        // The activity finishes only after the forecast reply arrives. Its next intent is then
        // replayed to build MainActivity.
        Fixtures.idleUntil(() -> start.isFinishing());
        assertEquals("015", server.lastParams("forecast").get("cod_istat"));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Milano", ((TextView) main.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void connectionErrorOffersToRetry() {
        // Stopping the server first makes the province request fail, so the error dialog appears
        // instead of MainActivity.
        server.stop();
        acceptAndPickMilano();
        Fixtures.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith(start.getString(R.string.connection_error_message)));
        // The positive button is expected to reopen the province list. The first-run flag stays
        // set and the activity stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Milano", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[milano].toString());
        assertTrue(Fixtures.app().isFirstExecution());
        assertFalse(start.isFinishing());
    }
}
