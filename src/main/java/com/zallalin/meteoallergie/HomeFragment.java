/*
 * Builds the home screen: locality, date, forecast note, sponsor banner, and a two-page table of
 * allergy rows, with today's levels on one page and several days on the other. refreshData reads
 * everything from the application. It decides which rows are fixed, hands the daily data to the
 * pager adapter, and reapplies row visibility to the label column and to every inflated page.
 * Local broadcasts keep the loading indicator and the data current while the view exists. A swipe
 * hint animates until the first horizontal swipe, which is then remembered in the application's
 * hint status.
 */
package com.zallalin.meteoallergie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zallalin.meteoallergie.data.AllergyData;
import com.zallalin.meteoallergie.widget.LevelColorBox;
import com.zallalin.meteoallergie.widget.LevelProgressBar;

public class HomeFragment extends BaseFragment {
    /**
     * Page positions of the allergy pager; they also index the adapter's itemViews array.
     */
    public static final int JUST_TODAY = 0;
    public static final int MORE_DAYS = 1;

    private View loading;

    private TextView location, locationLabel, date, forecastInfo;
    private View deviceLocationIcon;
    private View fixedLocationIcon;
    private View leftGestureHint;
    private ImageView banner;

    private View justTodayButton, moreDaysButton;

    private View expandButton, collapseButton;

    private ViewGroup allergyTableLabelColumns;
    private ViewPager allergyPager;
    private AllergyPagerAdapter allergyPagerAdapter;

    /**
     * Stays false until refreshData has filled fixedRows. While false, every table row except the
     * header (child 0) is hidden, so pages bound before data arrives never read fixedRows.
     */
    private boolean initialized = false;
    /**
     * When true, all allergy rows are shown regardless of fixedRows. It is toggled by tapping any
     * label-column child or by the expand and collapse buttons.
     */
    private boolean editMode;
    /**
     * One flag per allergy row. Entry c-1 belongs to child c of each column, because child 0 is
     * the header.
     */
    private boolean[] fixedRows;


    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // A recreated view starts with rows hidden until refreshData recomputes fixedRows for it.
        initialized = false;

        location = (TextView)rootView.findViewById(R.id.location);
        locationLabel = (TextView)rootView.findViewById(R.id.location_label);
        deviceLocationIcon = rootView.findViewById(R.id.device_location_icon);
        fixedLocationIcon = rootView.findViewById(R.id.fixed_location_icon);
        date = (TextView)rootView.findViewById(R.id.date);
        loading = rootView.findViewById(R.id.loading);
        forecastInfo = (TextView)rootView.findViewById(R.id.forecast_info);
        leftGestureHint = rootView.findViewById(R.id.left_gesture_hint);
        banner = (ImageView)rootView.findViewById(R.id.banner);

        // moreDaysButton is not looked up here. It lives inside the just-today page and is
        // assigned when that page is bound.
        justTodayButton = rootView.findViewById(R.id.just_today_button);

        expandButton = rootView.findViewById(R.id.expand_button);
        collapseButton = rootView.findViewById(R.id.collapse_button);


        allergyTableLabelColumns = (ViewGroup)rootView.findViewById(R.id.allergytable_label_columns);
        allergyPager = (ViewPager)rootView.findViewById(R.id.allergy_pager);

        allergyPagerAdapter = new AllergyPagerAdapter(getContext());
        allergyPager.setAdapter(allergyPagerAdapter);
        allergyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The hint is dismissed once a drag moves more than a tenth of a page width, or
                // once any page after the first is selected.
                if (positionOffset > 0.1f) {
                    stopLeftGestureHint();
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    stopLeftGestureHint();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Both page-switch buttons are hidden while the pager moves. At rest, only the
                // button leading to the other page is shown, for example on MORE_DAYS only
                // justTodayButton.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        justTodayButton.setVisibility(View.GONE);
                        moreDaysButton.setVisibility(View.GONE);
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        int current = allergyPager.getCurrentItem();
                        justTodayButton.setVisibility(current == MORE_DAYS ? View.VISIBLE : View.GONE);
                        moreDaysButton.setVisibility(current == JUST_TODAY ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        });

        // The locality text and both location icons share this listener. It does nothing when the
        // fragment is detached from its activity.
        View.OnClickListener localityChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.selectLocality();
                }
            }
        };

        location.setOnClickListener(localityChangeListener);
        deviceLocationIcon.setOnClickListener(localityChangeListener);
        fixedLocationIcon.setOnClickListener(localityChangeListener);

        justTodayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustToday();
            }
        });

        for (int i = 0; i < allergyTableLabelColumns.getChildCount(); i++) {
            allergyTableLabelColumns.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode();
                }
            });
        }
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sponsor link is opened only when it is non-empty and uses an http or https
                // scheme.
                if (currentSponsor != null && !TextUtils.isEmpty(currentSponsor.linkUrl) && (URLUtil.isHttpUrl(currentSponsor.linkUrl) || URLUtil.isHttpsUrl(currentSponsor.linkUrl))) {
                    ((BaseActivity)getActivity()).openExternalLink(currentSponsor.linkUrl);
                }
            }
        });

        checkForStartLeftGestureHint();

        updateLoadingStatus();

        // Receivers are registered per view and removed in onDestroyView, so they never update
        // views that no longer exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadingReceiver, new IntentFilter(BaseActivity.BROADCAST_UPDATE_DATA_STATUS_CHANGED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataUpdateReceiver, new IntentFilter(BaseActivity.BROADCAST_DATA_UPDATED));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onDataSetChanged() {
        refreshData();
    }


    public boolean isShowingMoreDays() {
        return allergyPager.getCurrentItem() == MORE_DAYS;
    }

    public boolean isShowingAllAllergies() {
        return editMode;
    }

    public void showJustToday() {
        allergyPager.setCurrentItem(JUST_TODAY, true);
    }

    public void showMoreDays() {
        allergyPager.setCurrentItem(MORE_DAYS, true);
    }

    public void expand() {
        setEditMode(true);
    }

    public void collapse() {
        setEditMode(false);
    }

    /**
     * Both the activity and the view may be missing, because broadcasts and refreshData can call
     * this outside the view's lifetime.
     */
    private void updateLoadingStatus() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null && loading != null) {
            loading.setVisibility(activity.isUpdatingData() ? View.VISIBLE : View.GONE);
        }
    }

    private void toggleEditMode() {
        setEditMode(!editMode);
    }

    private void setEditMode(boolean edit) {
        if (editMode != edit) {
            editMode = edit;
            refreshAllergyTableDisplayMode();
        }
    }

    /**
     * Written by refreshData and read by the banner click listener, so a click always uses the
     * sponsor whose image was last requested.
     */
    MAllergyApp.Banner currentSponsor = null;

    private void refreshData() {
        // Without an activity, nothing is refreshed.
        if (getActivity() == null) {
            return;
        }

        // Shown while an update is still running.
        updateLoadingStatus();

        MAllergyApp app = getApplication();

        String locality = app.getLocality();
        String date = app.getFormattedDate();
        int localityMode = app.getLocalityMode();
        boolean autoLocality = localityMode == MAllergyApp.ACTUAL_LOCALITY;
        String forecastInfo = app.getForecastInfo();

        AllergyData data = app.getDailyAllergies();

        currentSponsor = app.getSponsor();
        // Without a sponsor image, the banner is cleared so a previous sponsor's image does not
        // remain.
        if (currentSponsor != null && !TextUtils.isEmpty(currentSponsor.imageUrl)) {
            Glide.with(this).load(currentSponsor.imageUrl).into(banner);
        }
        else {
            banner.setImageDrawable(null);
        }
        location.setText(locality);
        this.date.setText(date);
        locationLabel.setText(autoLocality ? R.string.device_location_label : R.string.fixed_location_label);
        deviceLocationIcon.setVisibility(autoLocality ? View.VISIBLE : View.GONE);
        fixedLocationIcon.setVisibility(autoLocality ? View.GONE : View.VISIBLE);
        if (forecastInfo != null && forecastInfo.length() > 0) {
            this.forecastInfo.setText(forecastInfo);
            this.forecastInfo.setVisibility(View.VISIBLE);
        }
        else {
            this.forecastInfo.setVisibility(View.GONE);
            this.forecastInfo.setText("");
        }


        // The array is reallocated only when the number of allergy rows (label children minus the
        // header) changes.
        if (fixedRows == null || fixedRows.length != allergyTableLabelColumns.getChildCount()-1) {
            fixedRows = new boolean[allergyTableLabelColumns.getChildCount() - 1];
        }
        // A row is fixed (always shown) when it has any non-zero value; if none has, all rows are shown
        boolean noneFixed = true;
        for (int c = 1; c < allergyTableLabelColumns.getChildCount(); c++) {
            // A row is fixed when any of its first three day values is positive, or the fourth or
            // fifth value when that row has them. For example, {0, 0, 0.4} is fixed and {0, 0, 0}
            // is not.
            fixedRows[c - 1] = data.values[c - 1][0] > 0 ||
                               data.values[c - 1][1] > 0 ||
                               data.values[c - 1][2] > 0 ||
                               (data.values[c - 1].length > 3 && data.values[c - 1][3] > 0) ||
                               (data.values[c - 1].length > 4 && data.values[c - 1][4] > 0);
            noneFixed = noneFixed && !fixedRows[c - 1];
        }
        // When every row is zero, all rows become fixed, so the collapsed table still shows every
        // allergy.
        if (noneFixed) {
            for (int c = 0; c < fixedRows.length; c++) {
                fixedRows[c] = true;
            }
        }
        // This is set before the adapter is updated, so pages rebound from the new data already
        // apply fixedRows.
        initialized = true;

        // notifyDataSetChanged, combined with getItemPosition returning POSITION_NONE, makes the
        // pager discard and re-instantiate its pages, which rebinds them with this data.
        allergyPagerAdapter.setAllergyData(data);
        refreshAllergyTableDisplayMode();
    }

    private void refreshAllergyTableDisplayMode() {
        expandButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        collapseButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        refreshAllergyTableColumnLayout(allergyTableLabelColumns);
        // An entry stays null until the pager has instantiated that page.
        for (ViewGroup allergyPageView : allergyPagerAdapter.getItemViews()) {
            if (allergyPageView != null) {
                refreshAllergyTableColumnLayout(allergyPageView);
            }
        }
    }

    private void refreshAllergyTableColumnLayout(ViewGroup column) {
        for (int c = 0; c < column.getChildCount(); c++) {
            // The header is always visible. Any other child c is hidden before initialization, and
            // otherwise hidden only outside edit mode when fixedRows[c-1] is false. For example,
            // with editMode false and fixedRows[2] false, child 3 is GONE.
            column.getChildAt(c).setVisibility(c != 0 && (!initialized || (!editMode && !fixedRows[c-1])) ? View.GONE : View.VISIBLE);
        }
    }

    private void checkForStartLeftGestureHint() {
        MAllergyApp app = getApplication();
        // A true hint status means the hint was already dismissed once. Otherwise the hint starts
        // in a posted runnable, so it runs after the current UI work on the view's queue.
        if (app.getHintStatus("allergytable.leftgesture")) {
            leftGestureHint.setVisibility(View.GONE);
        }
        else {
            leftGestureHint.setVisibility(View.GONE);
            leftGestureHint.post(new Runnable() {
                @Override
                public void run() {
                    leftGestureHint.setVisibility(View.VISIBLE);
                    leftGestureHint.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_gesture_hint));
                }
            });
        }
    }

    private void stopLeftGestureHint() {
        // Only the first dismissal of a visible hint stores the flag; later swipes do nothing.
        if (leftGestureHint.getVisibility() != View.GONE) {
            leftGestureHint.setVisibility(View.GONE);
            leftGestureHint.clearAnimation();
            MAllergyApp app = getApplication();
            app.setHintStatus("allergytable.leftgesture", true);
        }
    }

    @Override
    public int getActionId() {
        return R.id.action_home;
    }

    @Override
    public int getTabId() {
        return R.id.tab_home;
    }

    /**
     * Reacts to update-status broadcasts by toggling the loading indicator only.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLoadingStatus();
        }
    };
    /**
     * Reacts to finished data updates with a full refresh.
     */
    private BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    private static final String LOG_TAG = "HomeFragment";
    /**
     * Always serves two pages: a one-day table and a multi-day table. Each page's latest inflated
     * view is cached in itemViews so the fragment can reapply row visibility to it.
     */
    private class AllergyPagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;
        private ViewGroup[] itemViews;

        private AllergyData allergyData;

        public AllergyPagerAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
            this.itemViews = new ViewGroup[2];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(LOG_TAG, "instantiateItem(): position=" + position);

            ViewGroup itemView = null;
            switch (position) {
                case JUST_TODAY:
                    itemView = (ViewGroup)layoutInflater.inflate(R.layout.home_allergytable_oneday, container, false);
                    break;
                case MORE_DAYS:
                    itemView = (ViewGroup)layoutInflater.inflate(R.layout.home_allergytable_moredays, container, false);
                    break;
            }

            // A re-instantiated page replaces the cached view for its position.
            itemViews[position] = itemView;

            bindItemView(itemView, position);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        public ViewGroup[] getItemViews() {
            return itemViews;
        }

        public void setAllergyData(AllergyData allergyData) {
            this.allergyData = allergyData;
            notifyDataSetChanged();
        }

        private void bindItemView(ViewGroup itemView, int pageNumber) {
            switch (pageNumber) {
                case JUST_TODAY:
                    bindJustTodayItemView(itemView);
                    break;
                case MORE_DAYS:
                    bindMoreDaysItemView(itemView);
                    break;
            }
            // The current visibility rules are applied immediately, so a newly inflated page
            // matches the label column.
            refreshAllergyTableColumnLayout(itemView);
        }

        /**
         * Child t of the page shows allergy row t-1. Progress is the first day's value times ten,
         * truncated, so 2.35 becomes 23. The up or down arrow is shown by the sign of the trend,
         * and neither arrow is shown at zero or when there is no data.
         */
        private void bindJustTodayItemView(ViewGroup itemView) {
            // The button reference is refreshed on every bind, because each rebind inflates a new
            // page.
            moreDaysButton = itemView.findViewById(R.id.more_days_button);
            for (int t = 1; t < itemView.getChildCount(); t++) {
                View child = itemView.getChildAt(t);
                LevelProgressBar value = (LevelProgressBar)child.findViewById(R.id.value);
                View highArrow = child.findViewById(R.id.high_arrow);
                View lowArrow = child.findViewById(R.id.low_arrow);
                value.setProgress(allergyData != null ? (int)(allergyData.values[t-1][0]*10) : 0);
                highArrow.setVisibility(allergyData != null && allergyData.trend[t-1] > 0 ? View.VISIBLE : View.INVISIBLE);
                lowArrow.setVisibility(allergyData != null && allergyData.trend[t-1] < 0 ? View.VISIBLE : View.INVISIBLE);
            }
            moreDaysButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreDays();
                }
            });
        }

        private void bindMoreDaysItemView(ViewGroup itemView) {
            TextView title0 = (TextView)itemView.findViewById(R.id.title0);
            TextView title1 = (TextView)itemView.findViewById(R.id.title1);
            TextView title2 = (TextView)itemView.findViewById(R.id.title2);
            TextView title3 = (TextView)itemView.findViewById(R.id.title3);
            TextView title4 = (TextView)itemView.findViewById(R.id.title4);
            title0.setText(allergyData != null ? allergyData.titles[0]: "");
            title1.setText(allergyData != null ? allergyData.titles[1]: "");
            title2.setText(allergyData != null ? allergyData.titles[2]: "");
            // The fourth and fifth columns are optional: their titles, and the values below, are
            // read only when titles has that many entries, and otherwise stay blank or zero.
            title3.setText(allergyData != null && allergyData.titles.length > 3 ? allergyData.titles[3]: "");
            title4.setText(allergyData != null && allergyData.titles.length > 4 ? allergyData.titles[4]: "");

            for (int t = 1; t < itemView.getChildCount(); t++) {
                View child = itemView.getChildAt(t);
                LevelColorBox value0 = (LevelColorBox)child.findViewById(R.id.value0);
                LevelColorBox value1 = (LevelColorBox)child.findViewById(R.id.value1);
                LevelColorBox value2 = (LevelColorBox)child.findViewById(R.id.value2);
                LevelColorBox value3 = (LevelColorBox)child.findViewById(R.id.value3);
                LevelColorBox value4 = (LevelColorBox)child.findViewById(R.id.value4);
                // Each box gets its value times ten as an int, for example 1.8 becomes 18, or 0
                // when there is no data.
                value0.setValue(allergyData != null ? (int)(allergyData.values[t-1][0]*10) : 0);
                value1.setValue(allergyData != null ? (int)(allergyData.values[t-1][1]*10) : 0);
                value2.setValue(allergyData != null ? (int)(allergyData.values[t-1][2]*10) : 0);
                value3.setValue(allergyData != null && allergyData.titles.length > 3 ? (int)(allergyData.values[t-1][3]*10) : 0);
                value4.setValue(allergyData != null && allergyData.titles.length > 4 ? (int)(allergyData.values[t-1][4]*10) : 0);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged always rebuilds both
            // pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }

}
