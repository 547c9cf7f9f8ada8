/*
 * Shows a list of screen titles and starts the matching activity when a row is tapped. onCreate
 * resolves the titles from string resources once, and the two static arrays are read in parallel
 * by list position.
 */
package com.mivorio.dev856641.app980248;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen: lists the audio screens by title and opens the one chosen. It is the parent
 * the audio screens go Up to (R.array.activity_000_classes).
 */
public class Activity000 extends AppCompatActivity {

    /**
     * Parallel to TITLES: the row at position i opens SCREENS[i], so both arrays must keep the
     * same length and order. A longer TITLES would let a tap index past the end of this array.
     */
    private static final Class<?>[] SCREENS = {Audio538966.class, Audio538968.class, Audio538969.class, Audio538970.class};
    private static final int[] TITLES = {R.string.Audio538966_activity_title, R.string.Audio538968_activity_title,
            R.string.Audio538969_activity_title, R.string.Audio538970_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from TITLES in order, so the tapped position is also the
                // index into SCREENS.
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
    }
}
