/*
 * The form starts from MainActivity's user fields; submit stores the trimmed texts in name, city
 * and sex and starts EditProfileTask. The task posts them as a UTF-8 form with command
 * edit_profile and the current user id, then reads the "result" field of the JSON reply. Only the
 * exact answer "profile edited" copies the values into MainActivity and closes the screen. Any
 * other answer, a network failure or unreadable JSON shows connection_error and leaves the form
 * open for another try.
 */
package ir.norvarix.football;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the name, city and sex of MainActivity.userId on the server and, once the server has
 * taken them, in MainActivity's user fields.
 */
public class EditActivity extends AppCompatActivity {

    EditText txtName, txtCity, txtSex;
    /**
     * These are written on the main thread at each submit and read by the task in both
     * doInBackground and onPostExecute, so the task uses whatever was submitted last.
     */
    String name, city, sex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before the layout is inflated for the views to take it.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtName = (EditText) findViewById(R.id.txt_name);
        txtCity = (EditText) findViewById(R.id.txt_city);
        txtSex = (EditText) findViewById(R.id.txt_sex);
        txtName.setText(MainActivity.userName);
        txtCity.setText(MainActivity.userCity);
        txtSex.setText(MainActivity.userSex);

        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = txtName.getText().toString().trim();
                city = txtCity.getText().toString().trim();
                sex = txtSex.getText().toString().trim();
                new EditProfileTask().execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item still reaches the superclass; only home also finishes.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    public class EditProfileTask extends AsyncTask<Void, Void, String> {
        /**
         * Built when the task is created, so a later change to apiBaseUrl affects only tasks
         * created afterwards.
         */
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("command", "edit_profile"));
            nameValuePairs.add(new BasicNameValuePair("user_id", MainActivity.userId));
            nameValuePairs.add(new BasicNameValuePair("name", name));
            nameValuePairs.add(new BasicNameValuePair("city", city));
            nameValuePairs.add(new BasicNameValuePair("sex", sex));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(profileUrl);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // A reply without "result" throws JSONException here and ends in the null return,
                // just like a failed request.
                return new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getString("result");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Comparing from the literal handles the null from a failed request, so null goes to
            // the toast branch.
            if ("profile edited".equals(result)) {
                MainActivity.userName = name;
                MainActivity.userCity = city;
                MainActivity.userSex = sex;
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
