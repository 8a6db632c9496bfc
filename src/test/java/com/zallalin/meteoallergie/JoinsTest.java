/*
 * Robolectric tests that run parts of the app together against the forecast server replacement.
 * Before each test, a server is started and a Milano forecast (code "015") with every value at 20
 * is stored. AsyncTask work then runs on the calling thread. The tests cover screens logged while
 * switching tabs, checkout events, whether the stored data counts as today's, when UpdateService
 * contacts the server, push topics per province, the connectivity and location services, and promo
 * codes with the spot schedule.
 */
package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zallalin.meteoallergie.analytics.Product;
import com.zallalin.meteoallergie.utils.DateUtils;
import com.zallalin.meteoallergie.utils.Maps;

import forecastserver.ForecastServer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
    private ForecastServer server;
    private MAllergyApp app;

    @Before
    public void setUp() {
        server = Fixtures.startServer(null);
        app = Fixtures.storeForecast("015", "Milano", 20f);
        // server calls run at once, so a call that should not happen can be ruled out
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Offline is modelled as no active network at all, rather than a disconnected one.
     */
    private void online(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Gives the class name of a started or stopped service, or null when the queue is empty.
     */
    private static String nextService(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Builds a network location reading whose elapsed-realtime stamp is the given number of hours,
     * so two readings can be set a known time apart, such as 1 and 3 hours.
     */
    private static Location fix(double lat, double lng, long hour) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.HOURS.toNanos(hour));
        return location;
    }

    @Test
    public void pagingLogsEachPageScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals("Home", analytics.getCurrentScreen());
        List<String> screens = analytics.getScreens();
        // Screens logged while the activity starts are skipped by slicing the list from this
        // count.
        int opened = screens.size();
        for (int tab : new int[] {R.id.tab_graph, R.id.tab_leaf, R.id.tab_news, R.id.tab_home})
            activity.findViewById(tab).performClick();
        assertEquals(Arrays.asList("Graph", "Leaf", "News", "Home"), screens.subList(opened, screens.size()));
    }

    @Test
    public void beginCheckoutCarriesItems() {
        Product book = new Product("Libro", "Editore", 12.5), spray = new Product("Spray", "Farmacia", 8);
        app.getAnalyticsHelper().sendBeginCheckout(Arrays.asList(book, spray));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(app).getEvents();
        FirebaseAnalytics.LoggedEvent event = events.get(events.size() - 1);
        assertEquals("begin_checkout", event.name);
        // The items parameter carries each product's bundle in the order the products were passed.
        assertEquals(Arrays.asList(book.getBundle(), spray.getBundle()), event.params.getParcelableArrayList("items"));
    }

    @Test
    public void dataIsUpdatedOnlyForToday() {
        // storeForecast stored today's date under "current", so the data starts out up to date.
        assertTrue(app.isDataUpdated());
        Calendar yesterday = DateUtils.today();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Storing yesterday's date in SERVER_DATE_FORMAT and reloading the state with onCreate
        // must make the data count as stale.
        app.getSharedPreferences("data", 0).edit()
                .putInt("current", Integer.parseInt(MAllergyApp.SERVER_DATE_FORMAT.format(yesterday.getTime()))).commit();
        app.onCreate();
        assertFalse(app.isDataUpdated());
    }

    @Test
    public void updateServiceAsksServerOnlyWhenConnected() {
        online(false);
        Robolectric.buildService(UpdateService.class).create();
        idle();
        // Because calls run at once, a null here means no forecast request reached the server
        // while offline.
        assertNull(server.lastParams("forecast"));
        online(true);
        Robolectric.buildService(UpdateService.class).create();
        idle();
        // 45.46 is the latitude storeForecast saved, so the request uses the stored position.
        assertEquals("45.46", server.lastParams("forecast").get("lat"));

        // Opening MainActivity must also start UpdateService.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(UpdateService.class.getName(), nextService(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void provinceChangeMovesPushTopic() {
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        // Each province has the topic "prov" plus its code; moving from 016 to 017 must subscribe
        // to the new topic and drop the old one.
        app.updatePosition("016", null);
        idle();
        assertTrue(topics.contains("prov016"));
        app.updatePosition("017", null);
        idle();
        assertTrue(topics.contains("prov017"));
        assertFalse(topics.contains("prov016"));
    }

    @Test
    public void connectivityDrivesLocationServiceAndFixesMoveForecast() {
        // Switches to actual-locality mode and reloads, so the receiver and services below run in
        // that mode.
        app.getSharedPreferences("settings", 0).edit().putInt("locality-mode", MAllergyApp.ACTUAL_LOCALITY).commit();
        app.onCreate();
        // The receiver hands the broadcast on to ConnectivityChangedService; the same intent is
        // then handled once online and once offline.
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent changed = shadowOf(app).getNextStartedService();
        assertEquals(ConnectivityChangedService.class.getName(), nextService(changed));
        online(true);
        Robolectric.buildIntentService(ConnectivityChangedService.class, changed).create().handleIntent();
        assertEquals(LocationService.class.getName(), nextService(shadowOf(app).getNextStartedService()));
        online(false);
        Robolectric.buildIntentService(ConnectivityChangedService.class, changed).create().handleIntent();
        assertEquals(LocationService.class.getName(), nextService(shadowOf(app).getNextStoppedService()));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(LocationService.class).create();
        // A reading close to the stored position (45.48 against 45.46) one hour in sends no
        // forecast request; the reading in Torino two hours later does, and the locality follows
        // it.
        shadowOf(locations).simulateLocation(fix(45.48, 9.19, 1));
        idle();
        assertNull(server.lastParams("forecast"));
        shadowOf(locations).simulateLocation(fix(45.07, 7.69, 3));
        idle();
        assertEquals("45.07", server.lastParams("forecast").get("lat"));
        assertEquals("Torino", app.getLocality());
        Maps.Coordinate ragusa = new Maps.Coordinate(36.97, 14.73);
        // A point's distance to itself must be 0 within 0.001.
        assertEquals(0, Maps.getLinearDistance(ragusa, ragusa), 0.001);
    }

    @Test
    public void spotsComeEveryThirdSlotAndPromotionStaysEnded() {
        // Codes match after trimming and ignoring case: "  AppGratuita " passes and "appgratis"
        // does not.
        assertTrue(app.checkPromocode("  AppGratuita "));
        assertFalse(app.checkPromocode("appgratis"));
        // Code entry is closed and isInPromotion is false, yet registering a valid code still
        // stores appgratuita.promo and reports true.
        assertFalse(app.canInsertPromocode());
        boolean[] valid = {false};
        app.checkAndRegisterPromocode("APPGRATUITA ", v -> valid[0] = v);
        assertTrue(valid[0]);
        assertTrue(app.getSharedPreferences("promo", 0).getBoolean("appgratuita.promo", false));
        assertFalse(app.isInPromotion());

        // Spots must come where i % 10 % 3 == 1, that is at slots 1, 4, 7, 11, 14 and 17: the
        // pattern restarts every ten slots.
        for (int i = 0; i < 20; i++) {
            assertEquals("slot " + i, i % 10 % 3 == 1, app.nextSpot() != null);
            app.spotConsumed();
        }
    }
}
