// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses is not served by
// any registry): lists the app's third-party libraries and their licences from res/raw/third_party_licenses.txt
// ("Name: Licence", one a line) in a ListView built in code.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's activity, which lists library names and opens a licence's text when one is
 * tapped, this stub shows each non-blank line of the raw licences file as one row.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String TAG = "OssLicensesMenu";

    private static String activityTitle;

    /** Sets the title of the screens started after this call. */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, readLicenses()));
        setContentView(listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<String> readLicenses() {
        List<String> lines = new ArrayList<>();
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        if (id == 0) {
            return lines;
        }
        try (InputStream in = getResources().openRawResource(id);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read the licences", e);
        }
        return lines;
    }
}
