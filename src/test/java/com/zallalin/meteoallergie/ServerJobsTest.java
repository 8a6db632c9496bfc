/*
 * Robolectric tests that drive the app's activities and MAllergyApp against a local
 * ForecastServer, then check two things: the parameters the server received (through lastParams,
 * getUsers and getSymptoms) and what the app shows or stores afterwards. Every test begins from
 * Fixtures.storeForecast("015", "Milano", 20f), so area code 015 is the app's starting point.
 * Server replies arrive from another thread. Each wait therefore goes through Fixtures.idleUntil
 * on a condition, followed by a plain main-looper idle so that UI updates posted by the reply run
 * before the assertions. Helpers age the stored forecast, open dialogs from the drawer, click list
 * items and turn a listener-based request into a string result.
 */
package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.zallalin.meteoallergie.data.User;
import com.zallalin.meteoallergie.utils.DateUtils;

import forecastserver.ForecastServer;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Assigned in setUp and stopped after each test; the assertions read the requests, users and
     * symptoms it recorded.
     */
    private ForecastServer server;
    /**
     * Reassigned partway through serverRulesThroughApp by a second storeForecast call, so later
     * steps there act on that result.
     */
    private MAllergyApp app;

    @Before
    public void setUp() {
        server = Fixtures.startServer(null);
        app = Fixtures.storeForecast("015", "Milano", 20f);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper and does not wait for later posts
        // from the server thread. For that reason it follows an idleUntil wait or a synchronous UI
        // action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the stored forecast two hours old. */
    private void stale() {
        // 7200000 ms is two hours before now. commit writes it synchronously, so the onCreate call
        // that follows sees it.
        app.getSharedPreferences("data", 0).edit().putLong("last-update", System.currentTimeMillis() - 7200000).commit();
        // onCreate runs again after the write, so anything the app reads from these preferences at
        // creation gets the older timestamp.
        app.onCreate();
    }

    /** MainActivity opened on a stale forecast, once the server's reply reached its pages. */
    private ActivityController<MainActivity> mainAfterUpdate() {
        stale();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until MainActivity reports no update in progress. The extra idle then lets the
        // reply's posted work (pages, dialogs, banner) run before callers assert.
        Fixtures.idleUntil(() -> !main.get().isUpdatingData());
        idle();
        return main;
    }

    private MainActivity pickFromDrawer(int province) {
        // Each call builds a new MainActivity, fires the drawer's change-locality action and
        // clicks the given index in the dialog. currentPositionGoesToServer passes 0 and then
        // expects a location fix to be used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_change_locality, 0);
        // ShadowAlertDialog only tracks framework AlertDialogs, so the province dialog has to be
        // one for this to find it; pick() handles the androidx dialogs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(province);
        return main;
    }

    /** Clicks item i of the latest androidx list dialog. */
    private static void pick(int i) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a real row view, so one is built from the adapter for position i,
        // and i is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Runs a request and waits for its reply: "ok" or the error message. */
    private static String reply(Consumer<ServerResponseListener> request) {
        // A one-element array lets the anonymous listener hand back the outcome. null means no
        // reply yet, so the wait below ends on either callback.
        String[] result = {null};
        request.accept(new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject data) {
                result[0] = "ok";
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }
        });
        Fixtures.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void changingLocalityFromDrawer() {
        // The index comes from R.array.province, whose entries pair an area code with a name, such
        // as "058,Roma". The drawer dialog is expected to list provinces in this order.
        int roma = Arrays.asList(app.getResources().getStringArray(R.array.province)).indexOf("058,Roma");
        MainActivity main = pickFromDrawer(roma);
        // The locality only changes once the forecast reply has been handled, so the wait is on
        // the locality and not on the click.
        Fixtures.idleUntil(() -> "Roma".equals(app.getLocality()));
        idle();
        // Expects the request to go by area code 058, the header to show the new name and the push
        // topic to be "prov" plus the code.
        assertEquals("058", server.lastParams("forecast").get("cod_istat"));
        assertEquals("Roma", ((TextView) main.findViewById(R.id.location)).getText().toString());
        assertEquals("prov058", app.getCurrentTopic());
    }

    @Test
    public void currentPositionGoesToServer() {
        // Permissions are granted and GPS is enabled before the choice, so the app can go straight
        // to asking for fixes without a settings prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pickFromDrawer(0);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.1);
        fix.setLongitude(7.6);
        // The test expects the server to map 45.1 N, 7.6 E to Torino, since the server picks the
        // nearest chief town by great-circle angle.
        shadowOf(manager).simulateLocation(fix);
        Fixtures.idleUntil(() -> "Torino".equals(app.getLocality()));
        Map<String, String> params = server.lastParams("forecast");
        // The coordinates reach the server as the decimal text of the fix, and the app switches to
        // ACTUAL_LOCALITY mode.
        assertEquals("45.1", params.get("lat"));
        assertEquals("7.6", params.get("lng"));
        assertEquals(MAllergyApp.ACTUAL_LOCALITY, app.getLocalityMode());
    }

    @Test
    public void hourlyRefreshOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The forecast stored in setUp is fresh, so starting the activity must neither start an
        // update nor send any request.
        assertFalse(main.get().isUpdatingData());
        assertNull(server.lastParams("forecast"));
        stale();
        // After ageing the forecast, a pause/resume cycle on its own must start the refresh.
        main.pause().resume();
        Fixtures.idleUntil(() -> server.lastParams("forecast") != null && !main.get().isUpdatingData());
        // Expects the refresh to send latitude 45.46, and shouldUpdate to turn false once the
        // reply is stored.
        assertEquals("45.46", server.lastParams("forecast").get("lat"));
        assertFalse(app.shouldUpdate());
    }

    @Test
    public void newsPagesLoadOnScroll() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.news_list);
        Fixtures.idleUntil(() -> list.getCount() > 0);
        // The server serves five news items per page, so the first page fills five rows, asked for
        // as page 1.
        assertEquals(5, list.getCount());
        assertEquals("1", server.lastParams("news").get("page"));
        // Selecting row 4, the last loaded row, should ask for page 2.
        list.setSelection(4);
        Fixtures.idleUntil(() -> list.getCount() > 5);
        assertEquals("2", server.lastParams("news").get("page"));
        list.setSelection(list.getCount() - 1);
        // The wait needs both page 3 requested and the loading footer hidden, which marks that
        // request as finished.
        Fixtures.idleUntil(() -> main.findViewById(R.id.news_loading).getVisibility() != View.VISIBLE
                && "3".equals(server.lastParams("news").get("page")));
        // Scrolling away and back to the bottom after page 3 must send no page 4 and must leave
        // the footer GONE: the test expects page 3 to end the list.
        list.setSelection(0);
        list.setSelection(list.getCount() - 1);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.news_loading).getVisibility());
        assertEquals("3", server.lastParams("news").get("page"));
    }

    @Test
    public void registeringAndEditingUser() {
        UserActivity form = Robolectric.buildActivity(UserActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.name)).setText("Anna");
        ((EditText) form.findViewById(R.id.surname)).setText("Rossi");
        form.findViewById(R.id.gender_container).performClick();
        // In the gender dialog, item 2 is expected to send "F", as the assertions below check.
        pick(2);
        form.findViewById(R.id.job_container).performClick();
        // In the job dialog, item 3 is expected to send "Operaio".
        pick(3);
        form.findViewById(R.id.save).performClick();
        // The save waits for the app to mark the user as registered, which happens after the
        // server's reply carrying the new id.
        Fixtures.idleUntil(() -> app.isUserRegistered());
        String id = app.getCurrentUser().getUserId();
        Map<String, String> sent = server.getUsers().get(id);
        assertEquals("Anna", sent.get("nome"));
        assertEquals("Rossi", sent.get("cognome"));
        assertEquals("F", sent.get("sesso"));
        assertEquals("Operaio", sent.get("lavoro"));
        // Besides the form fields, the registration carries the app's stored area code, 015 from
        // setUp.
        assertEquals("015", sent.get("cod_istat"));

        // recreate() checks that the form reloads the stored user after being rebuilt, not only on
        // first creation.
        form = Robolectric.buildActivity(UserActivity.class).setup().recreate().get();
        EditText name = form.findViewById(R.id.name);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna Maria");
        form.findViewById(R.id.save).performClick();
        // The edit must reach the same id. The assertions below check that untouched fields like
        // the surname are kept and that no second user is created.
        Fixtures.idleUntil(() -> "Anna Maria".equals(server.getUsers().get(id).get("nome")));
        assertEquals("Rossi", server.getUsers().get(id).get("cognome"));
        assertEquals(1, server.getUsers().size());
    }

    @Test
    public void symptomNeedsALevelAndARegisteredUser() {
        SymptomActivity form = Robolectric.buildActivity(SymptomActivity.class).setup().get();
        // With no symptom level set, sending shows the missing-data toast.
        form.findViewById(R.id.symptom_send).performClick();
        assertEquals(form.getString(R.string.symptom_send_error_missing_data), ShadowToast.getTextOfLatestToast());
        ((SeekBar) form.findViewById(R.id.symptom_asma)).setProgress(2);
        form.findViewById(R.id.symptom_send).performClick();
        // Once a level is set, the next check is for a registered user; neither failure sends a
        // request to the server.
        assertEquals(form.getString(R.string.user_not_registered), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastParams("registerSymptom"));
    }

    @Test
    public void symptomReportReachesServer() {
        // Registers an empty User through the app to get an id from the server, then stores a
        // fixture user with that id so the symptom form sees a registered user.
        assertEquals("ok", reply(l -> app.registerUser(new User(), l)));
        String id = server.getUsers().keySet().iterator().next();
        app.storeUser(Fixtures.user(id));
        SymptomActivity form = Robolectric.buildActivity(SymptomActivity.class).setup().get();
        ((SeekBar) form.findViewById(R.id.symptom_rhinits)).setProgress(1);
        form.findViewById(R.id.symptom_send).performClick();
        // The form is expected to finish only after the server accepts the report.
        Fixtures.idleUntil(() -> form.isFinishing());
        Map<String, String> report = server.getSymptoms().get(0);
        assertEquals(id, report.get("user_id"));
        // A symptom left untouched is sent as 0. asma and rinite are the server's field names for
        // the sliders.
        assertEquals("0", report.get("asma"));
        assertEquals("1", report.get("rinite"));
        assertEquals("015", report.get("cod_istat"));
        assertEquals(form.getString(R.string.symptom_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverMessageShownOnce() {
        ActivityController<MainActivity> main = mainAfterUpdate();
        // The update is expected to leave an unread server message. The first resume shows it in a
        // dialog, and the second resume must add no further dialog.
        assertTrue(app.hasUnreadServerMessage());
        main.pause().resume();
        String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(app.getServerMessage(), shown);
        assertFalse(shown.isEmpty());
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sponsorBannerOpensLink() {
        MainActivity main = mainAfterUpdate().get();
        main.findViewById(R.id.banner).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The banner opens the linkUrl from the reply's sponsor block with ACTION_VIEW.
        assertEquals(app.getSponsor().linkUrl, link.getDataString());
        assertTrue(link.getDataString().startsWith("https://"));
    }

    @Test
    public void serverRulesThroughApp() {
        // Expects 45.55 N, 9.25 E to resolve to Monza e della Brianza, area code 108, which
        // becomes topic prov108.
        assertEquals("ok", reply(l -> app.updateData(45.55, 9.25, l)));
        assertEquals("Monza e della Brianza", app.getLocality());
        assertEquals("prov108", app.getCurrentTopic());

        // The server answers an unknown area code with 404, which the app reports as "Connection
        // error". The previous locality and topic must stay unchanged.
        assertEquals("Connection error", reply(l -> app.updateData("999", l)));
        assertEquals("Monza e della Brianza", app.getLocality());
        assertEquals("prov108", app.getCurrentTopic());

        User stranger = Fixtures.user("77");
        app.storeUser(stranger);
        // Id 77 was never registered in this test, so the server answers both calls with 404 and
        // stores no symptom.
        assertEquals("Connection error", reply(l -> app.updateUser(stranger, l)));
        assertEquals("Connection error", reply(l -> app.sendSymptom(DateUtils.today(), 1, 1, l)));
        assertTrue(server.getSymptoms().isEmpty());

        // A user with no pollen list, edited while no area code is stored.
        app = Fixtures.storeForecast(null, "Milano", 20f);
        assertEquals("ok", reply(l -> app.registerUser(new User(), l)));
        User plain = new User();
        plain.setUserId(server.getUsers().keySet().iterator().next());
        app.storeUser(plain);
        assertEquals("ok", reply(l -> app.updateUser(plain, l)));
        // With no code stored, cod_istat must be left out of the request entirely, because an
        // empty "cod_istat=" pair would still appear in the server's params.
        assertNull(server.lastParams("updateUser").get("cod_istat"));
    }
}
