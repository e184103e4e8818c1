/*
 * Draws a chart stored as an SVG file into a square bitmap for each home-screen widget instance,
 * and lets left and right buttons step through the chart files kept in a private app directory.
 * Broadcasts from updateWidgets reach onUpdate through the base provider, and both onUpdate and
 * the button broadcasts end in updateAppWidget. That method reads the instance's stored position
 * from Preferences, loads the matching chart through getSvg, renders it and wires the click
 * intents. The per-widget position is the state shared between button handling and rendering.
 */
package eu.galrezo.bi.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;

import eu.galrezo.bi.mobile.Preferences;
import eu.galrezo.bi.mobile.R;
import eu.galrezo.bi.mobile.StartActivity;
import eu.galrezo.bi.mobile.Utils;
import eu.galrezo.bi.mobile.common.CommonConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class ChartWidget extends AppWidgetProvider {

    private static final String TAG = "Widget";
    private static final String ACTION_LEFT = "eu.galrezo.bi.mobile.action.APPWIDGET_LEFT";
    private static final String ACTION_RIGHT = "eu.galrezo.bi.mobile.action.APPWIDGET_RIGHT";
    /**
     * Upper bound on the bitmap side in pixels; it is also the size used when the host reports no
     * maximum size.
     */
    private static final int MAX_WIDGET_SIZE = 1000; // px

    /**
     * Sends an explicit update broadcast listing every instance id of this provider, so each
     * placed widget is redrawn.
     */
    public static void updateWidgets(Context context) {
        Intent intent = new Intent(context, ChartWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ChartWidget.class)));
        context.sendBroadcast(intent);
    }

    private static File getChartsDir(Context context) {
        return context.getDir(CommonConstants.CHARTS_DIRECTORY, Context.MODE_PRIVATE);
    }

    private static void updateAppWidget(final Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId) {

        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
        Log.d(TAG, String.format(Locale.getDefault(), "Widget {Width: <%d-%d> dp, Height: <%d-%d> dp}",
                opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Log.d(TAG, String.format(Locale.getDefault(), "Display {Width: %d px, Height: %d px, Density: %.3f}", metrics.widthPixels, metrics.heightPixels, metrics.density));
        // The larger of the reported maximum width and height lets the square bitmap cover either
        // side; a missing option counts as 0.
        int maxSide = Math.max(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0), opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0));
        int chartSize = maxSide > 0 ? Utils.dpToPx(context, maxSide) : MAX_WIDGET_SIZE;
        // If the converted size comes to 1200 px, it is clamped to 1000 px.
        if (chartSize > MAX_WIDGET_SIZE) chartSize = MAX_WIDGET_SIZE;
        Log.d(TAG, "Size: " + chartSize + "px");

        // get RemoteViews
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_chart);

        // render chart
        try {
            SVG svg = getSvg(context, Preferences.getWidgetPosition(context, appWidgetId));
            // Setting the view box to the document's own size and the width and height to 100%
            // makes the chart scale to the canvas instead of drawing at its intrinsic size.
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");

            Bitmap bitmap = Bitmap.createBitmap(chartSize, chartSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // The resolver is registered globally on SVG. Every font request maps to a bundled
            // asset, bold when the weight is above 600 and thin otherwise, whatever family or
            // style is asked for.
            SVG.registerExternalFileResolver(new SVGExternalFileResolver() {
                @Override
                public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
                    return Typeface.createFromAsset(context.getAssets(), fontWeight > 600 ? "gotham_bold.otf" : "gotham_thin.otf");
                }
            });
            RenderOptions renderOptions = RenderOptions.create();
            // Makes every text element request a named font family so the resolver above is
            // consulted.
            renderOptions.css("text {font-family: gotham,sans-serif;}");
            svg.renderToCanvas(canvas, renderOptions);
            views.setImageViewBitmap(R.id.iv_chart, bitmap);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }

        // FLAG_IMMUTABLE exists only from API 23, so older devices get no flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        // click on chart
        views.setOnClickPendingIntent(R.id.iv_chart, PendingIntent.getActivity(context, 0, new Intent(context, StartActivity.class), flags));

        // click on left switch button
        Intent intentLeft = new Intent(context, ChartWidget.class);
        intentLeft.setAction(ACTION_LEFT);
        intentLeft.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps one PendingIntent per instance. Intents
        // that differ only in extras would otherwise share one PendingIntent, and
        // FLAG_UPDATE_CURRENT would point every widget's button at the last id. Left and right
        // share a request code but stay distinct through their actions.
        views.setOnClickPendingIntent(R.id.bt_left, PendingIntent.getBroadcast(context, appWidgetId, intentLeft, flags | PendingIntent.FLAG_UPDATE_CURRENT));

        // click on right switch button
        Intent intentRight = new Intent(context, ChartWidget.class);
        intentRight.setAction(ACTION_RIGHT);
        intentRight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.bt_right, PendingIntent.getBroadcast(context, appWidgetId, intentRight, flags | PendingIntent.FLAG_UPDATE_CURRENT));

        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static SVG getSvg(Context context, int position) throws SVGParseException {
        // Chart files are named by their decimal position, for example "0" or "1".
        File file = new File(getChartsDir(context), String.valueOf(position));
        try {
            return SVG.getFromInputStream(new FileInputStream(file));
        } catch (FileNotFoundException | SVGParseException e) {
            // A missing or unreadable chart file shows the bundled placeholder instead.
            return SVG.getFromResource(context, R.raw.widget_no_chart);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_LEFT.equals(intent.getAction()) || ACTION_RIGHT.equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            // Button broadcasts without a widget id are ignored.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                int direction = 0;
                // Direction ends as -1 for left and +1 for right.
                if (ACTION_LEFT.equals(intent.getAction())) direction--;
                if (ACTION_RIGHT.equals(intent.getAction())) direction++;
                int position = Preferences.getWidgetPosition(context, appWidgetId);
                int size = getChartsDir(context).listFiles().length;
                // Adding size before the modulo keeps the result non-negative and wraps both ways.
                // With 4 charts, moving left from 0 gives (0 - 1 + 4) % 4 = 3, and moving right
                // from 3 gives (3 + 1 + 4) % 4 = 0. An empty directory stores 0.
                Preferences.setWidgetPosition(context, appWidgetId, size == 0 ? 0 : (position + direction + size) % size);
                // Redraws only the instance whose button was pressed.
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
            }
        } else {
            // Let the widget provider handle all other broadcasts.
            super.onReceive(context, intent);
        }
    }

}
