/*
 * Lists news from the server page by page. onCreateView wires the list and asks for page 1. The
 * scroll listener asks for page + 1 once the last row is visible. loadNextPage's callback either
 * appends the page's items or, on an empty page, marks the end. The requestRunning and lastPage
 * flags are shared by the scroll listener and both callbacks: they stop a second request from
 * starting while one is in flight, and stop all requests once the end is reached.
 */
package com.zallalin.meteoallergie;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News from the server, one page at a time: the next page is asked when the list is scrolled to
 * its end, until a page comes back empty.
 */
public class NewsFragment extends BaseFragment {

    private ListView newsList;
    private TextView newsMessage;
    private View newsLoading;
    private NewsAdapter adapter;

    /**
     * Last page loaded; pages count from 1.
     */
    private int page = 0;
    /**
     * Set before each request and cleared in both callbacks, so scrolling during a load never
     * sends a duplicate request.
     */
    private boolean requestRunning = false;
    /**
     * Set only when a page comes back with no items; an error leaves it false, so a later scroll
     * to the end asks for the same page again.
     */
    private boolean lastPage = false;

    public NewsFragment() {
    }

    public static NewsFragment newInstance() {
        Bundle args = new Bundle();
        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        newsList = (ListView)rootView.findViewById(R.id.news_list);
        newsMessage = (TextView)rootView.findViewById(R.id.news_message);
        newsLoading = rootView.findViewById(R.id.news_loading);

        adapter = new NewsAdapter(getActivity());
        newsList.setAdapter(adapter);

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // optString gives an empty string when "link" is absent, so tapping a row without
                // a link does nothing.
                String link = adapter.getItem(position).optString("link");
                if (!TextUtils.isEmpty(link))
                    ((BaseActivity)getActivity()).openExternalLink(link);
            }
        });

        newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // The last row is on screen when firstVisibleItem + visibleItemCount reaches
            // totalItemCount: for example, rows 8 and 9 of 10 visible give 8 + 2 = 10.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list is left alone, so a failed first page is not asked again at once.
                if (!requestRunning && !lastPage && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadNextPage();
            }
        });

        // Only the first page is asked here; every later page comes from the scroll listener.
        loadNextPage();

        return rootView;
    }

    private void loadNextPage() {
        requestRunning = true;
        newsLoading.setVisibility(View.VISIBLE);

        // page holds the last page loaded, so the first call asks for page 1.
        getApplication().updateNews(page + 1, new ServerResponseListener() {
            @Override
            public void onSuccess(JSONObject data) {
                requestRunning = false;
                newsLoading.setVisibility(View.GONE);

                JSONArray items = data.optJSONArray("data");
                // A reply without a "data" array is treated like an empty page and ends the
                // paging.
                if (items == null || items.length() == 0) {
                    lastPage = true;
                    // The empty message appears only when no earlier page filled the list; an
                    // empty later page just stops further requests.
                    if (adapter.isEmpty()) {
                        newsMessage.setText("Nessuna notizia disponibile.");
                        newsMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    // page advances only when items arrive, so a failed request asks for the same
                    // number next time.
                    page++;
                    // Hides any earlier error message once a page loads.
                    newsMessage.setVisibility(View.GONE);
                    for (int i = 0; i < items.length(); i++)
                        adapter.add(items.optJSONObject(i));
                }
            }

            @Override
            public void onError(String message) {
                requestRunning = false;
                newsLoading.setVisibility(View.GONE);
                // The server's message is shown, and page and lastPage stay as they were.
                newsMessage.setText(message);
                newsMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getActionId() {
        return R.id.action_news;
    }

    @Override
    public int getTabId() {
        return R.id.tab_news;
    }

    private static class NewsAdapter extends JSONListAdapter {
        public NewsAdapter(Context ctx) {
            super(ctx, R.layout.news_item);
        }

        @Override
        public void refreshRow(View row, JSONObject data, int position) {
            ((TextView)row.findViewById(R.id.news_title)).setText(data.optString("title"));
            ((TextView)row.findViewById(R.id.news_date)).setText(data.optString("date"));
            ((TextView)row.findViewById(R.id.news_text)).setText(data.optString("text"));
            // The row shows a fixed label; the link itself is opened on tap.
            row.findViewById(R.id.news_link).setVisibility(TextUtils.isEmpty(data.optString("link")) ? View.GONE : View.VISIBLE);
        }
    }
}
