/*
 * A horizontal picture carousel. setBannerData keeps up to six items and picks one of three
 * states: a single default page, a single image, or a looped page list padded with a copy of the
 * last item in front and the first item at the end. Page changes update the indicator dots and, in
 * auto mode, re-arm a delayed message on BannerHandler that calls scrollOnce. When a scroll
 * settles on a padding page, onPageScrollStateChanged jumps without animation to the matching real
 * page, which makes the loop appear endless. Scroll speed is switched by swapping ViewPager's
 * private mScroller field: the slow scroller before each automatic step, the quick one after each
 * settle.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary: A banner view used to display scrollable pictures.
 *
 */
public class Banner extends LinearLayout implements ViewPager.OnPageChangeListener {

   private final String TAG = Banner.class.getSimpleName();

   /**
    * Upper bound on items kept by setBannerData; further items are dropped.
    */
   private final static int MAX_PICTURE_NUM = 6;

   /**
    * Value of the delayed message that triggers scrollOnce; BannerHandler checks its own constant
    * of the same value.
    */
   private static final int SCROLL_MESSAGE = 0;

   /** Constants used to define banner states. */
   private static final int NO_PICTURE = 0;
   private static final int ONE_PICTURE = 1;
   private static final int MULTIPLE_PICTURE = 2;

   /** Layout of a banner. */
   private View mBannerView;
   private ViewPager mImageViewPager;

   /** List used to show image views in viewPager. */
   private List<View> mImageViews;

   private LinearLayout mDotsLayout;
   private List<ImageView> mImageDots;

   /** The picture's id to be displayed as default. */
   private int mDefaultResourceId = R.drawable.default_img_background;

   /** Width and height of the loaded image. */
   private int mBannerImageWidth = getResources().getDimensionPixelSize(R.dimen.banner_image_width);
   /**
    * Field initializers run before the constructor bodies, so the styled values read in the
    * three-argument constructor overwrite these defaults.
    */
   private int mBannerImageHeight = getResources().getDimensionPixelSize(R.dimen.banner_image_height);

   /**
    *  Banner is in mAutoScroll mode or not, if true, it will scroll every
    * mScrollInterval second(s); otherwise, it'll stay at the position user
    * set it to scroll.
    */
   private boolean mAutoScroll = true;

   /** User can set the interval to scroll. */
   private int mScrollInterval = 5;

   /**
    * Copy of at most MAX_PICTURE_NUM items from the last setBannerData call; stays null until
    * then, and getCurrentItem reads it only when the state is not NO_PICTURE.
    */
   private List<BannerItem> mBannerData;
   /**
    * Starts as NO_PICTURE, so getCurrentItem returns null before any data is set.
    */
   private int mBannerState = NO_PICTURE;

   /**
    * 300 ms scroller installed after each settled scroll; like the 600 ms one below, it ignores
    * the duration ViewPager asks for.
    */
   private FixedSpeedScroller mQuickScroller;
   private FixedSpeedScroller mSlowScroller;

   /**
    * Schedules automatic steps; holds this banner only weakly.
    */
   private BannerHandler mHandler;

   /**
    * Raw x at touch-down, compared on release with the system touch slop to decide whether the
    * gesture was a click.
    */
   private float mTouchDownX;
   private int mTouchSlop;

   private ImageLoader mImageLoader;

   public Banner(Context context) {
      super(context);
      init();
   }

   public Banner(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Styled attributes are read by index 0, 1 and 2 as default image resource, image width and
      // image height, each falling back to the same default as the field initializer.
      TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.Banner, defStyle, 0);

      mDefaultResourceId = a.getResourceId(0,
            R.drawable.default_img_background);
      mBannerImageWidth = a.getDimensionPixelSize(1,
            getResources().getDimensionPixelSize(R.dimen.banner_image_width));
      mBannerImageHeight = a.getDimensionPixelSize(2,
            getResources().getDimensionPixelSize(R.dimen.banner_image_height));

      init();
   }

   public Banner(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   private void init() {
      mBannerView =
            LayoutInflater.from(getContext()).inflate(
                  R.layout.widget_banner_layout, this);
      mDotsLayout = (LinearLayout) mBannerView
            .findViewById(R.id.image_dots_group);
      mImageViewPager = (ViewPager) mBannerView
            .findViewById(R.id.image_view_pager);
      // Six pages on each side: with the current page on a real item, all eight pages of a full
      // six-item banner stay attached.
      mImageViewPager.setOffscreenPageLimit(6);
      mQuickScroller = new FixedSpeedScroller(getContext(),
            new AccelerateInterpolator());
      mQuickScroller.setmDuration(300);
      mSlowScroller = new FixedSpeedScroller(getContext(),
            new AccelerateInterpolator());
      mSlowScroller.setmDuration(600);
      mHandler = new BannerHandler(this);
      mTouchSlop =
            ViewConfiguration.get(getContext()).getScaledTouchSlop();

      RequestQueue mRequestQueue =
            ((GameServiceApplication) getContext()
                  .getApplicationContext()).getVolleyRequestQueue();
      mImageLoader =
            new ImageLoader(mRequestQueue, ImageLruCache
                  .getInstance(getContext()));

      // Add default image
      mImageViews = new ArrayList<View>();
      // Until data arrives the pager shows a single page with the default background.
      ImageView iv = new ImageView(getContext());
      iv.setScaleType(ImageView.ScaleType.FIT_XY);
      iv.setAdjustViewBounds(false);
      iv.setBackgroundResource(mDefaultResourceId);
      mImageViews.add(iv);
      mImageViewPager.setAdapter(new ImageViewPagerAdapter(mImageViews));
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      // Observes gestures without consuming them: a release within the touch slop of the press
      // position calls performClick, so a click listener on the banner fires while the pager still
      // receives the events. The parent's result is returned unchanged.
      switch(ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
          mTouchDownX = ev.getRawX();
          break;
      case MotionEvent.ACTION_UP:
          float touchUpX = ev.getRawX();
          // With a slop of 16 px, a press at x=100 and release at x=110 counts as a click; a
          // release at x=130 does not.
          if (Math.abs(touchUpX - mTouchDownX) < mTouchSlop) {
              performClick();
          }
          break;
      default:
          break;
      }

      return super.onInterceptTouchEvent(ev);
  }

   // Get the current item in banner.
   public BannerItem getCurrentItem() {
      // Maps the pager position to a data item: in the looped layout page 0 mirrors the last item,
      // page size+1 the first, and page k is item k-1. With 3 items, page 0 gives item 2, page 4
      // gives item 0 and page 2 gives item 1.
      BannerItem item = null;
      if (mBannerState == ONE_PICTURE) {
         item = mBannerData.get(0);
      } else if (mBannerState == NO_PICTURE) {
         item = null;
      } else {
         int curIndex = mImageViewPager.getCurrentItem();
         if (curIndex == 0) {
            item = mBannerData.get(mBannerData.size() - 1);
         } else if (curIndex == mBannerData.size() + 1) {
            item = mBannerData.get(0);
         } else {
            item = mBannerData.get(curIndex - 1);
         }
      }
      return item;
   }

   public ViewPager getViewPager() {
      return mImageViewPager;
   }

   /**
    * Set the data to be displayed in the banner.
    *
    * @param data List of data to be displayed, only the first {@link #MAX_PICTURE_NUM} data will be loaded.
    */
   public void setBannerData(List<BannerItem> data) {

      // A null list is ignored and the current content stays; an empty list switches to the single
      // default page.
      if (data != null) {
         if (mBannerData == null) {
            mBannerData = new ArrayList<BannerItem>();
         } else {
            mBannerData.clear();
         }

         // Copies at most MAX_PICTURE_NUM items; a list of 9 keeps the first 6.
         int count = 0;
         for (BannerItem item : data) {
            mBannerData.add(item);
            count++;
            if (count == MAX_PICTURE_NUM) {
               break;
            }
         }

         if (mBannerData.size() == 0) {
            // Don't display any rotated pictures
            mBannerState = NO_PICTURE;
         } else if (mBannerData.size() == 1) {
            // Only display 1 rotated picture.
            mBannerState = ONE_PICTURE;
         } else {
            // Display the whole rotatable banner
            mBannerState = MULTIPLE_PICTURE;
         }

         // Only two or more items get the looped pager and auto-scroll; otherwise any pending
         // scroll message is removed.
         if (mBannerState == MULTIPLE_PICTURE) {
            initScrollableBanner(mBannerData);
            setAutoScroll(true);
         } else {
            initUnScrollableBanner(mBannerData);
            setAutoScroll(false);
         }
      }
   }

   /**
    * Sets the default background first so it shows while the network image loads or when the URL
    * is rejected. Items without imgUrl use the local imgId resource. The item's imgUrl is
    * overwritten with the scaled URL, so the passed item itself changes.
    */
   private void setImageForView(NetworkImageView iv, BannerItem bannerItem) {
      iv.setBackgroundResource(mDefaultResourceId);
      if (bannerItem.imgUrl != null) {
         int width = mBannerImageWidth;
         int height  = mBannerImageHeight;
         bannerItem.imgUrl = Commons.convertToScaledImgUrl(bannerItem.imgUrl, width, height);
         if (Commons.verifyURL(bannerItem.imgUrl)) {
            iv.setImageUrl(bannerItem.imgUrl, mImageLoader);
         }
      } else {
         iv.setImageResource(bannerItem.imgId);
      }
   }

   /**
    * Builds a one-page adapter: a network image for a single item, or the default background when
    * there are none.
    */
   private void initUnScrollableBanner(List<BannerItem> data) {

      mImageViews.clear();
      NetworkImageView iv;
      if (mBannerState == ONE_PICTURE) {
         iv = new NetworkImageView(getContext());
         setImageForView(iv, data.get(0));

         iv.setScaleType(ImageView.ScaleType.FIT_XY);
         iv.setAdjustViewBounds(false);
         mImageViews.add(iv);
      } else {
         ImageView iv2 = new ImageView(getContext());
         iv2.setBackgroundResource(mDefaultResourceId);
         iv2.setScaleType(ImageView.ScaleType.FIT_XY);
         iv2.setAdjustViewBounds(false);
         mImageViews.add(iv2);
      }
      // A new adapter is needed because ImageViewPagerAdapter copies the list when it is
      // constructed.
      mImageViewPager.setAdapter(new ImageViewPagerAdapter(mImageViews));
   }

   /**
    * Builds size+2 pages: page 0 shows the last item, pages 1 to size the items in order, page
    * size+1 the first item. Items A, B, C give pages C, A, B, C, A.
    */
   private void initScrollableBanner(List<BannerItem> data) {
      mImageViews.clear();
      NetworkImageView iv;
      for (int i = 0; i < data.size() + 2; i++) {
         iv = new NetworkImageView(getContext());
         if (i == 0 || i == data.size() + 1) {
            if (i == 0) {
               setImageForView(iv, data.get(data.size() - 1));
            } else {
               setImageForView(iv, data.get(0));
            }
         } else {
            setImageForView(iv, data.get(i - 1));
         }

         iv.setScaleType(ImageView.ScaleType.FIT_XY);
         iv.setAdjustViewBounds(false);
         mImageViews.add(iv);
      }
      mImageViewPager.setAdapter(new ImageViewPagerAdapter(mImageViews));
      // This banner handles page changes to update dots, re-arm auto scroll and perform the loop
      // jump.
      mImageViewPager.setOnPageChangeListener(this);
      // Starts on page 1, the first real item, not the leading copy.
      mImageViewPager.setCurrentItem(1);

      // Set the image dots.
      if (mImageDots == null) {
         mImageDots = new ArrayList<ImageView>(data.size());
      } else {
         mImageDots.clear();
         mDotsLayout.removeAllViews();
      }
      // One dot per real item; the first is marked selected to match page 1. Size and margins come
      // from dimension resources.
      for (int i = 0; i < data.size(); i++) {
         ImageView iv2;
         iv2 = new ImageView(getContext());
         mImageDots.add(iv2);
         if (i == 0) {
            iv2.setBackgroundDrawable(getResources().getDrawable(
                  R.drawable.banner_dot_selected_drawable));
         } else {
            iv2.setBackgroundDrawable(getResources().getDrawable(
                  R.drawable.banner_dot_unselected_drawable));
         }

         int dsize = getContext().getResources().getDimensionPixelSize(
               R.dimen.banner_dot_size);
         int dmargin = getContext().getResources().getDimensionPixelSize(
                 R.dimen.banner_dot_margin);
         LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
               dsize, dsize);
         dotParams.leftMargin = dmargin;
         dotParams.rightMargin = dmargin;
         mDotsLayout.addView(iv2, dotParams);
      }
   }

   /**
    * Affects only images built after the call; existing pages keep their current background.
    */
   public void setDefaultResourceId(int resourceId) {
      mDefaultResourceId = resourceId;
   }

   /**
    * Used by setImageForView for later loads; URLs already set keep their earlier size.
    */
   public void setBannerImageSize(int width, int height) {
      mBannerImageWidth = width;
      mBannerImageHeight = height;
   }

   /**
    * Scrolling is scheduled only in the multi-picture state; any other case cancels a pending
    * step.
    */
   public void setAutoScroll(boolean auto) {
       mAutoScroll = auto;
       if (mAutoScroll && mBannerState == MULTIPLE_PICTURE) {
           sendScrollMessage();
       } else {
           mHandler.removeMessages(SCROLL_MESSAGE);
       }
   }

   /**
    * Dot i is selected for page i+1, and each padding page selects the dot of the item it copies.
    * With 4 dots, page 0 selects dot 3 and page 5 selects dot 0.
    */
   private void updateDotsState(int pos) {
      if (mBannerState == MULTIPLE_PICTURE && mImageDots != null) {
         final int n = mImageDots.size();
         for (int i = 0; i < n; ++i) {
            if (pos == i + 1) {
               mImageDots
                     .get(i)
                     .setBackgroundDrawable(
                           getResources()
                                 .getDrawable(
                                       R.drawable.banner_dot_selected_drawable));
            } else {
               mImageDots
                     .get(i)
                     .setBackgroundDrawable(
                           getResources()
                                 .getDrawable(
                                       R.drawable.banner_dot_unselected_drawable));
            }
         }
         if (pos == 0) {
            mImageDots
                  .get(n - 1)
                  .setBackgroundDrawable(
                        getResources().getDrawable(
                              R.drawable.banner_dot_selected_drawable));
         } else if (pos == n + 1) {
            mImageDots
                  .get(0)
                  .setBackgroundDrawable(
                        getResources().getDrawable(
                              R.drawable.banner_dot_selected_drawable));
         }
      }
   }

   /**
    * Values of zero or below become 1 second; the new interval applies the next time a message is
    * sent.
    */
   public void setScrollInterval(int second) {
      if (second <= 0) {
         second = 1;
      }
      mScrollInterval = second;
   }

   public void scrollOnce() {
      if (mImageViewPager != null) {
         int nextPos;
         int curPos = mImageViewPager.getCurrentItem();

         // From the last page, the trailing copy, the next step goes to page 1.
         if (curPos == mImageViews.size() - 1) {
            nextPos = 1;
         } else {
            nextPos = curPos + 1;
         }

         // On API 11 and up, reflection puts the 600 ms scroller into ViewPager's private
         // mScroller, so automatic steps move slower than manual settles. A reflection failure is
         // only printed, and the step uses whichever scroller is already set.
         if (Build.VERSION.SDK_INT >= 11) {
             try {
                 Field mField = ViewPager.class
                         .getDeclaredField("mScroller");
                 mField.setAccessible(true);
                 mField.set(mImageViewPager, this.mSlowScroller);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

         mImageViewPager.setCurrentItem(nextPos);
     }
   }

   /**
    * Removing first keeps at most one pending step, so repeated calls restart the countdown
    * instead of stacking; an interval of 5 gives a 5000 ms delay.
    */
   public void sendScrollMessage() {
       mHandler.removeMessages(SCROLL_MESSAGE);
       mHandler.sendEmptyMessageDelayed(SCROLL_MESSAGE, mScrollInterval * 1000);
   }

   @Override
   public void onPageScrollStateChanged(int pos) {
      // The parameter is the scroll state, not a position. When scrolling stops on a padding page
      // the pager jumps without animation to the real page it copies: page 0 goes to size-2, the
      // last page to 1. With 3 items (5 pages), settling on page 4 jumps to page 1.
      if (pos == ViewPager.SCROLL_STATE_IDLE && mImageViewPager != null) {
         int curPos = mImageViewPager.getCurrentItem();
         if (curPos == 0) {
            curPos = mImageViews.size() - 2;
         } else if (curPos == mImageViews.size() - 1) {
            curPos = 1;
         }
         // Also called when already on a real page, where the position stays the same.
         mImageViewPager.setCurrentItem(curPos, false);

         if (Build.VERSION.SDK_INT >= 11) {
             try {
                 Field mField = ViewPager.class
                         .getDeclaredField("mScroller");
                 mField.setAccessible(true);
                 // Puts the 300 ms scroller back after each settle, so the next move is quick
                 // unless scrollOnce swaps again.
                 mField.set(mImageViewPager, this.mQuickScroller);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

      }
   }

   @Override
   public void onPageScrolled(int arg0, float arg1, int arg2) {

   }

   /**
    * Each selection, including the silent loop jump, updates the dots and restarts the countdown,
    * so a manual swipe delays the next automatic step by a full interval.
    */
   @Override
   public void onPageSelected(int pos) {
      updateDotsState(pos);

      if (mAutoScroll) {
          sendScrollMessage();
      }
   }

   /**
    * Static handler holding only a weak reference to the banner, so that
    * pending scroll messages don't keep the view alive.
    */
   static class BannerHandler extends Handler {
       public final int SCROLL_MESSAGE = 0;
       WeakReference<Banner> weakRef;

       public BannerHandler(Banner ref) {
           weakRef = new WeakReference<Banner>(ref);
       }

       @Override
       public void handleMessage(Message msg) {
           super.handleMessage(msg);

           switch(msg.what) {
           case SCROLL_MESSAGE:
               // scrollOnce leads to onPageSelected, which re-sends the message in auto mode and
               // keeps the chain going. Once the banner has been collected, the message is dropped
               // and the chain ends.
               Banner ref = weakRef.get();

               if (ref != null) {
                   ref.scrollOnce();
               }
               break;
           default:
               break;
           }
       }
   }

   /**
    * Scroller whose start calls ignore the requested duration and use mDuration, so each page move
    * takes a fixed time.
    */
   @TargetApi(11)
   class FixedSpeedScroller extends Scroller {

      private int mDuration = 1500;

      public FixedSpeedScroller(Context context) {
          super(context);
       }

      public FixedSpeedScroller(Context context, Interpolator interpolator) {
          super(context, interpolator);
       }

      public FixedSpeedScroller(Context context, Interpolator interpolator,
                                boolean flywheel) {
          super(context, interpolator, flywheel);
      }

      @Override
      public void startScroll(int startX, int startY, int dx, int dy,
                              int duration) {
          super.startScroll(startX, startY, dx, dy, mDuration);
      }

      @Override
      public void startScroll(int startX, int startY, int dx, int dy) {
          super.startScroll(startX, startY, dx, dy, mDuration);
      }

      /**
       * Duration in milliseconds, as Scroller expects; init sets 300 and 600.
       */
      public void setmDuration(int time) {
          mDuration = time;
      }

      public int getmDuration() {
          return mDuration;
       }

   }

   /** Adapter for showing pictures with ViewPager. */
   private class ImageViewPagerAdapter extends PagerAdapter {

      /**
       * Private copy of the view list, so the banner clearing mImageViews later does not change
       * this adapter's pages.
       */
      private List<View> mViews;

      public ImageViewPagerAdapter(List<View> views) {
          mViews = new ArrayList<View>();
          for (View view : views) {
              mViews.add(view);
          }
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
          ((ViewPager) container).removeView(mViews.get(position));
      }

      /**
       * Adds the prebuilt view for the position and returns it as the page key; isViewFromObject
       * then matches by identity.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
          ((ViewPager) container).addView(mViews.get(position));
          return mViews.get(position);
      }

      @Override
      public int getCount() {
          return mViews.size();
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
          return view == object;
      }

   }
}
