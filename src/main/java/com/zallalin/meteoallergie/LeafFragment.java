/*
 * A pager page that shows a local HTML page from the app's assets in a WebView, with the WebView's
 * background made see-through or light grey depending on the Android version. It reports its
 * drawer action id and tab view id so the hosting activity can link it to its menu entry and its
 * tab.
 */
package com.zallalin.meteoallergie;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class LeafFragment extends BaseFragment
{
    private WebView webViewLeaf;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static LeafFragment newInstance()
    {
        Bundle args = new Bundle();

        LeafFragment fragment = new LeafFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_leaf, container, false);

        webViewLeaf = (WebView)root.findViewById(R.id.webview_leaf);
        setTransparentBackground(webViewLeaf);
        webViewLeaf.loadUrl("file:///android_asset/leaf/home.html");

        return root;
    }

    /**
     * From Jelly Bean on, the background is black at alpha 1 of 255, so nearly fully transparent;
     * older versions get an opaque light grey instead.
     */
    @SuppressWarnings("deprecation")
    private void setTransparentBackground(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackgroundColor(Color.argb(1, 0, 0, 0));
        else
            view.setBackgroundColor(Color.parseColor("#F8F8F8"));
    }

    @Override
    public int getActionId()
    {
        return R.id.action_leaf;
    }

    @Override
    public int getTabId()
    {
        return R.id.tab_leaf;
    }
}
