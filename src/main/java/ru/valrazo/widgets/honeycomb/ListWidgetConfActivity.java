/*
 * Once the base configuration screen reports a widget ready, this pushes that widget's first
 * update through the NativeListWidget provider.
 */
package ru.valrazo.widgets.honeycomb;

import ru.valrazo.widgets.common.AbstractListWidgetProvider;
import ru.valrazo.widgets.common.ListWidgetConfigurationActivity;

public final class ListWidgetConfActivity extends ListWidgetConfigurationActivity {

    @Override
    protected void onWidgetReady(int appWidgetId) {
        AbstractListWidgetProvider.updateWidgets(this, NativeListWidget.class, appWidgetId);
    }

}
