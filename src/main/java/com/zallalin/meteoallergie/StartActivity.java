/*
 * Runs the first launch. If the app has already run, it hands over to MainActivity at once.
 * Otherwise it shows the privacy page until the user accepts, then opens the province picker.
 * Accepting is stored through the app, so a user who accepted earlier goes straight to the picker.
 * notifyLocalityChanged moves on only once isFirstExecution turns false.
 */
package com.zallalin.meteoallergie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * The first screen: the privacy policy to accept or refuse, then the locality of the first
 * forecast. MainActivity opens, and this screen closes, once a forecast is stored.
 */
public class StartActivity extends BaseActivity
{
    private MAllergyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MAllergyApp)getApplication();
        if (!app.isFirstExecution())
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here keeps the layout and listeners from being set up on an activity that
            // is already finishing.
            return;
        }
        setContentView(R.layout.activity_start);

        findViewById(R.id.start_refuse).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refusing records nothing; it only closes this screen.
                finish();
            }
        });
        findViewById(R.id.start_accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.acceptPrivacy();
                chooseLocality();
            }
        });
        // start_choose stays visible after the picker closes, so the user can reopen it if no
        // locality was chosen.
        findViewById(R.id.start_choose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectLocality();
            }
        });

        if (app.isPrivacyAccepted())
            chooseLocality();
        else
            ((WebView)findViewById(R.id.start_privacy)).loadUrl(getString(R.string.url_privacy));
    }

    // Hides the privacy page and its buttons, and opens the province picker.
    private void chooseLocality()
    {
        findViewById(R.id.start_privacy).setVisibility(View.GONE);
        findViewById(R.id.start_refuse).setVisibility(View.GONE);
        findViewById(R.id.start_accept).setVisibility(View.GONE);
        findViewById(R.id.start_choose).setVisibility(View.VISIBLE);
        selectLocality();
    }

    @Override
    public void notifyLocalityChanged()
    {
        // While isFirstExecution is still true this screen stays open, with start_choose ready for
        // another try.
        if (!app.isFirstExecution())
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
