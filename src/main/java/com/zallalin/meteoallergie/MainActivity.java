/*
 * Hosts the main screen: a toolbar, a drawer, a row of tab views and a ViewPager whose pages are
 * BaseFragment instances held by MainPagerAdapter. The pager, the tabs and the drawer's checked
 * item are kept in step. Tapping a tab or a drawer page entry moves the pager, and each page
 * change updates the tabs, the drawer and an analytics screen event. On resume it shows any unread
 * server message, then either checks the device position or asks the application object for fresh
 * data. The sneeze button opens the symptom screen, sending unregistered users through
 * registration first.
 */
package com.zallalin.meteoallergie;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zallalin.meteoallergie.analytics.Screen;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * The two codes tell apart the two UserActivity launches. Only the second one opens the
     * symptom screen after an OK result.
     */
    private static final int REQUEST_USER_CREATION = 2000;
    private static final int REQUEST_USER_CREATION_FOR_SYMPTOM = 2001;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Tab views indexed by pager position, found through each fragment's getTabId; entries may be
     * null.
     */
    private View[] pagerTabs;

    private View sneezeButton;
    private View sneezeSpacer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.navigation_view);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        sneezeButton = findViewById(R.id.button_sneeze);
        sneezeSpacer = findViewById(R.id.sneeze_spacer);

        setSupportActionBar(toolbar);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        sneezeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An unregistered user is sent to registration with
                // REQUEST_USER_CREATION_FOR_SYMPTOM, and onActivityResult opens the symptom screen
                // once that returns OK.
                MAllergyApp app = (MAllergyApp)getApplication();
                if (!app.isUserRegistered())
                    startActivityForResult(new Intent(MainActivity.this, UserActivity.class), REQUEST_USER_CREATION_FOR_SYMPTOM);
                else
                {
                    Intent intent = new Intent(MainActivity.this, SymptomActivity.class);

                    // Shared-element transition that animates sneezeButton into the new screen
                    // under the transition_sneeze name.
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, sneezeButton, getString(R.string.transition_sneeze));
                    ActivityCompat.startActivity(MainActivity.this, intent, compat.toBundle());
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        // Icon, title and subtitle of the drawer header all end in the same action, the info
        // dialog.
        navigationView.getHeaderView(0).findViewById(R.id.nav_icon).setOnClickListener(new OnNavHeaderClickAdapter(this, OnNavHeaderClickAdapter.CLICK_ICON));
        navigationView.getHeaderView(0).findViewById(R.id.nav_title).setOnClickListener(new OnNavHeaderClickAdapter(this, OnNavHeaderClickAdapter.CLICK_TITLE));
        navigationView.getHeaderView(0).findViewById(R.id.nav_subtitle).setOnClickListener(new OnNavHeaderClickAdapter(this, OnNavHeaderClickAdapter.CLICK_SUBTITLE));

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // One tab per page; tab i moves the pager to position i. With four fragments the offscreen
        // limit below is 4 - 1 = 3, so every page stays alive beside the current one.
        pagerTabs = new View[pagerAdapter.getCount()];
        for (int i=0; i<pagerTabs.length; i++)
        {
            pagerTabs[i] = findViewById(pagerAdapter.getItem(i).getTabId());
            pagerTabs[i].setOnClickListener(new OnTabClickAdapter(viewPager, i));
        }

        // tutte le viste sono tenute in memoria
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // nothing to do here..
            }

            @Override
            public void onPageSelected(int position)
            {
                // Position 0 is HOME. The three view options below act only on the home page, so
                // they are enabled just there.
                navigationView.setCheckedItem(pagerAdapter.getItem(position).getActionId());

                for (int i=0; i<pagerTabs.length; i++)
                    if (pagerTabs[i] != null)
                        pagerTabs[i].setSelected(i == position);

                navigationView.getMenu().findItem(R.id.action_show_allallergies).setEnabled(position == 0);
                navigationView.getMenu().findItem(R.id.action_show_moredays).setEnabled(position == 0);
                navigationView.getMenu().findItem(R.id.action_show_justtoday).setEnabled(position == 0);

                // Every page change is reported to analytics.
                sendScreen(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // nothing to do here..
            }
        });

        // Applies the same checked item, tab selection and screen event for the starting page,
        // since the listener above only handles later page changes.
        navigationView.setCheckedItem(pagerAdapter.getItem(viewPager.getCurrentItem()).getActionId());
        for (int i=0; i<pagerTabs.length; i++)
            if (pagerTabs[i] != null)
                pagerTabs[i].setSelected(i == viewPager.getCurrentItem());
        sendScreen(viewPager.getCurrentItem());

        updateMenuUserInfo();

        // refreshes the forecast in the background while the app is in use
        startService(new Intent(this, UpdateService.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // In automatic mode (ACTUAL_LOCALITY) with either location permission, a position check
        // runs first. CHANGED refreshes the pages; any other status falls back to attemptUpdate,
        // as do manual mode and a missing permission.
        showServerMessage();

        // aggiorna la posizione solo in modalita' automatica
        if (((MAllergyApp)getApplication()).getLocalityMode() == MAllergyApp.ACTUAL_LOCALITY)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                checkActualLocationFused(new UpdatePositionListener()
                {
                    @Override
                    public void onComplete(int status)
                    {
                        // On CHANGED every page is told to reload and no attemptUpdate runs here.
                        // Every other status asks for a data refresh instead.
                        if (status == CHANGED)
                            notifyLocalityChanged();
                        else
                            attemptUpdate();
                    }
                }, false);
            }
            else
                attemptUpdate();
        else
            attemptUpdate();
    }

    /**
     * Fetches new data only when the application object says shouldUpdate. The update indicator is
     * switched on before the request and off on both success and error, so it never stays on after
     * a reply; dataUpdated runs only on success.
     */
    private void attemptUpdate()
    {
        MAllergyApp app = (MAllergyApp)getApplication();
        if (app != null && app.shouldUpdate())
        {
            changeUpdateDataStatus(true);

            app.updateData(new ServerResponseListener()
            {
                @Override
                public void onSuccess(JSONObject data)
                {
                    changeUpdateDataStatus(false);
                    dataUpdated();
                }

                @Override
                public void onError(String message)
                {
                    changeUpdateDataStatus(false);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware menu key toggles the drawer and is consumed by returning true; every other
        // key goes to the default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            {
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
            default:
            {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // se il menu e' aperto, chiudilo
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
        {
            // se non sono sulla prima scheda, torna alla prima scheda senza uscire
            if (viewPager.getCurrentItem() != 0)
                viewPager.setCurrentItem(0);
            else
                super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // The five page entries share one branch: their menu id is matched against the fragments'
        // action ids to find the pager position, falling back to 0 when none matches.
        switch (menuItem.getItemId())
        {
            case R.id.action_home: // fall through..
            case R.id.action_graph: // fall through..
            case R.id.action_leaf:  // fall through..
            case R.id.action_news: // fall through..
            case R.id.action_sponsor:
            {
                viewPager.setCurrentItem(pagerAdapter.getItemPositionByActionId(menuItem.getItemId()));
                break;
            }
            case R.id.action_change_locality:
            {
                selectLocality();
                break;
            }
            case R.id.action_show_allallergies:
            {
                // The cast holds because the HOME slot is filled with a HomeFragment. The
                // current-page check makes the action do nothing on other pages even if the entry
                // were reached.
                if (viewPager.getCurrentItem() == MainPagerAdapter.HOME)
                    ((HomeFragment)pagerAdapter.getItem(MainPagerAdapter.HOME)).expand();
                break;
            }
            case R.id.action_show_moredays:
            {
                if (viewPager.getCurrentItem() == MainPagerAdapter.HOME)
                    ((HomeFragment)pagerAdapter.getItem(MainPagerAdapter.HOME)).showMoreDays();
                break;
            }
            case R.id.action_show_justtoday:
            {
                if (viewPager.getCurrentItem() == MainPagerAdapter.HOME)
                    ((HomeFragment)pagerAdapter.getItem(MainPagerAdapter.HOME)).showJustToday();
                break;
            }
            case R.id.action_pharmacies:
            {
                showPharmacies();
                break;
            }
            case R.id.action_info:
            {
                showInfo();
                break;
            }
            case R.id.action_aaiito:
            {
                openAaiitoSite();
                break;
            }
            case R.id.action_privacy:
            {
                showPrivacy();
                break;
            }
            case R.id.action_register:
            {
                startActivityForResult(new Intent(this, UserActivity.class), REQUEST_USER_CREATION);
                break;
            }
            case R.id.action_edit_data:
            {
                startActivity(new Intent(this, UserActivity.class));
                break;
            }
        }
        // The drawer closes after every selection, including ids no case handles. Returning true
        // marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void notifyLocalityChanged()
    {
        // Tells each page that exists to reload its data, skipping empty slots.
        for (int i=0; i<pagerAdapter.getCount(); i++)
        {
            BaseFragment fragment = pagerAdapter.getItem(i);
            if (fragment != null)
                fragment.onDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful registration the drawer swaps the register entry for the edit-data
        // entry.
        if (requestCode == REQUEST_USER_CREATION && resultCode == RESULT_OK)
            updateMenuUserInfo();
        if (requestCode == REQUEST_USER_CREATION_FOR_SYMPTOM && resultCode == RESULT_OK)
        {
            updateMenuUserInfo();

            // Waits 500 ms on a handler of the current thread before opening the symptom screen
            // with the same transition the button uses.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(MainActivity.this, SymptomActivity.class);

                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, sneezeButton, getString(R.string.transition_sneeze));
                    ActivityCompat.startActivity(MainActivity.this, intent, compat.toBundle());
                }
            }, 500);
        }
    }

    /**
     * Maps a pager position to its analytics Screen. A position that matches no case sends a null
     * screen to the analytics helper.
     */
    private void sendScreen(int position)
    {
        Screen screen = null;
        switch (position)
        {
            case MainPagerAdapter.HOME:
            {
                screen = Screen.HOME;
                break;
            }
            case MainPagerAdapter.GRAPH:
            {
                screen = Screen.GRAPH;
                break;
            }
            case MainPagerAdapter.LEAF:
            {
                screen = Screen.LEAF;
                break;
            }
            case MainPagerAdapter.NEWS:
            {
                screen = Screen.NEWS;
                break;
            }
            case MainPagerAdapter.SPONSOR:
            {
                screen = Screen.SPONSOR;
                break;
            }
        }
        ((MAllergyApp)getApplication()).getAnalyticsHelper().sendScreen(this, screen);
    }

    @SuppressWarnings("deprecation")
    private void showPrivacy()
    {
        // The WebView loads the privacy URL without being shown. When the page has finished
        // loading, a dialog is built with that WebView as its content and a close button that only
        // dismisses it.
        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                adb.setView(view);
                adb.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do here..
                    }
                });
                adb.show();
            }
        });
        wv.loadUrl(getResources().getString(R.string.url_privacy));
    }

    /**
     * Called from onCreate and after each OK return from registration.
     */
    private void updateMenuUserInfo()
    {
        // The register entry shows until a user is registered, the edit-data entry after.
        boolean registered = ((MAllergyApp)getApplication()).isUserRegistered();
        navigationView.getMenu().findItem(R.id.action_register).setVisible(!registered);
        navigationView.getMenu().findItem(R.id.action_edit_data).setVisible(registered);
    }

    private void showInfo()
    {
        new InfoDialog(this).show();
    }

    private void openAaiitoSite()
    {
        openExternalLinkByServerRedirect(100, 1);
    }

    private void showPharmacies()
    {
        // Tries the Maps app first with a geo query for pharmacies; if no activity can handle that
        // intent, falls back to the web maps URL.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=farmacia"));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        if (intent.resolveActivity(getPackageManager()) == null)
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=farmacia"));
        startActivity(intent);
    }

    private void showServerMessage()
    {
        showServerMessage(false);
    }

    /**
     * force skips the unread check. A null or empty message shows no dialog at all.
     */
    private void showServerMessage(boolean force)
    {
        MAllergyApp app = (MAllergyApp)getApplication();
        if (force || app.hasUnreadServerMessage())
        {
            String message = app.getServerMessage();
            if (TextUtils.isEmpty(message))
                return;

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(message);
            adb.setPositiveButton("Chiudi", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            adb.show();
        }
    }

    /**
     * Click listener for the drawer header views. Every one of the three event codes shows the
     * info dialog and closes the drawer; any other code does nothing.
     */
    private static class OnNavHeaderClickAdapter implements View.OnClickListener
    {
        public static final int CLICK_ICON = 0;
        public static final int CLICK_TITLE = 1;
        public static final int CLICK_SUBTITLE = 2;

        private MainActivity activity;
        private int event;

        public OnNavHeaderClickAdapter(MainActivity activity, int event)
        {
            this.activity = activity;
            this.event = event;
        }

        @Override
        public void onClick(View v)
        {
            switch (event)
            {
                case CLICK_ICON: // fall through..
                case CLICK_TITLE:  // fall through..
                case CLICK_SUBTITLE:
                {
                    activity.showInfo();
                    activity.drawerLayout.closeDrawer(GravityCompat.START);
                    break;
                }
            }
        }
    }

    /**
     * Moves the pager to the fixed position it was created with.
     */
    private static class OnTabClickAdapter implements View.OnClickListener
    {
        private ViewPager viewPager;
        private int itemPosition;

        public OnTabClickAdapter(ViewPager viewPager, int itemPosition)
        {
            this.viewPager = viewPager;
            this.itemPosition = itemPosition;
        }

        @Override
        public void onClick(View v)
        {
            viewPager.setCurrentItem(itemPosition);
        }
    }

    /**
     * Holds one fragment per page, created eagerly in the constructor. The array order sets both
     * the page order and the position constants used across the activity.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter
    {
        public static final int HOME           = 0;
        public static final int GRAPH          = 1;
        public static final int LEAF           = 2;
        public static final int NEWS           = 3;
        public static final int SPONSOR        = 4;

        /**
         * The array length is the page count that getCount, the tab array and the offscreen limit
         * all use.
         */
        private BaseFragment[] fragments = new BaseFragment[4];

        public MainPagerAdapter(FragmentManager fm)
        {
            super(fm);

            fragments[HOME] = HomeFragment.newInstance();
            fragments[GRAPH] = GraphFragment.newInstance();
            fragments[LEAF] = LeafFragment.newInstance();
            fragments[NEWS] = NewsFragment.newInstance();
        }

        @Override
        public BaseFragment getItem(int position)
        {
            return fragments[position];
        }

        /**
         * Writing the returned fragment back into the array makes later getItem calls, such as
         * those in notifyLocalityChanged and the home-page drawer actions, reach the instance that
         * is actually attached.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After recreation the fragment manager hands back the restored fragment; keep it.
            fragments[position] = (BaseFragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount()
        {
            return fragments.length;
        }

        /**
         * Linear search that returns the first page whose action id matches, or 0, the home page,
         * when none does.
         */
        public int getItemPositionByActionId(long actionId)
        {
            for (int i = 0; i < fragments.length; i++)
                if (fragments[i].getActionId() == actionId)
                    return i;
            return 0;
        }
    }
}
