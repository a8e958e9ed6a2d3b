package ir.norvarix.football;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.List;

public class MatchTask extends AsyncTask{
    private MatchListener listener;

    public MatchTask(MatchListener _listener) {
        listener = _listener;
        // backLocked goes down once per task created and back up once per delivery, so the dialog
        // spans all overlapping tasks. For example, starting at 0, two tasks take it to -2 and the
        // dialog shows. The two deliveries return it to 0 and dismiss it.
        PredictionActivity.backLocked--;
        if (PredictionActivity.backLocked < 0)
            PredictionActivity.progressDialog.show();
    }

    /**
     * Only urls[0] is read. Null is returned after a caught JsonSyntaxException.
     */
    protected Response fetchMatches(String... urls) {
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

    protected void deliverMatches(Response response) {
        super.onPostExecute(response);
        // Null means the fetch failed. Either way the counter is restored below.
        if (response != null)
            listener.onMatchesLoaded(response.getMatch());
        else
            listener.onMatchesFailed();
        PredictionActivity.backLocked++;
        if (PredictionActivity.backLocked == 0)
            PredictionActivity.progressDialog.dismiss();
    }

    public static interface MatchListener {
        public void onMatchesLoaded(List<DataMatch> match);
        public void onMatchesFailed();
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The array passed to execute must itself be a String[]. An Object[] holding strings fails
        // this cast.
        return fetchMatches((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverMatches((Response) o);
    }
}
