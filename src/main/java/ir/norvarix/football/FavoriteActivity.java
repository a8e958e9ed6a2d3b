/*
 * The field opens with the favourite currently held in SplashActivity.favorite. Submit trims the
 * text, sets the static field so later reads in this process get the new value without reading
 * preferences, saves it and closes the screen.
 */
package ir.norvarix.football;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Sets the favourite team tag that the favourites news feed asks for. It is saved as FAVORITE and
 * kept in SplashActivity.favorite.
 */
public class FavoriteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText txtFavorite = (EditText) findViewById(R.id.txt_favorite);
        txtFavorite.setText(SplashActivity.favorite);
        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field stores an empty string rather than removing the saved value.
                SplashActivity.favorite = txtFavorite.getText().toString().trim();
                // This is the same package-named preferences file that holds the FONT_NEWS size
                // read by NewsActivity.
                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                editor.putString("FAVORITE", SplashActivity.favorite);
                // commit writes synchronously, so the value is saved before finish runs.
                editor.commit();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
