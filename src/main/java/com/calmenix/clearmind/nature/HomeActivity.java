/*
 * Fills the home list with the titles of the five sound screens and starts the screen whose row
 * was tapped. SCREENS and SCREEN_TITLES are parallel arrays, so the row position that onItemClick
 * receives indexes both of them. The other overrides tell the base activity that home has a
 * toolbar, no parent to go back to, no custom window colour and no detail role.
 */
package com.calmenix.clearmind.nature;

import android.content.Intent;
import android.view.Menu;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and home: it lists the sound screens by title and opens the one tapped. Its
 * menu leads to About.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to SCREEN_TITLES: entry i is the screen opened by the list row at position i, so
     * both arrays must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {Audio336988.class, Audio336991.class, Audio336993.class, Audio336995.class,
            Audio337386.class};
    static final int[] SCREEN_TITLES = {R.string.Audio336988_activity_title, R.string.Audio336991_activity_title,
            R.string.Audio336993_activity_title, R.string.Audio336995_activity_title,
            R.string.Audio337386_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Titles are resolved once, in SCREEN_TITLES order, so row i shows the title of
        // SCREENS[i].
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes straight from the list, whose rows match SCREENS one to one. A title
        // added without a matching screen would make this index go out of bounds.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, because home is the root; this agrees with isParentReachable returning false.
        return new String[0];
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_layout);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
    }
}
