/*
 * Shows a list of news or video items loaded from the URL passed in the "Url" argument, with the
 * "Type" argument choosing how a tapped row is opened. onCreateView starts a NewsTask, and its
 * listener callbacks either fill the list through a new adapter (onNewsLoaded) or show a retry
 * Snackbar (onNewsFailed). Pull-to-refresh empties the list, clears the image cache of the shared
 * adapter and starts another task with the same URL. A tapped row opens VideoActivity when the
 * type is "video" and NewsActivity otherwise, passing that row's title and url.
 */
package ir.norvarix.football;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class NewsListFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener, NewsTask.NewsListener {
    /**
     * Static, so it holds the adapter of whichever instance last finished loading, and that
     * adapter's image cache is the one a refresh clears.
     */
    public static CustomListAdapter newsAdapter;
    private String url;
    private String type;
    private ViewGroup container;
    private ListView listView;
    private ArrayList<DataNews> news = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = getArguments().getString("Url");
        type = getArguments().getString("Type");
        // A favourites URL gets the SplashActivity.favorite value appended as a tag, e.g.
        // "...?tp=favo" becomes "...?tp=favo&tag=" plus that value. url is read fresh from the
        // arguments each time, so the tag is added once per view, and refreshes reuse the tagged
        // URL.
        if (url.contains("tp=favo"))
            url = url + "&tag=" + SplashActivity.favorite;

        this.container = container;
        View v = inflater.inflate(R.layout.fragment_tow, container, false);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) v.findViewById(R.id.refresh2);
        swipe.setRefreshing(true);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // execute returns before the task finishes, so the spinner set on just above is turned off
        // on the next line, before any news arrives.
        new NewsTask(this).execute(new String[]{url});

        swipe.setRefreshing(false);
        swipe.setColorSchemeResources(R.color.refreshing);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Detaching the adapter and dropping the list leaves the screen empty until
                // onNewsLoaded attaches a new adapter.
                listView.setAdapter(null);
                news = new ArrayList<>();
                if (newsAdapter != null) newsAdapter.imageLoader.clear();
                new NewsTask(NewsListFragment.this).execute(new String[]{url});
                swipe.setRefreshing(false);
            }
        });
        return v;
    }

    @Override
    public void onNewsFailed() {
        // The message stays until its action is tapped.
        Snackbar.make(container, R.string.connection_error_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.connection_error_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishing the activity and starting it again with its own intent reloads
                        // the whole screen from scratch.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewsLoaded(List<DataNews> dataNewses) {
        // Each load replaces the list, so a refresh during the first load shows no row twice.
        news = new ArrayList<>();
        // Each item is copied into a new DataNews from its title, time, url, visit count and
        // image.
        for (DataNews dn : dataNewses) {
            DataNews dataSample =
                    new DataNews(dn.getTitle(), dn.getTime(), dn.getUrl(), dn.getVisit(), dn.getImage());
            news.add(dataSample);
        }
        // A new adapter is built on each load and also stored in the static field for the refresh
        // handler.
        newsAdapter = new CustomListAdapter(getContext(), news, type);
        listView.setAdapter(newsAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // When offline, a tap shows the same retry Snackbar instead of opening anything.
        if (!SplashActivity.isOnline()) {
            onNewsFailed();
            return;
        }
        // pos indexes news directly, which matches the rows because the adapter was built from
        // that same list.
        if (type.equals("video")) {
            Intent intent = new Intent(getContext(), VideoActivity.class);
            intent.putExtra("fragtitle", news.get(pos).getTitle());
            intent.putExtra("url", news.get(pos).getUrl());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), NewsActivity.class);
            intent.putExtra("fragtitle", news.get(pos).getTitle());
            intent.putExtra("url", news.get(pos).getUrl());
            startActivity(intent);
        }
    }
}
