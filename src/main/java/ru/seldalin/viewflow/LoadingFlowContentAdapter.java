/*
 * Adapts a LoadingContentProvider for ViewFlow. A placeholder slot is added at each end the
 * provider has not yet reached. When a placeholder view becomes ACTIVE and the adapter is online,
 * it asks the provider to load that end and records the id of the item next to the placeholder.
 * Later, findPosOnChanged compares the provider against that id to work out where the flow should
 * land, or schedules onNoMoreItems. Observers are notified through onReady.
 */
package ru.seldalin.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.HashSet;
import java.util.Set;

import ru.melvono.common.content.AsyncAdapter;
import ru.melvono.common.content.IncorrectOrderAdapter;
import ru.melvono.common.content.MyContentListener;
import ru.melvono.common.content.MyContentRenderer;
import ru.melvono.common.content.loading.LoadingContentProvider;
import ru.melvono.common.logs.Logs;
import ru.seldalin.AdapterViewTools;
import ru.valrazo.ValraZo;

public class LoadingFlowContentAdapter<ContentType> implements ListAdapter, AsyncAdapter, IncorrectOrderAdapter, MyContentListener, ViewFlowAdapter {
    /**
     * Observers are added directly, but they are removed through the handler, so removal happens
     * after the current message finishes.
     */
    private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>(2);
    /**
     * Code 1301 adds the observer carried in msg.obj and code 1300 removes it. The handler runs on
     * the looper of the thread that built this adapter.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1301:
                    observers.add((DataSetObserver) msg.obj);
                    break;
                case 1300:
                    observers.remove(msg.obj);
                    break;
            }
        }
    };

    private final LoadingContentProvider<ContentType> provider;
    private final MyContentRenderer<ContentType> renderer;
    private final boolean online;

    /**
     * These two flags record which end this adapter last asked to load. At most one of them is
     * true at a time. itemIdBeforeSync holds the id of the item next to that end when the load
     * started.
     */
    private boolean startLoading = false;
    private boolean endLoading = false;
    private long itemIdBeforeSync;

    private final Context context;

    public LoadingFlowContentAdapter(Context context, LoadingContentProvider<ContentType> provider, MyContentRenderer<ContentType> renderer, boolean online) {
        this.context = context;
        this.provider = provider;
        this.renderer = renderer;
        this.online = online;
        // The adapter registers itself with the provider as a content listener from the moment it
        // is created.
        provider.addContentListener(this);
    }

    public LoadingContentProvider<ContentType> getProvider() {
        return provider;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // removal is deferred so observers can unregister themselves while onReady iterates
        handler.obtainMessage(1300, dataSetObserver).sendToTarget();
    }

    @Override
    public int getCount() {
        // Each end not yet reached adds one placeholder slot. For example, 5 items with neither
        // end reached give 7 slots, and with only the start reached they give 6.
        int fake = provider.getCount();
        if (!provider.isStartReached()) {
            fake += 1;
        }
        if (!provider.isEndReached()) {
            fake += 1;
        }
        return fake;
    }

    @Override
    public Object getItem(int i) {
        int real = getRealPos(i);
        // A real position of -1 is the start placeholder and one equal to the provider count is
        // the end placeholder. Both return null.
        return real == -1 || real == provider.getCount() ? null : provider.get(real);
    }

    @Override
    public long getItemId(int i) {
        int real = getRealPos(i);

        // Placeholders get fixed ids: -1 for the start and -2 for the end. Every other slot uses
        // the provider's item id.
        return real == -1 ? -1 : (real == provider.getCount() ? -2 : provider.getItemId(real));
    }

    public int getRealPos(int pos) {
        // While the start placeholder is present, adapter position 0 maps to -1 and every item
        // shifts down by one.
        if (!provider.isStartReached()) {
            pos -= 1;
        }
        return pos;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int pos = getRealPos(i);

        if (pos == -1) {
            // Both placeholders are rendered with a null item and the flag set to true. Real items
            // pass false.
            return renderer.getView(context, pos, null, view, true);
        } else if (pos == provider.getCount()) {
            return renderer.getView(context, pos, null, view, true);
        } else {
            return renderer.getView(context, pos, provider.get(pos), view, false);
        }
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void onReady() {
        // Calls onChanged on each registered observer. Observers that unregister here are removed
        // later by the handler, so this loop is not disturbed.
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    public void onDestroy() {
        if (provider != null) {
            provider.close();
        }
    }

    @Override
    public int getAdapterPos(int pos) {
        // This is the inverse of getRealPos. For example, data position 0 becomes adapter position
        // 1 while the start placeholder is present.
        return !provider.isStartReached() ? pos+1 : pos;
    }

    @Override
    public int getDataPos(int adapterPos) {
        return getRealPos(adapterPos);
    }

    @Override
    public void onBeforeRefresh() {
    }

    @Override
    public void onChangeViewState(View view, ViewState state, int pos) {
        if (state == ViewState.ACTIVE) {
            final int realPos = getRealPos(pos);
            // A load is started only for an ACTIVE placeholder, only when online, and only if the
            // provider is not already loading that end.
            if (realPos == -1 && !provider.isStartLoading() && online) {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "provider.loadStart() from LoadingFlowContentAdapter");
                // The id of the current first item is stored so that findPosOnChanged can later
                // tell whether anything was added before it.
                itemIdBeforeSync = provider.getItemId(0);
                provider.loadStart();
                startLoading = true;
                endLoading = false;
            } else if (realPos == provider.getCount() && !provider.isEndLoading() && online) {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "provider.loadEnd() from LoadingFlowContentAdapter");
                itemIdBeforeSync = provider.getItemId(provider.getCount() - 1);
                provider.loadEnd();
                startLoading = false;
                endLoading = true;
            }
        }
    }

    @Override
    public int findPosOnChanged(int newPos, int oldPos, final ViewFlow view) {
        // Converts the old visual position into a data position. For the end placeholder this
        // equals the provider count at the time.
        final int realPos = getDataPos(oldPos);
        // This branch runs only once a start load this adapter began has finished. Before that,
        // newPos is returned unchanged.
        if (!provider.isStartLoading() && startLoading) {
            long itemId = provider.getItemId(0);
            if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged check start; itemId=" + itemId + "; before=" + itemIdBeforeSync);
            startLoading = false;
            // If the first item's id has not changed, nothing was prepended. onNoMoreItems is then
            // deferred through ValraZo.handler, and -1 is returned.
            if (itemId == itemIdBeforeSync) {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged noMoreItems");
                ValraZo.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNoMoreItems(view, realPos);
                    }
                });
                return -1;
            } else {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged loaded new items");
                int itemPos = view.findItemPos(0, itemIdBeforeSync);
                // The result is one position before the spot findItemPos reports for the
                // previously first item. If that item is not found, the adapter position of data 0
                // is used.
                return itemPos == -1 ? AdapterViewTools.getAdapterPos(this, 0) : itemPos - 1;
            }
        } else if (endLoading && !provider.isEndLoading()) {
            int count = provider.getCount();
            if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged check end; count=" + count + "; realPos=" + realPos);
            endLoading = false;
            // New items exist only if the count has grown past the old end slot's data index. For
            // example, with 5 items the slot is at 5: a count of 8 means items arrived, while 5
            // means none did.
            if (count > realPos) {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged loaded new items");
                int itemPos = view.findItemPos(realPos, itemIdBeforeSync);
                // The result is one position after the spot findItemPos reports for the previously
                // last item. If it is not found, the adapter position of the last item is used.
                return itemPos == -1 ? AdapterViewTools.getAdapterPos(this, count - 1) : itemPos + 1;
            } else {
                if (Logs.enabled) Logs.d("ViewFlow/LoadingFlowAdapter", "findPosOnChanged noMoreItems");
                ValraZo.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNoMoreItems(view, realPos);
                    }
                });
                return -1;
            }
        }

        return newPos;
    }

    protected void onNoMoreItems(ViewFlow view, int realPos) {
        // Selects the data position just before realPos, which for the end slot is the last item;
        // the start slot (-1, or 0 once the start is reached) selects the first item.
        AdapterViewTools.setSelection(view, this, realPos <= 0 ? 0 : realPos - 1);
    }

    @Override
    public boolean isReady() {
        // Readiness, as checked by AdapterViewTools.selectOnLoad, depends only on the provider
        // having finished initialising.
        return provider.initCompleted();
    }
}
