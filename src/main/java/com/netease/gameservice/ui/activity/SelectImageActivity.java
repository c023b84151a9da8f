/*
 * Lets the user pick local JPEG and PNG images, from one folder or all together, or take a new
 * photo, and shows the picks as a strip of thumbnails. initData sets the thumbnail size, attaches
 * the still-empty folder list and starts getImages, which queries MediaStore on a background
 * thread, groups results by parent directory and prepends an all-images entry. mHandler then
 * closes the progress dialog and fills the grid and folder list on the main thread. The selection
 * lives in the static SelectImageAdapter.mSelectedImageList, which onImageClick, onActivityResult
 * and onResume read or change; both back and done just call onBackPressed.
 */
package com.netease.gameservice.ui.activity;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ImageFolder;
import com.netease.gameservice.ui.widget.CommonAdapter;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.SelectImageViewHolder;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.FileUtils;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ImageNativeLoader;
import com.netease.gameservice.util.LogHelper;
import com.netease.share.sticker.util.ScreenUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * 选择本地图片
 *
 */
public class SelectImageActivity extends BaseActivity implements View.OnClickListener,
        SelectImageAdapter.OnImageClickListener {
    private static final String TAG = SelectImageActivity.class.getSimpleName();
    
    /** 全部图片 */
    public static final String ALL_IMAGE = "全部图片";
    /** 全部图片或指定文件夹图片显示的gridview */
    private GridView mGirdView;
    /** 全部图片或指定文件夹图片显示的gridview适配器 */
    private SelectImageAdapter mAdapter;
    /** 当前显示的图片路径列表 */
    private List<String> mImageList;
    /** 已扫描文件夹路径的hashset */
    private HashSet<String> mDirPaths = new HashSet<String>();
    /** 文件夹信息的列表 */
    private List<ImageFolder> mImageFloders = new ArrayList<ImageFolder>();
    /** 进度条 */
    private Dialog mProgressDialog;
    /** 选择文件夹对应的布局 */
    private RelativeLayout mDirLayout;
    /** 文件夹列表 */
    private ListView mDirListView;
    /** 标题 */
    private TextView mTitleTextView;
    /** 当前选择的文件夹 */
    private String mSelectedDir = ALL_IMAGE;
    /** 扫描到的图片总数量 */
    private int mTotalCount = 0;
    /** 选择的图片回显的imageview的宽和高 */
    private int mImageViewHeight = 0;
    /** 选择结束button */
    private Button mDoneButton;
    /** 被选择图片回显的layout */
    private LinearLayout mSelectedImageContainer;
    /** 被选择图片回显的layout的scrollview父窗体 */
    private HorizontalScrollView mSelectedImageScrollView;
    /** 拍照待写入的图片路径 */
    private String mCameraImagePath;
    
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it binds to the main looper and handleMessage runs there. It ignores the message content,
     * closes the dialog getImages opened, then builds the grid and re-attaches the folder list now
     * that mImageFloders is filled.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            setALLImageData();
            initDirListView();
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onImageClick sets mCameraImagePath just before it starts the camera, so a non-null value
        // means this result belongs to that shot.
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled camera shot is dropped from the selection and this page stays open; any
        // other returned result closes this page too, so a camera shot completes the selection.
        if (mCameraImagePath != null && resultCode != RESULT_OK) {
            // The path was added to the static selection before the camera started, so it is taken
            // out here or a cancelled shot would stay selected.
            SelectImageAdapter.mSelectedImageList.remove(mCameraImagePath);
            mCameraImagePath = null;
            return;
        }
        // Cleared on the success path as well, so a later unrelated result is not treated as a
        // camera shot.
        mCameraImagePath = null;
        onBackPressed();
    }

    @Override
    protected void onResume() {
        // The strip is rebuilt from the static list on every resume, so it reflects changes made
        // while another screen, such as the camera, was in front.
        super.onResume();
        
        // 恢复选择的图片
        refreshSeclectedLayout(SelectImageAdapter.mSelectedImageList);
    }

    /**
     * 控件初始化
     */
    private void initView() {
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mTitleTextView = (TextView)findViewById(R.id.titlebar_title);
        mTitleTextView.setText(ALL_IMAGE);
        
        mDoneButton = (Button)findViewById(R.id.done_button);
        mDoneButton.setText("完成");
        mSelectedImageContainer = (LinearLayout)findViewById(R.id.selected_images_container);
        mSelectedImageScrollView = 
                (HorizontalScrollView)findViewById(R.id.selected_images_scrollview);
        // This arrow marks the title as a folder drop-down; onTitlePressed swaps its image as the
        // panel opens and closes.
        final View triangle = findViewById(R.id.titlebar_down_triangle);
        triangle.setVisibility(View.VISIBLE);

        mDirLayout = (RelativeLayout) findViewById(R.id.select_dir_layout);
        mDirListView = (ListView) findViewById(R.id.dir_listview);
    }
    
    /**
     * 获取屏幕数据
     */
    private void initData() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Strip thumbnails are 30 dp squares converted to pixels.
        mImageViewHeight = ScreenUtil.dip2px(30);
        
        // Attaching the adapter before the scan gives the list the empty mImageFloders to show;
        // mHandler attaches it again after the scan has filled it.
        initDirListView();
        getImages();
    }
    
    /**
     * 设置各种监听事件
     */
    private void initListener() {
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
        findViewById(R.id.titlebar_title_layout).setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mDirLayout.setOnClickListener(this);
    }
    
    /**
     * 显示所有的图片路径列表
     */
    private void setALLImageData() {
        if (mImageFloders.size() == 0) {
            Toast.makeText(getApplicationContext(), "sorry，一张图片没扫描到", Toast.LENGTH_SHORT).show();
        } else {
            List<String> tempList = new ArrayList<String>(); 
            // 遍历文件夹集合，取出每个文件夹下的图片路径
            for(ImageFolder floder:mImageFloders) {
                if(floder.getDir() != null) {
                    File mFile = new File(floder.getDir());
                    if(mFile.exists()) {
                        // Each folder is listed again from disk with the extension filter instead
                        // of reusing the MediaStore rows, so any file with a matching name in a
                        // scanned folder appears.
                        List<File> imageFileList = Arrays.asList(mFile.listFiles(new ImageFilenameFliter()));
                        for(File file:imageFileList) {
                            tempList.add(file.getAbsolutePath());
                        }
                    }
                } 
            }
            mImageList = new ArrayList<String>(tempList); 
            // Sorted newest first before the "take photo" entry is inserted, so that entry stays
            // at position 0, which onImageClick treats as the camera cell.
            Collections.sort(mImageList , new FileComparator());
            mImageList.add(0, "take photo");
            // A new adapter is built on each call; the selection is kept in the static
            // SelectImageAdapter.mSelectedImageList, which this class reads directly.
            mAdapter = new SelectImageAdapter(
                    getApplicationContext(), mImageList, R.layout.select_image_grid_item);
            mAdapter.setOnImageClickListener(this);
            mGirdView.setAdapter(mAdapter);
        }
    }
    
    /**
     * 初始化选择文件夹的布局
     */
    private void initDirListView() {
        // Each row gets the folder name, its count in parentheses such as "(12)", its cover image,
        // and a check mark only when its name equals mSelectedDir.
        mDirListView.setAdapter(new CommonAdapter<ImageFolder>(this, mImageFloders,
                R.layout.select_image_list_dir_item) {
            @Override
            public void convert(SelectImageViewHolder helper, ImageFolder item, int positon) {
                helper.setText(R.id.id_dir_item_name, item.getName());
                helper.setText(R.id.id_dir_item_count, "(" + item.getCount() + ")");
                helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
                if(mSelectedDir.equals(item.getName())) {
                    helper.setImageViewVisibility(R.id.selected_flag_imageview, View.VISIBLE);
                } else {
                    helper.setImageViewVisibility(R.id.selected_flag_imageview, View.GONE);
                }
            }
        });
        mDirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes mImageFloders directly, so row 0 is the all-images entry
                // added by getImages.
                onDirSelected(mImageFloders.get(position));
            }
        });
    }
    
    /** 开启线程，扫描本地的所有图片信息，获取文件夹信息以及里面的图片信息 */
    private void getImages() {
        // Without mounted external storage only a tip is shown: no dialog, no scan, and the grid
        // stays empty.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Commons.showTips(this, "未检测到外部存储");
            return;
        }
        // 显示进度条
        mProgressDialog = DialogWithProgressbar.createLoadingDialog(this, "正在加载...");
        mProgressDialog.show();
        
        // 开启线程扫描图片信息
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                String firstImage = null;
                
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  
                ContentResolver mContentResolver = SelectImageActivity.this.getContentResolver();
                
                //只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
                
                // The query sorts by DATE_MODIFIED with no direction, which SQL takes as
                // ascending, so the first path seen in each directory, which becomes its cover, is
                // the earliest modified one there.
                while(mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    LogHelper.i(TAG, path);
                    if(firstImage == null) {
                        firstImage = path;
                    }
                    File parentFile = new File(path).getParentFile();
                    if(parentFile == null) {
                        continue;
                    }
                    String dirPath = parentFile.getAbsolutePath();
                    // One ImageFolder per directory; later rows from a directory already seen are
                    // skipped, because its count comes from listing the directory rather than from
                    // the cursor.
                    if(mDirPaths.contains(dirPath)) {
                        continue;
                    }
                    mDirPaths.add(dirPath);
                    
                    ImageFolder imageFolder = new ImageFolder();
                    imageFolder.setDir(dirPath);
                    imageFolder.setFirstImagePath(path);
                    String[] fileNames = parentFile.list(new ImageFilenameFliter());  // 用过滤器获取当前目录下的图片文件名
                    // When the listing fails, the directory is already marked in mDirPaths but
                    // never added, so none of its images are counted.
                    if(fileNames == null) {
                        continue;
                    }
                    // The count is the number of .jpg, .png and .jpeg names, e.g. a.jpg, b.png and
                    // c.gif give 2, and it is added to the total shown on the all-images entry.
                    int picSize = fileNames.length;
                    mTotalCount += picSize;
                    imageFolder.setCount(picSize);
                    
                    mImageFloders.add(imageFolder);
                }
                
                mCursor.close();
                // getImages is only called from initData, so the set is not used again after this
                // scan.
                mDirPaths = null;
                // 将全部图片作为一个文件夹展现给用户选择
                ImageFolder imageFolder = new ImageFolder();
                // The all-images entry holds the sum of every folder count and borrows the first
                // folder's cover.
                imageFolder.setCount(mTotalCount);
                if(mImageFloders.size() > 0) {
                    imageFolder.setFirstImagePath(mImageFloders.get(0).getFirstImagePath());   // 以第一个文件夹的首张图片作为封面
                }
                imageFolder.setName(ALL_IMAGE);
                // Inserted at index 0 so it heads the folder list; its ALL_IMAGE name is what
                // onDirSelected matches to show the merged view.
                mImageFloders.add(0, imageFolder);
                
                // 发消息给主线程，进行显示数据操作
                mHandler.sendEmptyMessage(0x110);
                
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Back and done both end in onBackPressed, a tap on the folder panel itself closes it, and
        // the title toggles it.
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.done_button:
            onBackPressed();
            break;
        case R.id.select_dir_layout:
            hideDirLayout();
            break;
        case R.id.titlebar_title_layout:
            onTitlePressed();
            break;
            default:break;
        }
        
    }
    
    /**
     * 选择了指定文件夹的回调函数
     * @param imageFolder
     */
    public void onDirSelected(ImageFolder imageFolder) {
        mSelectedDir = imageFolder.getName();
        // The ALL_IMAGE name brings back the merged view; any other folder is listed from its
        // directory with the same filter, newest-first sort and leading "take photo" entry as
        // setALLImageData.
        if(mSelectedDir.equals(ALL_IMAGE)) {
            mTitleTextView.setText(ALL_IMAGE);
            setALLImageData();
            
        } else {
            // 绑定文件夹下图片
            File mFile = new File(imageFolder.getDir());
            List<File> imageFileList = Arrays.asList(mFile.listFiles(new ImageFilenameFliter()));
            mImageList = new ArrayList<String>();
            for(File file : imageFileList) {
                mImageList.add(file.getAbsolutePath());
            }
            Collections.sort(mImageList, new FileComparator());
            mImageList.add(0, "take photo");
            mAdapter = new SelectImageAdapter(
                    getApplicationContext(), mImageList, R.layout.select_image_grid_item);
            mAdapter.setOnImageClickListener(this);
            mGirdView.setAdapter(mAdapter);
            
            mTitleTextView.setText(imageFolder.getName());
        }
        
        hideDirLayout();
    }

    private void onTitlePressed() {
        final View triangle = findViewById(R.id.titlebar_down_triangle);
        // The panel's current visibility sets the direction: an open panel gets the down arrow and
        // closes, a closed one gets the up arrow and opens.
        if (mDirLayout.isShown()) {
            triangle.setBackgroundResource(R.drawable.titlebar_btn_down);
            hideDirLayout();
        } else {
            triangle.setBackgroundResource(R.drawable.titlebar_btn_up);
            showDirLayout();
        }
    }

    /**
     * 文件夹选择界面显示
     */
    private void showDirLayout() {
        mDirLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 文件夹选择界面隐藏
     */
    private void hideDirLayout() {
        mDirLayout.setVisibility(View.GONE);
    }
    
    /**
     * 文件过滤器，只过滤图片文件
     *
     */
    private class ImageFilenameFliter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            // The match is case-sensitive and by suffix only, so names such as "A.JPG" or "b.webp"
            // are rejected.
            if(filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * 图片回显界面的图片按照最后修改时间排序的比较器
     *
     */
    private class FileComparator implements Comparator<String> {
        @Override
        public int compare(String object1, String object2) {
            // Null paths sort first, then paths whose files are missing, then existing files
            // newest first; e.g. lastModified 200 against 100 returns -1, so the 200 file comes
            // first.
            if (object1 == null && object2 == null) {
                return 0;
            }
            if (object1 != null && object2 == null) {
                return 1;
            }
            if (object1 == null && object2 != null) {
                return -1;
            }
            File file1 = new File(object1);
            File file2 = new File(object2);
            if (!file1.exists() && !file2.exists()) {
                return 0;
            }
            if (file1.exists() && !file2.exists()) {
                return 1;
            }
            if (!file1.exists() && file2.exists()) {
                return -1;
            }
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public void onImageClick(List<String> selectedDataSet, final String imagePath, int position) {
        if(selectedDataSet == null) {
            return;
        }
        // Position 0 is the "take photo" cell. The photo file is named after the current
        // milliseconds, and its path is added to the static selection before the camera starts, so
        // a kept shot is already selected and onActivityResult can drop a cancelled one.
        if(position == 0) {
            // 直接启动照相功能，并返回
            String filePath = String.valueOf(System.currentTimeMillis());
            // 添加到已选列表中
            mCameraImagePath = FileUtils.getForumCameraImageFileWithName(filePath);
            SelectImageAdapter.mSelectedImageList.add(mCameraImagePath);
            ForumHelper.pickByCamera(this, filePath);
        } else {
            // Any other position updates the strip by this one path rather than rebuilding it.
            refreshSeclectedLayout(selectedDataSet, imagePath);
        }
    }
    
    /**
     * 刷新回显图片信息栏
     */
    private void refreshSeclectedLayout(List<String> selectedDataSet) {
        // Full rebuild: the strip is cleared and refilled with one thumbnail per selected path,
        // each tagged with its path so the two-argument overload can find it later.
        int selectedImageCount = selectedDataSet.size();
        
        mSelectedImageContainer.removeAllViews();
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The MATCH_PARENT values are overridden to give squares of mImageViewHeight, with a 20 px
        // gap on the right; all thumbnails share this one params object.
        imageLayoutParams.height = mImageViewHeight;
        imageLayoutParams.width = mImageViewHeight;
        imageLayoutParams.setMargins(0, 0, 20, 0);
        for(int i = 0; i < selectedImageCount; i++) {
            ImageView imageView = new ImageView(SelectImageActivity.this);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setTag(selectedDataSet.get(i));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                // 对新加载到的图片进行加载
                ImageNativeLoader.getInstance(3, ImageNativeLoader.Type.LIFO).
                    loadImage(selectedDataSet.get(i), imageView);
                mSelectedImageContainer.addView(imageView);
            } catch (OutOfMemoryError e) {
                // After an OutOfMemoryError the remaining thumbnails are skipped, but the button
                // still counts the whole list, e.g. 9 selected with 6 shown still reads "完成(9)".
                break;
            }
        }
        mDoneButton.setText("完成(" + selectedImageCount + ")");
    }
    
    /**
     * 刷新回显图片信息栏
     */
    private void refreshSeclectedLayout(List<String> selectedImageList, final String imagePath) {
        // A path missing from the list means this tap just deselected it, so the first thumbnail
        // tagged with that path is removed.
        int index = selectedImageList.indexOf(imagePath);
        if(index < 0) {
            // 该图片已取消选择，从被选择图片回显layout中删除
            int count = mSelectedImageContainer.getChildCount();
            for(int i = 0; i < count ; i++) {
                // Every child is an ImageView tagged with a path, since both overloads add only
                // such views.
                ImageView imageView = (ImageView) mSelectedImageContainer.getChildAt(i);
                String viewTag = (String) imageView.getTag();
                if(imagePath.equals(viewTag)) {
                    mSelectedImageContainer.removeViewAt(i);
                    break;
                }
            }
        } else {
            // 该图片被选中，加入到被选择图片回显layout中
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.height = mImageViewHeight;
            imageLayoutParams.width = mImageViewHeight;
            imageLayoutParams.setMargins(0, 0, 20, 0);
            
            ImageView imageView = new ImageView(SelectImageActivity.this);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setTag(imagePath);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 对新加载到的图片进行加载
            ImageNativeLoader.getInstance(3, ImageNativeLoader.Type.LIFO).
                loadImage(imagePath, imageView);
            
            mSelectedImageContainer.addView(imageView);
            
            // 滚动到最右边
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectedImageScrollView.smoothScrollBy(1000, 0);
                }
            }, 100);
        }
        
        // The label follows the list size, e.g. 3 selected paths give "完成(3)".
        mDoneButton.setText("完成(" + selectedImageList.size() + ")");
    }
    
}
