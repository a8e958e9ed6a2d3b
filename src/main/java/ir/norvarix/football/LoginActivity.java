/*
 * Checks a typed mobile number, sends it to a profile web endpoint on a background task and routes
 * the user by the server's answer. The click handler fills the shared fields mobile and isOldUser
 * before starting RegisterUserTask, which reads them together with preferences. A "blocked" answer
 * drops the saved USERID. An "error" answer only shows a toast. An "olduser" answer fills
 * MainActivity's static user fields and opens ProfileActivity, and any other answer opens
 * ValidationActivity. A progress dialog blocks the screen from onPreExecute until onPostExecute.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {


    /**
     * isOldUser is held as the text "true" or "false" because it is sent as a form value, not used
     * as a boolean.
     */
    String oldUsers, mobile, isOldUser = "false";
    EditText mobileInput;
    AppCompatButton submitButton;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView, or the inflated layout
        // would not use it.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);

        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // OLDUSER holds earlier numbers joined by dashes, read once here and only compared against
        // in the click handler.
        oldUsers = preferences.getString("OLDUSER", "");
        mobileInput = (EditText) findViewById(R.id.txt_mobile);
        submitButton = (AppCompatButton) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile = mobileInput.getText().toString().trim();
                // Both checks must pass: "09123456789" is 11 characters and starts with "09", so
                // it is sent, while "9123456789" fails on length and shows the same error toast as
                // a wrong prefix.
                if (mobile.length() == 11) {
                    if (mobile.startsWith("09")) {
                        // Only an exact entry counts, so "0912-0935" split on dashes gives "0912"
                        // and "0935", and a partial number does not match.
                        if (Arrays.asList(oldUsers.split("-")).contains(mobile)) {
                            isOldUser = "true";
                        } else {
                            isOldUser = "false";
                        }
                        new RegisterUserTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.mobile_number_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mobile_number_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public class RegisterUserTask extends AsyncTask<Void, Void, String> {
        /**
         * The dialog is built when the task object is created, tied to the activity, so each click
         * needs a new task.
         */
        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Please wait ...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        /**
         * Runs on the worker thread through doInBackground, so every toast is posted with
         * runOnUiThread, and the method always returns null.
         */
        protected String registerUser(Void... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("command", "register_user"));
            nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
            nameValuePairs.add(new BasicNameValuePair("olduser", isOldUser));
            // The arrival value is stored per number under "ARRIVAL" plus the mobile, and defaults
            // to "1" when this number has none saved.
            nameValuePairs.add(new BasicNameValuePair("arrival", preferences.getString("ARRIVAL" + mobile, "1")));
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(profileUrl);
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                String jsonResult = EntityUtils.toString(entity);
                JSONObject jsonObject = new JSONObject(jsonResult);
                // If "result" is missing, getString throws JSONException, which the catch below
                // turns into the connection error toast.
                if (jsonObject.getString("result").equals("blocked")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("USERID");
                    editor.commit();
                    MainActivity.userId = "None";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.blocked_user, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (jsonObject.getString("result").equals("error")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // USERID is cleared before branching: the olduser path writes the new id back,
                    // while the validation path leaves it removed.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("USERID");
                    editor.commit();
                    // user_id is read before the branch, so a success reply without it falls into
                    // the catch and no activity is started.
                    String userId = jsonObject.getString("user_id");
                    Intent intent;
                    if (jsonObject.getString("result").equals("olduser")) {
                        MainActivity.userId = userId;
                        MainActivity.userMobile = jsonObject.getString("mobile");
                        MainActivity.userName = jsonObject.getString("name");
                        MainActivity.userCity = jsonObject.getString("city");
                        MainActivity.userSex = jsonObject.getString("sex");
                        MainActivity.userStatus = jsonObject.getString("status");
                        MainActivity.lastArrival = jsonObject.getString("arrival");
                        // The same editor is reused after the earlier commit, so this second
                        // commit saves the id and the arrival value from the reply.
                        editor.putString("USERID", userId);
                        editor.putString("ARRIVAL" + mobile, MainActivity.lastArrival);
                        editor.commit();
                        intent = new Intent(LoginActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        // finish closes the login screen so Back does not return to it.
                        finish();
                    } else {
                        intent = new Intent(LoginActivity.this, ValidationActivity.class);
                        // The number is passed along so ValidationActivity knows which mobile to
                        // work on.
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        finish();
                    }
                    return null;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        protected void dismissProgress(String s) {
            // Called only from onPostExecute on the UI thread, so it is a valid place to close the
            // dialog.
            super.onPostExecute(s);
            progressDialog.hide();
            progressDialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            return registerUser(params);
        }

        @Override
        protected void onPostExecute(String aString) {
            // Runs on every outcome, including after finish, so the dialog is never left open.
            dismissProgress(aString);
        }
    }

}
