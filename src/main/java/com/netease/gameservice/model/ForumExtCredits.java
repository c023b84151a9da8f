package com.netease.gameservice.model;

/*
JSONObject{ extCredits=
1={ title=游戏币, typeId=1, unit=, img=},
2={ title=用户银币, typeId=2, unit=, img=},
3={ title=用户贡献, typeId=3, unit=, img=},
4={ title=游戏G币, typeId=4, unit=}}

 */

public class ForumExtCredits {

    /**
     * Shape of one entry in the extCredits map shown above; typeId matches the map key, as with 1
     * to 4.
     */
    public int typeId;
    public String title;
    public String unit;
    public String img;
}
