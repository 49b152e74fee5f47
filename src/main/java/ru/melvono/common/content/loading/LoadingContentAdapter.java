/*
 * Presents a LoadingContentProvider as a ListAdapter and adds placeholder rows around the data. A
 * leading row appears while the provider loads at the start and showStartLoading is set, and a
 * trailing row appears while it loads at the end. The constructor subscribes the adapter to the
 * provider, and each onReady tells every registered observer that the data changed. getRealPos and
 * getAdapterPos convert between adapter positions and provider positions.
 */
package ru.melvono.common.content.loading;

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

public class LoadingContentAdapter<ContentType>
        implements ListAdapter, AsyncAdapter, IncorrectOrderAdapter, MyContentListener {

    private final Context context;
    private final LoadingContentProvider<ContentType> provider;
    private final MyContentRenderer<ContentType> renderer;
    /**
     * Controls the leading placeholder row; it starts false and nothing shown here sets it.
     */
    private boolean showStartLoading = false;
    private final Set<DataSetObserver> observers = new HashSet<>(2);
    /**
     * Bound to the looper of the thread that builds the adapter, so changes to the observer set
     * run there after the current message finishes. Message 1300 removes an observer and 1301 adds
     * one.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1300:
                    observers.remove(msg.obj);
                    break;
                case 1301:
                    observers.add((DataSetObserver)msg.obj);
                    break;
            }
        }
    };

    public LoadingContentAdapter(
            Context context,
            LoadingContentProvider<ContentType> provider,
            MyContentRenderer<ContentType> renderer) {
        this.context = context;
        this.provider = provider;
        this.renderer = renderer;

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
        // The removal is posted rather than done directly, so an observer that unregisters from
        // inside onChanged does not change the set while onReady is iterating over it.
        handler.obtainMessage(1300, dataSetObserver).sendToTarget();
    }

    @Override
    public int getCount() {
        // Example: 10 provider rows with both ends loading and showStartLoading set give 12 rows,
        // where position 0 is the start placeholder and position 11 is the end placeholder.
        int real = provider.getCount();
        if (provider.isStartLoading() && showStartLoading) {
            ++real;
        }
        if (provider.isEndLoading()) {
            ++real;
        }
        return real;
    }

    @Override
    public Object getItem(int position) {
        int real = getRealPos(position);
        // Placeholder rows have no item.
        return real == -1 || real == provider.getCount() ? null : provider.get(real);
    }

    @Override
    public long getItemId(int position) {
        int real = getRealPos(position);
        // Returns -1 for the start placeholder, -2 for the end placeholder, and the provider's id
        // otherwise, so the placeholders never share an id with a data row.
        return real == -1 ? -1 : real == provider.getCount() ? -2 : provider.getItemId(real);
    }

    public int getRealPos(int pos) {
        // A result of -1 means the start placeholder. A result equal to the provider count means
        // the end placeholder.
        return provider.isStartLoading() && showStartLoading ? pos - 1 : pos;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        int real = getRealPos(pos);
        // Both placeholder kinds reach the renderer with a null item and the flag set to true,
        // with the position still telling them apart. Data rows pass the provider's item and
        // false.
        return real == -1 ? renderer.getView(context, real, null, view, true) :
                real == provider.getCount() ? renderer.getView(context, real, null, view, true) :
                        renderer.getView(context, real, provider.get(real), view, false);
    }

    @Override
    public int getItemViewType(int position) {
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

    @Override
    public void onBeforeRefresh() {
    }

    @Override
    public void onReady() {
        // Called by the provider after it finishes loading. Every observer is notified, including
        // ones whose removal is still queued on the handler.
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public void onDestroy() {
        // Closing the provider releases its data, for example the cursor held by
        // SimpleCursorProvider.
        if (provider != null) {
            provider.close();
        }
    }

    @Override
    public boolean isReady() {
        return provider.initCompleted();
    }

    @Override
    public int getAdapterPos(int dataPos) {
        // Inverse of getRealPos: adds one to skip the leading placeholder when it is shown.
        return provider.isStartLoading() && showStartLoading ? dataPos + 1 : dataPos;
    }

    @Override
    public int getDataPos(int adapterPos) {
        return getRealPos(adapterPos);
    }
}
