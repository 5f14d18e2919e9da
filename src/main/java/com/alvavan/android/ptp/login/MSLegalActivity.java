/*
 * Shows a brand-colored list of policy link titles and opens the matching URL when a row is
 * tapped. onCreate fetches a title-to-URL map from PolicyLink and lists its keys through an
 * ArrayAdapter. The click listener maps the tapped title back through the same map to a URL and
 * hands it to BrowserLinks. Analytics is stopped on pause, then started and tracked again on
 * resume.
 */
package com.alvavan.android.ptp.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.util.BrowserLinks;
import app.util.FontManager;

import analytics.Analytics;

import com.alvavan.android.ptp.branding.BrandColor;
import com.alvavan.android.ptp.branding.PolicyLink;
import com.alvavan.globalstockandrewards.R;

import java.util.Map;

public class MSLegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mslegal);

        Toolbar toolbar = findViewById(R.id.ms_legal_toolbar);
        final ListView listContent = findViewById(R.id.ms_list_content);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BrandColor brandColor = BrandColor.baseBrandColor;

        toolbar.setBackgroundColor(brandColor.resolveColor());
        listContent.setBackgroundColor(brandColor.resolveColor());

        final Map<String, String> linkMap = PolicyLink.getLinkMap(getApplicationContext());
        // Row order follows the map's key iteration order, and an empty map gives an empty list.
        // Map keys are unique, so each title resolves to exactly one URL.
        final String[] keys = linkMap.keySet().toArray(new String[linkMap.size()]);

        final FragmentActivity activity = this;
        listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter item is the key string itself, so it indexes straight back into
                // linkMap.
                String key = (String) listContent.getItemAtPosition(position);
                String link = linkMap.get(key);

                BrowserLinks.openUrlString(activity, link);
            }
        });

        listContent.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, keys) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(FontManager.INSTANCE.getPrimaryTypeface());

                return view;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button enabled in onCreate arrives as android.R.id.home and is handled like
            // Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the provider again.
        Analytics.INSTANCE.stop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.INSTANCE.start(this);
        Analytics.INSTANCE.trackActivity(this);
    }
}
