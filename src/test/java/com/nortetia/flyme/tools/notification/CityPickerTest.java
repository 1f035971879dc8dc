/*
 * Tests the city picker list loaded by CityPickerActivity: filtering through the search field, the
 * result returned on a click, and jumping with the side bar. setUp makes AsyncTask work run inline
 * and then drains the main looper, so the list is fully loaded before any test reads it. Both
 * tests then work on the same list field.
 */
package com.nortetia.flyme.tools.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CityPickerTest {

    private CityPickerActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // AsyncTask bodies run on the calling thread, so loading finishes during setup. Idling the
        // looper then runs the callbacks it posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(android.R.id.list);
    }

    @Test
    public void searchFindsCityAndReturnsWeatherIdAndName() {
        // The unfiltered list holds 14 entries.
        assertEquals(14, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.filter_edit)).setText("海淀");
        // Lets the filtering that follows the text change finish on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result extra joins a code and the city name with '|'.
        assertEquals("101010200|北京", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void sideBarLetterJumpsToFirstCityOfThatLetter() {
        SideBar sideBar = activity.findViewById(R.id.sidrbar);
        // 270 px of height spread over 27 letters gives 10 px per letter. A touch at y = 185 lands
        // in slot 185 / 10 = 18.
        sideBar.layout(0, 0, 30, 270); // 27 letters, 10 px each
        // "S" is letter 18: 上海, 深圳 (pinyin shanghai, shenzhen) and then 四川's 成都 is under C
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 185, 0));

        // The side bar moves the list's selection, so the selected position is the first city
        // under that letter.
        int position = list.getSelectedItemPosition();
        ListAdapter adapter = list.getAdapter();
        assertEquals("上海,上海,上海", ((CityDatabaseHelper.City) adapter.getItem(position)).getName());
    }
}
