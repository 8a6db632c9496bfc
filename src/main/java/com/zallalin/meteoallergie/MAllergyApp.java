/*
 * Acts as the app's process-wide state holder: it loads settings and the last forecast from shared
 * preferences at start-up, serves them to the rest of the app, and refreshes them by POSTing to a
 * forecast server. A forecast refresh starts either from coordinates or from a cod_istat code;
 * callServer runs the request on an AsyncTask and reports back on the main thread. The private
 * updateData then resolves a locality name, swaps in the parsed data and persists it with
 * storeData. storeData in turn calls updateTopic, which keeps the messaging topic subscription in
 * step with the saved cod_istat. The same object also tracks accepted privacy version, registered
 * user, server messages, sponsor banner, promo state and a rotating sequence of in-app spots.
 */
package com.zallalin.meteoallergie;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zallalin.meteoallergie.analytics.AnalyticsHelper;
import com.zallalin.meteoallergie.data.AllergyData;
import com.zallalin.meteoallergie.data.User;
import com.zallalin.meteoallergie.utils.DateUtils;
import com.zallalin.meteoallergie.utils.Maps;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MAllergyApp extends Application {
    private static final String LOG_TAG = "MAllergyApp";
    private static final String SERVER_URL = "https://api.forecastservice.example/mobileservice/";
    /**
     * Not read by any code in this class.
     */
    private static final int LOCATION_TIMEOUT = 15000;
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Used by shouldUpdate: one hour equals 3,600,000 ms once multiplied.
     */
    public static final long UPDATE_PERIOD_IN_HOURS = 1;

    /**
     * isPrivacyAccepted requires the stored accepted version to equal this exactly, so raising it
     * makes every earlier acceptance count as not accepted.
     */
    public static final int PRIVACY_VERSION = 1;

    public static final boolean TEST_VERSION = false;

    /**
     * Shared by registerUser, updateUser and sendSymptom to format dates as yyyyMMdd;
     * SimpleDateFormat is not thread-safe, and these calls run on the caller's thread before the
     * request is queued.
     */
    public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Locality modes: ACTUAL after a refresh from coordinates, FIXED after a refresh from a
     * cod_istat, NONE only assigned in memory on first execution.
     */
    public static final int NONE_LOCALITY = -1;
    public static final int ACTUAL_LOCALITY = 0;
    public static final int FIXED_LOCALITY = 1;

    /**
     * Values of localityProvider, recording whether the locality name came from the server
     * response or from the Android Geocoder.
     */
    public static final String SERVER_PROVIDER = "SERVER";
    public static final String GEOCODER_PROVIDER = "GEOCODER";

    private String applicationName = "MeteoAllergie";
    private String versionName = "0";

    private int acceptedPrivacyVersion = 0;
    private SharedPreferences settings;
    private SharedPreferences data;
    private SharedPreferences hints;
    private SharedPreferences updateHistory;
    private User currentUser;
    private int localityMode;
    private String currentTopic;

    private double lat;
    private double lng;
    private String locality;
    private String localityProvider;
    private String codIstat;
    /**
     * Forecast date packed as an int in yyyyMMdd form; getFormattedDate unpacks it and
     * isDataUpdated compares it with toIntDate(today()).
     */
    private int currentDate;
    private AllergyData dailyAllergies;
    private AllergyData weeklyAllergies;
    private AllergyData monthlyAllergies;
    private String forecastInfo;
    private Date dataProcessing;
    private Date lastUpdate;
    private long messageId;
    private String messageText;
    private boolean messageRead;
    private Banner sponsor;

    /**
     * Index into this array is spotCounter, persisted in settings so the rotation survives
     * restarts.
     */
    private Spot[] spotSequence;
    private int spotCounter;

    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    private AnalyticsHelper analyticsHelper;

    /**
     * Installed in onCreate as the default handler; androidDefaultUEH must already be captured by
     * then, since the crash is passed on to it after logging.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            // log the exception, then hand it to the default handler
            Log.e("TestApplication", "Uncaught exception is: ", ex);

            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // detect crashes
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // preferences load
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        data = getSharedPreferences("data", MODE_PRIVATE);
        hints = getSharedPreferences("hints", MODE_PRIVATE);
        updateHistory = getSharedPreferences("hints", MODE_PRIVATE);

        loadSettings();
        loadData();

        analyticsHelper = new AnalyticsHelper(this);

        // Runs after loadData, because isFirstExecution depends on the lastUpdate loaded there;
        // the mode is set only in memory and is saved only once setLocalityMode changes it.
        if(isFirstExecution()) {
            localityMode = NONE_LOCALITY;
        }

        // versionName ends up in the User-Agent header built by callServer; it stays "0" if the
        // lookup fails.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Ten slots, with a spot only at indexes 1, 4 and 7, so nextSpot returns null in seven of
        // every ten positions.
        spotSequence = new Spot[10];
        spotSequence[0] = null;
        spotSequence[1] = new Spot(R.drawable.spot_libro, 3);
        spotSequence[2] = null;
        spotSequence[3] = null;
        spotSequence[4] = new Spot(R.drawable.spot_libro, 3);
        spotSequence[5] = null;
        spotSequence[6] = null;
        spotSequence[7] = new Spot(R.drawable.spot_libro, 3);
        spotSequence[8] = null;
        spotSequence[9] = null;
    }

    private void loadSettings() {
        acceptedPrivacyVersion = settings.getInt("privacy-version", 0);
        localityMode = settings.getInt("locality-mode", ACTUAL_LOCALITY);
        spotCounter = settings.getInt("spot-counter", 0);
        currentTopic = settings.getString("current-topic", null);
        // The user is kept as a serialized string; without the key the app treats the user as not
        // registered.
        currentUser = settings.contains("current-user") ? User.deserialize(settings.getString("current-user", null)) : null;
    }

    /**
     * Writes every settings field at once, so any setter that changes one of them calls this to
     * persist the whole set synchronously via commit.
     */
    private void storeSettings() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("privacy-version", acceptedPrivacyVersion);
        editor.putInt("locality-mode", localityMode);
        editor.putInt("spot-counter", spotCounter);
        editor.putString("current-topic", currentTopic);
        if (currentUser != null) {
            editor.putString("current-user", currentUser.serialize());
        } else {
            // Removing the key instead of writing null keeps loadSettings' contains check
            // meaningful.
            editor.remove("current-user");
        }
        editor.commit();
    }

    private void loadData() {
        // SharedPreferences has no double type, so coordinates are stored as raw long bits; a
        // missing key gives bits 0, which decode to 0.0.
        lat = Double.longBitsToDouble(data.getLong("lat", 0));
        lng = Double.longBitsToDouble(data.getLong("lng", 0));
        locality = data.getString("locality", null);
        localityProvider = data.getString("locality-provider", SERVER_PROVIDER);
        codIstat = data.getString("cod-istat", null);
        currentDate = data.getInt("current", 0);
        dailyAllergies = AllergyData.deserialize(data.getString("daily-allergies", null));
        weeklyAllergies = AllergyData.deserialize(data.getString("weekly-allergies", null));
        monthlyAllergies = AllergyData.deserialize(data.getString("monthly-allergies", null));
        forecastInfo = data.getString("forecast-info", null);
        // Defaults to the epoch when absent, so dataProcessing is never null and storeData can
        // call getTime on it.
        dataProcessing = new Date(data.getLong("data-processing", 0));
        lastUpdate = data.contains("last-update") ? new Date(data.getLong("last-update", 0)) : null;
        messageId = data.getLong("message-id", 0);
        messageText = data.getString("message-text", "");
        // Defaults to true so that no message is reported as unread before any server message has
        // arrived.
        messageRead = data.getBoolean("message-read", true);
        sponsor = null;
        String imageUrl = data.getString("sponsor-image", null);
        String linkUrl = data.getString("sponsor-link", null);
        // A banner is rebuilt only when an image URL was saved; a link alone yields no sponsor.
        if (!TextUtils.isEmpty(imageUrl)) {
            sponsor = new Banner(imageUrl, linkUrl);
        }
    }

    private void storeData() {
        // Nothing is persisted until a first successful refresh has set lastUpdate, so a fresh
        // install keeps its defaults on disk.
        if (lastUpdate != null) {
            SharedPreferences.Editor editor = data.edit();
            editor.putLong("lat", Double.doubleToRawLongBits(lat));
            editor.putLong("lng", Double.doubleToRawLongBits(lng));
            editor.putString("locality", locality);
            editor.putString("locality-provider", localityProvider);
            editor.putString("cod-istat", codIstat);
            editor.putInt("current", currentDate);
            editor.putString("daily-allergies", AllergyData.serialize(dailyAllergies));
            editor.putString("weekly-allergies", AllergyData.serialize(weeklyAllergies));
            editor.putString("monthly-allergies", AllergyData.serialize(monthlyAllergies));
            editor.putString("forecast-info", forecastInfo);
            editor.putLong("data-processing", dataProcessing.getTime());
            editor.putLong("last-update", lastUpdate.getTime());
            editor.putLong("message-id", messageId);
            editor.putString("message-text", messageText);
            editor.putBoolean("message-read", messageRead);
            editor.putString("sponsor-image", sponsor != null ? sponsor.imageUrl : null);
            editor.putString("sponsor-link", sponsor != null ? sponsor.linkUrl : null);
            editor.commit();
            // Runs after each save so the topic subscription follows the newly stored codIstat.
            updateTopic();
        }
    }

    public boolean getHintStatus(String hintName) {
        return hints.getBoolean(hintName, false);
    }

    public void setHintStatus(String hintName, boolean status) {
        SharedPreferences.Editor ed = hints.edit();
        ed.putBoolean(hintName, status);
        ed.commit();
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void storeUser(User currentUser) {
        this.currentUser = currentUser;
        storeSettings();
    }

    public boolean isUserRegistered() {
        return currentUser != null;
    }

    public boolean isPrivacyAccepted() {
        return acceptedPrivacyVersion == PRIVACY_VERSION;
    }

    public void acceptPrivacy() {
        acceptedPrivacyVersion = PRIVACY_VERSION;
        storeSettings();
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    /**
     * Derives the topic as "prov" followed by codIstat, or null when there is no code, and acts
     * only when it differs from the saved topic: the old topic is unsubscribed, the new one
     * subscribed, and the new value persisted. For example, codIstat changing from 12 to 34
     * unsubscribes "prov12" and subscribes "prov34".
     */
    public void updateTopic() {
        String newTopic = null;
        if (!TextUtils.isEmpty(codIstat)) {
            newTopic = "prov" + codIstat;
        }

        if (!TextUtils.equals(currentTopic, newTopic)) {
            // update recipients
            if (!TextUtils.isEmpty(currentTopic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentTopic);
            }
            if (!TextUtils.isEmpty(newTopic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(newTopic);
            }
            currentTopic = newTopic;
            storeSettings();
        }
    }

    public int getLocalityMode() {
        return localityMode;
    }

    /**
     * Persists only on an actual change, avoiding a commit when the mode is already set.
     */
    private void setLocalityMode(int mode) {
        if (localityMode != mode) {
            localityMode = mode;
            storeSettings();
        }
    }

    public String getCurrentTopic() {
        return currentTopic;
    }

    public String getLocality() {
        return locality;
    }

    public String getForecastInfo() {
        return forecastInfo;
    }

    /**
     * currentDate is yyyyMMdd: the last two digits are the day, the two before them the month and
     * the rest the year; a value ending in 0907 gives "07/09/" followed by the four-digit year. A
     * zero currentDate yields "00/00/0000".
     */
    public String getFormattedDate() {
        int day = currentDate % 100;
        int month = (currentDate / 100) % 100;
        int year = (currentDate / 10000);
        return String.format("%02d/%02d/%04d", day, month, year);
    }

    public AllergyData getDailyAllergies() {
        return dailyAllergies;
    }

    public AllergyData getWeeklyAllergies() {
        return weeklyAllergies;
    }

    public AllergyData getMonthlyAllergies() {
        return monthlyAllergies;
    }

    public boolean isFirstExecution() {
        return lastUpdate == null;
    }

    /**
     * Compares against toIntDate, which packs the date as currentDate (yyyyMMdd).
     */
    public boolean isDataUpdated() {
        // False on first execution even if currentDate happens to match, since nothing has been
        // loaded yet.
        return !isFirstExecution() && (currentDate == toIntDate(today()));
    }

    public Banner getSponsor() {
        return sponsor;
    }

    /**
     * Returns false once the built-in end point is reached whatever the stored flag says; before
     * that it reports the flag saved by checkAndRegisterPromocode.
     */
    public boolean isInPromotion() {
        Date now = new Date();
        Date promoEnd = new GregorianCalendar(2014, Calendar.JULY, 15).getTime();
        if (now.getTime() >= promoEnd.getTime()) return false;

        SharedPreferences promo = getSharedPreferences("promo", MODE_PRIVATE);
        return promo.getBoolean("appgratuita.promo", false);
    }

    /**
     * Code entry is open only for 48 hours from the built-in start point and only while no
     * promotion is already active.
     */
    public boolean canInsertPromocode() {
        Date now = new Date();
        Date promoBegin = new GregorianCalendar(2014, Calendar.APRIL, 15).getTime();
        Date promoEnd = new Date(promoBegin.getTime() + 48 * 3600000L);
        return now.getTime() >= promoBegin.getTime() &&
                now.getTime() < promoEnd.getTime() &&
                !isInPromotion();
    }

    /**
     * Matching ignores surrounding whitespace and letter case; promocode must be non-null since
     * trim is called on it.
     */
    public boolean checkPromocode(String promocode) {
        return promocode.trim().equalsIgnoreCase("appgratuita");
    }

    /**
     * The callback is invoked synchronously; on a match the promo flag is committed first, so
     * isInPromotion already sees it inside the callback.
     */
    public void checkAndRegisterPromocode(String promocode, PromocodeCheckingListener callback) {
        if (checkPromocode(promocode)) {
            getSharedPreferences("promo", MODE_PRIVATE).edit().putBoolean("appgratuita.promo", true).commit();
            callback.onChecked(true);
        } else {
            callback.onChecked(false);
        }
    }

    /**
     * Returns the spot at the current counter without advancing it; spotConsumed moves on. A
     * counter at or beyond the array length, as could come from stored settings, is reset to 0 and
     * saved first. No spot is shown while a promotion is active.
     */
    public Spot nextSpot() {
        if (spotSequence == null || spotSequence.length == 0 || isInPromotion())
            return null;

        if (spotCounter >= spotSequence.length) {
            spotCounter = 0;
            storeSettings();
        }
        return spotSequence[spotCounter];
    }

    public void spotConsumed() {
        if (spotSequence == null || spotSequence.length == 0 || isInPromotion())
            return;

        // Wraps around, so after the last slot (counter 9) the next one is 0.
        spotCounter = (spotCounter + 1) % spotSequence.length;
        storeSettings();
    }

    public boolean hasUnreadServerMessage() {
        return !messageRead;
    }

    /**
     * Reading the message marks it read and persists that, so hasUnreadServerMessage turns false
     * after the first call; the text itself stays available.
     */
    public String getServerMessage() {
        if (!messageRead) {
            messageRead = true;
            storeData();
        }
        return messageText;
    }

    /**
     * Reloads data for a cod_istat unless a locality is already known, the mode is FIXED and the
     * code is the same as the current one, in which case the listener hears UNCHANGED without any
     * request. On a successful reload the mode becomes FIXED; on failure the mode and data are
     * left as they were.
     */
    public void updatePosition(final CharSequence codIstat, final UpdatePositionListener listener) {
        CharSequence oldCodIstat = this.codIstat;
        // Listener codes: UNCHANGED, CHANGED when data is reloaded, UNCHANGED_FOR_ERROR when the
        // request fails.
        if (locality != null && localityMode == FIXED_LOCALITY && TextUtils.equals(codIstat, oldCodIstat)) {
            // keep the current position as fixed position
            setLocalityMode(FIXED_LOCALITY);
            if (listener != null) {
                listener.onComplete(UpdatePositionListener.UNCHANGED);
            }
            return;
        }

        updateData(codIstat, new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                setLocalityMode(FIXED_LOCALITY);
                if (listener != null) {
                    listener.onComplete(UpdatePositionListener.CHANGED);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onComplete(UpdatePositionListener.UNCHANGED_FOR_ERROR);
                }
            }
        });
    }

    public void updatePosition(final double newLat, final double newLng) {
        updatePosition(newLat, newLng, null);
    }

    /**
     * Skips the request when a locality is known, the mode is ACTUAL and the new point is no
     * farther than 3.0 from the old one as measured by Maps.getLinearDistance. Because the test is
     * written as not greater than 3.0, a NaN distance also counts as unchanged. Switching from
     * FIXED always triggers a reload, and a successful reload sets the mode to ACTUAL.
     */
    public void updatePosition(final double newLat, final double newLng, final UpdatePositionListener listener) {
        Maps.Coordinate oldPos = new Maps.Coordinate(lat, lng);
        Maps.Coordinate newPos = new Maps.Coordinate(newLat, newLng);

        if(locality != null && localityMode == ACTUAL_LOCALITY && !(Maps.getLinearDistance(oldPos, newPos) > 3.0)) {
            // set the current position as actual position
            setLocalityMode(ACTUAL_LOCALITY);
            if(listener != null) listener.onComplete(UpdatePositionListener.UNCHANGED);
            return;
        }

        updateData(newLat, newLng, new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                setLocalityMode(ACTUAL_LOCALITY);
                if(listener != null) listener.onComplete(UpdatePositionListener.CHANGED);
            }

            @Override
            public void onError(String message) {
                if(listener != null) listener.onComplete(UpdatePositionListener.UNCHANGED_FOR_ERROR);
            }
        });
    }

    /**
     * False before the first successful update, so a fresh install is never reported as stale;
     * afterwards true once more than UPDATE_PERIOD_IN_HOURS have passed since lastUpdate.
     */
    public boolean shouldUpdate() {
        return (lastUpdate != null) && (System.currentTimeMillis() - lastUpdate.getTime() > UPDATE_PERIOD_IN_HOURS * 3600000);
    }

    public void updateData() {
        updateData(null);
    }

    /**
     * Refreshes at the saved coordinates; with no prior update there is nothing to refresh from,
     * so the listener gets an error instead.
     */
    public void updateData(ServerResponseListener listener) {
        if(lastUpdate != null) updateData(lat, lng, listener);
        else if (listener != null) {
            listener.onError("Non è possibile aggiornare i dati delle previsioni in questo momento.");
        }
    }

    public void updateData(final double newLat, final double newLng, final ServerResponseListener listener) {
        updateData(null, newLat, newLng, listener);
    }

    public void updateData(final CharSequence newCodIstat, final ServerResponseListener listener) {
        // Coordinates of 0 are placeholders here; the private overload sends only the code when it
        // is non-null.
        updateData(newCodIstat, 0, 0, listener);
    }

    /**
     * Sends either cod_istat or lat/lng to the forecast service and, on a response, builds every
     * new value into locals first. Only after all required fields parse are the fields replaced
     * and storeData called, so a JSONException leaves the previous forecast untouched and reports
     * an error instead.
     */
    private void updateData(final CharSequence nCodIstat, final double nLat, final double nLng, final ServerResponseListener listener) {
        Log.d(LOG_TAG, "updateData(" + (nCodIstat != null ? nCodIstat : (nLat + ", " + nLng)) + ")");

        Map<String, String> params = new HashMap<String, String>();
        if(nCodIstat != null) params.put("cod_istat", nCodIstat.toString());
        else {
            params.put("lat", String.valueOf(nLat));
            params.put("lng", String.valueOf(nLng));
        }

        callServer("forecast", params, new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                // With a code request the coordinates come from the response; optDouble gives NaN
                // when they are missing, which never equals the saved values below.
                double newLat = nCodIstat == null ? nLat : responseObject.optDouble("lat");
                double newLng = nCodIstat == null ? nLng : responseObject.optDouble("lng");
                String newCodIstat = responseObject.optString("cod_istat", null);
                // Falls back to the requested code when the server returns none, and to null when
                // neither is present.
                if(TextUtils.isEmpty(newCodIstat)) newCodIstat = TextUtils.isEmpty(nCodIstat) ? null : nCodIstat.toString();

                String newLocality = null;
                String newLocalityProvider = SERVER_PROVIDER;

                // Exactly the same coordinates reuse the saved locality name and provider,
                // avoiding a geocoder lookup.
                if((newLat == lat) && (newLng == lng)) {
                    newLocality = locality;
                    newLocalityProvider = localityProvider;
                }

                if(newLocality == null) {
                    try {
                        Geocoder geocoder = new Geocoder(MAllergyApp.this);
                        List<Address> result = geocoder.getFromLocation(newLat, newLng, 1);
                        if(result.size() > 0) {
                            newLocality = result.get(0).getLocality();
                            newLocalityProvider = GEOCODER_PROVIDER;
                        } else {
                            System.out.println("Geocoder not found any locality for lat="+newLat+", lng="+newLng);
                        }
                    } catch (IOException e) {
                        System.out.println("Geocoder fails for lat="+newLat+", lng="+newLng);
                        e.printStackTrace();
                    }
                }

                if(newLocality == null) {
                    // Last resort: the server's locality field or, lacking it, the coordinates as
                    // text, e.g. "45.0, 9.0".
                    newLocality = responseObject.optString("locality", newLat + ", " + newLng);
                    newLocalityProvider = SERVER_PROVIDER;
                    System.out.println("Assigned location provided from server [locality='"+responseObject.optString("locality", "")+"']");
                }

                try {
                    int newCurrentDate = responseObject.getInt("currentDate");
                    AllergyData newDailyAllergies = new AllergyData(responseObject.getJSONObject("dailyAllergies"));
                    AllergyData newWeeklyAllergies = new AllergyData(responseObject.getJSONObject("weeklyAllergies"));
                    AllergyData newMonthlyAllergies = new AllergyData(responseObject.getJSONObject("monthlyAllergies"));
                    String newForecastInfo = responseObject.optString("forecastInfo");
                    // dataProcessing arrives in Unix seconds and is converted with
                    // fromUnixTimestamp.
                    Date newDataProcessing = fromUnixTimestamp(responseObject.getInt("dataProcessing"));
                    // store updated information
                    lat = newLat;
                    lng = newLng;
                    locality = newLocality;
                    localityProvider = newLocalityProvider;
                    codIstat = newCodIstat;
                    currentDate = newCurrentDate;
                    dailyAllergies = newDailyAllergies;
                    weeklyAllergies = newWeeklyAllergies;
                    monthlyAllergies = newMonthlyAllergies;
                    forecastInfo = newForecastInfo;
                    dataProcessing = newDataProcessing;
                    lastUpdate = new Date();

                    JSONObject messageObj = responseObject.optJSONObject("message");
                    if (messageObj != null) {
                        long newMessageId = messageObj.optLong("id", 0);
                        String newMessageText = messageObj.optString("text", "");
                        // A message replaces the stored one only if its id is larger and its text
                        // non-empty, so resending the same id does not mark it unread again.
                        if ((messageId < newMessageId) && !TextUtils.isEmpty(newMessageText)) {
                            messageId = newMessageId;
                            messageText = newMessageText;
                            messageRead = false;
                        }
                    }

                    // Cleared on every successful response, so a response without a usable sponsor
                    // removes the previous banner.
                    sponsor = null;
                    JSONObject sponsorObj = responseObject.optJSONObject("sponsor");
                    if (sponsorObj != null) {
                        String imageUrl = sponsorObj.optString("imageUrl", null);
                        String linkUrl = sponsorObj.optString("linkUrl", null);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            sponsor = new Banner(imageUrl, linkUrl);
                        }
                    }

                    storeData();
                    if(listener != null) listener.onSuccess(responseObject);
                } catch (JSONException e) {
                    if(listener != null) listener.onError("Si è verificato un errore nel caricamento dei dati!");
                }
            }

            @Override
            public void onError(String message) {
                if(listener != null) listener.onError(message);
            }
        });
    }

    public void updateNews(int page, ServerResponseListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));

        callServer("news", params, listener);
    }

    /**
     * Sends the profile without changing currentUser; only storeUser changes the saved user.
     * Booleans go as 1 or 0 and pollen entries as indexed keys pollini[0], pollini[1] and so on;
     * the current cod_istat is added when known.
     */
    public void registerUser(User aUser, ServerResponseListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(codIstat)) params.put("cod_istat", codIstat);
        if (!TextUtils.isEmpty(aUser.getNome())) params.put("nome", aUser.getNome());
        if (!TextUtils.isEmpty(aUser.getCognome())) params.put("cognome", aUser.getCognome());
        if (!TextUtils.isEmpty(aUser.getSesso())) params.put("sesso", aUser.getSesso());
        if (aUser.getDataNascita() != null) params.put("data_nascita", SERVER_DATE_FORMAT.format(aUser.getDataNascita().getTime()));
        if (!TextUtils.isEmpty(aUser.getLavoro())) params.put("lavoro", aUser.getLavoro());
        params.put("allergia", String.valueOf(aUser.isAllergia() ? 1 : 0));
        params.put("asma", String.valueOf(aUser.getAsma()));
        params.put("rinite", String.valueOf(aUser.getRinite()));
        if (aUser.getPollini() != null) {
            for (int i = 0; i < aUser.getPollini().length; i++) {
                params.put("pollini[" + i + "]", String.valueOf(aUser.getPollini()[i]));
            }
        }

        callServer("registerUser", params, listener);
    }

    /**
     * Requires a registered user and reports an error otherwise, so listener must be non-null
     * here. The id sent as device_id comes from aUser, while the id in the URL path comes from the
     * saved currentUser.
     */
    public void updateUser(User aUser, ServerResponseListener listener) {
        if (!isUserRegistered()) {
            listener.onError(getString(R.string.user_not_registered));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", aUser.getUserId());
        if (!TextUtils.isEmpty(codIstat)) params.put("cod_istat", codIstat);
        if (!TextUtils.isEmpty(aUser.getNome())) params.put("nome", aUser.getNome());
        if (!TextUtils.isEmpty(aUser.getCognome())) params.put("cognome", aUser.getCognome());
        if (!TextUtils.isEmpty(aUser.getSesso())) params.put("sesso", aUser.getSesso());
        if (aUser.getDataNascita() != null) params.put("data_nascita", SERVER_DATE_FORMAT.format(aUser.getDataNascita().getTime()));
        if (!TextUtils.isEmpty(aUser.getLavoro())) params.put("lavoro", aUser.getLavoro());
        params.put("allergia", String.valueOf(aUser.isAllergia() ? 1 : 0));
        params.put("asma", String.valueOf(aUser.getAsma()));
        params.put("rinite", String.valueOf(aUser.getRinite()));
        if (aUser.getPollini() != null) {
            for (int i = 0; i < aUser.getPollini().length; i++) {
                params.put("pollini[" + i + "]", String.valueOf(aUser.getPollini()[i]));
            }
        }

        callServer("updateUser/" + currentUser.getUserId(), params, listener);
    }

    /**
     * Requires a registered user, like updateUser; the day is sent as yyyyMMdd together with the
     * two symptom values and the current cod_istat if any.
     */
    public void sendSymptom(Calendar day, int asma, int rinite, ServerResponseListener listener) {
        if (!isUserRegistered()) {
            listener.onError(getString(R.string.user_not_registered));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("data", SERVER_DATE_FORMAT.format(day.getTime()));
        if (!TextUtils.isEmpty(codIstat)) params.put("cod_istat", codIstat);
        params.put("asma", String.valueOf(asma));
        params.put("rinite", String.valueOf(rinite));

        callServer("registerSymptom/" + currentUser.getUserId(), params, listener);
    }

    private void callServer(String service, ServerResponseListener listener) {
        callServer(service, new HashMap<String, String>(), listener);
    }

    /**
     * Runs the request on an AsyncTask: the background step POSTs the parameters form-encoded,
     * reads the whole UTF-8 body and parses it as JSON. Any URL, I/O or JSON failure yields null,
     * which onPostExecute on the main thread turns into onError("Connection error"); otherwise
     * onSuccess receives the object.
     */
    private void callServer(final String service, final Map<String, String> params, final ServerResponseListener listener) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    // Added to the caller's own map, so every request carries v=2.
                    params.put("v", "2");

                    StringBuilder p = new StringBuilder();
                    for(Map.Entry<String, String> param : params.entrySet()) {
                        if(p.length() > 0) p.append('&');
                        // Only values are URL-encoded; keys are appended as they are.
                        p.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }

                    // The system property "meteoallergie.server" can point the app at another server.
                    URL url = new URL(System.getProperty("meteoallergie.server", SERVER_URL) + service);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", applicationName + "/" + versionName);
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(CONNECTION_TIMEOUT);
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    DataOutputStream os = new DataOutputStream(con.getOutputStream());
                    os.writeBytes(p.toString());
                    os.flush();
                    os.close();

                    StringBuilder response = new StringBuilder();

                    char[] chunk = new char[1024];
                    int len;
                    InputStreamReader is = new InputStreamReader(con.getInputStream(), "UTF-8");
                    // read returns -1 at end of stream, ending the loop; chunks are appended only
                    // up to the count actually read.
                    while((len = is.read(chunk)) >= 0) {
                        response.append(chunk, 0, len);
                    }
                    is.close();

                    return new JSONObject(response.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject responseObject) {
                if(listener != null) {
                    if(responseObject != null) listener.onSuccess(responseObject);
                    else listener.onError("Connection error");
                }
            }
        }.execute();
    }

    private Date fromUnixTimestamp(int timestamp) {
        // Multiplying by 1000L widens to long first; with int arithmetic a timestamp of
        // 1,500,000,000 seconds would overflow.
        return new Date(timestamp * 1000L);
    }

    private Calendar today() {
        return DateUtils.today();
    }

    /**
     * Year times 10000 plus month times 100 leaves two digits for each lower field, giving the
     * same packed form as currentDate.
     */
    private int toIntDate(Calendar date) {
        // Packs like getFormattedDate's layout; Calendar.MONTH counts from 0.
        return date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sponsor banner from the server response; loadData and updateData create one only when
     * imageUrl is non-empty, while linkUrl may be null.
     */
    public static class Banner {
        public String imageUrl;
        public String linkUrl;

        public Banner(String imageUrl, String linkUrl) {
            this.imageUrl = imageUrl;
            this.linkUrl = linkUrl;
        }
    }

    public static class CheckLocationRef {
        private LocationListener listener = null;

        public boolean isStopped() {
            return listener == null;
        }
    }

    /**
     * Entry of the spot rotation: a drawable resource id plus an int id, as set up in onCreate.
     */
    public static class Spot {
        public int bannerRes;
        public int linkId;

        public Spot(int bannerRes, int linkId) {
            this.bannerRes = bannerRes;
            this.linkId = linkId;
        }
    }
}
