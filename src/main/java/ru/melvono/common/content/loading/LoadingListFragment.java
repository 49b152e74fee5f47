/*
 * Fragment that shows a loading list, switching between a loading hint, an empty view and the list
 * as the provider's state changes. The ListView always keeps one AdapterFacade, which forwards to
 * whichever LoadingContentAdapter is current and remembers the list's observers so they carry over
 * when the adapter is replaced. Each scroll event recomputes whether the top and bottom edges are
 * fully visible, and asks the provider for more rows when the view nears the end. Pause and resume
 * deactivate and reactivate the provider.
 */
package ru.melvono.common.content.loading;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.content.MyContentListener;
import ru.melvono.common.features.FeatureFragment;
import ru.melvono.common.logs.Logs;

public class LoadingListFragment<ContentType>
        extends FeatureFragment
        implements
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        MyContentListener {

    /**
     * Layout resource inflated in onCreateView. It must contain android.R.id.list and
     * android.R.id.empty.
     */
    private final int layout;

    private ListView listView;
    private View empty;
    private View hint;
    private LoadingContentAdapter<ContentType> adapter;
    private AdapterFacade facade;
    /**
     * top and bottom record whether the first or last row is fully on screen. onScroll updates
     * both.
     */
    private boolean top;
    private boolean bottom;
    /**
     * When false, scrolling never calls loadEnd.
     */
    private boolean autoLoad = true;

    public LoadingListFragment(int layout) {
        this.layout = layout;
    }

    /**
     * Acts only on a change. On a change to true it makes an idle call to onScrollStateChanged
     * before storing the new value, and this class leaves that method empty.
     */
    private void setTop(boolean top) {
        if (this.top != top) {
            if(top) {
                onScrollStateChanged(listView, SCROLL_STATE_IDLE);
            }
            this.top = top;
        }
    }

    private void setBottom(boolean bottom) {
        if (this.bottom != bottom) {
            if (bottom) {
                onScrollStateChanged(listView, SCROLL_STATE_IDLE);
            }
            this.bottom = bottom;
        }
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public LoadingContentAdapter<ContentType> getAdapter() {
        return adapter;
    }

    public final ListView getListView() {
        return listView;
    }

    /**
     * Must be called only after onCreateView, since facade and listView are used unchecked. The
     * old adapter is first detached from the fragment and its provider is closed through
     * onDestroy. The observers the list registered with the facade are then registered on the new
     * adapter. The new adapter's own constructor has already subscribed it to its provider.
     */
    public void setAdapter(LoadingContentAdapter<ContentType> adapter) {
        if (this.adapter != null) {
            this.adapter.getProvider().removeContentListener(this);
            this.adapter.onDestroy();
        }

        this.adapter = adapter;
        facade.updateObservers();
        // Setting the same facade again makes the ListView re-read counts and views from the new
        // adapter.
        listView.setAdapter(facade);

        if (this.adapter != null) {
            this.adapter.getProvider().addContentListener(this);
        }

        updateLoadStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View view = inflater.inflate(layout, null);

        listView = (ListView)view.findViewById(android.R.id.list);
        empty = view.findViewById(android.R.id.empty);
        // hint may be missing from the layout; every later use checks it for null.
        hint = view.findViewById(android.R.id.hint);
        facade = new AdapterFacade();

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(facade);

        // No adapter exists yet, so this always shows the loading state.
        updateLoadStatus();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // deactivate and activate are paired with pause and resume. For SimpleCursorProvider this
        // holds back change-driven reloads while paused and reloads once on resume.
        if (adapter != null && adapter.getProvider() != null) {
            Logs.d("LoadingList", "deactivate()");
            adapter.getProvider().deactivate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && adapter.getProvider() != null) {
            Logs.d("LoadingList", "activate()");
            adapter.getProvider().activate();
        }
    }

    /**
     * Because && binds tighter than ||, the loading state covers three cases: no adapter, an
     * unfinished first load, or zero rows with a load still running at either end. Example: count
     * 0 with isEndLoading true shows the hint. Count 0 with nothing loading shows the empty view.
     * Any rows at all show the list.
     */
    private void updateLoadStatus() {
        if (adapter == null || !adapter.getProvider().initCompleted() ||
                adapter.getProvider().getCount() == 0 &&
                (adapter.getProvider().isStartLoading() || adapter.getProvider().isEndLoading())) {
            Logs.d("LoadingList", "updateLoadStatus loading");
            empty.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
            }
        } else {
            if (adapter.getProvider().getCount() == 0) {
                Logs.d("LoadingList", "updateLoadStatus empty");
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (hint != null) {
                    hint.setVisibility(View.GONE);
                }
            } else {
                Logs.d("LoadingList", "updateLoadStatus normal");
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (hint != null) {
                    hint.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {}

    @Override
    public void onReady() {
        // Runs after each provider load, so the visible state follows the data.
        updateLoadStatus();
    }

    @Override
    public void onBeforeRefresh() {}

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // nothing to do here, everything is processed in onScroll()
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getAdapter() != null && getAdapter().getProvider() != null) {
            // An empty adapter has no rows to measure, so both edges count as visible.
            if (getAdapter().getCount() == 0) {
                setTop(true);
                setBottom(true);
            }
            int lastPos = listView.getLastVisiblePosition();
            // The bottom edge is visible only when the last adapter row is on screen and ends
            // inside the list's height. If no child view exists yet, bottom keeps its previous
            // value.
            if (lastPos == getAdapter().getCount() - 1) {
                View lastChild = listView.getChildAt(listView.getChildCount() - 1);
                if (lastChild != null) {
                    setBottom(lastChild.getBottom() <= listView.getHeight());
                }
            } else {
                setBottom(false);
            }
            int firstPos = listView.getFirstVisiblePosition();
            if (firstPos == 0) {
                View firstChild = listView.getChildAt(0);
                if (firstChild == null) {
                    setTop(true);
                } else {
                    // A negative top means the first row is partly scrolled off above.
                    setTop(firstChild.getTop() >= 0);
                }
            } else {
                setTop(false);
            }
            // Skipping the call while isEndLoading is true keeps repeated scroll events from
            // starting more loads. Example: 50 adapter rows, first visible row 40 and 6 visible
            // rows give 46 ≥ 45, so loadEnd runs.
            if (autoLoad && !getAdapter().getProvider().isEndLoading()
                    && !getAdapter().getProvider().isEndReached() && getAdapter().getProvider().isEndAutoLoad() &&
                    visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= getAdapter().getCount() - 5) {
                Logs.d("LoadingList", "provider.loadEnd() from LoadingListFragment");
                getAdapter().getProvider().loadEnd();
            }
        }
    }

    /**
     * Forwards to the outer adapter field, or returns empty defaults while that field is null. Its
     * own observer set outlives adapter swaps so updateObservers can re-register the list's
     * observers.
     */
    private class AdapterFacade
            extends BaseAdapter
            implements ListAdapter {

        private final Set<DataSetObserver> observers = new HashSet<>();

        @Override
        public boolean areAllItemsEnabled() {
            return adapter != null && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter != null && adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            observers.add(dataSetObserver);
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            observers.remove(dataSetObserver);
            if (adapter != null) {
                adapter.unregisterDataSetObserver(dataSetObserver);
            }
        }

        @Override
        public int getCount() {
            return adapter != null ? adapter.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter == null ? 0 : adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter == null ? true : adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            return adapter == null ? null : adapter.getView(position, view, viewGroup);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter == null ? 0 : adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            // Three types are declared, while the wrapped adapter reports type 0 for every row.
            return 3;
        }

        @Override
        public boolean isEmpty() {
            return adapter == null || adapter.isEmpty();
        }

        /**
         * Registers each remembered observer on the current adapter. setAdapter calls it right
         * after replacing the adapter.
         */
        private void updateObservers() {
            if (adapter != null) {
                for (DataSetObserver observer : observers) {
                    adapter.registerDataSetObserver(observer);
                }
            }
        }
    }
}
