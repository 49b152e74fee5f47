package ru.valrazo.ui.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ru.melvono.common.lists.AsyncTreeFragment;
import ru.melvono.common.lists.ContentDescriptor;
import ru.seldalin.progress.ProgressDialog;
import ru.valrazo.ValraZo;
import ru.valrazo.R;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.async.MarkFreshTask;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.listeners.ModeManager;
import ru.valrazo.model.Account;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.ui.posts.PostsTitleUpdater;
import ru.valrazo.ui.preferences.FeedPreferencesActivity;

/**
 * Tree of one account's streams: the "All" row, categories with their feeds, and feeds without a
 * category, each with its unread and offline counts. The attaching activity must implement
 * HostActivity.
 */
public final class FeedsFragment extends AsyncTreeFragment {

    public interface HostActivity {
        void showStream(StreamInfo stream, String label, boolean starred);
        boolean updateTheme();
    }

    private static final String STARRED = "state/com.google/starred";

    private static final int MENU_FEED_PREFERENCES = 1;
    private static final int MENU_MARK_FRESH = 2;
    private static final int MENU_RESET_STATUSES = 3;

    private HostActivity host;
    private Account account;
    private boolean showCommonMenu = true;
    private boolean showRotation = true;

    /**
     * StatusCatsFound only changes pending counts, so rows are rebound; anything else reloads.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (account == null || getActivity() == null || getAdapter() == null)
                return;
            if ("ru.valrazo.beta.prefix.StatusCatsFound".equals(intent.getAction()))
                refreshSimple();
            else
                reload();
        }
    };

    public FeedsFragment() {
        super(R.layout.feeds_fragment);
        addFeature(new FeedsMenuFeature(this));
    }

    public void show(Account account) {
        this.account = account;
        reload();
    }

    public Account getAccount() {
        return account;
    }

    public boolean isShowCommonMenu() {
        return showCommonMenu;
    }

    public void setShowCommonMenu(boolean showCommonMenu) {
        this.showCommonMenu = showCommonMenu;
    }

    public boolean isShowRotation() {
        return showRotation;
    }

    public void setShowRotation(boolean showRotation) {
        this.showRotation = showRotation;
    }

    public boolean isSyncing() {
        return account != null && Sync.isFullSyncing(account.id);
    }

    public void startStopSync() {
        if (account == null)
            return;
        if (ModeManager.isOnline() && !ValraZo.getSettings().fullSync) {
            Sync.syncSubscriptions(account.id);
        } else if (!Sync.stopIfSyncing(new SyncItem(account.id, Sync.FULL))) {
            new FullSyncTask(account.id, null).execute();
        }
    }

    /**
     * Marks the whole account, asking first when askToMark is on.
     */
    public void markAll() {
        final FragmentActivity activity = getActivity();
        if (activity == null || account == null)
            return;
        if (ValraZo.getSettings().askToMark) {
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.mark_posts_as_read_title)
                    .setMessage(R.string.mark_posts_as_read_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markAllAsRead();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            markAllAsRead();
        }
    }

    private void markAllAsRead() {
        AsyncTools.markAllAsRead(getActivity(), account,
                new StreamInfo(account.id, 0, StreamType.ALL, !Settings.isShowAll()), null, null, null);
    }

    @Override
    public void setItemChecked(int groupPos, int childPos) {
        super.setItemChecked(groupPos, childPos);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (HostActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy. Keep the two paired.
        final IntentFilter filter = new IntentFilter("ru.valrazo.beta.prefix.CalcEnd");
        filter.addAction("ru.valrazo.beta.prefix.StatusCatsFound");
        filter.addAction("ru.valrazo.beta.prefix.FilterChange");
        getActivity().registerReceiver(receiver, filter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        registerForContextMenu(getList());
        return root;
    }

    @Override
    protected int getRootLayout(Activity activity) {
        return R.layout.feeds_group;
    }

    @Override
    protected int getChildLayout(Activity activity) {
        return R.layout.feeds_child;
    }

    /**
     * Without showAll only rows with unread posts are listed, besides "All" and starred.
     */
    @Override
    protected ContentDescriptor getGroupDescriptor() {
        final String accountId = String.valueOf(account.id);
        return Settings.isShowAll()
                ? new ContentDescriptor(ContentProvider.CONTENT_URI_ROOT_FEED_ITEM, ContentProvider.CONTENT_URI_ROOT_FEED_ITEM,
                        Queries.RootQuery.PROJECTION, "account_id = ?", new String[]{accountId}, "sortid")
                : new ContentDescriptor(ContentProvider.CONTENT_URI_ROOT_FEED_ITEM, ContentProvider.CONTENT_URI_ROOT_FEED_ITEM,
                        Queries.RootQuery.PROJECTION,
                        "account_id = ? and (unread_local > 0 or unread_cached > 0 or type = ? or str_id = ?)",
                        new String[]{accountId, StreamType.ALL.name(), STARRED}, "sortid");
    }

    /**
     * Only categories have children; no category has the id of the "All" row or of a feed, so
     * other groups get no rows.
     */
    @Override
    protected ContentDescriptor getChildDescriptor(Cursor group) {
        return new ContentDescriptor(ContentProvider.CONTENT_URI_FEED_ITEM, ContentProvider.CONTENT_URI_FEED_ITEM,
                Queries.FeedQuery.PROJECTION,
                Settings.isShowAll() ? "cat_id = ?" : "cat_id = ? and (unread_local > 0 or unread_cached > 0)",
                new String[]{String.valueOf(group.getLong(0))}, null);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        final StreamType type = StreamType.valueOf(cursor.getString(3));
        bind(view, getLabel(context, cursor),
                cursor.getInt(2) + PostsTitleUpdater.getUnreadChange(type, cursor.getLong(0)), cursor.getInt(6));
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        bind(view, cursor.getString(1),
                cursor.getInt(2) + PostsTitleUpdater.getUnreadChange(StreamType.FEED, cursor.getLong(0)), cursor.getInt(4));
    }

    private static void bind(View view, String label, int unread, int cached) {
        final TextView text = (TextView) view.findViewById(R.id.feeds_label);
        text.setText(label);
        text.setTextSize(ValraZo.getSettings().feedsFontSize);
        ((TextView) view.findViewById(R.id.feeds_unread)).setText(unread > 0 ? String.valueOf(unread) : "");
        ((TextView) view.findViewById(R.id.feeds_cached)).setText(cached > 0 ? String.valueOf(cached) : "");
    }

    /** Group rows only; the label column of the "All" row is not for display. */
    private static String getLabel(Context ctx, Cursor group) {
        return StreamType.ALL.name().equals(group.getString(3)) ? ctx.getString(R.string.stream_all) : group.getString(1);
    }

    /**
     * A category with feeds also expands or collapses, since false lets the list handle the tap.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPos, long id) {
        final Cursor c = getAdapter().getGroup(groupPos);
        final StreamType type = StreamType.valueOf(c.getString(3));
        final String label = getLabel(getActivity(), c);
        final boolean starred = STARRED.equals(c.getString(7));
        final boolean expands = type == StreamType.CAT && c.getInt(5) > 0;
        setItemChecked(groupPos, -1);
        host.showStream(new StreamInfo(account.id, id, type, !Settings.isShowAll()), label, starred);
        return !expands;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
        final String label = getAdapter().getChild(groupPos, childPos).getString(1);
        setItemChecked(groupPos, childPos);
        host.showStream(new StreamInfo(account.id, id, StreamType.FEED, !Settings.isShowAll()), label, false);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final long packed = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        final Cursor c = getRow(packed);
        final boolean feed = isFeed(packed, c);
        menu.setHeaderTitle(feed ? c.getString(1) : getLabel(getActivity(), c));
        if (feed)
            menu.add(0, MENU_FEED_PREFERENCES, 0, R.string.preferences_feed_settings);
        menu.add(0, MENU_MARK_FRESH, 0, R.string.feeds_mark_fresh);
        menu.add(0, MENU_RESET_STATUSES, 0, R.string.feeds_reset_statuses);
    }

    /**
     * Items of other fragments' context menus carry no tree position and are passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo) || account == null)
            return super.onContextItemSelected(item);
        final long packed = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
        final Cursor c = getRow(packed);
        final StreamType type = isFeed(packed, c) ? StreamType.FEED : StreamType.valueOf(c.getString(3));
        final long id = c.getLong(0);
        switch (item.getItemId()) {
            case MENU_FEED_PREFERENCES:
                startActivity(new Intent(getActivity(), FeedPreferencesActivity.class)
                        .putExtra("feedId", id).putExtra("feedName", c.getString(1)));
                return true;
            case MENU_MARK_FRESH:
                ProgressDialog.showProgressDialog(getActivity(), new MarkFreshTask(account.id, id, type, false, null));
                return true;
            case MENU_RESET_STATUSES:
                AsyncTools.resetLocalStatuses(account, new StreamInfo(account.id, id, type, !Settings.isShowAll()));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private Cursor getRow(long packed) {
        final int groupPos = ExpandableListView.getPackedPositionGroup(packed);
        return ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                ? getAdapter().getChild(groupPos, ExpandableListView.getPackedPositionChild(packed))
                : getAdapter().getGroup(groupPos);
    }

    private static boolean isFeed(long packed, Cursor row) {
        return ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                || StreamType.FEED.name().equals(row.getString(3));
    }
}
