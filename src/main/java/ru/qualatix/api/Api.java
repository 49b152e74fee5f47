/*
 * Declares the operations a feed-reading backend provides: unread counts, subscriptions, tags,
 * server ordering, paged item ids and full items, tag edits, mark-all-read and a connection check.
 * setAccount supplies the account whose credentials an implementation uses for later calls, so it
 * comes before the others.
 */
package ru.qualatix.api;

import java.util.List;
import java.util.Map;

import ru.qualatix.greader.model.Entry;
import ru.qualatix.greader.model.EntryId;
import ru.qualatix.greader.model.Feed;
import ru.qualatix.greader.model.SortInfo;
import ru.valrazo.model.Account;

public interface Api {
	Map<String, Long> getUnreadCount() throws Exception;
	public List<Feed> getSubscriptions(SortInfo info, Map<String, Long> unreadCount) throws Exception;
	public List<String> getTags(SortInfo info) throws Exception;
	public Map<String, String> getOrdering() throws Exception;
	public List<String> getIds(String googleUid,Integer n, boolean newToOld, boolean unreadOnly, Long newerThan, String continuation) throws Exception;
	public List<Entry> getItems(List<String> ids) throws Exception;
	public void editTag(List<EntryId> posts, String add, String remove) throws Exception;
	public void markAllAsRead(String streamId, Long crawl) throws Exception;
	public void checkConnection() throws Exception;
	void setAccount(Account account);
}
