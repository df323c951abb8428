package backend;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's static data, read from stubs/backend/data.json: rules of the coin and
 * task system, seed invitation codes, user cards, feedback tags and the held app version.
 */
final class Data {
    int baseGrowthFactor;
    int growthPerDevice;
    int miliScale;
    String ballValue;
    int ballsPerDistribution;
    int maxUncollected;
    long distributionIntervalSeconds;
    String dailyLoginAward;
    boolean invitationRequired;
    String invitationDesc;
    List<String> seedInvitationCodes;
    String selfDeviceName;
    List<Task> tasks;
    Map<String, Card> userCards;
    String defaultAvatar;
    Upgrade upgrade;
    /** Feedback tag types by app id, in the app's LogTagResponse shape. */
    Map<String, JsonElement> feedbackTags;
    /** Titles of the app's web pages (web.wifichain.com) by path. */
    Map<String, String> webPages;
    String discoveryLink;

    static final class Task {
        String taskId;
        String type;
        String icon;
        String title;
        String desc;
        int awardType;
        int award;
        String url;
        String appUrl;
        String packageName;
        String appName;
        String deepLink;
        int quota;
    }

    static final class Card {
        String miliaoNick;
        String aliasNick;
        String miliaoIcon;
    }

    static final class Upgrade {
        String version;
        String desc;
        String channel;
        String changelogUrl;
    }
}
