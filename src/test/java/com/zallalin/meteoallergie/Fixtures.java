package com.zallalin.meteoallergie;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zallalin.meteoallergie.data.AllergyData;
import com.zallalin.meteoallergie.data.User;

import forecastserver.ForecastServer;

import java.io.IOException;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/** Test helpers: a forecast stored as MAllergyApp.storeData stores it, and waiting for replies. */
class Fixtures {
    /** Starts the server replacement for the given day (null: today) and points the app at it. */
    static ForecastServer startServer(LocalDate day) {
        try {
            ForecastServer server = ForecastServer.start(0, day);
            System.setProperty("meteoallergie.server", server.getBaseUrl());
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static MAllergyApp app() {
        return (MAllergyApp) RuntimeEnvironment.getApplication();
    }

    /** A user as the form makes one, with the given id. */
    static User user(String id) {
        User user = new User();
        user.setUserId(id);
        user.setPollini(new int[13]);
        return user;
    }

    /** Every allergy at value, on titles.length columns. */
    static AllergyData allergyData(float value, String... titles) {
        AllergyData data = new AllergyData(titles, 0);
        for (float[] row : data.values) java.util.Arrays.fill(row, value);
        return data;
    }

    /** Stores a forecast for today with every value set, then reloads the app's state. */
    static MAllergyApp storeForecast(String codIstat, String locality, float value) {
        AllergyData daily = allergyData(value, "17/12", "18/12", "19/12", "20/12", "21/12");
        daily.trend[0] = AllergyData.TREND_INCR;
        java.util.Calendar today = com.zallalin.meteoallergie.utils.DateUtils.today();
        int current = today.get(java.util.Calendar.YEAR) * 10000 + (today.get(java.util.Calendar.MONTH) + 1) * 100
                + today.get(java.util.Calendar.DAY_OF_MONTH);
        SharedPreferences.Editor data = app().getSharedPreferences("data", 0).edit()
                .putLong("lat", Double.doubleToRawLongBits(45.46))
                .putLong("lng", Double.doubleToRawLongBits(9.19))
                .putString("locality", locality)
                .putString("cod-istat", codIstat)
                .putInt("current", current)
                .putString("daily-allergies", daily.serialize())
                .putString("weekly-allergies", allergyData(value, "1", "2", "3", "4", "5", "6", "7").serialize())
                .putString("monthly-allergies", allergyData(value, "a", "b", "c", "d", "e").serialize())
                .putString("forecast-info", "Previsione di prova")
                .putLong("last-update", System.currentTimeMillis());
        data.commit();
        app().getSharedPreferences("settings", 0).edit().putInt("privacy-version", MAllergyApp.PRIVACY_VERSION)
                .putInt("locality-mode", MAllergyApp.FIXED_LOCALITY).commit();
        app().onCreate();
        return app();
    }

    /** Idles the main looper until done holds, for replies that come from another thread. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
