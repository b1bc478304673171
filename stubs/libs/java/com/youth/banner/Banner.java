// Stands in for com.youth.banner:banner 1.4 (not served): a FrameLayout holding a ViewPager with one
// ImageView per item of update(list), filled by the ImageLoader, with a dot or "n/count" indicator,
// autoplay, and a tap reporting the page's position to the OnBannerListener.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final List<ImageView> pages = new ArrayList<>();
    private final ViewPager viewPager;
    private final TextView numIndicator;
    private final LinearLayout dots;
    private int bannerStyle = BannerConfig.CIRCLE_INDICATOR;
    private ImageLoader imageLoader;
    private OnBannerListener listener;
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (pages.size() < 2) return;
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
            // Autoplay keeps its schedule while the user touches or swipes, where the library
            // pauses it on touch down and restarts it on release; after the last page this scrolls
            // back across every page to the first, where the library loops on seamlessly.
            postDelayed(this, BannerConfig.TIME);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int dp = Math.round(getResources().getDisplayMetrics().density);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        numIndicator = new TextView(context);
        numIndicator.setTextColor(Color.WHITE);
        numIndicator.setTextSize(12);
        numIndicator.setBackgroundColor(0x66000000);
        numIndicator.setPadding(8 * dp, 2 * dp, 8 * dp, 2 * dp);
        LayoutParams numParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        numParams.setMargins(0, 0, 10 * dp, 10 * dp);
        addView(numIndicator, numParams);
        dots = new LinearLayout(context);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.setMargins(0, 0, 0, 10 * dp);
        addView(dots, dotsParams);
        showIndicator();
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        showIndicator();
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            viewPager.setPageTransformer(true, transformer.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            // A transformer class that cannot be instantiated throws here, whereas the library
            // only logs an error and carries on without a transformer.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the given items from the first page on, one page per item, and starts autoplay (generic so
     *  that `list ?: mutableListOf()` infers with Kotlin 1.7). */
    public <T> void update(List<T> imageUrls) {
        removeCallbacks(autoPlay);
        pages.clear();
        for (int i = 0; i < imageUrls.size(); i++) {
            final int position = i;
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.OnBannerClick(position);
                }
            });
            if (imageLoader != null) imageLoader.displayImage(getContext(), imageUrls.get(i), page);
            pages.add(page);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        showIndicator();
        postDelayed(autoPlay, BannerConfig.TIME);
    }

    private void showIndicator() {
        int count = pages.size();
        int current = viewPager.getCurrentItem();
        numIndicator.setVisibility(bannerStyle == BannerConfig.NUM_INDICATOR && count > 1 ? VISIBLE : GONE);
        numIndicator.setText((current + 1) + "/" + count);
        dots.setVisibility(bannerStyle == BannerConfig.CIRCLE_INDICATOR && count > 1 ? VISIBLE : GONE);
        int dp = Math.round(getResources().getDisplayMetrics().density);
        if (dots.getChildCount() != count) {
            dots.removeAllViews();
            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(6 * dp, 6 * dp);
                params.setMargins(3 * dp, 0, 3 * dp, 0);
                dots.addView(new View(getContext()), params);
            }
        }
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? Color.WHITE : 0x88FFFFFF);
            dots.getChildAt(i).setBackground(dot);
        }
    }
}
