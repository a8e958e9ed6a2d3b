/*
 * Edits four saved preferences: the notification switch, the app font size, the news font size and
 * the theme. onCreate loads them from the package-named preferences file into fields and shows the
 * current values. The seek bar listener and the two choice dialogs change only those fields and
 * the visible text. onPause writes the fields back, and it turns push notifications on or off
 * through Pushe only when the check box differs from the stored state.
 */
package ir.norvarix.football;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

public class SettingActivity extends android.support.v7.app.AppCompatActivity {

    String notify, theme, fontSize;
    int fontNews;
    String[] themeNames, themeKeys;
    String[] fontNames, fontKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView footerText = (TextView) findViewById(R.id.nav_footer);
        // The text adds the app version and a closing bracket after the footer string.
        footerText.setText(getString(R.string.nav_footer) + " " + SplashActivity.appVersion + ")");

        // The preferences file is named after the package and opened in private mode. The
        // defaults apply before anything is saved: "Small", "Green", 12 and "None".
        SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

        fontSize = settings.getString("FONT_SIZE", "Small");
        theme = settings.getString("Theme", "Green");
        fontNews = settings.getInt("FONT_NEWS", 12);
        notify = settings.getString("NOTIFY", "None");

        themeNames = getResources().getStringArray(R.array.array_theme);
        themeKeys = getResources().getStringArray(R.array.array_theme_en);

        fontNames = getResources().getStringArray(R.array.array_fontapp);
        fontKeys = getResources().getStringArray(R.array.array_fontapp_en);


        CheckBox notifyCheck = (CheckBox) findViewById(R.id.notifyCheck);
        // Only the stored value "false" leaves the box unchecked, so the default "None" shows it
        // checked; the next onPause then sees a checked box with notify not equal to "true" and
        // subscribes.
        if (notify.equals("false"))
            notifyCheck.setChecked(false);
        else
            notifyCheck.setChecked(true);


        TextView seekbarValue = (TextView) findViewById(R.id.fontnewsValue);
        final SeekBar seekbar = (SeekBar) findViewById(R.id.fontnewsSeekbar);
        // The news font range is 10 to 24 in steps of 1, starting from the saved value.
        setupSeekBar(seekbarValue, seekbar, 10, 24, 1, fontNews);

        TextView theme_text = (TextView) findViewById(R.id.themeValue);
        // themeKeys and themeNames are parallel arrays, so the matching key's index picks the name
        // to show; with no match the text keeps its layout value.
        for (int i = 0; i < themeKeys.length; i++) {
            if (themeKeys[i].equals(theme)) {
                theme_text.setText(themeNames[i]);
                break;
            }
        }

        TextView fontapp_text = (TextView) findViewById(R.id.fontappValue);
        // The font lookup works the same way, with fontKeys and fontNames read by the same index.
        for (int i = 0; i < fontKeys.length; i++) {
            if (fontKeys[i].equals(fontSize)) {
                fontapp_text.setText(fontNames[i]);
                break;
            }
        }
    }

    // Maps the value range [min, max] onto the seek bar and snaps to multiples of step.
    public void setupSeekBar(final TextView text, SeekBar seek, final int min, final int max, final int step, int pos) {
        // The bar runs from 0 to max, not from min to max, so its progress is scaled in both
        // directions.
        seek.setMax(max);
        // The int cast applies to the scaled product before step is multiplied and divided. With
        // min 10 and max 24, pos 24 gives 14 * 24 / 14 = 24 and pos 10 gives 0.
        seek.setProgress((int) ((pos - min) * ((double) max / (max - min))) * step / step);
        text.setText(String.valueOf(pos));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled back to an offset from min: with max 24 and min 10, progress
                // 12 gives (int) (12 * 14 / 24) = 7, which becomes 7 + 10 = 17.
                int snapInterval = (int) (progress * ((double) (max - min) / max));
                snapInterval = snapInterval / step * step + min;
                text.setText(String.valueOf(snapInterval));
                // Only the field changes here; onPause saves it.
                fontNews = snapInterval;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void showThemeDialog(final String[] choiceList, final String[] keyList, String currSelected, String title, final TextView showText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // The preselected row is the last index whose key matches the current value, or 0 when
        // none does.
        int currSelect = 0;
        for (int i = 0; i < keyList.length; i++) {
            if (keyList[i].equals(currSelected)) {
                currSelect = i;
            }
        }
        builder.setSingleChoiceItems(choiceList, currSelect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showText.setText(choiceList[which]);
                // Only the field changes here; onPause saves the new theme.
                theme = keyList[which];
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void showFontDialog(final String[] choiceList, final String[] keyList, String currSelected, String title, final TextView showText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // As in the theme dialog, with no matching key the first row is preselected.
        int currSelect = 0;
        for (int i = 0; i < keyList.length; i++) {
            if (keyList[i].equals(currSelected)) {
                currSelect = i;
            }
        }
        builder.setSingleChoiceItems(choiceList, currSelect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showText.setText(choiceList[which]);
                // The chosen key goes into fontSize, and onPause saves it.
                fontSize = keyList[which];
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        CheckBox notifyCheck = (CheckBox) findViewById(R.id.notifyCheck);

        // The notification setting changes only when the box differs from the stored state and
        // Pushe is initialized. Otherwise NOTIFY is left unwritten and notify keeps its value, so
        // the next pause tries again.
        if (notifyCheck.isChecked() && !notify.equals("true")) {
            if (Pushe.isPusheInitialized(this)) {
                editor.putString("NOTIFY", "true");
                notify = "true";
                Pushe.subscribe(this, "Notify");
            }
        } else if (!notifyCheck.isChecked() && !notify.equals("false")) {
            if (Pushe.isPusheInitialized(this)) {
                editor.putString("NOTIFY", "false");
                notify = "false";
                Pushe.unsubscribe(this, "Notify");
            }
        }
        // The other three values are written on every pause, whether or not they changed.
        editor.putString("FONT_SIZE", fontSize);
        editor.putString("Theme", theme);
        editor.putInt("FONT_NEWS", fontNews);
        // commit writes the file synchronously before onPause returns.
        editor.commit();
    }

    /**
     * The View argument is unused; the dialog opens on the saved or last chosen font size.
     */
    public void selectFontapp(View view) {
        TextView showText = (TextView) findViewById(R.id.fontappValue);
        showFontDialog(fontNames, fontKeys, fontSize, getString(R.string.font_size), showText);
    }

    /**
     * The View argument is unused; the dialog opens on the saved or last chosen theme.
     */
    public void selectTheme(View view) {
        TextView showText = (TextView) findViewById(R.id.themeValue);
        showThemeDialog(themeNames, themeKeys, theme, getString(R.string.theme_color), showText);
    }
}
