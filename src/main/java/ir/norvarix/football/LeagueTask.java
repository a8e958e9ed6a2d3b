/*
 * Downloads a list of leagues on an AsyncTask worker thread and passes it to a LeagueListener.
 * doInBackground fetches the URL through SplashActivity's helpers and has Gson parse the JSON into
 * a Response. onPostExecute then runs on the main thread and calls exactly one of the listener's
 * two methods.
 */
package ir.norvarix.football;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.List;

public class LeagueTask extends AsyncTask {
    private LeagueListener listener;

    public LeagueTask(LeagueListener _listener){
        listener=_listener;
    }

    /**
     * Only urls[0] is read. Null is returned after a caught JsonSyntaxException.
     */
    protected Response fetchLeague(String... urls) {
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

    protected void deliverLeague(Response response) {
        // A null Response, such as one left by a parse failure, is reported as onLeagueFailed.
        if (response != null)
            listener.onLeaguesLoaded(response.getLeague());
        else
            listener.onLeagueFailed();
    }

    public static interface LeagueListener{
        public void onLeaguesLoaded(List<DataLeague> leagues);
        public void onLeagueFailed();
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires the argument array itself to be a String[], not an Object[] that holds
        // strings.
        return fetchLeague((String[])params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverLeague((Response)o);
    }
}
