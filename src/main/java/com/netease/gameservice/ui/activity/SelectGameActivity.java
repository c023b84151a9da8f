/*
 * Lets the user browse games and blocks leaving until one has been chosen. onCreate binds the
 * views, highlights the all-games tab and asks the SortListView to load its data. onClick then
 * rebuilds the list from the application's game list: every item for the all tab, items of type 1
 * for the mobile tab and items of type 2 for the web-game tab. updateBtnState keeps one tab
 * selected with its underline visible at a time, and onBackPressed shows a hint instead of leaving
 * while Commons reports no selected game.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.SortListView;
import com.netease.gameservice.util.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表页面，选择游戏
 */
public class SelectGameActivity extends BaseActivity{
    /** 返回按钮 */
    private LinearLayout mBackButton;
    /** 自定义的列表 */
    private SortListView mSortListView;
    /** 全部游戏 */
    private ImageButton mAllGameButton;
    /** 手游 */
    private ImageButton mMobileGameButton;
    /** 页游 */
    private ImageButton mTerminalGameButton;
    /** 全部游戏下方 */
    private View mAllLine;
    /** 手游下方 */
    private View mMobileLine;
    /** 页游下方 */
    private View mTerminalLine;
    private TextView mTiltleTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_game_layout);
        initViews();
        initData();
        setListener();
    }
    
    /**
     * 初始化控件
     */
    private void initViews() {
        mSortListView = (SortListView) findViewById(R.id.sort_listview);
        mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mAllGameButton = (ImageButton) findViewById(R.id.all_game_button);
        mMobileGameButton = (ImageButton) findViewById(R.id.mobile_game_button);
        mTerminalGameButton = (ImageButton) findViewById(R.id.terminal_game_button);
        mAllLine = (View) findViewById(R.id.all_line);
        mMobileLine = (View) findViewById(R.id.mobile_line);
        mTerminalLine = (View) findViewById(R.id.terminal_line);
        mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTiltleTextView.setText("选择游戏");
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // The all-games tab starts highlighted, before the user has picked any filter.
        updateBtnState(mAllGameButton ,mAllLine);
        mSortListView.loadData();
    }
    
    /**
     * 设置事件监听
     */
    private void setListener() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    /**
     * 更新按钮和线条状态
     * @param btn
     * @param lineView
     */
    private void updateBtnState(ImageButton btn ,View lineView){
        // Clearing all three buttons and lines before marking the chosen pair means exactly one
        // tab looks selected, whichever was active before.
        mAllGameButton.setSelected(false);
        mMobileGameButton.setSelected(false);
        mTerminalGameButton.setSelected(false);
        
        mAllLine.setVisibility(View.INVISIBLE);
        mMobileLine.setVisibility(View.INVISIBLE);
        mTerminalLine.setVisibility(View.INVISIBLE);
        
        btn.setSelected(true);
        lineView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 按钮点击回调函数
     * @param view
     */
    public void onClick(View view) {
        // Each branch reads the list from the application object again, so a filter always starts
        // from the full list rather than from the previously filtered one.
        GameServiceApplication app = (GameServiceApplication) getApplicationContext();
        // IDs other than the three tab buttons match no case and leave the list unchanged.
        switch (view.getId()) {
            case R.id.all_game_button: 
                updateBtnState(mAllGameButton ,mAllLine);
                List<GameItem> gameList = app.getGameList();
                mSortListView.setDataList(gameList);
                break;
            case R.id.mobile_game_button: 
                updateBtnState(mMobileGameButton ,mMobileLine);
                gameList = app.getGameList();
                // A fresh list is built on each tap; e.g. items of types 1, 2, 1 give a two-item
                // mobile list, and items of any other type appear only under the all tab.
                List<GameItem> moblieGameList = new ArrayList<GameItem>();
                for(GameItem gameItem:gameList){
                    if(gameItem.type == 1){
                        moblieGameList.add(gameItem);
                    }
                }
                mSortListView.setDataList(moblieGameList);
                break;
            case R.id.terminal_game_button: 
                updateBtnState(mTerminalGameButton ,mTerminalLine);
                gameList = app.getGameList();
                List<GameItem> pcGameList = new ArrayList<GameItem>();
                for(GameItem gameItem:gameList){
                    if(gameItem.type == 2){
                        pcGameList.add(gameItem);
                    }
                }
                mSortListView.setDataList(pcGameList);
                break;
        }
    }
    
    /**
     * 未选择游戏时提示，否则返回
     */
    @Override
    public void onBackPressed() {
        // The selected game is looked up through Commons on each press, so once a game has been
        // stored the next back press leaves normally.
        if(Commons.getSelectedGameItem(this) == null){
            Commons.toast(this, getResources().getString(R.string.select_game_not_hint), Toast.LENGTH_SHORT);
        }else{
            super.onBackPressed();
        }

    }

}
