/*
 * Static helpers that translate between data positions and adapter positions and select an item in
 * an AdapterView. An adapter implementing IncorrectOrderAdapter does its own mapping; with any
 * other adapter both positions are the same. selectOnLoad either selects at once or waits for the
 * adapter to report a change.
 */
package ru.seldalin;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import ru.melvono.common.content.AsyncAdapter;
import ru.melvono.common.content.IncorrectOrderAdapter;
import ru.melvono.common.logs.Logs;

public final class AdapterViewTools {
    private static boolean isReady(Adapter adapter) {
        // An AsyncAdapter decides readiness itself. Any other adapter counts as ready once it
        // holds at least one item.
        return adapter instanceof AsyncAdapter ? ((AsyncAdapter) adapter).isReady() : adapter.getCount() != 0;
    }

    public static int getDataPos(Adapter adapter, int adapterPos) {
        return adapter instanceof IncorrectOrderAdapter ? ((IncorrectOrderAdapter) adapter).getDataPos(adapterPos) : adapterPos;
    }

    public static int getAdapterPos(Adapter adapter, int dataPos) {
        return adapter instanceof IncorrectOrderAdapter ? ((IncorrectOrderAdapter) adapter).getAdapterPos(dataPos) : dataPos;
    }

    /**
     * dataPos is a data position and is converted to an adapter position before it is passed to
     * the view.
     */
    public static void setSelection(AdapterView view, Adapter adapter, int dataPos) {
        if (adapter instanceof IncorrectOrderAdapter) {
            view.setSelection(((IncorrectOrderAdapter) adapter).getAdapterPos(dataPos));
        } else {
            view.setSelection(dataPos);
        }
    }

    public static void selectOnLoad(final AdapterView v, final int pos) {
        final Adapter adapter = v.getAdapter();
        if (adapter != null) {
            // When the adapter is not ready, an observer is registered that selects the item
            // later. A null adapter makes the whole call do nothing.
            if (!isReady(adapter)) {
                if (Logs.enabled) Logs.d("ViewFlow", "selectOnLoad adding observer");
                adapter.registerDataSetObserver(new DataSetObserver() {
                    public void onChanged() {
                        if (Logs.enabled) Logs.d("ViewFlow", "selectOnLoad onChanged invoked; pos=" + pos);
                        // An AsyncAdapter can send several change notifications before it is
                        // ready, so the observer stays registered until isReady is true. Any other
                        // adapter is treated as loaded on its first change.
                        if (adapter instanceof AsyncAdapter) {
                            if (((AsyncAdapter) adapter).isReady()) {
                                // The observer unregisters itself from inside its own callback, so
                                // the selection happens only once.
                                adapter.unregisterDataSetObserver(this);
                                setSelection(v, adapter, pos);
                            }
                        } else {
                            adapter.unregisterDataSetObserver(this);
                            setSelection(v, adapter, pos);
                        }
                    }
                });
            } else {
                if (Logs.enabled) Logs.d("ViewFlow", "selectOnLoad selecting element");
                setSelection(v, adapter, pos);
            }
        }
    }
}
