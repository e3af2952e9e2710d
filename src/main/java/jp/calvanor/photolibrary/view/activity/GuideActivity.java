/*
 * Shows a paged guide of seven images in a ViewPager, with previous and next text buttons in the
 * bottom bar and an up button that closes the screen. GuideAdapter inflates one page layout per
 * position and sets the image at that index of guideImages. Each time the page scrolls, the
 * listener updates both buttons for the current position, setting their colour, enabled state and
 * a click listener that moves one page.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;

/***
 *アプリ説明ガイド画面クラス
 */
public class GuideActivity extends AppCompatActivity {
    /*ページングボタン*/
    private TextView preButton, nextButton;
    //ページング用配列
    private int[] guideImages;
    //ページ制御クラス
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //GuideActivityのレイアウト
        setContentView(R.layout.activity_guide);
        /*アクティビティ上部にAppBarを有効化して「戻る」ボタンを表示*/
        if (getSupportActionBar() != null) {
            // The action bar may be absent, so the up arrow is enabled only when it exists.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 初期化
        /*アクティビティ下部にPagingButtonを表示する為に使用*/
        RelativeLayout bottomButtonLayout = (RelativeLayout) findViewById(R.id.selectedRelativeLayout);
        preButton = (TextView) findViewById(R.id.bottomBarLeftTextView);
        nextButton = (TextView) findViewById(R.id.bottomBarRightTextView);
        // The selection area of the shared bottom bar is hidden, and only the two paging buttons
        // stay visible.
        bottomButtonLayout.setVisibility(View.GONE);
        preButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        /*ページングボタンにボタン名を表示*/
        preButton.setText(R.string.pre_page);
        nextButton.setText(R.string.next_page);

        // Page order follows this array, and getCount returns its length, so adding a drawable
        // here adds a page.
        guideImages = new int[]{
                R.drawable.guide_1,
                R.drawable.guide_2,
                R.drawable.guide_3,
                R.drawable.guide_4,
                R.drawable.guide_5,
                R.drawable.guide_6,
                R.drawable.guide_7
        };

        /*ガイド画面のページング画像をViewPagerに設定*/
        pager = (ViewPager) findViewById(R.id.guideViewPager);
        GuideAdapter adapter = new GuideAdapter(this);
        // The adapter reads guideImages, so the array must be filled before this call.
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            // Buttons are updated here rather than in onPageSelected, so they follow the position
            // reported on each scroll step, not only at the end.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                /*前ページボタンのステータスを更新*/
                updatePreButton(position);
                /*次ページボタンのステータスを更新*/
                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the currentMenu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nothing, menu);
        // Returning true shows the empty menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*戻るボタンがタップされた場合、当画面を完了*/
        if (item.getItemId() == android.R.id.home) {
            // Tapping up closes the screen; the item is still passed to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ページング用ビューアダプター
     */
    public class GuideAdapter extends PagerAdapter {
        //レイアウトオブジェクト
        private LayoutInflater inflater = null;

        public GuideAdapter(Context context) {
            //レイアウト取得
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page root must be a LinearLayout, or this cast throws ClassCastException.
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            //ガイド画面のページ数
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches only its own view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //レイアウトオブジェクト
            View layout = inflater.inflate(R.layout.guide_pager_item, container, false);
            //レイヤ画像の初期化
            ImageView pageImageView = (ImageView) layout.findViewById(R.id.guidePagerImageView);
            //ページ画像を取得
            pageImageView.setImageResource(guideImages[position]);

            // The page is added to the container before it is returned, as PagerAdapter expects
            // from instantiateItem.
            container.addView(layout);
            return layout;
        }
    }

    /**
     * 前ページボタンのステータスを更新
     */
    private void updatePreButton(final int position) {
        // Position 0 greys out and disables the button; any later page enables it.
        if (position > 0) {
            /*選択可能状態の色を設定*/
            preButton.setTextColor(ContextCompat.getColor(GuideActivity.this, R.color.text_link_color));
            preButton.setEnabled(true);
        } else {
            /*選択不可状態の色を設定*/
            preButton.setTextColor(ContextCompat.getColor(GuideActivity.this, R.color.text_gray));
            preButton.setEnabled(false);
        }
        // A new listener replaces the old one on each update and keeps this position, so a click
        // moves one page back with animation.
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != pager) {
                    pager.setCurrentItem(position - 1, true);
                }
            }
        });
    }

    /**
     * 次ページボタンのステータスを更新
     */
    private void updateNextButton(final int position) {
        // With seven images the last index is 6; on that page the button is grey and disabled.
        if (position < guideImages.length - 1) {
            /*選択可能状態の色を設定*/
            nextButton.setTextColor(ContextCompat.getColor(GuideActivity.this, R.color.text_link_color));
            nextButton.setEnabled(true);
        } else {
            /*選択不可状態の色を設定*/
            nextButton.setTextColor(ContextCompat.getColor(GuideActivity.this, R.color.text_gray));
            nextButton.setEnabled(false);
        }
        // A new listener replaces the old one on each update and keeps this position, so a click
        // moves one page forward with animation.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != pager) {
                    pager.setCurrentItem(position + 1, true);
                }
            }
        });
    }
}
