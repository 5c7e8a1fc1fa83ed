/*
 * A claim notice message: its tag, title, content, kind and receiving users.
 */
package kd.tmc.bei.common.param;

import java.util.Set;

/**
 * Plain mutable holder; nothing is checked, and each getter returns null until its setter runs.
 */
public class ClaimNoticeMesParam {
    private String tag;
    private String title;
    private String content;
    private String noticeType;
    /**
     * A Set, so a user listed twice among the recipients is held once.
     */
    private Set<Long> userIds;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    /**
     * Stores the set passed in, not a copy, so later changes by the caller reach this message's
     * recipients.
     */
    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }
}
