package ru.qualatix.ttrss;

import java.util.List;
import java.util.Map;

import ru.qualatix.api.Api;
import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;

/**
 * Holds the account passed to setAccount. Queries return null, not empty collections, and actions
 * return with no effect, so callers must handle null from every getter here.
 */
public class TTRss implements Api {
    private Account account;

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void checkConnection() throws Exception {

    }

    @Override
    public void editTag(List<EntryId> posts, String action, String tag) throws Exception {

    }

    @Override
    public List<Feed> getSubscriptions(SortInfo sort, Map<String, Long> unread) throws Exception {
        return null;
    }

    @Override
    public List<String> getTags(SortInfo sort) throws Exception {
        return null;
    }

    @Override
    public List<String> getIds(String streamId, Integer maxCount, boolean readOnly, boolean modifiedOnly, Long timeFrom, String continuation) throws Exception {
        return null;
    }

    @Override
    public List<Entry> getItems(List<String> ids) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getOrdering() throws Exception {
        return null;
    }

    @Override
    public void markAllAsRead(String feed, Long olderThan) throws Exception {

    }

    @Override
    public Map<String, Long> getUnreadCount() throws Exception {
        return null;
    }
}
