/*
 * Shows the images from the "List" intent extra full screen in a swipeable pager, starting at the
 * "Position" extra, with the file name and an "n/total" counter at the top. A background thread
 * posts message 0 to the handler every two seconds, and the handler hides the counter on the main
 * thread. onPageSelected shows the counter again and updates the name and counter for the new
 * page. Each page decodes its file down-sampled toward the screen size, and onDestroy clears
 * isRunning so the thread's loop ends.
 */
package com.example.choosephotos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 预览图片页面
 */
public class PicActivity extends Activity {
    private ViewPager mPager;
    RelativeLayout top;
    /**
     * Set to true once the counter has been hidden or a page has been selected; the timer thread
     * reads it only once, when it starts.
     */
    public boolean isGone = false;
    List<ImageItem> dataList;
    int nowPosition;
    private TextView name;
    private TextView picPosition;
    private List<String> imagePaths = new ArrayList<String>();
    /** Keeps the timer thread of initView going; onDestroy clears it. */
    volatile boolean isRunning = true;
    /**
     * Created on the main thread, so handleMessage runs there and may touch views; only what == 0
     * is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                picPosition.setVisibility(View.GONE);
                isGone = true;
            }
        }
    };

    public void goBack(View view) {
       finish();
    }
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pic);
        Intent i = getIntent();
        nowPosition = i.getIntExtra("Position", 0);
        // The list extra must be present, since dataList.size() is read right away. imagePaths
        // mirrors it in the same order, so one pager position indexes both.
        dataList = (List<ImageItem>) i.getSerializableExtra("List");
        for (int j = 0; j < dataList.size(); j++) {
            imagePaths.add(dataList.get(j).imagePath);
        }
        initView();
    }

    private void initView() {
        mPager = (ViewPager) findViewById(R.id.viewPager);
        picPosition = (TextView) findViewById(R.id.position);
        top = (RelativeLayout) findViewById(R.id.top);
        name = (TextView) findViewById(R.id.name);
        // The first page's name and counter are set here because the page listener is registered
        // only after setCurrentItem, so no callback fires for the starting page.
        name.setText(dataList.get(nowPosition).imageId);
        picPosition.setText((nowPosition + 1) + "/" + imagePaths.size());
        // isGone is checked once, before the loop starts. After that the thread sends message 0
        // every 2000 ms until the activity is destroyed. Because onPageSelected makes the counter
        // visible again, it stays on screen at most about two seconds after a page change.
        new Thread() {
            public void run() {
                if (!isGone) {
                    while (isRunning) {
                        try {
                            sleep(2000);
                            mHandler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop goes on while isRunning
                            // is true.
                            e.printStackTrace();
                        }
                    }
                }

            }
        }.start();
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new PhotoView. A missing file leaves the page blank, and an
                // existing file is decoded halved while half of it still reaches the screen's width
                // or height, so it is never smaller than FIT_CENTER shows it.
                PhotoView imageView = new PhotoView(PicActivity.this);
                File file = new File(imagePaths.get(position));
                if (file.exists()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePaths.get(position), opts);
                    opts.inSampleSize = 1;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Example: a 4000x3000 image on a 1080x1920 screen. At size 1, 4000/2 = 2000
                    // >= 1080, so the size becomes 2. At size 2, 4000/4 = 1000 and 3000/4 = 750
                    // are both below the screen, so the image decodes at 2000x1500.
                    while (opts.outWidth / (opts.inSampleSize * 2) >= dm.widthPixels
                            || opts.outHeight / (opts.inSampleSize * 2) >= dm.heightPixels)
                        opts.inSampleSize *= 2;
                    opts.inJustDecodeBounds = false;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position), opts));
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Pages that leave the pager's range are removed, and instantiateItem builds a
                // fresh view if one comes back.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page is identified by the view itself, which is what instantiateItem returns.
                return view == object;
            }

            @Override
            public int getCount() {
                return imagePaths.size();
            }
        });
        mPager.setCurrentItem(nowPosition);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                picPosition.setVisibility(View.VISIBLE);
                isGone = true;
                picPosition.setText((position + 1) + "/" + imagePaths.size());
                name.setText(dataList.get(position).imageId);
                // Walks every page the pager currently holds, not just the selected one, and
                // attaches a new PhotoViewAttacher set to FIT_CENTER to each. An exception on one
                // child is printed and the rest still run.
                int childCount = mPager.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = mPager.getChildAt(i);
                    if (childAt != null) {
                        try {
                            if (childAt instanceof PhotoView) {
                                PhotoView photoView = (PhotoView) childAt;
                                PhotoViewAttacher mAttacher = new PhotoViewAttacher(
                                        photoView);
                                mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isRunning is volatile, so the timer thread sees this write after its current sleep; it
        // may send one more message before it exits.
        isRunning = false;
    }
}
