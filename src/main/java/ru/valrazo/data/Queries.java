/*
 * Column lists for cursor projections, one nested interface per query; the array order fixes the
 * index callers pass to getLong or getString.
 */
package ru.valrazo.data;

public interface Queries {

    public interface IdQuery {
        public static final String[] PROJECTION = {"_id"};
    }

    public interface FullArticleQuery {
        /**
         * Every column here is one the feed_lenta view from Updates step 73 exposes.
         */
        public static final String[] PROJECTION = {"_id", "title", "feed_title", "link", "author", "published",
                "read_status", "starred_status", "enclosure_link", "enclosure_type", "content_loaded",
                "images_loaded", "enclosure_loaded", "custom_settings", "view_open", "open_cached", "mobilizer"};
    }

    public interface FeedQuery {
        public static final String[] PROJECTION = new String[]{"_id", "label", "unread_local", "base_link", "unread_cached", "str_id"};
    }

    public interface RootQuery {
        /**
         * Same columns as the root_feed_item view built in Updates step 74.
         */
        public static final String[] PROJECTION = new String[]{"_id", "label", "unread_local", "type", "base_link", "feed_count", "unread_cached", "str_id"};
    }

    public interface AccountQuery {
        /**
         * access_token, account_type, user_id, refresh_token and url only exist once the data
         * database has reached versions 80 to 85.
         */
        public static final String[] PROJECTION = new String[] {"_id", "label", "source", "last_updated",
                "account_type", "access_token", "refresh_token", "user_id", "url"};
    }

    public interface AccountSimpleQuery {
        public static final String[] PROJECTION = new String[] {"_id", "last_updated"};
    }

    public interface PostQuery {
        public static final String[] PROJECTION = new String[]{"_id", "via", "feed_title", "title", "read_status",
                "images_loaded", "content_loaded", "enclosure_type", "enclosure_loaded", "starred_status",
                "image", "summary", "crawl", "thumbnail_cached", "link"};
    }

    public interface PostSimpleQuery {
        public static final String[] PROJECTION = new String[] {"_id"};
    }

    public interface WidgetQuery {
        /**
         * The fourth column is an SQLite expression: crawl, stored in milliseconds, is divided by
         * 1000 and formatted as local hour:minute, day/month.
         */
        public static final String[] PROJECTION = {"_id", "title", "feed_title", "strftime(\"%H:%M, %d/%m\", crawl/1000, 'unixepoch', 'localtime')", "summary"};
    }
}
