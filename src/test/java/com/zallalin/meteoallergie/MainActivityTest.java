/*
 * Robolectric tests of the main screen against the forecast server replacement, with a Milano
 * forecast at value 2 stored before each test. They cover the tabs and the today or more-days
 * pager, expanding the allergy columns, drawer items with the dialogs and intents they open,
 * registration leading on to symptoms, the chart's ranges and selector, and the leaf page. The
 * open, click and store helpers pair each action with the idling or reload it needs before
 * assertions.
 */
package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.zallalin.meteoallergie.data.AllergyData;

import forecastserver.ForecastServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ForecastServer server;
    private MainActivity activity;

    /** Robolectric's WebView loads nothing: this one reports a successful load of every page. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // The page-load callbacks fire as soon as a client is set, so code waiting on them
            // runs without a real load.
            performSuccessfulPageLoadClientCallbacks();
        }
    }

    @Before
    public void startServer() {
        server = Fixtures.startServer(null);
        Fixtures.storeForecast("015", "Milano", 2f);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main-looper time lets the work posted during startup run before the
        // assertions.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Replaces one stored series in the "data" preferences and reloads the app's state, so the
     * next open shows it.
     */
    private void store(String key, AllergyData data) {
        Fixtures.app().getSharedPreferences("data", 0).edit().putString(key, data.serialize()).commit();
        Fixtures.app().onCreate();
    }

    @Test
    public void mainScreenShowsStoredForecast() {
        AllergyData daily = Fixtures.allergyData(2f, "17/12", "18/12", "19/12", "20/12", "21/12");
        // Allergy 4 is set to zero; its label, child 5, is asserted hidden until the expand button
        // is pressed.
        daily.values[4] = new float[5];
        store("daily-allergies", daily);
        open();
        ViewPager pages = activity.findViewById(R.id.view_pager);
        // Four pages, with the news tab at index 3.
        assertEquals(4, pages.getAdapter().getCount());
        click(R.id.tab_news);
        assertEquals(3, pages.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_news).isSelected());
        click(R.id.tab_home);
        assertEquals("Milano", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals(Fixtures.app().getFormattedDate(), ((TextView) activity.findViewById(R.id.date)).getText().toString());
        ViewGroup labels = activity.findViewById(R.id.allergytable_label_columns);
        // One header label plus 13 allergy labels.
        assertEquals(1 + 13, labels.getChildCount());

        ViewPager days = activity.findViewById(R.id.allergy_pager);
        click(R.id.more_days_button);
        assertEquals(1, days.getCurrentItem());
        click(R.id.just_today_button);
        assertEquals(0, days.getCurrentItem());

        assertEquals(View.GONE, labels.getChildAt(5).getVisibility());
        assertEquals(View.VISIBLE, labels.getChildAt(4).getVisibility());
        click(R.id.expand_button);
        assertEquals(View.VISIBLE, labels.getChildAt(5).getVisibility());
        click(R.id.collapse_button);
        assertEquals(View.GONE, labels.getChildAt(5).getVisibility());

        // A freshly recreated activity; the drawer's show-all action must reveal the column that
        // was hidden before.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_show_allallergies, 0);
        labels = activity.findViewById(R.id.allergytable_label_columns);
        assertEquals(View.VISIBLE, labels.getChildAt(5).getVisibility());
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void drawerItemsOpenTheirScreens() throws Exception {
        open();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();

        menu.performIdentifierAction(R.id.action_change_locality, 0);
        AlertDialog provinces = ShadowAlertDialog.getLatestAlertDialog();
        // 108 entries in the province list, the first being the current-position choice.
        assertEquals(108, provinces.getListView().getAdapter().getCount());
        assertEquals("Posizione attuale", provinces.getListView().getAdapter().getItem(0));
        provinces.dismiss();

        menu.performIdentifierAction(R.id.action_info, 0);
        idle();
        InfoDialog info = (InfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title and message come from InfoDialog's constructor: the app name and "Versione "
        // plus the build's version name.
        assertEquals("MeteoAllergie", ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Versione 2.2", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        menu.performIdentifierAction(R.id.action_privacy, 0);
        idle();
        String privacy = activity.getString(R.string.url_privacy);
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(privacy, shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if the privacy page's file is missing from the app's assets.
        Fixtures.app().getAssets().open(privacy.replace("file:///android_asset/", "")).close();

        menu.performIdentifierAction(R.id.action_pharmacies, 0);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString().endsWith("q=farmacia"));

        menu.performIdentifierAction(R.id.action_aaiito, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        Uri uri = link.getData();
        assertEquals("100", uri.getQueryParameter("ua"));
        assertEquals("1", uri.getQueryParameter("id"));
    }

    @Test
    public void newUserReachesRegistrationThenSymptoms() {
        open();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Before registration, the drawer offers to register but not to edit data.
        assertTrue(menu.findItem(R.id.action_register).isVisible());
        assertFalse(menu.findItem(R.id.action_edit_data).isVisible());
        assertTrue(activity.findViewById(R.id.button_sneeze).isShown());
        click(R.id.button_sneeze);
        ShadowActivity.IntentForResult registration = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), registration.intent.getComponent().getClassName());

        // The user is stored before the result arrives, so when the activity handles RESULT_OK it
        // sees a registered user and starts SymptomActivity.
        Fixtures.app().storeUser(Fixtures.user("1"));
        shadowOf(activity).receiveResult(registration.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(menu.findItem(R.id.action_register).isVisible());
        assertTrue(menu.findItem(R.id.action_edit_data).isVisible());
        assertEquals(SymptomActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** "index of the highest point drawn:labels drawn"; LEGACY graphics keep the canvas history. */
    private static String chart(View chart) {
        // Takes the circle with the smallest y, which is the highest on screen, and halves its
        // index to get the point index; then appends every label drawn, in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int top = 0;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++)
            if (drawn.getDrawnCircle(i).centerY < drawn.getDrawnCircle(top).centerY) top = i;
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) labels.append(drawn.getDrawnTextEvent(i).text);
        return top / 2 + ":" + labels;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void chartSwitchesRangeAndFollowsSelector() {
        AllergyData weekly = Fixtures.allergyData(0f, "1", "2", "3", "4", "5", "6", "7");
        // Allergy a peaks on day a % 7, so the peak of allergy 0 is on day 0 and the peak of
        // allergy 3 is on day 3, matching "0:" and "3:" below.
        for (int a = 0; a < 13; a++) weekly.values[a][a % 7] = 1f;
        store("weekly-allergies", weekly);
        open();
        click(R.id.tab_graph);
        View chart = activity.findViewById(R.id.allergy_graph);
        View weeklyButton = activity.findViewById(R.id.weekly_button);
        View monthlyButton = activity.findViewById(R.id.monthly_button);
        assertEquals("0:1234567", chart(chart));

        click(R.id.monthly_button);
        assertTrue(monthlyButton.isSelected());
        assertFalse(weeklyButton.isSelected());
        // Only the monthly labels are compared; substring(2) drops the one-digit index and its
        // colon.
        assertEquals("abcde", chart(chart).substring(2));
        click(R.id.weekly_button);
        assertTrue(weeklyButton.isSelected());
        assertFalse(monthlyButton.isSelected());

        ((Spinner) activity.findViewById(R.id.allergy_selector)).setSelection(3);
        idle();
        // Once selector item 3 is chosen, the peak moves to point 3, as set by
        // weekly.values[3][3].
        assertEquals("3:1234567", chart(chart));
    }

    @Test
    public void leafPageLoadsItsAsset() throws Exception {
        open();
        WebView leaf = activity.findViewById(R.id.webview_leaf);
        // The leaf tab loads a page bundled in the assets, and opening it there must succeed.
        assertEquals("file:///android_asset/leaf/home.html", shadowOf(leaf).getLastLoadedUrl());
        Fixtures.app().getAssets().open("leaf/home.html").close();
    }
}
