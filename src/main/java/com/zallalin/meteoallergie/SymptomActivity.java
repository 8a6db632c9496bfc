/*
 * Lets the user report asthma and rhinitis symptom levels and the date they started, then submits
 * them through the application object. Each seek bar ranges over the indices of a string-array
 * resource, so its progress is both the label index shown beside it and the value sent. The start
 * date lives in one mutable Calendar that the date picker edits in place and updateSinceText
 * renders. A loading overlay is shown while the request is pending and hidden by either server
 * callback. After a successful send, the activity closes with a transition.
 */
package com.zallalin.meteoallergie;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zallalin.meteoallergie.utils.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SymptomActivity extends BaseActivity {

    private View sendButton;
    private View sinceButton;
    private TextView sinceText;
    Calendar sinceDate;
    private AppCompatSeekBar asmaSeek;
    private TextView asmaMin;
    private TextView asmaCurrent;
    private TextView asmaMax;
    private AppCompatSeekBar riniteSeek;
    private TextView riniteMin;
    private TextView riniteCurrent;
    private TextView riniteMax;
    private String[] asmaValues;
    private String[] riniteValues;
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom);
        // Cloned so that setting fields on sinceDate in the picker callback leaves the Calendar
        // returned by today() unchanged.
        sinceDate = (Calendar) DateUtils.today().clone();

        asmaValues = getResources().getStringArray(R.array.asthma_array);
        riniteValues = getResources().getStringArray(R.array.rhinitis_array);

        loading = findViewById(R.id.loading);
        sinceButton = findViewById(R.id.symptom_since);
        sinceText = (TextView) findViewById(R.id.symptom_since_text);
        asmaSeek = (AppCompatSeekBar) findViewById(R.id.symptom_asma);
        asmaMin = (TextView) findViewById(R.id.symptom_asma_min);
        asmaCurrent = (TextView) findViewById(R.id.symptom_asma_current);
        asmaMax = (TextView) findViewById(R.id.symptom_asma_max);

        riniteSeek = (AppCompatSeekBar) findViewById(R.id.symptom_rhinits);
        riniteMin = (TextView) findViewById(R.id.symptom_rhinits_min);
        riniteCurrent = (TextView) findViewById(R.id.symptom_rhinits_current);
        riniteMax = (TextView) findViewById(R.id.symptom_rhinits_max);

        sendButton = findViewById(R.id.symptom_send);
        updateSinceText();

        // An empty listener still makes the overlay clickable, so while it is visible it takes
        // taps that would otherwise reach the controls beneath it.
        loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker and Calendar both count months from 0, so the picker's values are
                // copied straight into sinceDate and its fields seed the picker with no offset.
                DatePickerDialog datePickerDialog = new DatePickerDialog(SymptomActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        sinceDate.set(Calendar.YEAR, year);
                        sinceDate.set(Calendar.MONTH, month);
                        sinceDate.set(Calendar.DATE, day);
                        updateSinceText();
                    }
                }, sinceDate.get(Calendar.YEAR), sinceDate.get(Calendar.MONTH), sinceDate.get(Calendar.DATE));
                // Caps the selectable date at today, so a start date in the future cannot be
                // picked.
                datePickerDialog.getDatePicker().setMaxDate(DateUtils.today().getTimeInMillis());
                datePickerDialog.show();
            }
        });

        asmaMin.setText(asmaValues[0]);
        asmaMax.setText(asmaValues[asmaValues.length - 1]);
        // With max set to length - 1, each progress value is a valid array index; for example, a
        // four-label array gives progress 0 to 3.
        asmaSeek.setMax(asmaValues.length - 1);
        asmaCurrent.setText(asmaValues[asmaSeek.getProgress()]);
        asmaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                asmaCurrent.setText(asmaValues[progress]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        riniteMin.setText(riniteValues[0]);
        riniteMax.setText(riniteValues[riniteValues.length - 1]);
        riniteSeek.setMax(riniteValues.length - 1);
        riniteCurrent.setText(riniteValues[riniteSeek.getProgress()]);
        riniteSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                riniteCurrent.setText(riniteValues[progress]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 0 on both bars means the first label on each, which counts as nothing
                // to report, so the request is not made.
                if(asmaSeek.getProgress() == 0 && riniteSeek.getProgress() == 0) {
                    Toast.makeText(SymptomActivity.this, R.string.symptom_send_error_missing_data, Toast.LENGTH_LONG).show();
                } else {
                    loading.setVisibility(View.VISIBLE);
                    ((MAllergyApp) getApplication()).sendSymptom(sinceDate, asmaSeek.getProgress(), riniteSeek.getProgress(), new ServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            super.onSuccess(data);
                            // The response can arrive after the user has left the screen, and then
                            // the views and toast are skipped.
                            if(isFinishing()) return;
                            loading.setVisibility(View.GONE);
                            Toast.makeText(SymptomActivity.this, R.string.symptom_send_success, Toast.LENGTH_LONG).show();
                            // Closes only after success; on error the activity stays open so the
                            // user can retry.
                            supportFinishAfterTransition();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            super.onError(errorMessage);
                            if(isFinishing()) return;
                            loading.setVisibility(View.GONE);
                            Toast.makeText(SymptomActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Shows the "today" string when sinceDate falls on the current day, and otherwise the locale's
     * long date format.
     */
    private void updateSinceText() {
        if(android.text.format.DateUtils.isToday(sinceDate.getTimeInMillis())) {
            sinceText.setText(R.string.today);
        } else {
            sinceText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(sinceDate.getTime()));
        }
    }

    /**
     * Back uses the same transition-aware finish as a successful send.
     */
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }
}
