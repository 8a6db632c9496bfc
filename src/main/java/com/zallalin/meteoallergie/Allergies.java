/*
 * Reads four threshold levels (low, medium, high, max) for each of ten families from integer
 * resources and arranges them into lookup tables. Every resource integer is divided by ten as it
 * is read, so the stored values carry one decimal place. Each family gets one four-element row,
 * and two tables index those rows: familyValues by the *_FAMILY constants and allergyValues by the
 * *_ALLERGY constants, where several allergy indexes share one family row. All values are set once
 * in the constructor and nothing recomputes them afterwards.
 */
package com.zallalin.meteoallergie;

import android.content.Context;

public class Allergies {
    /**
     * Number of family indexes below, 0 to 9; it equals the number of rows built into
     * familyValues.
     */
    public static final int COUNT_FAMILY = 10;
    public static final int BETULACEA_FAMILY = 0;
    public static final int CORYLACEA_FAMILY = 1;
    public static final int COMPOSITA_FAMILY = 2;
    public static final int FAGACEA_FAMILY = 3;
    public static final int GRAMINACEA_FAMILY = 4;
    public static final int OLEACEA_FAMILY = 5;
    public static final int URTICACEA_FAMILY = 6;
    public static final int CUPRESSACEA_FAMILY = 7;
    public static final int ALTERNARIA_FAMILY = 8;
    public static final int CLADOSPORIUM_FAMILY = 9;

    /**
     * Number of allergy indexes below, 0 to 12; it equals the number of rows built into
     * allergyValues. Allergy indexes are numbered separately from family indexes, so a family
     * constant used on allergyValues, or the reverse, selects an unrelated row.
     */
    public static final int COUNT_ALLERGY = 13;
    public static final int BETULLA_ALLERGY = 0;
    public static final int ALNUS_ALLERGY = 1;
    public static final int NOCCIOLO_ALLERGY = 2;
    public static final int CARPINI_ALLERGY = 3;
    public static final int ARTEMISIA_ALLERGY = 4;
    public static final int AMBROSIO_ALLERGY = 5;
    public static final int FAGACEA_ALLERGY = 6;
    public static final int GRAMINACEA_ALLERGY = 7;
    public static final int OLEACEA_ALLERGY = 8;
    public static final int PARIETARIA_ALLERGY = 9;
    public static final int CIPRESSO_ALLERGY = 10;
    public static final int ALTERNARIA_ALLERGY = 11;
    public static final int CLADOSPORIUM_ALLERGY = 12;

    /**
     * Level fields hold the resource integers scaled by one tenth; the Low, Medium, High and Max
     * groups list the families in the same order as the *_FAMILY constants.
     */
    public float betulaceaLowValue;
    public float corylaceaLowValue;
    public float compositaLowValue;
    public float fagaceaLowValue;
    public float graminaceaLowValue;
    public float oleaceaLowValue;
    public float urticaceaLowValue;
    public float cupressaceaLowValue;
    public float alternariaLowValue;
    public float cladosporiumLowValue;
    public float betulaceaMediumValue;
    public float corylaceaMediumValue;
    public float compositaMediumValue;
    public float fagaceaMediumValue;
    public float graminaceaMediumValue;
    public float oleaceaMediumValue;
    public float urticaceaMediumValue;
    public float cupressaceaMediumValue;
    public float alternariaMediumValue;
    public float cladosporiumMediumValue;
    public float betulaceaHighValue;
    public float corylaceaHighValue;
    public float compositaHighValue;
    public float fagaceaHighValue;
    public float graminaceaHighValue;
    public float oleaceaHighValue;
    public float urticaceaHighValue;
    public float cupressaceaHighValue;
    public float alternariaHighValue;
    public float cladosporiumHighValue;
    /**
     * Max fields are the fourth level of each family and end up as element 3 of the matching row.
     */
    public float betulaceaMaxValue;
    public float corylaceaMaxValue;
    public float compositaMaxValue;
    public float fagaceaMaxValue;
    public float graminaceaMaxValue;
    public float oleaceaMaxValue;
    public float urticaceaMaxValue;
    public float cupressaceaMaxValue;
    public float alternariaMaxValue;
    public float cladosporiumMaxValue;
    /**
     * Per-family rows in the order low, medium, high, max, so index 0 to 3 selects the level. The
     * floats are copied into these arrays, so reassigning a scalar field after construction leaves
     * the row unchanged.
     */
    public float[] betulaceaValues;
    public float[] corylaceaValues;
    public float[] compositaValues;
    public float[] fagaceaValues;
    public float[] graminaceaValues;
    public float[] oleaceaValues;
    public float[] urticaceaValues;
    public float[] cupressaceaValues;
    public float[] alternariaValues;
    public float[] cladosporiumValues;
    /**
     * Indexed by the *_FAMILY constants; each row is the same array object as the matching
     * per-family field, so writing an element through one is seen through the other and through
     * allergyValues.
     */
    public float[][] familyValues;
    /**
     * Indexed by the *_ALLERGY constants. BETULLA and ALNUS both map to the betulacea row,
     * NOCCIOLO and CARPINI to the corylacea row, ARTEMISIA and AMBROSIO to the composita row, and
     * the other seven map one to one, giving thirteen rows over ten distinct arrays.
     */
    public float[][] allergyValues;

    /**
     * The Context is used only for its Resources; every R.integer id read here must exist, since
     * getInteger throws Resources.NotFoundException for a missing one and the tables would never
     * be built.
     */
    public Allergies(Context context)
    {
        // Float division by 10.0f keeps the fraction: a resource value of 25 becomes 2.5f and 7
        // becomes 0.7f, where integer division would have dropped the decimal part.
        betulaceaLowValue = (float)context.getResources().getInteger(R.integer.betulacea_low_value) / 10.0f;
        corylaceaLowValue = (float)context.getResources().getInteger(R.integer.corylacea_low_value) / 10.0f;
        compositaLowValue = (float)context.getResources().getInteger(R.integer.composita_low_value) / 10.0f;
        fagaceaLowValue = (float)context.getResources().getInteger(R.integer.fagacea_low_value) / 10.0f;
        graminaceaLowValue = (float)context.getResources().getInteger(R.integer.graminacea_low_value) / 10.0f;
        oleaceaLowValue = (float)context.getResources().getInteger(R.integer.oleacea_low_value) / 10.0f;
        urticaceaLowValue = (float)context.getResources().getInteger(R.integer.urticacea_low_value) / 10.0f;
        cupressaceaLowValue = (float)context.getResources().getInteger(R.integer.cupressacea_low_value) / 10.0f;
        alternariaLowValue = (float)context.getResources().getInteger(R.integer.alternaria_low_value) / 10.0f;
        cladosporiumLowValue = (float)context.getResources().getInteger(R.integer.cladosporium_low_value) / 10.0f;
        betulaceaMediumValue = (float)context.getResources().getInteger(R.integer.betulacea_medium_value) / 10.0f;
        corylaceaMediumValue = (float)context.getResources().getInteger(R.integer.corylacea_medium_value) / 10.0f;
        compositaMediumValue = (float)context.getResources().getInteger(R.integer.composita_medium_value) / 10.0f;
        fagaceaMediumValue = (float)context.getResources().getInteger(R.integer.fagacea_medium_value) / 10.0f;
        graminaceaMediumValue = (float)context.getResources().getInteger(R.integer.graminacea_medium_value) / 10.0f;
        oleaceaMediumValue = (float)context.getResources().getInteger(R.integer.oleacea_medium_value) / 10.0f;
        urticaceaMediumValue = (float)context.getResources().getInteger(R.integer.urticacea_medium_value) / 10.0f;
        cupressaceaMediumValue = (float)context.getResources().getInteger(R.integer.cupressacea_medium_value) / 10.0f;
        alternariaMediumValue = (float)context.getResources().getInteger(R.integer.alternaria_medium_value) / 10.0f;
        cladosporiumMediumValue = (float)context.getResources().getInteger(R.integer.cladosporium_medium_value) / 10.0f;
        betulaceaHighValue = (float)context.getResources().getInteger(R.integer.betulacea_high_value) / 10.0f;
        corylaceaHighValue = (float)context.getResources().getInteger(R.integer.corylacea_high_value) / 10.0f;
        compositaHighValue = (float)context.getResources().getInteger(R.integer.composita_high_value) / 10.0f;
        fagaceaHighValue = (float)context.getResources().getInteger(R.integer.fagacea_high_value) / 10.0f;
        graminaceaHighValue = (float)context.getResources().getInteger(R.integer.graminacea_high_value) / 10.0f;
        oleaceaHighValue = (float)context.getResources().getInteger(R.integer.oleacea_high_value) / 10.0f;
        urticaceaHighValue = (float)context.getResources().getInteger(R.integer.urticacea_high_value) / 10.0f;
        cupressaceaHighValue = (float)context.getResources().getInteger(R.integer.cupressacea_high_value) / 10.0f;
        alternariaHighValue = (float)context.getResources().getInteger(R.integer.alternaria_high_value) / 10.0f;
        cladosporiumHighValue = (float)context.getResources().getInteger(R.integer.cladosporium_high_value) / 10.0f;
        betulaceaMaxValue = (float)context.getResources().getInteger(R.integer.betulacea_max_value) / 10.0f;
        corylaceaMaxValue = (float)context.getResources().getInteger(R.integer.corylacea_max_value) / 10.0f;
        compositaMaxValue = (float)context.getResources().getInteger(R.integer.composita_max_value) / 10.0f;
        fagaceaMaxValue = (float)context.getResources().getInteger(R.integer.fagacea_max_value) / 10.0f;
        graminaceaMaxValue = (float)context.getResources().getInteger(R.integer.graminacea_max_value) / 10.0f;
        oleaceaMaxValue = (float)context.getResources().getInteger(R.integer.oleacea_max_value) / 10.0f;
        urticaceaMaxValue = (float)context.getResources().getInteger(R.integer.urticacea_max_value) / 10.0f;
        cupressaceaMaxValue = (float)context.getResources().getInteger(R.integer.cupressacea_max_value) / 10.0f;
        alternariaMaxValue = (float)context.getResources().getInteger(R.integer.alternaria_max_value) / 10.0f;
        cladosporiumMaxValue = (float)context.getResources().getInteger(R.integer.cladosporium_max_value) / 10.0f;
        // Rows are built only after all forty scalars are set, because each array initialiser
        // copies the field values at this moment.
        betulaceaValues = new float[] {betulaceaLowValue, betulaceaMediumValue, betulaceaHighValue, betulaceaMaxValue};
        corylaceaValues = new float[] {corylaceaLowValue, corylaceaMediumValue, corylaceaHighValue, corylaceaMaxValue};
        compositaValues = new float[] {compositaLowValue, compositaMediumValue, compositaHighValue, compositaMaxValue};
        fagaceaValues = new float[] {fagaceaLowValue, fagaceaMediumValue, fagaceaHighValue, fagaceaMaxValue};
        graminaceaValues = new float[] {graminaceaLowValue, graminaceaMediumValue, graminaceaHighValue, graminaceaMaxValue};
        oleaceaValues = new float[] {oleaceaLowValue, oleaceaMediumValue, oleaceaHighValue, oleaceaMaxValue};
        urticaceaValues = new float[] {urticaceaLowValue, urticaceaMediumValue, urticaceaHighValue, urticaceaMaxValue};
        cupressaceaValues = new float[] {cupressaceaLowValue, cupressaceaMediumValue, cupressaceaHighValue, cupressaceaMaxValue};
        alternariaValues = new float[] {alternariaLowValue, alternariaMediumValue, alternariaHighValue, alternariaMaxValue};
        cladosporiumValues = new float[] {cladosporiumLowValue, cladosporiumMediumValue, cladosporiumHighValue, cladosporiumMaxValue};
        // Element order must follow the *_FAMILY constants 0 to 9, since those constants are used
        // directly as positions in this array.
        familyValues = new float[][] {betulaceaValues, corylaceaValues, compositaValues, fagaceaValues, graminaceaValues, oleaceaValues,
                urticaceaValues, cupressaceaValues, alternariaValues, cladosporiumValues};
        // Element order must follow the *_ALLERGY constants 0 to 12; for example
        // allergyValues[ALNUS_ALLERGY] is allergyValues[1], which is betulaceaValues, and
        // allergyValues[FAGACEA_ALLERGY] is allergyValues[6], which is fagaceaValues.
        allergyValues = new float[][] {betulaceaValues, betulaceaValues, corylaceaValues, corylaceaValues, compositaValues, compositaValues,
                fagaceaValues, graminaceaValues, oleaceaValues, urticaceaValues, cupressaceaValues, alternariaValues, cladosporiumValues};
    }

}
