/*
 * Screen for creating or editing the user profile, backed by a single User object that every
 * control writes into directly. Each input updates user, and refreshViews then redraws every label
 * from it, so the object, not the widgets, holds the state. Choice fields are stored as indices or
 * strings that map back to positions in string-array resources. On save, editMode decides between
 * an update call and a registration call. Both user and editMode go into the saved instance state,
 * so a recreated activity resumes the same edit.
 */
package com.zallalin.meteoallergie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zallalin.meteoallergie.data.User;
import com.zallalin.meteoallergie.utils.DateUtils;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

public class UserActivity extends BaseActivity {

    /**
     * True when an existing user was loaded; this selects update over registration and decides
     * whether the screen closes after saving.
     */
    private boolean editMode;

    private View cancel;
    private View save;
    private View loading;

    private EditText nameEdit;

    private EditText surnameEdit;

    private View birthdayContainer;
    private TextView birthdayText;

    private View genderContainer;
    private TextView genderText;

    private View jobContainer;
    private TextView jobText;

    private SwitchCompat allergySwitch;

    private View asthmaContainer;
    private TextView asthmaText;

    private View rhinitisContainer;
    private TextView rhinitisText;

    private View pollenContainer;
    private TextView pollenText;

    /**
     * Every listener mutates this object, and refreshViews renders only from it.
     */
    private User user;

    private String[] genderValues;
    private String[] jobValues;
    private String[] asthmaValues;
    private String[] rhinitisValues;
    private String[] pollenValues;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving user keeps unsaved edits, and saving editMode keeps the mode on recreation
        // instead of deriving it again from the stored user.
        outState.putSerializable("user", user);
        outState.putBoolean("editMode", editMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable("user");
            editMode = savedInstanceState.getBoolean("editMode");
        } else {
            user = ((MAllergyApp) getApplication()).getCurrentUser();
            // A stored current user means editing, and none means creating a new account.
            editMode = user != null;
        }

        setContentView(R.layout.activity_user);

        genderValues = getResources().getStringArray(R.array.gender_array);
        jobValues = getResources().getStringArray(R.array.job_array);
        asthmaValues = getResources().getStringArray(R.array.asthma_array);
        rhinitisValues = getResources().getStringArray(R.array.rhinitis_array);
        pollenValues = getResources().getStringArray(R.array.allergy_extended_description_array);

        // A new user starts with allergy on and one zeroed pollen flag per description entry, so
        // the pollen loops can index pollenValues by the same position.
        if (user == null) {
            user = new User();
            int[] pollini = new int[pollenValues.length];
            Arrays.fill(pollini, 0);
            user.setAllergia(true);
            user.setPollini(pollini);
        }

        cancel = findViewById(R.id.cancel);
        save = findViewById(R.id.save);
        loading = findViewById(R.id.loading);
        nameEdit = (EditText) findViewById(R.id.name);
        surnameEdit = (EditText) findViewById(R.id.surname);
        birthdayContainer = findViewById(R.id.birthday_container);
        birthdayText = (TextView) findViewById(R.id.birthday_value);
        genderContainer = findViewById(R.id.gender_container);
        genderText = (TextView) findViewById(R.id.gender_value);
        jobContainer = findViewById(R.id.job_container);
        jobText = (TextView) findViewById(R.id.job_value);
        allergySwitch = (SwitchCompat) findViewById(R.id.allergy);
        asthmaContainer = findViewById(R.id.asthma_container);
        asthmaText = (TextView) findViewById(R.id.asthma);
        rhinitisContainer = findViewById(R.id.rhinitis_container);
        rhinitisText = (TextView) findViewById(R.id.rhinitis);
        pollenContainer = findViewById(R.id.pollen_container);
        pollenText = (TextView) findViewById(R.id.pollen_value);

        allergySwitch.setChecked(user.isAllergia());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUserSave();
            }
        });

        loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Each keystroke copies the whole field into the user, so no separate read is needed when
        // saving.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // refreshViews also calls setText on this field, which fires this watcher again,
                // but it only writes back the same value and does not call refreshViews, so there
                // is no loop.
                user.setNome(editable.toString());
            }
        });

        surnameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                user.setCognome(editable.toString());
            }
        });

        allergySwitch.setChecked(user.isAllergia());
        // Turning allergy off disables the asthma, rhinitis and pollen rows through refreshViews
        // but keeps their values on the user.
        allergySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.setAllergia(isChecked);
                refreshViews();
            }
        });

        birthdayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a stored birthday, the picker opens on a copy of today's date.
                final Calendar startingDate;
                if(user.getDataNascita() == null) {
                    startingDate = (Calendar) DateUtils.today().clone();
                } else {
                    startingDate = user.getDataNascita();
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(UserActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The first pick attaches startingDate as the birthday, and the fields are
                        // then set on the Calendar the user holds.
                        if(user.getDataNascita() == null) {
                            user.setDataNascita(startingDate);
                        }
                        user.getDataNascita().set(Calendar.YEAR, year);
                        user.getDataNascita().set(Calendar.MONTH, month);
                        user.getDataNascita().set(Calendar.DATE, day);
                        refreshViews();
                    }
                }, startingDate.get(Calendar.YEAR), startingDate.get(Calendar.MONTH), startingDate.get(Calendar.DATE));
                // Blocks birthdays in the future.
                datePickerDialog.getDatePicker().setMaxDate(DateUtils.today().getTimeInMillis());
                datePickerDialog.show();
            }
        });

        genderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDialog(genderValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Position 0 of the gender array means unset (null), 1 means "M" and 2
                        // means "F"; refreshViews applies the reverse mapping.
                        user.setSesso(which == 1 ? "M" : which == 2 ? "F" : null);
                        refreshViews();
                    }
                });
            }
        });

        jobContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDialog(jobValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Position 0 clears the job; any other position stores the label text
                        // itself, which refreshViews later finds again by string match.
                        user.setLavoro(which == 0 ? null : jobValues[which]);
                        refreshViews();
                    }
                });
            }
        });

        asthmaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDialog(asthmaValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Stored as the raw list position, which refreshViews uses directly as an
                        // index into asthmaValues.
                        user.setAsma(which);
                        refreshViews();
                    }
                });
            }
        });

        rhinitisContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDialog(rhinitisValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        user.setRinite(which);
                        refreshViews();
                    }
                });
            }
        });

        pollenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog works on a copy of the 0/1 flags as booleans, so Cancel leaves the
                // user's pollen flags unchanged.
                final boolean[] tempSelected = new boolean[user.getPollini().length];
                for(int i = 0; i < user.getPollini().length; i++) {
                    tempSelected[i] = user.getPollini()[i] == 1;
                }
                new AlertDialog.Builder(UserActivity.this)
                        .setMultiChoiceItems(pollenValues, tempSelected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                tempSelected[which] = isChecked;
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.user_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Only Save writes the edited choices back, as 1 for checked and 0
                                // for unchecked.
                                for(int j = 0; j < user.getPollini().length; j++) {
                                    user.getPollini()[j] = tempSelected[j] ? 1 : 0;
                                }
                                refreshViews();
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        });

        refreshViews();

    }

    /**
     * Shows the overlay, then sends the user through updateUser in edit mode or registerUser
     * otherwise, and both calls share this listener.
     */
    private void attemptUserSave() {
        loading.setVisibility(View.VISIBLE);
        ServerResponseListener listener = new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if(!editMode) {
                    // On registration, the new id is read from the response's "data" field;
                    // optString gives an empty string if the field is absent.
                    user.setUserId(result.optString("data"));
                }
                ((MAllergyApp) getApplication()).storeUser(user);
                if(isFinishing()) return;
                loading.setVisibility(View.GONE);
                Toast.makeText(UserActivity.this, editMode ? R.string.user_edit_success : R.string.user_create_success, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                // A new account closes the screen after 500 ms, while an edit leaves it open after
                // the success toast.
                if(!editMode) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
            }

            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);
                if(isFinishing()) return;
                loading.setVisibility(View.GONE);
                Toast.makeText(UserActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        if(editMode) {
            ((MAllergyApp) getApplication()).updateUser(user, listener);
        } else {
            ((MAllergyApp) getApplication()).registerUser(user, listener);
        }
    }

    /**
     * Redraws every field from user, and is called after each change and once at the end of
     * onCreate.
     */
    private void refreshViews() {
        nameEdit.setText(user.getNome());
        surnameEdit.setText(user.getCognome());

        asthmaContainer.setEnabled(user.isAllergia());
        rhinitisContainer.setEnabled(user.isAllergia());
        pollenContainer.setEnabled(user.isAllergia());

        // Maps "M" to position 1, "F" to position 2 and anything else, including null, to position
        // 0 of genderValues.
        int genderIndex = TextUtils.equals(user.getSesso(), "M") ? 1 : TextUtils.equals(user.getSesso(), "F") ? 2 : 0;
        genderText.setText(genderValues[genderIndex]);

        // A job text that is empty or not found in jobValues falls back to position 0.
        int jobIndex = 0;
        if(!TextUtils.isEmpty(user.getLavoro())) {
            for(int i = 0; i < jobValues.length; i++) {
                if(TextUtils.equals(user.getLavoro(), jobValues[i])) {
                    jobIndex = i;
                    break;
                }
            }
        }

        jobText.setText(jobValues[jobIndex]);
        // getAsma and getRinite are used as indices, so they must stay within their arrays; the
        // dialogs only store list positions, which do.
        asthmaText.setText(asthmaValues[user.getAsma()]);
        rhinitisText.setText(rhinitisValues[user.getRinite()]);
        birthdayText.setText(user.getDataNascita() != null ? DateFormat.getDateInstance(DateFormat.LONG).format(user.getDataNascita().getTime()) : getString(R.string.user_not_selected));

        // Joins the names of flagged pollens with newlines; for example, flags {1,0,1} give the
        // first and third descriptions on two lines.
        String pollens = "";
        for(int i = 0; i < user.getPollini().length; i++) {
            if(user.getPollini()[i] == 1) {
                if(!TextUtils.isEmpty(pollens)) {
                    pollens += "\n";
                }
                pollens += pollenValues[i];
            }
        }

        // With no pollen flagged, the "none selected" string is shown instead of a blank label.
        if(TextUtils.isEmpty(pollens)) pollens = getString(R.string.user_none_selected);

        pollenText.setText(pollens);
    }

    /**
     * Shows a single-choice list of items; the listener gets the tapped position as which, and the
     * dialog is dismissed once an item is tapped.
     */
    private void showSelectDialog(String[] items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(UserActivity.this)
                .setAdapter(new ArrayAdapter<String>(UserActivity.this, R.layout.support_simple_spinner_dropdown_item, items), listener).show();
    }
}
