/*
 * Lists the matches of a league week and lets the user send a score prediction for a tapped match.
 * onCreateView reads the "Url", "leag_id" and "leag_week" arguments and starts a MatchTask, whose
 * callbacks fill the list or show a retry Snackbar; pull-to-refresh repeats the load. A tap opens
 * a dialog with two 0–9 NumberPickers, restyled through reflection, prefilled from the row. OK
 * sends the prediction with PredictionSubmitTask, which stores the server's answer in the field
 * result; postResult then reads that field on the main thread to update the row and close the
 * dialog, or to restore or relabel the button.
 */
package ir.norvarix.football;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener, MatchTask.MatchListener {
    /**
     * Static, so it holds the adapter from the last completed load; refresh clears its image
     * cache.
     */
    public static CustomMatchAdapter matchAdapter;
    /**
     * Built in onCreateView with a wait message and made non-cancelable.
     */
    ProgressDialog progressDialog;
    private ListView listView;
    private ArrayList<DataMatch> matches = new ArrayList<>();
    private String url;
    private ViewGroup container;
    private String leagueId;
    private String leagueWeek;
    /**
     * Set to "none" before each submission, written by PredictionSubmitTask, and read by the OK
     * handler once the task has ended. Only "ok", "error" and "timeout" are acted on.
     */
    private String result;

    // Recolors the picker's private selection divider through reflection.
    private void setDividerColor(NumberPicker picker, int color) {
        // The private field is found by name among the declared fields; if no field has that name,
        // the picker is left unchanged. The loop stops at the first match.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // color is a resource id, resolved to a color and wrapped in a drawable that
                    // replaces the divider.
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(color));
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Sets the text and highlight colors, both given as resource ids, on every EditText child,
     * which is the picker's editable number field, then redraws the picker. An exception is
     * printed and the loop goes on with the next child.
     */
    private void setSelectedTextColors(NumberPicker numberPicker, int selectedTextColor, int cursorColor) {
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            final View child = numberPicker.getChildAt(i);

            if (child instanceof EditText) {
                try {
                    final Field selectorWheelPaintlField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintlField.setAccessible(true);
                    ((EditText) child).setTextColor(getResources().getColor(selectedTextColor));
                    ((EditText) child).setHighlightColor(getResources().getColor(cursorColor));
                    numberPicker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Recolors the private wheel Paint, which draws the numbers above and below the selection, and
     * the EditText child's text with one color resource, so the whole wheel shares that color. Any
     * reflection failure is printed and skipped.
     */
    private void setWheelPaintColor(NumberPicker np, int wheelPaintColor) {
        final int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);

            if (child instanceof EditText) {
                try {
                    final Field selectorWheelPaintlField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintlField.setAccessible(true);
                    ((Paint) selectorWheelPaintlField.get(np)).setColor(getResources().getColor(wheelPaintColor));
                    ((EditText) child).setTextColor(getResources().getColor(wheelPaintColor));
                    np.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = getArguments().getString("Url");
        leagueId = getArguments().getString("leag_id");
        leagueWeek = getArguments().getString("leag_week");
        // Prepared here but not shown anywhere in this class.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("لطفا منتظر بمانید . . .");
        progressDialog.setCancelable(false);

        this.container = container;
        View v = inflater.inflate(R.layout.fragment_pred, container, false);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) v.findViewById(R.id.refresh2);
        swipe.setRefreshing(true);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // execute returns at once, so the spinner is switched off on the next line rather than
        // when the matches arrive.
        new MatchTask(this).execute(new String[]{url});

        swipe.setRefreshing(false);
        swipe.setColorSchemeResources(R.color.refreshing);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Detaching the adapter empties the screen until onMatchesLoaded sets a new one.
                listView.setAdapter(null);
                matches = new ArrayList<>();
                if (matchAdapter != null) matchAdapter.imageLoader.clear();
                new MatchTask(PredictionFragment.this).execute(new String[]{url});
                swipe.setRefreshing(false);
            }
        });
        return v;
    }

    @Override
    public void onMatchesFailed() {
        // The message stays until its action is tapped.
        Snackbar.make(container, R.string.connection_error_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.connection_error_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishing and restarting the activity with its own intent reloads the
                        // screen.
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
    public void onMatchesLoaded(List<DataMatch> dataMatches) {
        // Each load replaces the list, so a refresh during the first load shows no match twice.
        matches = new ArrayList<>();
        for (DataMatch dm : dataMatches) {
            // Every match is copied field by field: stage, date, time, both teams, goals, logos
            // and predictions.
            DataMatch dataMatch = new DataMatch(dm.getStage(), dm.getDate(), dm.getTime(), dm.getTeam1(), dm.getTeam2(), dm.getGoal1(), dm.getGoal2(), dm.getLogo1(), dm.getLogo2(), dm.getPred1(), dm.getPred2());
            matches.add(dataMatch);
        }
        // A fresh adapter is built per load and also kept in the static field for the refresh
        // handler.
        matchAdapter = new CustomMatchAdapter(getContext(), matches);
        listView.setAdapter(matchAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View viewList, final int pos, long l) {
        // NumberPicker only exists from Honeycomb on, so older devices get a message and no
        // dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Toast.makeText(getContext(), R.string.low_android_version, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SplashActivity.isOnline()) {
            onMatchesFailed();
            return;
        }
        final Dialog predDialog = new Dialog(getContext(), R.style.MyDialog);
        predDialog.setContentView(R.layout.prediction_dialog);
        predDialog.setCancelable(false);
        // The tapped row's own views supply the current prediction, logos and team names, and the
        // dialog reuses the row's loaded drawables instead of loading them again.
        final TextView pred1 = (TextView) viewList.findViewById(R.id.pred1);
        final TextView pred2 = (TextView) viewList.findViewById(R.id.pred2);
        ImageView logo1 = (ImageView) viewList.findViewById(R.id.logo1);
        ImageView logo2 = (ImageView) viewList.findViewById(R.id.logo2);
        final TextView team1 = (TextView) viewList.findViewById(R.id.team1);
        final TextView team2 = (TextView) viewList.findViewById(R.id.team2);
        ImageView dlActLogo1 = (ImageView) predDialog.findViewById(R.id.dialog_logo1);
        ImageView dlActLogo2 = (ImageView) predDialog.findViewById(R.id.dialog_logo2);
        TextView dlTeam1 = (TextView) predDialog.findViewById(R.id.dialog_team1);
        TextView dlTeam2 = (TextView) predDialog.findViewById(R.id.dialog_team2);
        dlActLogo1.setImageDrawable(logo1.getDrawable());
        dlActLogo2.setImageDrawable(logo2.getDrawable());
        dlTeam1.setText(team1.getText());
        dlTeam2.setText(team2.getText());

        final NumberPicker numberP1 = (NumberPicker) predDialog.findViewById(R.id.numberP1);
        numberP1.setMaxValue(9);
        numberP1.setMinValue(0);
        numberP1.setWrapSelectorWheel(true);
        // An empty prediction leaves the picker at its minimum of 0; otherwise the text is parsed,
        // e.g. "3" selects 3.
        if (!"".equals(pred1.getText().toString())) {
            numberP1.setValue(Integer.parseInt(pred1.getText().toString()));
        }
        setDividerColor(numberP1, R.color.transparent);
        setWheelPaintColor(numberP1, R.color.white);
        setSelectedTextColors(numberP1, R.color.white, R.color.transparent);

        final NumberPicker numberP2 = (NumberPicker) predDialog.findViewById(R.id.numberP2);
        numberP2.setMaxValue(9);
        numberP2.setMinValue(0);
        numberP2.setWrapSelectorWheel(true);
        if (!"".equals(pred2.getText().toString())) {
            numberP2.setValue(Integer.parseInt(pred2.getText().toString()));
        }
        setDividerColor(numberP2, R.color.transparent);
        // The second wheel is painted with backFrag1, while its selected text is set to white on
        // the next line.
        setWheelPaintColor(numberP2, R.color.backFrag1);
        setSelectedTextColors(numberP2, R.color.white, R.color.transparent);

        final Button buttonOk = (Button) predDialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled while sending, so a second tap cannot submit the same
                // prediction twice.
                buttonOk.setText("ارسال ...");
                buttonOk.setEnabled(false);

                final String score1 = String.valueOf(numberP1.getValue());
                final String score2 = String.valueOf(numberP2.getValue());
                // Team names are joined with an underscore, e.g. "A" and "B" give "A_B", and sent
                // as the team1 field.
                String teams = String.format("%s_%s", String.valueOf(team1.getText()), String.valueOf(team2.getText()));
                // Reset so an answer left from an earlier submission is not acted on; a value
                // other than the three handled ones leaves the button disabled and the dialog
                // open.
                result = "none";
                // The answer is handled once the submission ends, on the main thread, so the screen
                // is not held up while it is sent.
                new PredictionSubmitTask() {
                    @Override
                    protected void postResult(String answer) {
                        super.postResult(answer);
                        // A screen left while sending has nothing to show the answer on.
                        if (getContext() == null) return;
                        // "error" restores the button so the user can retry; "timeout" relabels it
                        // in red and keeps it disabled; "ok" stores the prediction.
                        if (result.equals("error")) {
                            buttonOk.setText(R.string.btn_prediction);
                            buttonOk.setEnabled(true);
                            Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
                        } else if (result.equals("timeout")) {
                            buttonOk.setText(R.string.btn_finish_prediction);
                            buttonOk.setTextColor(getResources().getColor(R.color.red));
                            Toast.makeText(getContext(), R.string.set_prediction, Toast.LENGTH_LONG).show();
                        } else if (result.equals("ok")) {
                            // Both the model item and the row's text are updated, so the list
                            // shows the new prediction now and after the row is redrawn.
                            matches.get(pos).setPred1(String.valueOf(numberP1.getValue()));
                            pred1.setText(score1);
                            matches.get(pos).setPred2(String.valueOf(numberP2.getValue()));
                            pred2.setText(score2);
                            predDialog.dismiss();
                        }
                    }
                }.execute(MainActivity.userId, leagueId, leagueWeek, teams, score1, score2);
            }
        });

        final Button buttonCancel = (Button) predDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without sending anything.
                predDialog.dismiss();
            }
        });
        predDialog.show();
    }

    /**
     * doInBackground runs sendPrediction off the main thread, and onPostExecute passes its value
     * to postResult on the main thread, where callers override it. The outcome travels through the
     * outer result field, not through the returned value.
     */
    public class PredictionSubmitTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return sendPrediction(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            postResult(result);
        }

        protected String sendPrediction(String... params) {
            // The endpoint is built on the shared API base URL from SplashActivity.
            String link = SplashActivity.apiBaseUrl + "user/prediction.php";
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("command", "predict"));
            nameValuePairs.add(new BasicNameValuePair("user_id", params[0]));
            nameValuePairs.add(new BasicNameValuePair("leag_id", params[1]));
            nameValuePairs.add(new BasicNameValuePair("stage", params[2]));
            nameValuePairs.add(new BasicNameValuePair("team1", params[3]));
            nameValuePairs.add(new BasicNameValuePair("pred1", params[4]));
            nameValuePairs.add(new BasicNameValuePair("pred2", params[5]));
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connecting and reading are each limited to 3000 ms; a network timeout throws an
                // IOException and is reported as "error", which is different from a "timeout"
                // answer sent by the server.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 3000);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(link);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                // The body must be a JSON object with a "result" string, copied as is; a body that
                // is not JSON or has no such key throws JSONException and becomes "error".
                String result = EntityUtils.toString(response.getEntity());
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj != null)
                    PredictionFragment.this.result = jsonObj.getString("result");
                else
                    PredictionFragment.this.result = "error";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                PredictionFragment.this.result = "error";
            }
            // postResult receives null here; the answer is read from the outer field instead.
            return null;
        }

        /**
         * Hands the value to AsyncTask's own onPostExecute; the dialog's subclass overrides this
         * to act on the answer.
         */
        protected void postResult(String result) {
            super.onPostExecute(result);
        }
    }
}
