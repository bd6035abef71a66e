/*
 * Stand-in for com.google.android.gms:play-services-oss-licenses (OssLicensesMenuActivity), which
 * Maven Central does not serve. Lists the open source libraries the app is built with; the
 * activity needs an <activity> entry in the app's manifest.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A list of the app's open source libraries.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "AndroidX",
            "Android-Iconics",
            "Android-Job",
            "Apache Commons IO",
            "Community Material Typeface",
            "Dexter",
            "Eclipse Paho MQTT Client",
            "Email Intent Builder",
            "Emoji",
            "FontAwesome Typeface",
            "Glide",
            "Gson",
            "Kotlin Standard Library",
            "Material DateTime Picker",
            "OkHttp",
            "Okio",
            "ShortcutBadger",
    };

    private static String sActivityTitle;

    /**
     * Sets the title of the activity for its next start.
     */
    public static void setActivityTitle(String title) {
        sActivityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sActivityTitle != null) {
            setTitle(sActivityTitle);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(listView);
    }
}
