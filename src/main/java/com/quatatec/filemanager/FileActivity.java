/*
 * Shows a two-page ViewPager holding an AllMainFragment and a LocalMainFragment, with a radio
 * group above it used as the tab switch. initView finds the views by id, so it needs the layout
 * from getLayoutId to be in place first. It then builds the fragment list, hands it with the
 * titles list to TabPagerAdapter, and maps each radio button to a page index. Switching runs one
 * way only, from radio button to pager.
 */
package com.quatatec.filemanager;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quatatec.filemanager.adapter.TabPagerAdapter;
import com.quatatec.filemanager.base.BaseActivity;
import com.quatatec.filemanager.fragment.AllMainFragment;
import com.quatatec.filemanager.fragment.LocalMainFragment;

import java.util.ArrayList;
import java.util.List;

public class FileActivity extends BaseActivity {
    ViewPager viewPager;
    RadioGroup radioGroup;
    RadioButton allRadioButton;
    RadioButton localRadioButton;


    /**
     * Shared with TabPagerAdapter as its page-title source, read by page position; this class adds
     * no entries to it.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_fragment;
    }

    @Override
    public void initView() {
        viewPager = findViewById(R.id.main_viewpager);
        radioGroup = findViewById(R.id.main_top_rg);
        allRadioButton = findViewById(R.id.top_rg_all);
        localRadioButton = findViewById(R.id.top_rg_local);

        // The order of adding fixes the page indexes: 0 is AllMainFragment and 1 is
        // LocalMainFragment, which the radio handler below relies on.
        fragments.add(new AllMainFragment());
        fragments.add(new LocalMainFragment());
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), titles, fragments);

        viewPager.setAdapter(adapter);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Ids are compared against the looked-up buttons; any other checked id leaves the
                // page unchanged.
                if (checkedId == allRadioButton.getId()) {
                    viewPager.setCurrentItem(0);
                } else if (checkedId == localRadioButton.getId()) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
        viewPager.setCurrentItem(0);

    }


}
