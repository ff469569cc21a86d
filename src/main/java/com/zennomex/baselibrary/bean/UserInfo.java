/*
 * User data from session.json; it holds only the image URL.
 */
package com.zennomex.baselibrary.bean;

public class UserInfo {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
