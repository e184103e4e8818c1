/*
 * Checks under Robolectric that the chart widget draws a chart, that its arrow buttons step the
 * stored position and wrap at both ends, and that tapping the chart opens StartActivity.
 */
package eu.galrezo.bi.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import eu.galrezo.bi.mobile.Preferences;
import eu.galrezo.bi.mobile.R;
import eu.galrezo.bi.mobile.StartActivity;
import eu.galrezo.bi.mobile.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ChartWidgetTest {

    @Test
    public void drawsTheChartAndStepsLeftFromTheFirstToTheLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three charts make positions 0 to 2, so 2 is the last one.
        TestSupport.writeCharts(context, 3);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ChartWidget.class, R.layout.widget_chart);

        View view = widgets.getViewFor(id);
        assertNotNull(((ImageView) view.findViewById(R.id.iv_chart)).getDrawable());
        view.findViewById(R.id.bt_left).performClick();
        // Idling the main looper runs the work the click queued, before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Left from the first chart, position 0, wraps round to the last, 2.
        assertEquals(2, Preferences.getWidgetPosition(context, id));

        // The view is fetched again to act on the widget as updated; right from 2 wraps back to 0.
        widgets.getViewFor(id).findViewById(R.id.bt_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Preferences.getWidgetPosition(context, id));

        widgets.getViewFor(id).findViewById(R.id.iv_chart).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
