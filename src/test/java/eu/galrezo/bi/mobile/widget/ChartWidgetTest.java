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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ChartWidgetTest {

    @Test
    public void drawsTheChartAndStepsLeftFromTheFirstToTheLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            Files.copy(Paths.get("stubs/server/data/charts/1-sales.svg"),
                    new File(context.getDir("charts", Context.MODE_PRIVATE), String.valueOf(i)).toPath());
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ChartWidget.class, R.layout.widget_chart);

        View view = widgets.getViewFor(id);
        assertNotNull(((ImageView) view.findViewById(R.id.iv_chart)).getDrawable());
        view.findViewById(R.id.bt_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Preferences.getWidgetPosition(context, id));

        widgets.getViewFor(id).findViewById(R.id.bt_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Preferences.getWidgetPosition(context, id));

        widgets.getViewFor(id).findViewById(R.id.iv_chart).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
