/*
 * Base activity that lets the user pick a locality, either a province from a resource list or the
 * device position, and drives the device-position lookup through the fused location provider. A
 * location check first verifies location settings, then requests updates, takes one fix and hands
 * the coordinates to MAllergyApp.updatePosition. The pending caller is kept in
 * updatePositionListener: a new check answers the previous one with IGNORED, and each path that
 * finishes a check calls it once and clears it. The updatingData flag marks a check in progress
 * and its changes are announced through local broadcasts. Settings and permission dialogs return
 * through onActivityResult and onRequestPermissionsResult, which resume or end the same check.
 */
package com.zallalin.meteoallergie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Both actions are sent only through LocalBroadcastManager, so they reach receivers registered
     * with it inside this process.
     */
    public static final String BROADCAST_DATA_UPDATED = "intent.action.DATA_UPDATED";
    public static final String BROADCAST_UPDATE_DATA_STATUS_CHANGED = "intent.action.UPDATE_DATA_STATUS_CHANGED";

    /**
     * Created in onCreate; checkActualLocationFused dereferences it on a successful settings
     * check, so checks must start only after onCreate.
     */
    private FusedLocationProviderClient fusedLocationClient = null;

    /**
     * Caller waiting for the current location check; null means no check is pending, which is what
     * canCheckActualLocation tests.
     */
    public UpdatePositionListener updatePositionListener = null;
    /**
     * Meant to change through changeUpdateDataStatus, which also broadcasts the change; assigning
     * the field directly sends no broadcast.
     */
    public boolean updatingData = false;

    /**
     * Matched in onActivityResult against the settings-resolution result, while
     * REQUEST_LOCATION_PERMISSION is matched in onRequestPermissionsResult, a separate callback.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1000;
    private static final int REQUEST_LOCATION_PERMISSION = 1000;

    public boolean isUpdatingData()
    {
        return updatingData;
    }

    /**
     * A pending location check blocks starting another one from the picker.
     */
    public boolean canCheckActualLocation()
    {
        return updatePositionListener == null;
    }

    /**
     * Builds a redirect address carrying the two ids as query parameters and opens it through
     * openExternalLink.
     */
    public void openExternalLinkByServerRedirect(int userActionId, int linkId)
    {
        openExternalLink("http://www.clicks.example/click.php?source=MeteoAllergie&ua=" + userActionId + "&id=" + linkId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void openExternalLink(String url)
    {
        // Derives a MIME type from the URL's extension, for example a path ending in .pdf gives
        // application/pdf; with no extension or an unknown one mime is null and the plain intent
        // below is used.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        if (mime != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mime);
            List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent, 0);
            // The typed intent is used only when some activity can handle that data and type;
            // otherwise control falls through to an untyped ACTION_VIEW on the same URI.
            if (activities.size() > 0)
            {
                startActivity(intent);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

    }

    public void selectLocality()
    {
        // Does nothing while a location check is pending or data is being updated, so two locality
        // changes never overlap.
        if (canCheckActualLocation() && !isUpdatingData())
        {
            String[] province = getResources().getStringArray(R.array.province);

            final String[] codIstatProvince = new String[province.length];
            final String[] nomiProvince = new String[province.length];

            for (int i=0; i<province.length; i++)
            {
                // Each entry must read "code,name" and contain a comma or p[1] is out of range; an
                // entry such as ",Name" gives an empty code, which stands for the device position
                // below.
                String[] p = province[i].split(",");
                codIstatProvince[i] = p[0];
                nomiProvince[i] = p[1];
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getResources().getString(R.string.province));
            adb.setItems(nomiProvince, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String codProvincia = codIstatProvince[which];
                    String nomeProvincia = nomiProvince[which];

                    // With permission already granted, control falls through to changeLocality
                    // with the empty code, the same call the permission result makes later.
                    if (TextUtils.isEmpty(codProvincia)) // chiedi di usare la posizione attuale
                    {
                        // con android 6+ e' necessario concedere i permessi in modo esplicito, quindi facciamo partire
                        // la normale procedura per l'ottenimento delle autorizzazioni
                        if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            // al termine della procedura, l'applicazione tornera' nel metodo onRequestPermissionsResult()
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
                            return;
                        }
                    }
                    // Reached for a province code, or for the empty code once coarse location
                    // permission is held.
                    changeLocality(codProvincia);
                }
            });
            adb.setNegativeButton(getResources().getString(R.string.cancel), null);
            adb.show();
        }
    }

    private void changeLocality(final String cod)
    {
        // Non-cancelable, so the user cannot leave the screen in a half-changed state; only the
        // listener below dismisses it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.update_in_progress));
        pd.setCancelable(false);
        pd.show();

        performChangeLocality(cod, new UpdatePositionListener()
        {
            @Override
            public void onComplete(int status)
            {
                // Dismissed first so the progress dialog closes whatever status arrives.
                pd.dismiss();

                // UNCHANGED_FOR_ERROR and UNAVAILABLE are reported as connection errors, and OK
                // reopens the picker. CHANGED and UNCHANGED refresh the pages, and any other status
                // only closes the progress dialog.
                if (status == UNCHANGED_FOR_ERROR || status == UNAVAILABLE)
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(BaseActivity.this);
                    adb.setMessage(getResources().getString(R.string.connection_error_message) + " La modifica della localit" + (char)224 + " pu" + (char)242 + " effettuarsi solo in presenza della connessione ad Internet.");
                    adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            selectLocality(); // riprova
                        }
                    });
                    adb.show();
                }
                else if (status == CHANGED || status == UNCHANGED)
                    notifyLocalityChanged();
            }
        });
    }

    /**
     * Empty hook called after a CHANGED or UNCHANGED result; subclasses override it to refresh
     * their content.
     */
    public void notifyLocalityChanged()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The else binds to the inner if: a denial, or an empty result array when the request is
        // interrupted, reopens the picker, while a grant retries the device-position path.
        if (requestCode == REQUEST_LOCATION_PERMISSION)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                changeLocality("");
            else
                selectLocality();
    }

    /**
     * An empty code means "use the device position": a locality mode other than ACTUAL_LOCALITY
     * starts a location check, while ACTUAL_LOCALITY reports UNCHANGED at once. Any other code is
     * resolved by the application.
     */
    protected void performChangeLocality(final CharSequence codIstat, final UpdatePositionListener updatePositionListener) {
        // The cast requires the application class to be MAllergyApp.
        MAllergyApp application = (MAllergyApp)getApplication();
        if (TextUtils.isEmpty(codIstat))
        {
            // The check is started with fromList true, so a resolvable settings failure shows the
            // system settings dialog.
            if (application.getLocalityMode() != MAllergyApp.ACTUAL_LOCALITY)
                checkActualLocationFused(updatePositionListener, true);
            else
                updatePositionListener.onComplete(UpdatePositionListener.UNCHANGED);
        } else
            application.updatePosition(codIstat, updatePositionListener);
    }

    /**
     * Result codes given to the listener: UNCHANGED_FOR_ERROR when the settings check fails or
     * cannot be resolved here, UNAVAILABLE_REFUSED when the settings dialog is declined or no
     * location permission is held.
     */
    protected MAllergyApp.CheckLocationRef checkActualLocationFused(final UpdatePositionListener updatePositionListener, final boolean fromList)
    {
        // Only one caller waits at a time: the previous one is told IGNORED and replaced, so the
        // newest request receives the result.
        if (this.updatePositionListener != null)
            this.updatePositionListener.onComplete(UpdatePositionListener.IGNORED);
        this.updatePositionListener = updatePositionListener;
        // Sets the flag; the broadcast on the next line goes out even when the flag was already
        // true.
        changeUpdateDataStatus(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_UPDATE_DATA_STATUS_CHANGED));
        System.out.println("Checking for actual location with fused location provider");
        MAllergyApp.CheckLocationRef checkLocationRef = new MAllergyApp.CheckLocationRef();
        // Balanced accuracy with a 1000 ms interval and 500 ms fastest interval; the callback
        // removes itself after its first non-null result, so in practice one fix is used.
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(500);
        locationRequest.setInterval(1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        // Updates are requested only from the success listener, after the settings check passes;
        // failures go to the listener below.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                final LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        // A null result returns before removeLocationUpdates, so updates keep
                        // arriving until a non-null one.
                        if (locationResult == null) {
                            return;
                        }
                        // picks the most accurate among the most recent locations
                        Location location = null;
                        for (Location l: locationResult.getLocations())
                        {
                            // A later entry replaces the current pick only if it is at least as
                            // accurate and at least as recent; for A (accuracy 20, time 100) then
                            // B (10, 200), B wins, but a following C (5, 50) is skipped because it
                            // is older.
                            if ((location == null) || ((l.getAccuracy() <= location.getAccuracy()) && (l.getTime() >= location.getTime())))
                                location = l;
                        }
                        if (location != null) {
                            final MAllergyApp application = (MAllergyApp) getApplication();
                            if (application != null)
                                application.updatePosition(location.getLatitude(), location.getLongitude(), new UpdatePositionListener() {
                                    @Override
                                    public void onComplete(int res)
                                    {
                                        // Completion of the position update ends the check: the
                                        // flag is cleared, the status is broadcast, and the
                                        // pending caller gets the result once.
                                        changeUpdateDataStatus(false);
                                        LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_DATA_STATUS_CHANGED));
                                        if (BaseActivity.this.updatePositionListener != null)
                                        {
                                            BaseActivity.this.updatePositionListener.onComplete(res);
                                            // Cleared so a later check does not send IGNORED to a
                                            // caller that already has its answer.
                                            BaseActivity.this.updatePositionListener = null;
                                        }
                                    }
                                });
                        }
                        // stops future updates:
                        if (fusedLocationClient != null)
                            fusedLocationClient.removeLocationUpdates(this);
                    }
                };
                // Settings are known to be satisfied here; the callback above stops further
                // updates after handling one result.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                // A resolvable failure from the picker shows the system settings dialog, whose
                // answer arrives in onActivityResult with REQUEST_CHECK_SETTINGS; from elsewhere
                // it shows a toast and ends the check with UNCHANGED_FOR_ERROR.
                if (e instanceof ResolvableApiException) {
                    try {
                        if (fromList)
                            ((ResolvableApiException) e).startResolutionForResult(BaseActivity.this, REQUEST_CHECK_SETTINGS);
                        else
                        {
                            Toast.makeText(BaseActivity.this, R.string.location_error, Toast.LENGTH_SHORT).show();
                            if (BaseActivity.this.updatePositionListener != null) {
                                BaseActivity.this.updatePositionListener.onComplete(UpdatePositionListener.UNCHANGED_FOR_ERROR);
                                BaseActivity.this.updatePositionListener = null;
                            }
                            changeUpdateDataStatus(false);
                        }
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
                else
                {
                    // Settings that cannot be resolved end the check with UNCHANGED_FOR_ERROR.
                    changeUpdateDataStatus(false);
                    // Sent explicitly after changeUpdateDataStatus, which already broadcasts when
                    // the flag actually changes.
                    LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_DATA_STATUS_CHANGED));
                    if (BaseActivity.this.updatePositionListener != null)
                    {
                        BaseActivity.this.updatePositionListener.onComplete(UpdatePositionListener.UNCHANGED_FOR_ERROR);
                        BaseActivity.this.updatePositionListener = null;
                    }
                }
            }
        });

        return checkLocationRef;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Same request code passed to startResolutionForResult, so this branch handles the answer
        // to the settings dialog.
        if (requestCode == REQUEST_CHECK_SETTINGS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // The field is nulled before retrying so checkActualLocationFused does not
                    // send IGNORED to the same caller it is about to reinstall.
                    UpdatePositionListener updatePositionListener = BaseActivity.this.updatePositionListener;
                    BaseActivity.this.updatePositionListener = null;
                    checkActualLocationFused(updatePositionListener, true);
                }
                else
                {
                    // Settings were accepted but neither location permission is granted, so the
                    // check ends with UNAVAILABLE_REFUSED.
                    changeUpdateDataStatus(false);
                    if (BaseActivity.this.updatePositionListener != null) {
                        BaseActivity.this.updatePositionListener.onComplete(UpdatePositionListener.UNAVAILABLE_REFUSED);
                        BaseActivity.this.updatePositionListener = null;
                    }
                }
            }
            else
            {
                // Any result code other than RESULT_OK, including backing out of the dialog, ends
                // the check here.
                changeUpdateDataStatus(false);
                if (BaseActivity.this.updatePositionListener != null) {
                    BaseActivity.this.updatePositionListener.onComplete(UpdatePositionListener.UNAVAILABLE_REFUSED);
                    BaseActivity.this.updatePositionListener = null;
                }
            }
        }
    }

    protected void dataUpdated()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_DATA_UPDATED));
    }

    protected void changeUpdateDataStatus(boolean updatingData)
    {
        // The field changes and a broadcast goes out only on a real transition; repeated calls
        // with the same value send nothing.
        if (updatingData != this.updatingData)
        {
            this.updatingData = updatingData;
            LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent(BROADCAST_UPDATE_DATA_STATUS_CHANGED));
        }
    }
}
