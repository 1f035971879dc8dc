/*
 * Reads cities from a prebuilt SQLite database named "china_city" through queries on city_table,
 * whose rows hold PROVINCE, CITY, TOWN and WEATHER_ID columns. onCreate and onUpgrade do nothing,
 * so the file must already exist at the database path before the first open; CityPickerActivity
 * copies it there from assets. Each query maps rows through readCity into City items, which serve
 * as list items for the picker. Both queries close their cursor before returning.
 */
package com.nortetia.flyme.tools.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CityDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file name is shared with CityPickerActivity, which uses it to find the path
     * where the asset copy must go.
     */
    public static String databaseName = "china_city";

    public CityDatabaseHelper(Context context) {
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * readCity reads the row at the cursor's current position, so the caller must already have
     * moved the cursor onto a row.
     */
    private CityDatabaseHelper.City readCity(Cursor cursor) {
        String province = cursor.getString(cursor.getColumnIndex("PROVINCE"));
        String city = cursor.getString(cursor.getColumnIndex("CITY"));
        String town = cursor.getString(cursor.getColumnIndex("TOWN"));
        String weatherId = cursor.getString(cursor.getColumnIndex("WEATHER_ID"));
        return new CityDatabaseHelper.City(province, city, town, weatherId);
    }

    /**
     * Returns the first row whose WEATHER_ID matches the id, or null when no row matches. The id
     * is bound as a query argument.
     */
    public CityDatabaseHelper.City findCityByWeatherId(String weatherId) {
        String sql = "select * from city_table where WEATHER_ID = ?";

        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{weatherId});
        CityDatabaseHelper.City city = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                city = readCity(cursor);
            }
            cursor.close();
        }

        return city;
    }

    /**
     * A null or empty query returns every row. Otherwise a row matches when the text appears
     * anywhere in its province, city or town; for example, "an" becomes the pattern "%an%" for all
     * three columns. Any % or _ inside the query also acts as a LIKE wildcard.
     */
    public List<CityDatabaseHelper.City> searchCities(String query) {
        String sql;
        String[] args;
        if (StringUtils.isNotEmpty(query)) {
            sql = "select * from city_table where PROVINCE like ? OR CITY like ? OR TOWN like ?";
            String pattern = "%" + query + "%";
            args = new String[]{pattern, pattern, pattern};
        } else {
            sql = "select * from city_table";
            args = null;
        }
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        List<CityDatabaseHelper.City> cities = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cities.add(readCity(cursor));
            }
            cursor.close();
        }

        return cities;
    }

    /**
     * City is an inner, non-static class, so each City keeps a reference to the helper that
     * created it. Its display name is "city,town,province"; for example, city A, town B and
     * province C give "A,B,C". Only the city and the weather id have getters.
     */
    public class City extends ContactItem {
        private String province;
        private String city;
        private String town;
        private String weatherId;

        public City(String province, String city, String town, String weatherId) {
            setName(city + "," + town + "," + province);
            this.city = city;
            this.province = province;
            this.town = town;
            this.weatherId = weatherId;
        }

        public String getCity() {
            return city;
        }

        public String getWeatherId() {
            return weatherId;
        }
    }
}
