/*
 * Holds a user's profile and allergy answers and converts them to and from a JSON string under the
 * keys user_id, nome, cognome, sesso, data_nascita, lavoro, allergia, asma, rinite and pollini. On
 * write, nome, cognome, sesso and lavoro are omitted when empty; on read, a missing one comes back
 * as an empty string. When allergia is false, getAsma, getRinite and getPollini report zeros but
 * the stored values stay untouched. serialize writes those stored values, so switching allergia
 * back to true restores them. A null string or user maps to null both ways, and JSON or date
 * failures become PreferenceSerializationException.
 */
package com.zallalin.meteoallergie.data;

import android.text.TextUtils;

import androidx.annotation.StringDef;

import com.zallalin.meteoallergie.MAllergyApp;
import com.zallalin.meteoallergie.PreferenceSerializationException;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * Checks setSesso arguments at lint time only; source retention means nothing is enforced at
     * run time, and deserialize accepts any sesso string.
     */
    @StringDef({GENDER_MALE, GENDER_FEMALE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GenderValues {};
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    private String userId;
    private String nome;
    private String cognome;
    private String sesso;
    private Calendar dataNascita;
    private String lavoro;
    private boolean allergia;
    private int asma;
    private int rinite;
    private int[] pollini;

    public User() {
    }

    private User(JSONObject json) throws ParseException, JSONException {
        userId = json.optString("user_id");
        nome = json.optString("nome");
        cognome = json.optString("cognome");
        sesso = json.optString("sesso");
        String dataNascitaString = json.optString("data_nascita");
        // A missing or empty data_nascita leaves dataNascita null; otherwise the parsed date is
        // set on a Calendar in the device's default time zone.
        if (!TextUtils.isEmpty(dataNascitaString)) {
            dataNascita = Calendar.getInstance();
            dataNascita.setTime(MAllergyApp.SERVER_DATE_FORMAT.parse(dataNascitaString));
        }
        lavoro = json.optString("lavoro");
        // These four keys are required, and a missing one throws JSONException. Only 1 means true
        // for allergia, so a stored 2 reads as false.
        allergia = (json.getInt("allergia") == 1);
        asma = json.getInt("asma");
        rinite = json.getInt("rinite");
        pollini = toIntArray(json.getJSONArray("pollini"));
    }

    public static User deserialize(String string){
        try {
            return string != null ? new  User(new JSONObject(string)) : null;
        } catch (JSONException | ParseException e) {
            throw new PreferenceSerializationException(e);
        }
    }

    public static String serialize(User user) {
        return user != null ? user.serialize() : null;
    }

    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null userId is not written
            // and reads back as an empty string.
            json.put("user_id", userId);
            if (!TextUtils.isEmpty(nome)) {
                json.put("nome", nome);
            }
            if (!TextUtils.isEmpty(cognome)) {
                json.put("cognome", cognome);
            }
            if (!TextUtils.isEmpty(sesso)) {
                json.put("sesso", sesso);
            }
            if (dataNascita != null) {
                json.put("data_nascita", MAllergyApp.SERVER_DATE_FORMAT.format(dataNascita.getTime()));
            }
            if (!TextUtils.isEmpty(lavoro)) {
                json.put("lavoro", lavoro);
            }
            json.put("allergia", allergia ? 1 : 0);
            json.put("asma", asma);
            json.put("rinite", rinite);
            // A null pollini is written as an empty array and reads back as a zero-length int
            // array, not null.
            json.put("pollini", toJsonArray(pollini));
            return json.toString();
        } catch (JSONException e) {
            throw new PreferenceSerializationException(e);
        }
    }

    private static JSONArray toJsonArray(int[] array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; array != null && i < array.length; i++) {
            json.put(array[i]);
        }
        return json;
    }

    private static int[] toIntArray(JSONArray json) throws JSONException {
        int[] array = new int[json.length()];
        for (int i = 0; i < array.length; i ++) {
            array[i] = json.getInt(i);
        }
        return array;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getSesso() {
        return sesso;
    }

    public void setSesso(@GenderValues String sesso) {
        this.sesso = sesso;
    }

    public Calendar getDataNascita() {
        return dataNascita;
    }

    public void setDataNascita(Calendar dataNascita) {
        this.dataNascita = dataNascita;
    }

    public String getLavoro() {
        return lavoro;
    }

    public void setLavoro(String lavoro) {
        this.lavoro = lavoro;
    }

    public boolean isAllergia() {
        return allergia;
    }

    public void setAllergia(boolean allergia) {
        this.allergia = allergia;
    }

    public int getAsma() {
        return isAllergia() ? asma : 0;
    }

    public void setAsma(int asma) {
        this.asma = asma;
    }

    public int getRinite() {
        return isAllergia() ? rinite : 0;
    }

    public void setRinite(int rinite) {
        this.rinite = rinite;
    }

    public int[] getPollini() {
        // A null pollini is returned as null whatever allergia is. Otherwise, when allergia is
        // false, a fresh zero-filled array of the same length is returned, e.g. three pollini give
        // {0, 0, 0}.
        if (!isAllergia() && pollini != null) {
            int[] pollini = new int[this.pollini.length];
            Arrays.fill(pollini, 0);
            return pollini;
        } else {
            // This is the stored array itself, so changes a caller makes to it alter the user.
            return this.pollini;
        }
    }

    public void setPollini(int[] pollini) {
        this.pollini = pollini;
    }
}
