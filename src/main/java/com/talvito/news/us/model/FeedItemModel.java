package com.talvito.news.us.model;

/**
 * One news item of a feed path. The id stays -1 until the item is stored.
 */
public class FeedItemModel {
    public long id = -1;
    public String path;
    /**
     * The item's raw markup, as cut out of the feed.
     */
    public String rawFeedItemData;

    private String title;
    private String link;
    private String pubDate;
    private String description;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
