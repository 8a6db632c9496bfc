package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import forecastserver.ForecastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ForecastServer server;

    @Before
    public void startServer() {
        server = Fixtures.startServer(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mainScreenShowsStoredForecast() {
        Fixtures.storeForecast("015", "Milano", 20f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Milano", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals(14, ((ViewGroup) activity.findViewById(R.id.allergytable_label_columns)).getChildCount());
    }
}
