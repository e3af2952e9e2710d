/*
 * Shows a swipeable series of guide pages, one GuideWebviewFragment per HTML path from the intent,
 * with a row of dot images below that marks the current page. In auto mode the guide appears only
 * when the intent's version is greater than the one stored in the default SharedPreferences.
 * Closing it, by the close image or by back, stores that version so the same guide is not shown
 * again. Any other boot mode shows the guide without checking or storing a version.
 */
package com.epson.mobilephone.common.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.epson.guidelib.R;

import java.util.ArrayList;
import java.util.Locale;

public class NoticeGuideActivity extends AppCompatActivity implements GuideWebviewFragment.MyClickListener {
    /**
     * SharedPreferences key holding the last guide version closed in auto mode; it is compared in
     * onCreate and written in onClickClose.
     */
    public static String SP_KEY_GUIDE_VER = "GuideVersion";
    /**
     * Intent extra keys: a string list of page paths, the boot mode int and the guide version int.
     */
    public static String KEY_HTML_PATH = "HTML_PATH";
    public static String KEY_BOOT_MODE = "BOOT_MODE";
    public static String KEY_GUIDE_VER = "GUIDE_VER";
    private MyViewPager mViewPager;
    private ArrayList<String> htmlpath = new ArrayList<>();

    /**
     * Only MODE_AUTO changes behaviour; MODE_MANUAL, or a missing extra read as 0, skips the
     * version check and the save.
     */
    public static int MODE_MANUAL = 10000;
    public static int MODE_AUTO   = 10001;

    private LinearLayout mPageDisplayView;
    private MyFragmentStatePagerAdapter mAdapter;

    private int boot_mode;
    private int version;

    @Override
    public void onBackPressed() {
        // Routing back through onClickClose means back also records the version in auto mode.
        onClickClose();
    }

    // Viewを保持し、画面の下に白/まるを切り替えて表示する
    class MyPageAdapter {
        /**
         * One dot per page, with the array index matching the pager position.
         */
        private ImageView[] mPagePosition;

        private MyPageAdapter() {
        }

        private void setPageSize(ViewGroup rootView, int pageSize) {
            mPagePosition = new ImageView[pageSize];
            for (int i = 0; i < pageSize; i++) {
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setImageResource(R.drawable.cycle02);
                // Inserting at i + 1 keeps the group's existing first child ahead of the dots, so
                // the group needs at least one child already.
                rootView.addView(imageView, i + 1);
                mPagePosition[i] = imageView;
            }
        }
        /**
         * Marks only the dot at position with cycle03 and resets all others to cycle02; a position
         * outside the array leaves every dot unmarked.
         */
        void changePage(int position) {
            for (int i = 0; i < mPagePosition.length; i++) {
                if (mPagePosition[i] != null) {
                    if (position == i) {
                        mPagePosition[i].setImageResource(R.drawable.cycle03);
                    } else {
                        mPagePosition[i].setImageResource(R.drawable.cycle02);
                    }
                }
            }
        }
    }

    @Override
    public void onClickClose() {
        // The version is saved only in auto mode, so later auto launches with the same or a lower
        // version finish at once.
        if(boot_mode == MODE_AUTO) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
            preference.edit().putInt(SP_KEY_GUIDE_VER, version).apply();
        }
        finish();
    }

    public static class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> HTML_PAGE = new ArrayList<>();
        /**
         * The count is fixed when the adapter is built; later changes to the list do not change
         * the number of pages.
         */
        private int PAGE_LENGTH = 0;

        private MyFragmentStatePagerAdapter(FragmentManager fragmentManager, ArrayList<String> guide_html){
            super(fragmentManager);
            this.HTML_PAGE = guide_html;
            this.PAGE_LENGTH = HTML_PAGE.size();
        }

        @Override
        public int getCount() {
            return PAGE_LENGTH;
        }

        @Override
        public Fragment getItem(int position) {
            // Each entry is used as a format string with the 1-based page number, e.g.
            // "page%d.html" at position 0 gives "page1.html". Locale.US keeps the digits in ASCII.
            String path = String.format(Locale.US, HTML_PAGE.get(position), position + 1);
            return GuideWebviewFragment.newInstance(path);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_notice_guide);

            Intent intent = getIntent();
            if(intent != null){
                htmlpath = intent.getStringArrayListExtra(KEY_HTML_PATH);
                if(htmlpath.size() == 0){
                    // 表示するページが無いので終了する
                    finish();
                }

                // A missing mode or version extra reads as 0.
                boot_mode = intent.getIntExtra(KEY_BOOT_MODE, 0);
                version   = intent.getIntExtra(KEY_GUIDE_VER, 0);
            }

            if(boot_mode == MODE_AUTO) {
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);

                int saved_version = preference.getInt(SP_KEY_GUIDE_VER, 0);

                // Example: saved 3 and version 4 shows the guide; version 3 or lower finishes.
                if (version > saved_version) {
                    // これから表示する
                } else {
                    // 表示済みなので表示しない
                    finish();
                }
            }

            final MyPageAdapter pageAdapter = new MyPageAdapter();

            mAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), htmlpath);
            mViewPager = (MyViewPager) findViewById(R.id.guideViewPager);
            mViewPager.setAdapter(mAdapter);
            // ViewPagerの画面キャッシュ数をデフォルトよりも一つ多くする
            mViewPager.setOffscreenPageLimit(2);
            // ページ切り替え時に位置表示を更新する
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    pageAdapter.changePage(position);
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });
            // 画面下に位置を表示する
            mPageDisplayView = (LinearLayout) findViewById(R.id.pageDisplayViewGroup);
            // Builds one dot for each adapter page.
            pageAdapter.setPageSize(mPageDisplayView, mAdapter.getCount());
            // Marks the starting page's dot before any swipe; later pages are marked by
            // onPageSelected.
            pageAdapter.changePage(mViewPager.getCurrentItem());
        }
    }
}
