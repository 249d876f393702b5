package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of announcement: the image URLs of the current announcements.
 */
public class AnnouncementResponse extends CommonResponse {

    @SerializedName("image")
    private List<String> image;

    public List<String> getImageList() {
        return image;
    }
}
