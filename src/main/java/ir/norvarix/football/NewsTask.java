/*
 * Fetches news items in the background and gives them to a NewsListener on the main thread. The
 * worker thread loads the URL's JSON through SplashActivity's helpers and has Gson build a
 * Response. onPostExecute then calls onNewsLoaded with its news list, or onNewsFailed when the
 * Response is null.
 */
package ir.norvarix.football;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.List;

public class NewsTask extends AsyncTask {
    private NewsListener listener;

    public NewsTask(NewsListener _listener) {
        listener = _listener;
    }

    /**
     * Only urls[0] is read. Null is returned after a caught JsonSyntaxException.
     */
    protected Response fetchNews(String... urls) {
        try {
            String Url = urls[0];
            InputStream is = SplashActivity.fetchStream(Url, "GET");
            String json = SplashActivity.readAll(is);
            Response response = new Gson().fromJson(json, Response.class);
            return response;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverNews(Response response) {
        // A null Response, for example after a caught parse error, becomes onNewsFailed.
        if (response != null)
            listener.onNewsLoaded(response.getNews());
        else
            listener.onNewsFailed();
    }

    public static interface NewsListener {
        public void onNewsLoaded(List<DataNews> news);

        public void onNewsFailed();
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The params array must itself be a String[] for this cast to succeed.
        return fetchNews((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverNews((Response) o);
    }
}
