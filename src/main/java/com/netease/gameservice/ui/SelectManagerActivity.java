/*
 * Shows a pageable list of service manager profiles for the selected game and binds the user to
 * one of them. onCreate prepares state and views, then GetGmListTask calls getGms(0) on a worker
 * thread; getGms refills mGmList2 with one page, and onPostExecute appends that page to mGmList
 * and copies it into the adapter. Pulling up at the list's end runs LoadMoreTask the same way for
 * the next page. Tapping a row's select button opens a confirmation dialog; confirming runs
 * SelectGmTask, which calls selectGm and, on success, stores the binding in preferences and opens
 * MyGmProfileActivity.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectManagerActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String TAG = "SelectManagerActivity";
    private PullToRefreshListView mListView;
    private LoadingWidget mLoadingWidget;
    private ManagerListviewAdapter mAdapter;
    /**
     * Set in initData from Tools.getSelectedGameItem; its id fills the game parameter of both the
     * list and bind requests.
     */
    private GameItem mGameItem;
    /**
     * Every profile loaded so far across all pages, in load order; adapter positions index into
     * this list when a manager is chosen.
     */
    private List<GmProfile> mGmList;
    /**
     * Holds only the most recently fetched page; getGms refills it on the worker thread and the
     * tasks' onPostExecute copy it into mGmList.
     */
    private List<GmProfile> mGmList2;
    /**
     * Last page appended; LoadMoreTask asks for mPageIndex + 1 and advances it only when that page
     * has items, e.g. 0 after the first load, pull requests 1, and if page 1 has items the index
     * becomes 1.
     */
    private int mPageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_exclusive_manager_layout);
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        title.setText(getString(R.string.select_gm));
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                        finish();
                    }
                });
        mPageIndex = 0;
        // initData must run first because the tasks read mGameItem and the lists, and
        // initPullToRefresh must run before loadGmList, which touches mListView and
        // mLoadingWidget.
        initData();
        initPullToRefresh();
        loadGmList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Starts the first-page fetch and hides the list behind the loading widget; it is also the
     * retry action wired to the failure screen.
     */
    private void loadGmList() {
        new GetGmListTask().execute();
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
        mListView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(
                        R.color.news_item_divider_color)));
        mListView.getRefreshableView().setDividerHeight(1);
        // Only pulling at the bottom triggers a refresh, which lands in onPullUpToRefresh;
        // getLoadingLayoutProxy(false, true) picks the end layout, so the labels below apply to
        // that footer.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView
                .getLoadingLayoutProxy(false, true)
                .setRefreshingLabel(getResources().getString(R.string.loading));
        mListView
                .getLoadingLayoutProxy(false, true)
                .setPullLabel(
                        getResources().getString(R.string.pull_to_load));
        mListView
                .getLoadingLayoutProxy(false, true)
                .setReleaseLabel(
                        getResources().getString(R.string.release_to_load));
        mListView.setOnRefreshListener(this);
    }

    private void initData() {
        mGameItem = Tools.getSelectedGameItem(this);
        mGmList = new ArrayList<GmProfile>();
        mGmList2 = new ArrayList<GmProfile>();
    }

    /**
     * Keeps its own list, filled only through setData; rows are bound from that copy.
     */
    class ManagerListviewAdapter extends BaseAdapter {
        public void setData(List<GmProfile> dataList) {
            // Contents are copied rather than sharing mGmList, so later changes to mGmList appear
            // only after the next setData call.
            mList.clear();
            for (GmProfile gmProfile : dataList) {
                mList.add(gmProfile);
            }
            // Uses the activity's mAdapter field, which is this same instance assigned in
            // initPullToRefresh.
            mAdapter.notifyDataSetChanged();
        }

        private List<GmProfile> mList;

        public ManagerListviewAdapter() {
            mList = new ArrayList<GmProfile>();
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
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(SelectManagerActivity.this)
                        .inflate(R.layout.my_exclusive_manager_listview_item,
                                parent, false);
                holder = new ViewHolder();
                holder.gmProfileView = (GmProfileView) convertView
                        .findViewById(R.id.gmv_exclusive_manager_profile);
                holder.briefTv = (TextView) convertView
                        .findViewById(R.id.tv_exclusive_manager_what);
                holder.selectBtn = (Button) convertView
                        .findViewById(R.id.btn_exclusive_manager_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GmProfile item = mList.get(position);
            holder.gmProfileView.setData(item);
            holder.briefTv.setText(item.brief);
            holder.selectBtn.setTag(position);
            // Listeners are set on every bind so a recycled row selects the profile at its current
            // position, not the one it was first built for.
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectGm(position);
                }
            });
            holder.gmProfileView
                    .setOnAvatarClickListener(new GmProfileView.AvatarClickListener() {
                        @Override
                        public void OnClick(String url) {
                            Intent i = new Intent(parent.getContext(),
                                    ImageViewerActivity.class);
                            // The viewer gets the url followed by ";ImageList=" and the url again,
                            // e.g. "a.jpg" becomes "a.jpg;ImageList=a.jpg".
                            i.putExtra("url", url + ";ImageList=" + url);
                            parent.getContext().startActivity(i);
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

    /**
     * The left button only closes the dialog; the right one closes it and binds the profile at
     * this position in mGmList, which matches the row shown because setData copies mGmList in
     * order.
     */
    private void onSelectGm(final int position) {
        final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
        dialog.setData(
                "绑定客服经理",
                "客服经理一旦绑定之后，不能更改。您确定选她？",
                "再看看","就选她");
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
                new SelectGmTask(mGmList.get(position)).execute();
            }

        });
        dialog.show();
    }

    class GetGmListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getGms(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A successful but empty page leaves the adapter untouched yet still reveals the list
            // view.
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
                mLoadingWidget.setText(getResources().getString(
                        R.string.loading_fail));
                // After a failure the loading widget becomes a tap target: ACTION_DOWN reruns
                // loadGmList, and returning true consumes every touch event on it.
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent arg1) {
                        if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                            loadGmList();
                        }
                        return true;
                    }
                });
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Returns true only when chat_url is stored, a response arrives and its "data" array parses;
     * mGmList2 is cleared only after that array is read, so a failed request leaves the previous
     * page in it.
     */
    private boolean getGms(int page) {
        String url = AppDataHelper.getInstance(this).getString("chat_url", null);
        String sid = AppDataHelper.getInstance(this).getString("sid", "");
        JSONObject o = new JSONObject();
        String d = "";
        try {
            o.put("account",
                    AppDataHelper.getInstance(this).getString("account", ""));
            // account is RC4-encrypted, Base64-encoded and URL-encoded
            byte[] data = RC4Utils.encryptData(o.toString().getBytes(),
                    Tools.getRC4Key(this));
            final String st = Base64Utils.encode(data);
            d = Tools.getURLCode(st, "UTF-8");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (null == url) {
            return false;
        }
        StringBuilder sb = new StringBuilder(url);
        // The query is appended straight after the stored chat_url with no separator added here.
        sb.append("action=getKfList&game=%s&page=%d&limit=%d&sid=%s&data=%s");
        // Page size is fixed at 30, e.g. game 12, page 1 gives game=12&page=1&limit=30 before sid
        // and data.
        url = String.format(sb.toString(), mGameItem.id, page, 30, sid, d);
        LogHelper.i(TAG, url);
        String response = HttpHelper.doGetRequest(url);
        if (null != response) {
            LogHelper.i(TAG, response);
            try {
                JSONObject jObject;
                jObject = new JSONObject(response);
                JSONArray list = jObject.getJSONArray("data");
                int len = list.length();
                mGmList2.clear();
                for (int i = 0; i < len; i++) {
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

    /**
     * Binds the given profile on a worker thread and records the result on the UI thread.
     */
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
                // On success the profile's JSON is stored under its gmid, then bind_gm_id and two
                // comma-joined preference strings are written.
                String value = mProfile.getJsonString();
                Log.i(TAG, value);
                Tools.insertOrReplaceCommon(getApplicationContext(), mProfile.gmid,
                        value);
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("bind_gm_id",
                        mProfile.gmid);
                // The game id here comes from the select_game_id preference, defaulting to 0, not
                // from mGameItem.
                int gameId = AppDataHelper.getInstance(SelectManagerActivity.this).getInt("select_game_id", 0);
                String account = AppDataHelper.getInstance(SelectManagerActivity.this).getString("account", "");
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("account_gameid_gm_avatar_url", account + "," + gameId + "," + mProfile.avatarUrl);
                // E.g. account "u1", game 12, gmid "7" stores "u1,12,true,7".
                AppDataHelper.getInstance(SelectManagerActivity.this).putString("account_gameid_isvip", account + "," + gameId + "," + "true" + "," + mProfile.gmid);
                Intent intent = new Intent(SelectManagerActivity.this,
                        MyGmProfileActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from the profile screen does not
                // return to the selection list.
                finish();
            } else {
                // On failure the screen stays open so the user can pick again.
                Tools.toast(SelectManagerActivity.this, "绑定失败", Toast.LENGTH_SHORT);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fails early when chat_url, sid or account is missing; sid, the encoded account and the
     * manager id are URL-encoded, and the game value is formatted with %d from mGameItem.id.
     */
    private boolean selectGm(String gameId, String gmId) {
        String url = AppDataHelper.getInstance(this).getString("chat_url", null);
        if (null == url) {
            return false;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append("action=bindKf&game=%d&sid=%s&&data=%s&&kf=%s");
        String sid = AppDataHelper.getInstance(this).getString("sid", null);
        String account = AppDataHelper.getInstance(this).getString("account", null);
        if (null == sid || null == account) {
            return false;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("account", account);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        byte[] data = RC4Utils.encryptData(o.toString().getBytes(),
                Tools.getRC4Key(getApplicationContext()));
        final String st = Base64Utils.encode(data);
        account = Tools.getURLCode(st, "UTF-8");

        sid = Tools.getURLCode(sid, "UTF-8");
        gmId = Tools.getURLCode(gmId, "UTF-8");
        url = String.format(sb.toString(), mGameItem.id, sid, account, gmId);
        LogHelper.i(TAG, url);
        String response = HttpHelper.doGetRequest(url);
        LogHelper.i(TAG, response);
        if (null != response) {
            try {
                JSONObject jObject;
                jObject = new JSONObject(response);
                int code = jObject.getInt("code");
                boolean state = jObject.getBoolean("state");
                // these fields must be present for the response to count as valid
                jObject.getString("admin");
                jObject.getString("urs");
                // Success needs code 200 and state true, e.g. code 200 with state false returns
                // false, and any other code returns false whatever the state.
                if (200 == code) {
                    return state == true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fetches the page after mPageIndex when the user pulls up at the list's end.
     */
    class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getGms(mPageIndex + 1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // An empty page means nothing more to load; mPageIndex stays the same, so the next
                // pull asks for that page again.
                if (mGmList2.size() > 0) {
                    mPageIndex += 1;
                    for (GmProfile item : mGmList2) {
                        mGmList.add(item);
                    }
                    mAdapter.setData(mGmList);
                } else {
                    Tools.toast(SelectManagerActivity.this, "已是最后", Toast.LENGTH_SHORT);
                }
            }
            // Runs on success and failure alike to reset the footer; without it the footer would
            // stay in its refreshing state.
            mListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * Left empty because the mode set in initPullToRefresh only allows pulling from the end.
     */
    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // Each pull starts a new LoadMoreTask for the next page.
        new LoadMoreTask().execute();
    }
}
