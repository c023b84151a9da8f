/*
 * Lists recommended games. A background task downloads a JSON array from a configurable URL and
 * turns each element into a GameInfo. It flags games whose package matches an installed launcher
 * app and collects those with a valid banner image for the top banner. The download service is
 * started in onStart and stopped in onStop only when the user is not opening a detail screen and
 * the service reports it is done. Each row shows a name, summary and icon, and its button either
 * launches the installed game or queues an APK download.
 */
package com.netease.gameservice.ui.activity;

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
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ExternalStorageUtils;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.StatisticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecommendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GameRecommendActivity";

    private static final boolean LOG = true;

    private static final String GAMEURL = "http://games.example/recommend/goodgame.html";

    /**
     * Backs the adapter. It starts as an empty list and is replaced by mGameInfos once the fetch
     * task finishes, so until then the list shows no rows.
     */
    private List<GameInfo> mGameList;

    private ListViewAdapter mAdapter;

    /**
     * Filled on the background thread by getGameInfos and handed to the adapter only in
     * onPostExecute.
     */
    private List<GameInfo> mGameInfos;

    private ListView mListView;

    private List<String> mLocalGameList;

    private LinearLayout mBackBtn;

    private Banner mBanner;

    /**
     * Games with a verified banner image URL; their indexes become the BannerItem ids.
     */
    private List<GameInfo> mBannerList;

    private ImageLoader mImageLoader;

    private Intent mServiceIntent;

    /**
     * Set when a row opens GameDetailActivity and cleared in onResume, so onStop keeps the
     * download service running across that transition.
     */
    private boolean mEnterDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_recommend_layout);
        // initData must run first because the adapter created in initView reads mGameList in
        // getCount. setListener needs the views found by initView.
        initData();
        initView();
        setListener();
        new GetGameInfosTask().execute();
        LogHelper.i(TAG, "=============>onCreate");
    }

    @Override
    protected void onStart() {
        // Runs on every start; starting a service that is already running only delivers another
        // start command to it.
        this.mServiceIntent = new Intent(this, DownloadService.class);
        startService(mServiceIntent);
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mEnterDetail = false;
        // Rebuilds the installed package list on each resume. GameInfo flags are computed from
        // this list only when getGameInfos runs.
        queryLocalGame();
    }

    private void initData() {
        mGameList = new ArrayList<GameInfo>();
        mGameInfos = new ArrayList<GameInfo>();
        mLocalGameList = new ArrayList<String>();
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplication())
                .getVolleyRequestQueue(), ((GameServiceApplication) getApplication())
                .getImageCache());
        mBannerList = new ArrayList<GameInfo>();
    }

    private void initView() {
        ((TextView) findViewById(R.id.titlebar_title)).setText(R.string.game_recommend);
        mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mBanner = (Banner) findViewById(R.id.banner_gamerecommend_ad);
        mListView = (ListView) findViewById(R.id.lv_gamerecommend_gamelist);
        mAdapter = new ListViewAdapter(GameRecommendActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
    }

    private void initBanner() {
        List<BannerItem> bannerData = new ArrayList<BannerItem>();
        for (int i = 0; i < mBannerList.size(); i++) {
            BannerItem item = new BannerItem();
            // Id i ties each banner entry to mBannerList.get(i), and the default drawable is the
            // placeholder image.
            item.id = i;
            item.imgUrl = mBannerList.get(i).bannerImgUrl;
            item.imgId = R.drawable.default_img_background;
            bannerData.add(item);
        }
        mBanner.setBannerData(bannerData);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mBanner.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                GameInfo gameInfo = (GameInfo) parent.getAdapter().getItem(position);
                Bundle b = new Bundle();
                b.putParcelable("GameInfo", gameInfo);
                intent.putExtras(b);
                intent.putExtra("position", position);
                intent.setClass(GameRecommendActivity.this, GameDetailActivity.class);
                mEnterDetail = true;
                startActivity(intent);
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.banner_gamerecommend_ad:
            BannerItem b = mBanner.getCurrentItem();
            int width = getResources().getDimensionPixelSize(R.dimen.banner_image_width);
            int height = getResources().getDimensionPixelSize(R.dimen.banner_image_height);
            // The current banner item's imgUrl is compared with each game's banner URL scaled to
            // the banner dimensions, and each game that matches opens GameDetailActivity.
            for (int i = 0; i < mGameList.size(); i++) {
                if (Commons.convertToScaledImgUrl(mGameList.get(i).bannerImgUrl, width, height)
                        .equals(b.imgUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("GameInfo", mGameList.get(i));
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(this, GameDetailActivity.class);
                    startActivity(intent);
                }
            }
            break;
        case R.id.titlebar_back_btn:
            this.onBackPressed();
            break;
        }
    }

    private void queryLocalGame() {
        final PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every launcher activity on the device, so a package with several launcher
        // entries appears more than once. This does not change the equality check in getGameInfos.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);

        if (null != mLocalGameList) {
            mLocalGameList.clear();
            for (ResolveInfo reInfo : resolveInfos) {
                String pkgName = reInfo.activityInfo.packageName; // 应用程序的包名
                mLocalGameList.add(pkgName);
            }
        }
    }

    private void getGameInfos() {
        // A stored good_game value overrides GAMEURL, and nothing is fetched unless
        // Commons.verifyURL accepts the result.
        String apps = AppDataHelper.getInstance(this).getString("good_game", GAMEURL);
        if (Commons.verifyURL(apps)) {
            // Blocking network call, reached only from GetGameInfosTask.doInBackground off the UI
            // thread. A null response leaves both lists empty.
            String jsonString = HttpHelper.doHttpGet(apps);
            if (null != jsonString) {
                try {
                    JSONArray gameInfoArray = new JSONArray(jsonString);
                    for (int i = 0; i < gameInfoArray.length(); i++) {
                        JSONObject jsonObject = gameInfoArray.getJSONObject(i);
                        GameInfo gameInfo = new GameInfo(jsonObject);

                        // 查看游戏是否已经安装
                        for (int j = 0; j < mLocalGameList.size(); j++) {
                            // The flag becomes 1 on the first matching installed package.
                            // Otherwise it keeps whatever the GameInfo constructor set, and the
                            // adapter shows a download when that value is 0.
                            if (mLocalGameList.get(j).equals(gameInfo.pkgName)) {
                                gameInfo.flag = 1;
                                break;
                            }
                        }
                        mGameInfos.add(gameInfo);
                        if (Commons.verifyURL(gameInfo.bannerImgUrl)) {
                            mBannerList.add(gameInfo);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed element ends the loop, but games parsed before it stay in both
                    // lists.
                    LogHelper.e(TAG, e.toString());
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // The service survives a stop caused by opening a detail row; otherwise it is stopped only
        // if DownloadService.isDone() returns true.
        if (null != mServiceIntent && !mEnterDetail) {
            if (DownloadService.isDone()) {
                stopService(mServiceIntent);
            }
        }
        super.onStop();
    }

    /**
     * doInBackground fills mGameInfos and mBannerList off the UI thread, and onPostExecute then
     * publishes them on the UI thread.
     */
    private class GetGameInfosTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getGameInfos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            initBanner();
            // After this assignment, mGameList and mGameInfos are the same list instance.
            mGameList = mGameInfos;
            mAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    private class ListViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private Context mContext;

        private int mIconSize;

        public ListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            // Icon edge length in pixels, used to request a square scaled icon URL.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.game_recommend_listview_item, parent,
                        false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GameInfo item = (GameInfo) getItem(position);
            if (item != null) {
                holder.titleTv.setText(item.name);
                holder.textTv.setText(item.summary);
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv,
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                if (Commons.verifyURL(item.iconUrl)) {
                    LogHelper.i(TAG, item.name + " " + item.iconUrl);
                    mImageLoader.get(Commons.convertToScaledImgUrl(item.iconUrl, mIconSize,
                            mIconSize), listener);
                } else {
                    holder.iconIv.setImageResource(R.drawable.default_icon_background);
                }

                holder.startGameBtn.setTag(position);
                holder.iconIv.setTag(position);

                // Only flags 0 and 1 set the button text; any other value leaves whatever text the
                // recycled row had.
                switch (item.flag) {
                case 0:
                    holder.startGameBtn.setText(getResources().getString(R.string.download_free));
                    break;
                case 1:
                    holder.startGameBtn.setText(getResources().getString(R.string.start_right));
                    break;
                }
            }
            // A new listener is attached on every bind, so it reads the game at the current
            // position rather than one from the row's earlier use.
            holder.startGameBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Installed games are launched by package name. Other games need external
                    // storage, and without it the click shows a hint and returns before any
                    // download starts.
                    if (mGameList.get(position).flag == 1) {
                        Commons.toast(mContext, getResources().getString(R.string.start_game)
                                + mGameList.get(position).name, 0);
                        Commons.startGame(mContext, mGameList.get(position).pkgName);
                    } else {
                        if (!ExternalStorageUtils.IsSDCardExist()) {
                            Commons
                                    .toast(
                                            mContext,
                                            getResources()
                                                    .getString(
                                                            R.string.gamerecommand_no_storage_card_hint),
                                            0);
                            return;
                        }
                        Commons.toast(mContext, getResources().getString(R.string.start_download)
                                + mGameList.get(position).name, 0);
                        Log.i(TAG, "startService download apk " + mGameList.get(position).name);
                        // Passes the download URL, row position, game name, this app's package
                        // name and the game's package to the download service, then records a
                        // statistics event.
                        DownloadService.downloadApk(mGameList.get(position).downloadUrl, position,
                                mGameList.get(position).name, getPackageName(),
                                mGameList.get(position).pkgName);
                        StatisticsUtils.logEvent("502", "游戏下载");
                    }
                }
            });
            return convertView;
        }

        /**
         * Looks up the row's title, summary, icon and button once per inflated row.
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

}
