/*
 * Field-only holders for replies of servers outside the main API: upgrade checks, uploaded image
 * urls and feedback tag lists. The upload, upgrade and tag replies share a code, msg and data
 * shape. Tag questions are Parcelable, so they and their selection can be passed between Android
 * components.
 */
package com.xiaomi.wifichain.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies of the servers outside the API: upgrade, image and log upload, feedback tags.
 */
public class ThirdPartyResponse {
    public static class GrayUpgradeResponse {
        public int code;
        public String msg;
        public UpdateData data;
    }

    public static class UpdateData {
        public boolean conflict;
        public Setting.UpgradeInfo appInfo;
    }

    public static class ImageUploadResponse {
        public int code;
        public String msg;
        public ImageList data;

        public static class ImageList {
            public List<String> list;
        }
    }

    public static class LogTagResponse {
        public int code;
        public String msg;
        public TagList data;

        public static class TagList {
            public List<TagTypeItemInfo> list;
        }
    }

    public static class TagTypeItemInfo {
        public String wideTagId;
        public String wideTag;
        public ArrayList<TagQuestionItemInfo> tags;
    }

    public static class TagQuestionItemInfo implements Parcelable {
        public String tagId;
        public String tagContent;
        /**
         * The selection travels with the tag and is written to the parcel as one byte, 1 for true
         * and 0 for false.
         */
        public boolean isSelected;

        public TagQuestionItemInfo() {
        }

        /**
         * Reads the fields in the same order that writeToParcel writes them; changing one order
         * without the other would mix up the fields.
         */
        protected TagQuestionItemInfo(Parcel in) {
            tagId = in.readString();
            tagContent = in.readString();
            isSelected = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tagId);
            dest.writeString(tagContent);
            dest.writeByte((byte) (isSelected ? 1 : 0));
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors, so no content flags are reported.
            return 0;
        }

        /**
         * Android rebuilds a Parcelable through this public static CREATOR, so it must keep this
         * name and these modifiers.
         */
        public static final Creator<TagQuestionItemInfo> CREATOR = new Creator<TagQuestionItemInfo>() {
            @Override
            public TagQuestionItemInfo createFromParcel(Parcel in) {
                return new TagQuestionItemInfo(in);
            }

            @Override
            public TagQuestionItemInfo[] newArray(int size) {
                return new TagQuestionItemInfo[size];
            }
        };
    }
}
