/*
 * Provides a tabbed screen: a subclass supplies the tab titles and creates one fragment per
 * position, which a ViewPager shows under a TabLayout. onCreate builds the fixed layout and
 * optionally inflates a subclass's extra action area into the title bar. It sets the title from
 * the launching intent, with the intent's data string taking precedence over the "title" extra,
 * and wires the back button to finish.
 */
package com.nortetia.flyme.tools.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

public abstract class TabBaseActivity extends AppCompatActivity
{
    private TextView titleView;

    /**
     * Read on every getCount and getPageTitle call, so it should return the same titles each time.
     * Its length sets the number of pages createFragment must serve.
     */
    protected abstract String[] getTabTitles();

    protected abstract Fragment createFragment(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.tab_sort_list);

        // 检测是否需要显示"更多"按钮区
        int moreLayoutId = getMoreLayoutId();
        // Zero means no extra area, so the placeholder contents in action_more are left as they
        // are.
        if(moreLayoutId != 0)
        {
            ViewGroup moreLayout = (ViewGroup) findViewById(R.id.action_more);
            moreLayout.removeAllViews();
            getLayoutInflater().inflate(moreLayoutId, moreLayout);
        }

        titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));

        String dataString = getIntent().getDataString();
        if(StringUtils.isNotEmpty(dataString))
            titleView.setText(dataString);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        FragmentPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * 设置是否要显示操作区，并提供子类实现的机会<br>
     * 如果要显示，则返回标题栏更多操作按钮区的布局资源ID，否则返回0
     */
    protected int getMoreLayoutId()
    {
        return 0;
    }

    /**
     * 获得标题栏的更多操作按钮
     */
    protected ImageButton getMoreButton()
    {
        return (ImageButton) findViewById(R.id.btn_more);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // titleView is assigned in onCreate, so this override needs onCreate to have run.
        titleView.setText(title);
    }

    class TabPagerAdapter extends FragmentPagerAdapter
    {

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return getTabTitles()[position];
        }

        @Override
        public int getCount()
        {
            return getTabTitles().length;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Existing arguments from createFragment are kept, and "position" is added so each
            // fragment knows which tab it fills.
            Fragment fragment = createFragment(position);

            Bundle bundle = fragment.getArguments();
            if (bundle == null)
            {
                bundle = new Bundle();
            }
            bundle.putInt("position", position);
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
