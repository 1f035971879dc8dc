/*
 * Lets the user pick the weather city from the city database. The base SortListActivity loads
 * items through getItems and shows them through the IndexedAdapter from createAdapter. filterItems
 * stores the search text and restarts loading. The unfiltered list is read once and cached, while
 * each search text queries the database again. Tapping a row returns "weatherId|city" in the
 * "result" extra with RESULT_OK and closes the picker.
 */
package com.nortetia.flyme.tools.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.SortListActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CityPickerActivity extends SortListActivity<CityDatabaseHelper.City> {

    /**
     * Holds the list most recently returned by getItems. onItemClicked indexes into it by the
     * clicked position, so it must match what the adapter shows.
     */
    private List<CityDatabaseHelper.City> cities;
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On first run, the bundled city.db asset is copied to the path CityDatabaseHelper opens,
        // before super.onCreate starts the first load. A failed copy is only printed.
        File file = getDatabasePath(CityDatabaseHelper.databaseName);
        if (!file.exists()) {
            try {
                InputStream inputStream = getAssets().open("city.db");
                FileUtils.copyStreamToFile(inputStream, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // super.onCreate runs after the copy attempt, because the first load reads the database
        // file.
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_weather_city);
        action = getIntent().getAction();
    }

    @Override
    protected IndexedAdapter<CityDatabaseHelper.City> createAdapter(List<CityDatabaseHelper.City> sortedItems) {
        return new IndexedAdapter<>(this, sortedItems, android.R.layout.simple_list_item_1);
    }

    /**
     * query is null until filterItems is first called. cachedCities holds the full list once an
     * unfiltered load has run.
     */
    private String query;
    private List<CityDatabaseHelper.City> cachedCities;

    @Override
    protected List<CityDatabaseHelper.City> getItems() {
        CityDatabaseHelper helper = new CityDatabaseHelper(this);
        // Trace: on the first load, query and cache are both null, so every row is read and
        // cached. A search for "an" queries the database and leaves the cache alone. Clearing the
        // search to "" reuses the cached list without opening a cursor.
        if (StringUtils.isNotEmpty(query) || cachedCities == null) {
            cities = helper.searchCities(query);
            if (!StringUtils.isNotEmpty(query)) {
                cachedCities = cities;
            }
        } else {
            cities = cachedCities;
        }
        // A new helper is created for each load and closed afterwards, so no database connection
        // stays open between loads.
        helper.close();
        return cities;
    }

    /**
     * Called whenever an item in the list is clicked.
     */
    @Override
    protected void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        CityDatabaseHelper.City city = cities.get(position);
        // The weather id comes before the "|". NotificationSettingsFragment.updateCity cuts the
        // value at the first "|" to look the city up again.
        String data = city.getWeatherId() + "|" + city.getCity();
        Intent intent = new Intent();

        intent.putExtra("result", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void filterItems(String query) {
        // The new text is stored before reloading, because getItems reads the field rather than
        // taking a parameter.
        this.query = query;
        startLoading(false);
    }
}
