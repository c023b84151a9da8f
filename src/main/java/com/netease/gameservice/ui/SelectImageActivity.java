/*
 * Lets the user pick images from the device, or take a new one with the camera. getImages queries
 * the media store on a background thread for JPEG and PNG images and groups them into one
 * ImageFolder per parent directory, plus a combined entry. It then posts to mHandler, which on the
 * main thread fills the grid and rebuilds the folder popup. Tapping the title opens that popup to
 * switch folders, and each grid rebuild sorts paths newest first with a camera slot at index 0.
 * The selection lives in SelectImageAdapter's static mSelectedImageList, which the thumbnail strip
 * and the done-button count mirror.
 */
package com.netease.gameservice.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.ImageDirPopupWidget;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.util.FileUtil;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ImageFolder;
import com.netease.gameservice.util.ImageLoaderNative;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class SelectImageActivity extends BaseActivity implements ImageDirPopupWidget.OnImageDirSelected, View.OnClickListener, SelectImageAdapter.OnImageClickListener {
    private static final String TAG = SelectImageActivity.class.getSimpleName();
    private GridView mGirdView;
    public static final String ALL_IMAGE = "全部图片";
    private TextView mTitleTextView;
    private Button mDoneButton;
    private LinearLayout mSelectedImageContainer;
    private HorizontalScrollView mSelectedImageScrollView;
    /**
     * Directories that already have a folder entry in the current scan, so each directory yields
     * one entry.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();
    /**
     * Folder entries built by the scan. Once it finishes, index 0 holds the combined entry named
     * ALL_IMAGE, followed by one entry per directory.
     */
    private List<ImageFolder> mImageFloders = new ArrayList<ImageFolder>();
    /**
     * Sum of the per-directory image counts, used as the combined entry's count.
     */
    private int mTotalCount = 0;
    private Dialog mProgressDialog;
    private int mScreenHeight;
    /**
     * Side length in pixels of each thumbnail in the selected strip, converted from 35 dp in
     * initData.
     */
    private int mImageViewHeight = 0;
    private ImageDirPopupWidget mImageDirPopupWindow;
    /**
     * Paths shown in the grid. Index 0 is the "take photo" placeholder rather than a file.
     */
    private List<String> mImageList;
    private SelectImageAdapter mAdapter;
    /**
     * Path the camera is asked to write to. It is kept so it can be taken out of the selection if
     * the capture does not return RESULT_OK.
     */
    private String mCameraImagePath;

    /**
     * 图片扫描完成后关闭进度框并展示图片
     */
    private Handler mHandler = new Handler() {
        // Runs on the main thread only after the scan thread has filled mImageFloders. Any message
        // triggers it.
        public void handleMessage(Message msg) {

            mProgressDialog.dismiss();
            setALLImageData();
            // 初始化图片文件夹选择框
            initListDirPopupWindw();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_image_activity_layout);
        initView();
        initData();
        initListener();
    }

    /**
     * The camera path was added to the selection before the camera was launched, so a cancelled or
     * failed result removes it again. Every result, for any request code, then clears the path and
     * leaves through onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK && mCameraImagePath != null) {
            SelectImageAdapter.mSelectedImageList.remove(mCameraImagePath);
        }
        mCameraImagePath = null;
        onBackPressed();
    }
    /**
     * Rebuilds the strip from the shared selection, which may have changed while another screen
     * was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSeclectedLayout(SelectImageAdapter.mSelectedImageList);
    }

    private void initView() {
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTitleTextView.setText(ALL_IMAGE);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setText("完成");
        mSelectedImageContainer = (LinearLayout) findViewById(R.id.selected_images_container);
        mSelectedImageScrollView = (HorizontalScrollView) findViewById(R.id.selected_images_scrollview);
        findViewById(R.id.titlebar_down_triangle).setVisibility(View.VISIBLE);
    }

    /**
     * Screen height must be known before the popup is built, since the popup takes 60% of it, e.g.
     * 0.6 × 1920 = 1152 px. The popup built here holds the still-empty folder list and is built
     * again after the scan.
     */
    private void initData() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenHeight = outMetrics.heightPixels;
        mImageViewHeight = Tools.converDpToPx(this, 35);
        initListDirPopupWindw();
        getImages();
    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.titlebar_title_layout)).setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
    }

    /**
     * Merges the image files of every folder entry into one list, skipping entries with a null
     * directory and directories that no longer exist. The combined entry added by getImages is
     * given no directory. The merged list is sorted newest first before the camera slot is
     * prepended. With no folder entries, only a toast is shown.
     */
    private void setALLImageData() {
        if (mImageFloders.size() == 0) {
            Toast.makeText(getApplicationContext(), "sorry，一张图片没扫描到", Toast.LENGTH_SHORT).show();
        } else {
            List<String> all = new ArrayList<String>();
            for (ImageFolder imagefloder : mImageFloders) {
                if (imagefloder.getDir() != null) {
                    File mImgDir = new File(imagefloder.getDir());
                    if (mImgDir.exists()) {
                        List<File> items = Arrays.asList(mImgDir.listFiles(new ImageFilenameFliter()));
                        for (File f : items) {
                            all.add(f.getAbsolutePath());
                        }
                    }
                }
            }
            mImageList = new ArrayList<String>(all);
            Collections.sort(mImageList, new FileComparator());
            // onImageClick treats position 0 as the camera button.
            mImageList.add(0, "take photo");
            mAdapter = new SelectImageAdapter(getApplicationContext(), mImageList, R.layout.select_image_grid_item);
            mAdapter.setOnImageClickListener(this);
            mGirdView.setAdapter(mAdapter);
        }
    }

    /**
     * 初始化展示文件夹的popupWindw
     */
    private void initListDirPopupWindw() {
        // The popup is full width and 60% of the screen tall. Its dismiss listener undoes the
        // window dimming applied in onClick.
        mImageDirPopupWindow = new ImageDirPopupWidget(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.6), mImageFloders,
                LayoutInflater.from(getApplicationContext()).inflate(R.layout.select_image_list_dir_layout, null));

        mImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 恢复背景亮度
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        // 设置选择文件夹的回调
        mImageDirPopupWindow.setOnImageDirSelected(this);
    }

    /**
     * 利用ContentProvider扫描手机中的图片，在子线程中完成扫描并按文件夹归类
     */
    private void getImages() {
        // Without mounted external storage, only a tip is shown: no dialog or scan starts, so
        // mHandler is not triggered and the grid stays empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Tools.showTips(this, "未检测到外部存储");
            return;

        } else {
            mProgressDialog = DialogWithProgressbar.createLoadingDialog(this, "正在加载...");
            mProgressDialog.show();
            // 显示进度条
            // 子线程中完成图片的扫描
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The query matches either MIME type through two placeholders and orders rows
                    // by DATE_MODIFIED ascending.
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = getContentResolver();
                    // 只查询jpg和png的图片
                    Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
                    String firstImage = null;
                    while (mCursor.moveToNext()) {
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        LogHelper.i(TAG, path);
                        if (firstImage == null) {
                            firstImage = path;
                        }
                        // 获取该图片的父路径名
                        File parentFile = new File(path).getParentFile();
                        if (parentFile == null) {
                            continue;
                        }
                        // A directory appears once per image in the cursor. Only its first row
                        // creates an entry, and that row's path becomes the folder's cover image.
                        String dirPath = parentFile.getAbsolutePath();
                        ImageFolder imageFloder = null;
                        // 利用一个HashSet防止多次扫描同一个文件夹
                        if (mDirPaths.contains(dirPath)) {
                            continue;
                        } else {
                            mDirPaths.add(dirPath);
                            // 初始化imageFloder
                            imageFloder = new ImageFolder();
                            imageFloder.setDir(dirPath);
                            imageFloder.setFirstImagePath(path);
                        }
                        // The count comes from listing the directory through the extension filter,
                        // not from the cursor rows.
                        String[] fileList = parentFile.list(new ImageFilenameFliter());
                        if (fileList == null) {
                            continue;
                        }
                        int picSize = fileList.length;
                        mTotalCount += picSize;
                        imageFloder.setCount(picSize);
                        mImageFloders.add(imageFloder);
                    }
                    mCursor.close();
                    // 扫描完成，辅助的HashSet也就可以释放内存了
                    mDirPaths = null;
                    // The combined entry gets the total count and the first directory's cover. It
                    // is inserted at index 0 so the popup lists it first.
                    ImageFolder imageFolder = new ImageFolder();
                    imageFolder.setCount(mTotalCount);
                    if (mImageFloders.size() > 0) {
                        imageFolder.setFirstImagePath(mImageFloders.get(0).getFirstImagePath());
                    }
                    imageFolder.setName(ALL_IMAGE);
                    mImageFloders.add(0, imageFolder);
                    // 通知Handler扫描图片完成
                    mHandler.sendEmptyMessage(0x110);
                }
            }).start();
        }
    }

    /**
     * 实现 OnImageDirSelected接口
     */
    @Override
    public void selected(ImageFolder folder) {
        // The chosen name is stored on the popup. The combined entry reruns the all-folders merge,
        // while any other folder lists only its own directory, sorted newest first with the camera
        // slot prepended. A new adapter is set each time.
        String directoryName = folder.getName();
        mImageDirPopupWindow.mSelectedDir = directoryName;
        if (directoryName.equals(ALL_IMAGE)) {
            mTitleTextView.setText(ALL_IMAGE);
            setALLImageData();
        } else {
            File mImgDir = new File(folder.getDir());
            List<File> items = Arrays.asList(mImgDir.listFiles(new ImageFilenameFliter()));
            mImageList = new ArrayList<String>();
            for (File f : items) {
                mImageList.add(f.getAbsolutePath());
            }
            Collections.sort(mImageList, new FileComparator());
            mImageList.add(0, "take photo");
            mAdapter = new SelectImageAdapter(getApplicationContext(), mImageList, R.layout.select_image_grid_item);
            mAdapter.setOnImageClickListener(this);
            mGirdView.setAdapter(mAdapter);
            mTitleTextView.setText(folder.getName());
        }
        mImageDirPopupWindow.dismiss();
    }

    /**
     * Back and done both leave through onBackPressed, and the selection stays in the adapter's
     * static list. Opening the popup dims the window to half opacity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;

        case R.id.done_button:
            onBackPressed();
            break;

        case R.id.titlebar_title_layout:
            mImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
            mImageDirPopupWindow.showAsDropDown(mTitleTextView, 0, 0);
            // 设置背景颜色变暗
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = .5f;
            getWindow().setAttributes(lp);
            break;
        }
    }

    /**
     * Position 0 is the camera slot. The current time in milliseconds names the target file, and
     * its path joins the selection before the camera starts. Any other position updates the strip
     * for the tapped path, and a null list is ignored.
     */
    @Override
    public void onImageClick(List<String> mAllImagePathList, String selectePath, int positon) {
        if (mAllImagePathList != null) {
            if(positon==0){
                String tempImageName = String.valueOf((System.currentTimeMillis()));
                mCameraImagePath = FileUtil.getForumCameraImageFileWithName(tempImageName);
                SelectImageAdapter.mSelectedImageList.add(mCameraImagePath);
                ForumHelper.pickByCamera(this, tempImageName);
            }else{
                refreshSeclectedLayout(mAllImagePathList, selectePath);           
            }
        }
    }

    /**
     * Rebuilds the strip from scratch with square thumbnails and a 20 px right margin. Each
     * thumbnail is tagged with its path so the other overload can find it. An OutOfMemoryError
     * stops the loop, while the label still shows the full list size.
     */
    private void refreshSeclectedLayout(List<String> list) {
        int selectCount = list.size();
        mSelectedImageContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.height = mImageViewHeight;
        params.width = mImageViewHeight;
        params.setMargins(0, 0, 20, 0);
        for (int inx = 0; inx < selectCount; inx++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setTag(list.get(inx));
            try {
                ImageLoaderNative.getInstance(3, ImageLoaderNative.Type.LIFO).loadImage(list.get(inx), imageView);
                mSelectedImageContainer.addView(imageView);
            } catch (OutOfMemoryError e) {
                break;
            }
        }
        mDoneButton.setText("完成(" + selectCount + ")");
    }

    private void refreshSeclectedLayout(List<String> mAllImagePathList, String selectePath) {
        // If the path is not in the given list, the first thumbnail tagged with that path is
        // removed. Otherwise a thumbnail is appended. Either way the label shows the list's size,
        // e.g. three paths give 完成(3).
        final int index = mAllImagePathList.indexOf(selectePath);
        if (index < 0) {
            int allCount = mSelectedImageContainer.getChildCount();
            for (int inx = 0; inx < allCount; inx++) {
                ImageView oneImageView = (ImageView) mSelectedImageContainer.getChildAt(inx);
                String oneImagePath = (String) oneImageView.getTag();
                if (selectePath.equals(oneImagePath)) {
                    mSelectedImageContainer.removeViewAt(inx);
                    break;
                }
            }

        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.height = mImageViewHeight;
            params.width = mImageViewHeight;
            params.setMargins(0, 0, 20, 0);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setTag(selectePath);
            ImageLoaderNative.getInstance(3, ImageLoaderNative.Type.LIFO).loadImage(selectePath, imageView);
            mSelectedImageContainer.addView(imageView);
            // The 100 ms delay lets the new thumbnail be laid out first. Scrolling by 1000 px
            // moves toward the end of the strip, clamped at its edge.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectedImageScrollView.smoothScrollBy(1000, 0);
                }
            }, 100);
        }
        mDoneButton.setText("完成(" + mAllImagePathList.size() + ")");

    }

    /**
     * 图片文件名过滤类，只接受jpg、png和jpeg文件
     */
    private class ImageFilenameFliter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            // The suffix match is case sensitive, so "a.JPG" is rejected while "a.jpg" passes.
            if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                return true;
            return false;
        }
    }

    /**
     * Orders paths newest first by lastModified: for a modified at 200 and b at 100, compare(a, b)
     * returns -1, so a comes first. Null paths sort before non-null ones, and paths to missing
     * files sort before existing ones.
     */
    private class FileComparator implements Comparator<String> {

        public int compare(String file1, String file2) {
            if (file1 == null && file2 == null) {
                return 0;
            } else if (file1 != null && file2 == null) {
                return 1;
            } else if (file1 == null && file2 != null) {
                return -1;
            }
            File f1 = new File(file1);
            File f2 = new File(file2);
            if (!f1.exists() && !f2.exists()) {
                return 0;
            }
            if (f1.exists() && !f2.exists()) {
                return 1;
            }
            if (!f1.exists() && f2.exists()) {
                return -1;
            }
            if (f1.lastModified() > f2.lastModified()) {
                return -1;
            } else if (f1.lastModified() < f2.lastModified()) {
                return 1;
            }
            return 0;
        }
    }

}
