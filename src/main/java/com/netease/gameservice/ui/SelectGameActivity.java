/*
 * Lets the user pick a game from a sortable list, with three tab buttons that filter the
 * application's game list. onCreate binds the views, marks the all-games tab, has the list load
 * its own data, and then wires the back button. Tab clicks move the tab highlight and give the
 * list either the full game list or a filtered copy of it. Leaving the screen is refused with a
 * toast until a selected game can be read back.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class SelectGameActivity extends BaseActivity {

    public static final int DISCOVER = 2;
    public static final int CUSTOMER_SERVICE = 1;

    private SortListView mSortListView;
    private LinearLayout mBackButton;
    private ImageButton mAllGameButton;
    private ImageButton mMobileGameButton;
    private ImageButton mTerminalGameButton;
    private View mAllLine;
    private View mMobileLine;
    private View mTerminalLine;
    private TextView mTiltleTextView;

    public int mGameListTyle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_game_layout);
        initViews();
        initData();
        setListener();
    }

    /**
     * Looks up every view once. The other methods assume these fields are set, so this must run
     * before initData and setListener.
     */
    private void initViews(){
        mSortListView = (SortListView) findViewById(R.id.sort_listview);
        mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mAllGameButton = (ImageButton) findViewById(R.id.all_game_button);
        mMobileGameButton = (ImageButton) findViewById(R.id.mobile_game_button);
        mTerminalGameButton = (ImageButton) findViewById(R.id.terminal_game_button);
        mAllLine = findViewById(R.id.all_line);
        mMobileLine = findViewById(R.id.mobile_line);
        mTerminalLine = findViewById(R.id.terminal_line);
        mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTiltleTextView.setText("选择游戏");
    }

    /**
     * The first load comes from the list view's own loadData rather than from the application's
     * game list, while the all-games tab is shown as active.
     */
    private void initData(){
        updateBtnState(mAllGameButton, mAllLine);
        mSortListView.loadData();
    }

    /**
     * The title-bar back button goes through onBackPressed, so it gets the same selected-game
     * check as the system back key.
     */
    private void setListener(){
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
    }

    /**
     * Clears the selected state and underline of all three tabs before marking the given pair, so
     * exactly one tab is highlighted after each call.
     */
    private void updateBtnState(ImageButton btn, View line){
        mAllGameButton.setSelected(false);
        mMobileGameButton.setSelected(false);
        mTerminalGameButton.setSelected(false);
        mAllLine.setVisibility(View.INVISIBLE);
        mMobileLine.setVisibility(View.INVISIBLE);
        mTerminalLine.setVisibility(View.INVISIBLE);
        btn.setSelected(true);
        line.setVisibility(View.VISIBLE);
    }

    /**
     * Each tab reads the current game list from the application object. The mobile and terminal
     * tabs copy only items whose type is 1 or 2 respectively into a new list, leaving the shared
     * list unchanged. A click on any other view id does nothing.
     */
    public void onClick(View view) {
        GameServiceApplication sApp = (GameServiceApplication)this.getApplicationContext();
        switch (view.getId()) {
        case R.id.all_game_button:
            updateBtnState(mAllGameButton, mAllLine);
            List<GameItem> allGameList = sApp.getGameList();
            mSortListView.setDataList(allGameList);
            break;

        case R.id.mobile_game_button:
            updateBtnState(mMobileGameButton, mMobileLine);
            List<GameItem> gameList = sApp.getGameList();
            List<GameItem> moblieGameList = new ArrayList<GameItem>();
            for(GameItem gameItem : gameList){
                if(gameItem.type==1){
                    moblieGameList.add(gameItem);
                }
            }
            mSortListView.setDataList(moblieGameList);
            break;

        case R.id.terminal_game_button:
            updateBtnState(mTerminalGameButton, mTerminalLine);
            List<GameItem> allList = sApp.getGameList();
            List<GameItem> pcGameList = new ArrayList<GameItem>();
            for(GameItem gameItem : allList){
                if(gameItem.type==2){
                    pcGameList.add(gameItem);
                }
            }
            mSortListView.setDataList(pcGameList);
            break;
        }
    }

    /**
     * Finishing is allowed only when Tools returns a selected game. With none, a toast is shown
     * and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        GameItem selectGameItem = Tools.getSelectedGameItem(SelectGameActivity.this);
        if(selectGameItem==null){
            Tools.toast(SelectGameActivity.this, getResources().getString(R.string.select_game_not_hint), Toast.LENGTH_SHORT);
        }else{
            super.onBackPressed();
        }
    }
}
