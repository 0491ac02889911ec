// Stand-in for the maker's task library (not on any registry): a user or department offered to the task screens.
package com.srimax.outputtaskkotlinlib.classmodel;

import android.graphics.Bitmap;

public class TaskUser {

    private String name;
    private String userid;
    private Bitmap bmp_avatar;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setBmp_avatar(Bitmap bmp_avatar) {
        this.bmp_avatar = bmp_avatar;
    }

    public void setType(String type) {
        this.type = type;
    }
}
