package com.zallalin.meteoallergie;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's name and version, with a button that closes the dialog.
 */
public class InfoDialog extends AlertDialog {
    public InfoDialog(Context context) {
        super(context);
        setTitle(R.string.app_name);
        setMessage("Versione " + BuildConfig.VERSION_NAME);
        setButton(BUTTON_POSITIVE, context.getString(R.string.close), (OnClickListener)null);
    }
}
