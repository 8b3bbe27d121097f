/*
 * Stand-in home screen (launcher) for the task manager's widget: it places widgets the way a
 * launcher does (binds an id with its size options, then sends APPWIDGET_ENABLED and
 * APPWIDGET_UPDATE to the provider), starts the services the widget asks for as Android would,
 * shows partial updates, and taps the widget's views. Robolectric's ShadowAppWidgetManager holds
 * the widgets' views.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.almero.app.multitasking.R;
import com.almero.appwidget.multitasking.MultiTaskingAppWidget2;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

public final class StandInLauncher {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final ComponentName provider = new ComponentName(app, MultiTaskingAppWidget2.class);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int nextId = 1;

    /** AppWidgetManager as the launcher side sees it; it shows partial updates too. */
    @Implements(AppWidgetManager.class)
    public static class StandInAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** Places one widget of the given minimum width in dp and returns its id. */
    public int place(int minWidthDp) {
        int id = nextId++;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        widgets.bindAppWidgetIdIfAllowed(id, provider, options);
        // The placed widget shows widget_one_by_one until the provider's first update, rather than
        // the provider's declared initial layout that a real launcher's host view would show.
        widgets.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.widget_one_by_one));
        if (id == 1) {
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Sends a broadcast to the widget's provider and runs what it starts. */
    public void send(Intent intent) {
        app.sendBroadcast(intent.setComponent(provider));
        run();
    }

    /** Taps a view of the widget: its pending intent is sent, and what it starts runs. */
    public void tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        run();
    }

    public View view(int widgetId) {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    public String count(int widgetId) {
        return ((TextView) view(widgetId).findViewById(R.id.widget_running_task_count)).getText().toString();
    }

    /** Lets the main looper run, and starts each requested service as Android would. */
    @SuppressWarnings("unchecked")
    public void run() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (start.getComponent() == null) {
                    continue; // a bind, which the device's binder registration answers
                }
                String name = start.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(
                                (Class<? extends Service>) Class.forName(name), start).create());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // The start id passed is the round number, so starts in the same round share one
                // id, whereas Android gives each start a new, increasing id.
                services.get(name).withIntent(start).startCommand(0, round);
            }
        }
    }

    /** Stops the services it started. */
    public void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
