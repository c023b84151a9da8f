/*
 * Lets the user choose and permanently bind a customer-service manager for the selected game.
 * onCreate reads the game and sets up the pull-up list, then GetGmListTask fetches page 0 through
 * getGms, and LoadMoreTask fetches each following page when the list is pulled from its end.
 * getGms runs on a background thread and leaves each parsed page in mGmList2; the tasks'
 * onPostExecute appends that page to mGmList, which is the full list handed to the adapter.
 * Tapping a row's select button opens a confirmation dialog. Confirming runs SelectGmTask, which
 * calls selectGm and, on success, stores the binding locally and moves on to MyGmProfileActivity.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GmProfileView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectManagerActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "SelectManagerActivity";

    private PullToRefreshListView mListView;
    private ManagerListviewAdapter mAdapter;
    private LoadingWidget mLoadingWidget;
    /**
     * Every manager loaded so far, in page order. Row positions from the adapter index straight
     * into this list, so it must stay in step with the adapter's copy.
     */
    private List<GmProfile> mGmList;
    /**
     * Holds only the most recent page. getGms clears and refills it on the background thread, and
     * the task's onPostExecute then copies it into mGmList.
     */
    private List<GmProfile> mGmList2;
    private GameItem mGameItem;

    /**
     * Last page appended by LoadMoreTask. The initial load requests page 0 without touching this
     * field, so the first pull requests page 1. The field only advances when a page comes back
     * non-empty.
     */
    private int mPageIndex;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_exclusive_manager_layout);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.select_gm));
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });

        mPageIndex = 0;
        // initData must run first because getGms reads mGameItem and both lists. initPullToRefresh
        // must run before loadGmList, which toggles mListView and mLoadingWidget.
        initData();
        initPullToRefresh();
        loadGmList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     * 加载客服经理列表
     */
    private void loadGmList() {
        new GetGmListTask().execute();

        // The list stays hidden behind the loading widget until GetGmListTask's onPostExecute
        // swaps them back. This method is also the retry path from the failure screen.
        mListView.setVisibility(View.INVISIBLE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.setText(getString(R.string.loading));
    }

    private void initPullToRefresh() {
        mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_exclusive_manager_loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_exclusive_manager_list);
        mAdapter = new ManagerListviewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(1);
        // Only pulling from the end is enabled, so a pull triggers onPullUpToRefresh (load more)
        // and the pull-down callback is left empty.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // getLoadingLayoutProxy(false, true) addresses only the end (footer) loading layout, which
        // matches the mode set above.
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
        mListView.setOnRefreshListener(this);
    }

    private void initData() {
        // Read once here. Both the list requests and the bind request take this game's id.
        mGameItem = Commons.getSelectedGameItem(this);
        mGmList = new ArrayList<GmProfile>();
        mGmList2 = new ArrayList<GmProfile>();
    }

    /**
     * position indexes mGmList directly. This works because the adapter's rows are a copy of
     * mGmList in the same order.
     */
    private void onSelectGm(final int position) {

        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData("绑定客服经理", "客服经理一旦绑定之后，不能更改。您确定选她？", "再看看", "就选她");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // The profile is looked up when the user confirms, and the task keeps that object
                // for its whole request.
                new SelectGmTask(mGmList.get(position)).execute();
            }
        });
        dialog.show();

    }

    /*
     * 请求客服经理列表
     */
    private boolean getGms(int page) {
        // Runs on a background thread. Returns true only when the reply parses and contains a data
        // array, and in that case mGmList2 now holds exactly that page. Returns false with
        // mGmList2 untouched when chat_url is unset, the request returns null, or the reply lacks
        // data.
        String gmList = AppDataHelper.getInstance(this).getString("chat_url", null);
        // 为客服经理列表加上数据范围，而且数据范围是动态滚动的

        String sid = AppDataHelper.getInstance(this).getString("sid", "");
        JSONObject object = new JSONObject();

        String data = "";
        // The account is wrapped as {"account": ...} JSON, RC4-encrypted with the app's key,
        // Base64-encoded and then URL-encoded so it can sit in a query value.
        try {
            object.put("account", AppDataHelper.getInstance(this).getString("account", ""));
            byte[] eData = RC4Utils.encryptData(object.toString().getBytes(), Commons.getRC4Key(SelectManagerActivity.this));
            String b64_data = Base64Utils.encode(eData);
            data = Commons.getURLCode(b64_data, "UTF-8");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (gmList == null) {
            return false;
        }

        // chat_url is used as a bare prefix, so it must already end where a query parameter can
        // begin. With game id 7 and page 2, the URL ends in
        // action=getKfList&game=7&page=2&limit=30&sid=...&data=..., and the page size is fixed at
        // 30.
        StringBuilder sb = new StringBuilder(gmList);
        sb.append("action=getKfList&game=%s&page=%d&limit=%d&sid=%s&data=%s");
        gmList = String.format(sb.toString(), mGameItem.id, page, 30, sid, data);

        String result = HttpHelper.doHttpGet(gmList);
        if (result != null) {
            LogHelper.i(TAG, result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONArray list = jsonObj.getJSONArray("data");
                // The clear happens only after the data array was found. If one element then fails
                // to parse, the loop stops partway and the method returns false, and callers
                // ignore mGmList2 in that case.
                mGmList2.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    GmProfile gItem = new GmProfile(obj);
                    mGmList2.add(gItem);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * 绑定客服经理
     */
    private boolean selectGm(String gameId, String gmId) {
        // Returns true only for a reply with code 200 and state true. A missing chat_url, sid or
        // account returns false before any request is made.
        String selectGmUrl = AppDataHelper.getInstance(this).getString("chat_url", null);
        if (selectGmUrl == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder(selectGmUrl);
        // game is formatted with %d, so the id must be an integer. sid, data and kf are each
        // URL-encoded before being inserted.
        sb.append("action=bindKf&game=%d&sid=%s&&data=%s&&kf=%s");
        String sid = AppDataHelper.getInstance(this).getString("sid", null);
        String urs = AppDataHelper.getInstance(this).getString("account", null);

        // json 转码
        if (sid == null || urs == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("account", urs);// 需要加密
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // RC4 加密数据
        byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
        String data = Base64Utils.encode(encryptedData);

        // url 转码
        String dataStr = Commons.getURLCode(data, "UTF-8");
        String sidStr = Commons.getURLCode(sid, "UTF-8");
        String gmIdStr = Commons.getURLCode(gmId, "UTF-8");

        selectGmUrl = String.format(sb.toString(), mGameItem.id, sidStr, dataStr, gmIdStr);
        String result = HttpHelper.doHttpGet(selectGmUrl);
        LogHelper.i(TAG, result);

        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                int code = jObject.getInt("code");
                boolean state = jObject.getBoolean("state");
                // The values are discarded, but getString throws when admin or urs is missing.
                // Control then goes to the catch, and the bind counts as failed.
                jObject.getString("admin");
                jObject.getString("urs");
                if (200 == code && true == state) {
                    return true;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Keeps its own copy of the rows, which setData refills wholesale from mGmList.
     */
    class ManagerListviewAdapter extends BaseAdapter {

        private List<GmProfile> mList;

        public ManagerListviewAdapter() {
            mList = new ArrayList<GmProfile>();
        }

        public void setData(List<GmProfile> dataList) {
            // 传入的是完整列表，先清空以免重复
            mList.clear();
            for (GmProfile gmProfile : dataList) {
                mList.add(gmProfile);
            }
            // This goes through the outer mAdapter field, which is this same instance once
            // initPullToRefresh has run.
            mAdapter.notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are recycled. A row is inflated and its child views are cached in a ViewHolder
            // tag only when no convertView is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectManagerActivity.this).inflate(R.layout.my_exclusive_manager_listview_item,
                        parent, false);
                holder = new ViewHolder();
                holder.gmProfileView = (GmProfileView) convertView.findViewById(R.id.gmv_exclusive_manager_profile);
                holder.briefTv = (TextView) convertView.findViewById(R.id.tv_exclusive_manager_what);
                holder.selectBtn = (Button) convertView.findViewById(R.id.btn_exclusive_manager_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final GmProfile item = mList.get(position);
            holder.gmProfileView.setData(item);
            holder.briefTv.setText(item.brief);
            holder.selectBtn.setTag(Integer.valueOf(position));
            // Listeners are rebound on every call, so a recycled row reports its current position
            // and not the one it was first built for.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSelectGm(position);
                }
            });

            holder.gmProfileView.setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {

                @Override
                public void OnClick(String url) {
                    Intent intent = new Intent(parent.getContext(), ImageViewerActivity.class);
                    // The viewer gets the single image both as the URL and as a one-item list. For
                    // example, a.jpg becomes "a.jpg;ImageList=a.jpg".
                    intent.putExtra("url", url + ";ImageList=" + url);
                    parent.getContext().startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            GmProfileView gmProfileView;
            TextView briefTv;
            Button selectBtn;
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Fetches the next page off the main thread. LoadMoreTask's onPostExecute ends the
        // footer's refreshing state.
        new LoadMoreTask().execute();

    }

    class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed request shows nothing and leaves mPageIndex unchanged, so the next pull
            // asks for the same page again.
            if (result) {
                if (mGmList2.size() > 0) {
                    // Advances only on a non-empty page. After page 0 and one successful pull,
                    // mPageIndex is 1, so the next pull asks for page 2.
                    mPageIndex++;

                    for (GmProfile item : mGmList2) {
                        mGmList.add(item);
                    }

                    mAdapter.setData(mGmList);
                } else {
                    // An empty page is taken as the end of the list. The toast says so, and the
                    // index stays where it is.
                    Commons.toast(SelectManagerActivity.this, "已是最后", Toast.LENGTH_SHORT);
                }
            }
            // Called on every outcome so the pull-to-refresh footer always leaves its refreshing
            // state.
            mListView.onRefreshComplete();
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return getGms(mPageIndex + 1);
        }

    }

    class GetGmListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Success with an empty page still hides the loading widget and shows the empty list.
            if (result) {
                if (mGmList2.size() > 0) {
                    for (GmProfile item : mGmList2) {
                        mGmList.add(item);
                    }

                    mAdapter.setData(mGmList);
                }

                mLoadingWidget.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);

            } else {
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                // The failure state becomes the retry control. A touch reloads from page 0 through
                // loadGmList.
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN starts a reload, so one touch gesture sends one
                        // request. Returning true consumes the rest of the gesture.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            loadGmList();
                        }
                        return true;
                    }
                });
            }

            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Requests page 0 and leaves mPageIndex at 0, and LoadMoreTask counts onward from
            // there.
            return getGms(0);
        }

    }

    class SelectGmTask extends AsyncTask<Void, Void, Boolean> {

        private GmProfile mProfile;

        public SelectGmTask(GmProfile gmProfile) {
            mProfile = gmProfile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return selectGm(Integer.toString(mGameItem.id), mProfile.gmid);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                
                // The chosen profile's JSON is passed to Commons.insertOrReplaceCommon, keyed by
                // its gmid.
                String value = mProfile.getJsonString();
                Log.i(TAG,value);
                Commons.insertOrReplaceCommon(getApplicationContext(), mProfile.gmid, value);
                
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("bind_gm_id", mProfile.gmid);
                int gameId = AppDataHelper.getInstance(SelectManagerActivity.this).getInt("select_game_id", 0);
                String accountId = AppDataHelper.getInstance(SelectManagerActivity.this).getString("account", "");
                // Both values are comma-joined strings whose game id comes from the select_game_id
                // preference (default 0), not from mGameItem. For example, with account a, game 5
                // and gmid g1, the second value reads "a,5,true,g1".
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("account_gameid_gm_avatar_url", accountId + "," + gameId + "," + mProfile.avatarUrl);
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("account_gameid_isvip", accountId + "," + gameId + "," + true + "," + mProfile.gmid);

                Intent intent = new Intent(SelectManagerActivity.this, MyGmProfileActivity.class);
                startActivity(intent);
                // finish() takes the selection screen off the back stack, so leaving the profile
                // screen does not return here.
                finish();

            } else {
                Commons.toast(SelectManagerActivity.this, "绑定失败", Toast.LENGTH_SHORT);
            }

            super.onPostExecute(result);
        }

    }
}
