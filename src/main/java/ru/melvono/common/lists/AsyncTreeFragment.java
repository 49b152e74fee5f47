/*
 * Shows a two-level list backed by content-provider queries. Groups are loaded asynchronously
 * through NotifyingAsyncQueryHandler, while the adapter queries children synchronously for each
 * group it expands. Subclasses supply layouts, binding and query descriptors; reload starts a
 * group query and registers a ContentObserver so that later changes reload again. The checked row
 * is tracked both as positions and as row ids: the ids survive reloads and state saves, and are
 * mapped back to positions when new cursors arrive. Expanded groups are also remembered by id.
 * reload needs onCreate (handler) and onCreateView (adapter, views) to have run.
 */
package ru.melvono.common.lists;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ResourceCursorTreeAdapter;

import java.util.LinkedList;
import java.util.List;

import ru.melvono.common.db.NotifyingAsyncQueryHandler;
import ru.melvono.common.features.FeatureFragment;
import ru.melvono.common.logs.Logs;

public abstract class AsyncTreeFragment extends FeatureFragment
    implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener
{

    private Adapter adapter;

    private NotifyingAsyncQueryHandler handler;

    /**
     * Positions of the checked group and child, -1 when none; reload resets them so the saved ids
     * are searched again.
     */
    private int groupPos = - 1;
    private int childPos = - 1;

    /**
     * Row ids of the checked group and child, -1 when none; written by setItemChecked with save
     * true and restored from instance state.
     */
    private long savedGroupId = - 1;
    private long savedChildId = - 1;
    /**
     * Ids of the groups that were expanded when last captured at onStop or onSaveInstanceState;
     * onStart applies them again.
     */
    private long[] expandedIds;

    private ExpandableListView list;
    private View empty;
    private View hint;

    private ContentObserver observer;
    /**
     * Uri the current observer watches; reload replaces the observer only when the descriptor's
     * observeUri differs.
     */
    private Uri lastRegisteredUri;

    /**
     * Layout ids are resolved lazily, with 0 meaning not yet resolved. Both group layouts come
     * from getRootLayout and both child layouts from getChildLayout(Activity), so collapsed and
     * expanded groups share a layout, as do last and other children. Needs an attached activity.
     */
    public int getCollapsedGroupLayout() {
        if (collapsedGroupLayout == 0)
            collapsedGroupLayout = getRootLayout(getActivity());

        return collapsedGroupLayout;
    }

    public int getExpandedGroupLayout() {
        if (expandedGroupLayout == 0)
            expandedGroupLayout = getRootLayout(getActivity());

        return expandedGroupLayout;
    }

    public int getLastChildLayout() {
        if (lastChildLayout == 0)
            lastChildLayout = getChildLayout(getActivity());

        return lastChildLayout;
    }

    public int getChildLayout() {
        if (childLayout == 0)
            childLayout = getChildLayout(getActivity());

        return childLayout;
    }

    public ExpandableListView getList() {
        return list;
    }

    private final int layout;
    private int collapsedGroupLayout;
    private int expandedGroupLayout;
    private int childLayout;
    private int lastChildLayout;

    protected AsyncTreeFragment(int layout) {
        this.layout = layout;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Returns null while no adapter exists, otherwise the ids of expanded groups in group order.
     * Example: groups with ids 7, 9 and 12, where only the second and third are expanded, give {9,
     * 12}.
     */
    private long[] getExpandedIds() {

        long[] expandedIds;
        if (adapter != null) {
            int groupCount = adapter.getGroupCount();
            List<Long> ids = new LinkedList<Long>();
            for (int i = 0; i < groupCount; i++) {

                if (list.isGroupExpanded(i))
                    ids.add(adapter.getGroupId(i));
            }

            expandedIds = toLongArray(ids);
        }
        else
            expandedIds = null;

        return expandedIds;
    }

    /**
     * The ids are stored even when the adapter is missing, so a call from onCreate, before
     * onCreateView builds the adapter, is applied later by onStart. Groups are matched by id, not
     * position, so reordering between save and restore does not matter.
     */
    private void restoreExpandedState(long[] expandedIds) {

        this.expandedIds = expandedIds;

        if (expandedIds != null && adapter != null)
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                long id = adapter.getGroupId(i);
                if (inArray(expandedIds, id))
                    list.expandGroup(i);
            }
    }

    /**
     * Linear scan, so a restore costs the number of groups times the number of saved ids.
     */
    private static boolean inArray(long[] array, long element) {
        boolean result = false;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static long[] toLongArray(List<Long> ids) {
        long[] result = new long[ids.size()];
        int i = 0;
        for (long id : ids)
            result[i++] = id;

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Recaptured here so the saved array reflects the current expansion rather than the one at
        // the last onStop.
        expandedIds = getExpandedIds();

        outState.putLongArray("ExpandedIds", expandedIds);
        outState.putLong("savedGroupId", savedGroupId);
        outState.putLong("savedChildId", savedChildId);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (expandedIds != null)
            restoreExpandedState(expandedIds);
    }

    @Override
    public void onStop() {
        super.onStop();

        expandedIds = getExpandedIds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            long[] expandedIds = savedInstanceState.getLongArray("ExpandedIds");
            if (expandedIds != null)
                restoreExpandedState(expandedIds);

            savedChildId = savedInstanceState.getLong("savedChildId");
            savedGroupId = savedInstanceState.getLong("savedGroupId");
        }

        // The handler delivers query results to onQueryComplete through this fragment. It also
        // serves as the Handler for the observer and for the posted selection runnable.
        handler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The layout must contain an ExpandableListView with
        // android.R.id.list and a view with android.R.id.empty; android.R.id.hint is optional.
        View root = inflater.inflate(layout, null);

        list = (ExpandableListView) root.findViewById(android.R.id.list);
        empty = root.findViewById(android.R.id.empty);
        hint = root.findViewById(android.R.id.hint);

        // The adapter starts with no group cursor, so updateLoadStatus(null) below shows the hint
        // and hides the list and the empty view until the first query returns.
        adapter = new Adapter(getActivity(),
                getCollapsedGroupLayout(), getExpandedGroupLayout(),
                getChildLayout(), getLastChildLayout());
        list.setAdapter(adapter);

        list.setOnGroupCollapseListener(this);
        list.setOnGroupExpandListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        updateLoadStatus(null);

        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (observer != null)
            getActivity().getContentResolver().unregisterContentObserver(observer);
        // The next reload registers the observer again, even for the same uri.
        lastRegisteredUri = null;
    }

    /**
     * Rebinds only: false tells the adapter to keep its child cursors instead of releasing them,
     * and no query is run.
     */
    public void refreshSimple() {

        if (Logs.enabled)
            Logs.d("AsyncTreeFragment", "refreshSimple()");

        getAdapter().notifyDataSetChanged(false);
    }

    public void reload() {

        if (Logs.enabled)
            Logs.d("AsyncTreeFragment", "reload()");

        // Сбросим выбор
        groupPos = -1;
        // Clearing the positions makes onQueryComplete and getChildrenCursor map savedGroupId and
        // savedChildId to positions in the new data.
        childPos = -1;

        ContentDescriptor d = getGroupDescriptor();

        if (!d.observeUri.equals(lastRegisteredUri)) {

            if (observer != null)
                getActivity().getContentResolver().unregisterContentObserver(observer);

            // The observer runs onChange on the handler's thread and ignores its own
            // notifications. It calls reload for any change under observeUri or its descendants,
            // so each change triggers a new asynchronous group query.
            observer = new ContentObserver(handler) {

                @Override
                public boolean deliverSelfNotifications() {
                    return false;
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    reload();
                }
            };
            lastRegisteredUri = d.observeUri;

            if (getActivity() != null && !getActivity().isFinishing())
                getActivity().getContentResolver()
                        .registerContentObserver(d.observeUri, true, observer);
        }

        // Token 1 identifies the group query; onQueryComplete rejects any other token.
        handler.startQuery(1, d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        if (token == 1) {
            // The old cursor is released from activity management before the swap, and the new one
            // is managed only while the activity is alive.
            if (adapter.getCursor() != null && getActivity() != null && !getActivity().isFinishing())
                getActivity().stopManagingCursor(adapter.getCursor());

            adapter.setGroupCursor(cursor);

            adapter.notifyDataSetChanged();

            if (cursor != null && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().startManagingCursor(cursor);
                // A saved group id with no current position is looked up by id. Example:
                // savedGroupId 42 at index 3 sets groupPos to 3. If the id is absent, groupPos
                // stays -1 and updateChecked clears the check. Passing save false keeps the saved
                // ids intact.
                if (savedGroupId != -1
                        && groupPos == -1) {
                    for (int i = 0; i < adapter.getGroupCount(); i++)
                        if (adapter.getGroupId(i) == savedGroupId) {
                            groupPos = i;
                            break;
                        }

                    setItemChecked(groupPos, childPos, false);
                }
            }

            updateLoadStatus(cursor);
        }
        else
            throw new UnsupportedOperationException("Unsupported token: " + token);
    }

    /**
     * Three states: no cursor shows only the hint, an empty cursor shows only the empty view, and
     * rows show only the list. The cursor passed in is preferred over the adapter's so the state
     * matches the result just received.
     */
    private void updateLoadStatus(Cursor cursor) {
        // Updates empty views visibilities

        Cursor checking = (cursor != null) ? cursor : adapter.getCursor();
        if (checking == null) {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            if (hint != null)
                hint.setVisibility(View.VISIBLE);
        }
        else if (checking.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            if (hint != null)
                hint.setVisibility(View.GONE);
        }
        else {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            if (hint != null)
                hint.setVisibility(View.GONE);
        }
    }

    /**
     * These setters only seed the ids; the positions are found when the next group or child
     * cursors arrive.
     */
    public void setSavedGroupId(long savedGroupId) {
        this.savedGroupId = savedGroupId;
    }

    public void setSavedChildId(long savedChildId) {
        this.savedChildId = savedChildId;
    }

    /**
     * On each ListView refreshes, ListView resets its choices
     * and we have to call setItemChecked to put choice on proper group/child
     */
    protected void setItemChecked(int groupPos, int childPos) {
        setItemChecked(groupPos, childPos, true);
    }

    /**
     * With save true, the ids at the given positions are recorded so the selection can be found
     * again after a reload. groupPos -1 clears both ids; childPos -1 keeps only the group id.
     */
    protected void setItemChecked(int groupPos, int childPos, boolean save) {

        this.groupPos = groupPos;
        this.childPos = childPos;

        if (save) {
            if (groupPos != -1)
                if (childPos == -1) {
                    savedChildId = -1;
                    savedGroupId = getAdapter().getGroupId(groupPos);
                }
                else {
                    savedChildId = getAdapter().getChildId(groupPos, childPos);
                    savedGroupId = getAdapter().getGroupId(groupPos);
                }
            else {
                savedChildId = -1;
                savedGroupId = -1;
            }
        }

        updateChecked();
    }



    /**
     * Converts the positions into a flat list index. Example: group 0 expanded with 3 children,
     * group 1 collapsed and group 2 expanded put group 2 at flat index 5 and its child 1 at 7. A
     * child in a collapsed group, or no selection, yields -1.
     */
    private void updateChecked() {

        int pos = -1;

        if (groupPos != -1)
            if (childPos != -1) {
                if (getList().isGroupExpanded(groupPos))
                    pos = getList().getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(groupPos, childPos));
            }
            else
                pos = getList().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));

        getList().setItemChecked(pos, true);
    }

    /**
     * Expanding or collapsing shifts the flat index of every row below, so the checked index is
     * recomputed.
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
        // Each time we change group selected state, we must update child item choice
        updateChecked();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Each time we change group selected state, we must update child item choice
        updateChecked();
    }

    protected abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

    protected abstract void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);

    protected abstract int getRootLayout(Activity activity);

    protected abstract int getChildLayout(Activity activity);

    /**
     * Descriptor for the group query; its observeUri is also the uri watched for reloads.
     */
    protected abstract ContentDescriptor getGroupDescriptor();

    /**
     * Receives the group cursor positioned on the group whose children are needed.
     */
    protected abstract ContentDescriptor getChildDescriptor(Cursor cursor);


    // === INNER CLASSES ===

    protected class Adapter extends ResourceCursorTreeAdapter {

        public Adapter(Context context,
                       int groupCollapsedLayout, int groupExpandedLayout,
                       int childLayout, int childLastLayout) {
            // Created with a null cursor; setGroupCursor in onQueryComplete supplies the groups.
            super(context, null, groupCollapsedLayout, groupExpandedLayout, childLayout, childLastLayout);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            // Returns no children once the fragment is detached.
            if (getActivity() == null)
                return null;

            ContentDescriptor d = AsyncTreeFragment.this.getChildDescriptor(groupCursor);
            // Runs on the calling thread, unlike the group query.
            Cursor cursor = getActivity().getContentResolver()
                    .query(d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy);

            // Column 0 of both group and child rows is read as the row id. The check is posted
            // through the handler so it runs after the adapter has finished building the children.
            if (savedChildId != -1
                    && childPos == -1) {

                long groupId = groupCursor.getLong(0);
                if (groupId == savedGroupId)
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(0) == savedChildId) {
                            childPos = cursor.getPosition();
                            groupPos = groupCursor.getPosition();
                            handler.post(setItemChecked);
                            break;
                        }
                    }
            }

            return cursor;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            AsyncTreeFragment.this.bindGroupView(view, context, cursor, isExpanded);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            AsyncTreeFragment.this.bindChildView(view, context, cursor, isLastChild);
        }
    }

    /**
     * Applies the found positions again without overwriting the saved ids.
     */
    private Runnable setItemChecked = new Runnable() {
        @Override
        public void run() {
            setItemChecked(groupPos, childPos, false);
        }
    };
}
