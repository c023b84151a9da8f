/*
 * Lists recommended games fetched as a JSON array from a configurable URL, with a rotating banner
 * for the games that have banner images. The user can open a game's detail page, launch an
 * installed game or download one. onCreate builds empty lists and views, then starts
 * GetGameInfosTask, which fetches and parses off the UI thread; when it finishes, it fills the
 * banner and points mGameList at the parsed list. onResume refreshes mLocalGameList, the launcher
 * package names used while parsing to mark installed games. DownloadService starts on every
 * onStart and stops in onStop only when no detail page was opened and the service reports done.
 */
package com.netease.gameservice.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.DownloadService;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.BannerItem;
import com.netease.gameservice.model.GameInfo;
import com.netease.gameservice.ui.widget.Banner;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ExternalStorageUtil;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.StatisticsUtil;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecommendActivity extends BaseActivity implements
        View.OnClickListener {
    
    private static final String TAG = "GameRecommendActivity";
    /**
     * Gates the onCreate log line.
     */
    private static final boolean LOG = true;
    
    /**
     * Fallback used when AppDataHelper has no good_game value stored.
     */
    private static final String GAMEURL = "http://games.example/recommend/goodgame.html";

    private Banner mBanner;
    private ListView mListView;
    private ListViewAdapter mAdapter;

    private List<GameInfo> mGameList;     // listview 展示和 banner 点击时使用的游戏列表，数据加载完成后指向 mGameInfos。

    private List<GameInfo> mBannerList;   // 轮播图片和图片对应的游戏信息存放在此处。
    private List<GameInfo> mGameInfos;    // listview中需要展示的所有游戏列表信息。

    private List<String> mLocalGameList;  // 所有图标显示在桌面上的程序的包名。
    
    private LinearLayout mBackBtn;

    private ImageLoader mImageLoader;    // 用于加载展示ListView中的图标
    
    private Intent mServiceIntent;       // 下载服务的 Intent，离开页面时用于停止下载服务。
    
    private boolean mEnterDetail;   // 用于判断是否进到了详情页，方便退出时停止下载服务。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, because Android rejects window features
        // requested after content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_recommend_layout);
        // initData creates the lists and the image loader, initView builds the adapter over
        // mGameList, and setListener wires the views, so this order must hold. The task starts
        // last because its onPostExecute uses the adapter and the banner.
        initData();
        initView();
        setListener();
        new GetGameInfosTask().execute();
        if (LOG) {
            LogHelper.i(TAG, "=============>onCreate");
        }
    }

    @Override
    protected void onStart() {
        // A new Intent is made on each start, and onStop uses the latest one to stop the service.
        mServiceIntent = new Intent(this, DownloadService.class);
        startService(mServiceIntent);
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so that only a detail page opened during this visible period keeps the
        // service running at onStop.
        mEnterDetail = false;
        // Refilled on each resume. getGameInfos reads this list on the background thread to set
        // flag, so games are marked installed only against what the list holds when that loop
        // runs.
        queryLocalGame();
    }
    
    private void initData() {
        mGameList = new ArrayList<GameInfo>();
        mGameInfos = new ArrayList<GameInfo>();
        mLocalGameList = new ArrayList<String>();
        // Uses the application's shared Volley queue and image cache for the list icons.
        mImageLoader = new ImageLoader(((GameServiceApplication) this
                .getApplication()).getVolleyRequestQueue(),
                ((GameServiceApplication) this.getApplication()).getImageCache());

        mBannerList = new ArrayList<GameInfo>();
    }
    
    private void initView() {
        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.game_recommend);

        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mBanner = (Banner) findViewById(R.id.banner_gamerecommend_ad);
        mListView = (ListView) findViewById(R.id.lv_gamerecommend_gamelist);
        mAdapter = new ListViewAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
    }

    /**
     * Builds one BannerItem per mBannerList entry: id is its index there, imgUrl is the raw
     * bannerImgUrl, and imgId is a default drawable. With no banner games, the banner gets an
     * empty list.
     */
    private void initBanner() {
        List<BannerItem> data = new ArrayList<BannerItem>();
        for (int i = 0; i < mBannerList.size(); i++) {
            BannerItem bi = new BannerItem();
            bi.id = i;
            bi.imgUrl = mBannerList.get(i).bannerImgUrl;
            bi.imgId = R.drawable.default_img_background;
            data.add(bi);
        }
        mBanner.setBannerData(data);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mBanner.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent();
                // Reads through the adapter, which after loading returns entries of mGameInfos;
                // the row position is sent along as well.
                GameInfo gameInfo = (GameInfo) parent.getAdapter().getItem(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("GameInfo", gameInfo);
                intent.putExtras(bundle);
                intent.putExtra("position", position);
                intent.setClass(GameRecommendActivity.this,
                        GameDetailActivity.class);
                // Records that a detail page was opened, so onStop leaves DownloadService running.
                mEnterDetail = true;
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.banner_gamerecommend_ad:
            BannerItem item = mBanner.getCurrentItem();
            int width = getResources().getDimensionPixelSize(R.dimen.banner_image_width);
            int height = getResources().getDimensionPixelSize(R.dimen.banner_image_height);
            for (int i = 0; i < mGameList.size(); i++) {
                // A game matches when its bannerImgUrl, scaled to the banner width and height
                // resources, equals the current item's imgUrl. Each matching game starts a detail
                // page.
                if (Tools.convertToScaledImgUrl(mGameList.get(i).bannerImgUrl, width, height).equals(item.imgUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("GameInfo", mGameList.get(i));
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(this, GameDetailActivity.class);
                    startActivity(intent);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Collects the package of every activity that answers MAIN with LAUNCHER. A package with
     * several launcher activities appears more than once, which does not change the equality check
     * in getGameInfos.
     */
    private void queryLocalGame() {
        PackageManager pm = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

        if (mLocalGameList != null) {
            // Cleared before refilling, so packages no longer installed drop out.
            mLocalGameList.clear();
            for (ResolveInfo info : list) {
                String pkgName = info.activityInfo.packageName;
                mLocalGameList.add(pkgName);
            }
        }
    }

    /**
     * Count and items always come from the current mGameList, so swapping that reference and
     * calling notifyDataSetChanged is enough to show new data.
     */
    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private int mIconSize;
        
        public ListViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = context;
            // Icon size in pixels, used as both sides of the scaled icon URL.
            mIconSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
        }

        @Override
        public int getCount() {
            return mGameList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and builds a ViewHolder only for a fresh row; a recycled row takes its
            // holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.game_recommend_listview_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GameInfo g = (GameInfo) getItem(position);

            if (g != null) {
                holder.titleTv.setText(g.name);
                holder.textTv.setText(g.summary);

                ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv, 
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                if (Tools.verifyURL(g.iconUrl)) {
                    LogHelper.i(TAG, g.name + " " + g.iconUrl);
                    // Requests a square version scaled to mIconSize on both sides rather than the
                    // raw icon URL.
                    mImageLoader.get(Tools.convertToScaledImgUrl(g.iconUrl, mIconSize, mIconSize), listener);
                } else {
                    holder.iconIv.setImageResource(R.drawable.default_icon_background);
                }
                // The button and icon carry their row position as their tag.
                holder.startGameBtn.setTag(position);
                holder.iconIv.setTag(position);
                // flag 0 shows the free-download label and flag 1 the start label; any other value
                // leaves whatever text a recycled view already had.
                switch (g.flag) {
                case 0: // not installed
                    holder.startGameBtn.setText(getResources().getString(R.string.download_free));
                    break;
                case 1: // installed
                    holder.startGameBtn.setText(getResources().getString(R.string.start_right));
                    break;
                default:
                    break;
                }
            }

            // A new listener is made on each bind and captures this position. It reads mGameList
            // again at click time, so it sees whatever entry sits at that index then.
            holder.startGameBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An installed game is started by package name after a toast. Otherwise
                    // external storage must exist before any download starts; without it, only a
                    // hint toast is shown.
                    if (mGameList.get(position).flag == 1) {
                        Tools.toast(mContext, getResources().getString(R.string.start_game)
                                + mGameList.get(position).name, Toast.LENGTH_SHORT);
                        Tools.startGame(mContext, mGameList.get(position).pkgName);
                    } else {
                        if (!ExternalStorageUtil.IsSDCardExist()) {
                            Tools.toast(mContext, 
                                    getResources().getString(R.string.gamerecommand_no_storage_card_hint),
                                    Toast.LENGTH_SHORT);
                        } else {
                            Tools.toast(mContext, 
                                    getResources().getString(R.string.start_download)
                                    + mGameList.get(position).name, Toast.LENGTH_SHORT);
                            Log.i(TAG, "startService download apk " + mGameList.get(position).name);
                            // Passes the download URL, list position, game name, this app's
                            // package name and the game's package to DownloadService, then logs a
                            // statistics event.
                            DownloadService.downloadApk(mGameList.get(position).downloadUrl,
                                    position, mGameList.get(position).name,
                                    getPackageName(),
                                    mGameList.get(position).pkgName);
                            StatisticsUtil.logEvent("502", "游戏下载");
                        }
                    }
                }
            });
            return convertView;
        }
        
        /**
         * Caches the four child views, looked up once per inflated row.
         */
        class ViewHolder {
            public TextView titleTv;
            public TextView textTv;
            public RoundedImageView iconIv;
            public Button startGameBtn;

            public ViewHolder(View view) {
                titleTv = (TextView) view.findViewById(R.id.game_item_title_tv);
                textTv = (TextView) view.findViewById(R.id.game_item_text_tv);
                iconIv = (RoundedImageView) view.findViewById(R.id.game_item_icon_iv);
                startGameBtn = (Button) view.findViewById(R.id.start_game_btn);
            }
        }
    }
    
    private class GetGameInfosTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Network access and parsing run here on a worker thread, and nothing in them touches
            // views.
            getGameInfos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 初始化轮播图
            initBanner();
            // Runs on the UI thread after parsing. The banner is built first, then mGameList
            // becomes the same object as mGameInfos and the list is refreshed.
            mGameList = mGameInfos;
            mAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }

    /**
     * 获取推荐游戏列表
     */
    private void getGameInfos() {
        // A stored good_game URL takes precedence over GAMEURL. An invalid URL or a null response
        // leaves both lists empty.
        String url = AppDataHelper.getInstance(this).getString("good_game", GAMEURL);
        if (Tools.verifyURL(url)) {
            String result = HttpHelper.doGetRequest(url);
            if (result != null) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Each array element becomes a GameInfo. flag becomes 1 when its pkgName
                        // equals any collected launcher package; otherwise it keeps the value the
                        // GameInfo constructor set.
                        GameInfo g = new GameInfo(object);

                        for (int j = 0; j < mLocalGameList.size(); j++) {  //本地已安装
                            if (mLocalGameList.get(j).equals(g.pkgName)) {
                                g.flag = 1;
                                break;
                            }
                        }
                        mGameInfos.add(g);
                        // A game with a valid banner image also goes into mBannerList, so one game
                        // can be in both lists.
                        if (Tools.verifyURL(g.bannerImgUrl)) {
                            mBannerList.add(g);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error ends parsing, and the games added before it stay in the lists.
                    LogHelper.e(TAG, e.toString());
                }
            }
        }
    }
    
    @Override
    protected void onStop() {
        // Stops DownloadService only when no detail page was opened since the last resume and
        // DownloadService.isDone() is true; otherwise the service keeps running after this page
        // stops.
        if (mServiceIntent != null) {
            if (!mEnterDetail && DownloadService.isDone()) {
                stopService(mServiceIntent);
            }
        }
        super.onStop();
    }
}
