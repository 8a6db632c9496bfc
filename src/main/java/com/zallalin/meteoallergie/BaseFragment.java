/*
 * Base fragment: subclasses supply action and tab ids, may override the empty data-change hook,
 * and reach MAllergyApp through the host activity, null when detached.
 */
package com.zallalin.meteoallergie;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public void onDataSetChanged()
    {

    }

    public abstract int getActionId();

    public abstract int getTabId();

    public MAllergyApp getApplication()
    {
        Activity activity = getActivity();
        return (activity != null) ? (MAllergyApp)activity.getApplication() : null;
    }
}
