/*
 * Plain data holders filled from JSON: invitation codes, task lists, reward summaries and banner
 * items. WifiChainApi returns InvitationCode, TaskListInfo and SummaryInfo wrapped in
 * MinaResponse. Item compares and hashes through its data field alone, so two Items match only
 * through their Data.
 */
package com.xiaomi.wifichain.common.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Block {
    public static class InvitationCode {
        public String code;
        public String desc;
    }

    public static class TaskListInfo {
        public List<TaskItemInfo> list;
    }

    public static class TaskItemInfo {
        public int viewType;
        public String type;

        public String icon;
        public String title;
        public String desc;
        public int awardType;
        public int award;

        // 两种URL
        public String url;
        public String appUrl;

        public String taskId;
        public String packageName;
        public String appName;
        public String deepLink;
        public int quotaLeft;
        public boolean hasRead;
        public int status;

        public long downloadId;
    }

    public static class SummaryInfo {
        public String mili;
        public long nextDistribution;
        public List<UnCollectedItemInfo> uncollected;
        public boolean hasMore;
        public int growthFactor;
    }

    public static class UnCollectedCountInfo {
        public double count;
    }

    public static class UnCollectedItemInfo {
        public int id;
        public boolean isDraw;
        public String num;
    }

    public static class Item {
        /**
         * Gson reads this field from the JSON key bannerURL rather than from data.
         */
        @SerializedName("bannerURL")
        public Data data;

        @Override
        public boolean equals(Object obj) {
            // Returns false when obj is not an Item or when either side's data is null. Otherwise
            // the result comes from Data.equals, which Data does not override, so only the very
            // same Data instance matches.
            if (data == null || obj == null || !(obj instanceof Item) || ((Item) obj).data == null) {
                return false;
            }
            return data.equals(((Item) obj).data);
        }

        @Override
        public int hashCode() {
            // Zero for null data, otherwise the data's own hash, which matches the rule used by
            // equals.
            return data == null ? 0 : data.hashCode();
        }
    }

    public static class Data {
        public String url;
        public String image;
    }
}
