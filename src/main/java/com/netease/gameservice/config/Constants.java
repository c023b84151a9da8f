/*
 * Shared constants: server names and keys, avatar and chat-status tags, forum image modes, Chinese
 * labels for content and tab types, and the main tab table. The three tab arrays line up by
 * position, so entry i of each belongs to one tab: a title string resource, a fragment class and
 * an icon selector. Unlike the other members, these arrays are not final, and their contents can
 * be changed at run time by any code.
 */
package com.netease.gameservice.config;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.activity.DiscoverFragment;
import com.netease.gameservice.ui.fragment.ForumFragment;
import com.netease.gameservice.ui.fragment.NewsFragment1;
import com.netease.gameservice.ui.fragment.ServiceFragment;
import com.netease.gameservice.ui.fragment.UserFragment;

public class Constants {

    /**
     * Same host as the protocol addresses in AppDataForum and AppDataYxzs.
     */
    public static final String PRODUCT_DOMAIN = "portal.example";

    /**
     * 阉割版手机论坛服务
     */
    public static final String SERVICE_VIP = "service_vip";

    /**
     * 游戏配置
     */
    public static final String FORUM = "forum";

    /**
     * 渠道配置文件
     */
    public static final String CHAENNEL_FILE = "channel.xml";

    public static final String ENVIRONMENT = "environment";

    /**
     * 头像类型
     */
    public static final String GM = "gm";
    public static final String YIXIN = "yixin";
    public static final String JINGLING = "jingling";
    public static final String CC = "cc";
    public static final String LUSHI = "lushi";
    public static final String NIE = "nie";
    public static final String PHONE = "phone";
    public static final String MKEY = "mkey";
    public static final String OFFICIAL = "official";
    
    /**
     * 服务聊天在线状态
     */
    public static final String STATUS_ONLINE = "ONLINE";
    public static final String STATUS_LEAVE = "LEAVE";
    public static final String STATUS_OFFLINE = "OFFLINE";
    public static final String STATUS_BUSY = "BUSY";
    public static final String STATUS_HIDE = "HIDE";
    
    /**
     * 论坛图片显示模式
     */
    public static final int FORUM_BIG_IMAGE_WIFI_ONLY = 1;
    public static final int FORUM_BIG_IMAGE = 2;
    public static final int FORUM_SMALL_IMAGE = 3;
    
    /**
     * 主Tab的类型
     */
    public static int[] mTabIdArray = {
            R.string.tab_news,
            R.string.tab_forum,
            R.string.tab_discover,
            R.string.tab_service,
            R.string.tab_me};

    public static Class<?>[] mTabClassArray = {NewsFragment1.class, ForumFragment.class, DiscoverFragment.class, ServiceFragment.class, UserFragment.class};

    public static int[] mTabDrawableId = { R.drawable.main_tab_jingxuan_selector,
        R.drawable.main_tab_forum_selector, R.drawable.main_tab_faxian_selector,
        R.drawable.main_tab_kefu_selector, R.drawable.main_tab_wo_selector};

    /**
     * 游戏，资讯列表的标识
     */
    public static final String GAME_FORUM_DEFAULT_SECTION = "论坛默认版块";
    
    /**
     * Apart from "banner", every label here is Chinese text. GAME_WEBPAGE_TWO is GAME_WEBPAGE plus
     * a trailing "2", so a startsWith(GAME_WEBPAGE) test accepts both, while equals keeps them
     * apart.
     */
    public static final String GAME_BANNER = "banner";
    public static final String GAME_NEWS = "新闻";
    public static final String GAME_SUBJECT = "专题";
    public static final String GAME_VIDEO = "视频";
    public static final String GAME_FORUM = "论坛";
    public static final String GAME_WEBPAGE = "页面";

    public static final String GAME_WEBPAGE_LANDSCAPE = "横屏";
    public static final String GAME_WEBPAGE_TWO = "页面2";
    public static final String GAME_LIST = "列表";
    public static final String GAME_GUIDANCE = "攻略";
    public static final String GAME_INTERFACE = "接口";
    public static final String GAME_LINK = "链接";
    public static final String GAME_GIFT = "礼包";
    public static final String GAME_HEARTH_STONE_BOX = "炉石盒子";
    public static final String GAME_ASSIST = "辅助";
    public static final String GAME_CARD_RECOMMEND = "卡组推荐";
    public static final String GAME_THREAD = "帖子";
    public static final String GAME_ESSENCE = "精选";

    /**
     * 各tab的值
     */
    public static final String TYPE_FORUM = "论坛";
    public static final String TYPE_SERVICE = "客服";
    public static final String TYPE_DISCOVERRY = "发现";

    /**
     * gm avatar
     */
    public static final int GM_AVATAR_TYPE_ZERO = 0;
    public static final int GM_AVATAR_TYPE_ONE = 1;
    public static final int GM_AVATAR_TYPE_TWO = 2;

    /**
     * 论坛chat
     */
    public static final int GET_FORUM_NEW_MSG_TIME_DIFF = 2 * 60 * 1000;
    /**
     * Like FORUM_SELECT_HISTORY_KEY and MANAGER_STATUS_KEY below, this ends in an underscore, so
     * each reads as a prefix for text appended after it.
     */
    public static final String FORUM_CHAT_TOP_KEY = "forum_chat_top_";
    
    /**
     * forum select history
     */
    public static final String FORUM_SELECT_HISTORY_KEY = "forum_select_history_";
    
    /**
     * manager status request
     */
    public static final String MANAGER_STATUS_KEY = "gameid_kfid_";
}
