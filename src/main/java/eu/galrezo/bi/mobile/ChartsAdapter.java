/*
 * Feeds a RecyclerView with one header row followed by one SVG chart per file of a folder. Adapter
 * position 0 is always the header, and position n shows file n-1 of mDataSet, so every size and
 * index below carries that offset of one. The constructor and refreshCharts both list the folder
 * and record each file's modification time in a parallel array. refreshCharts then diffs the new
 * listing against the stored one with ChartsDiffCallback before swapping them in. Binding an item
 * parses that file and shows a bundled placeholder when the file can't be read or parsed.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChartsAdapter extends RecyclerView.Adapter<ChartsAdapter.ViewHolder> {

    /**
     * These two values are the only view types, and getItemViewType gives HEADER_VIEW_TYPE for
     * position 0 alone.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    /**
     * Svg Widget holder.
     */
    public static class ItemViewHolder extends ViewHolder {

        public SVGImageView chart;

        public ItemViewHolder(View v) {
            super(v);
            // The item layout inflated in onCreateViewHolder must hold an SVGImageView with this
            // id.
            chart = v.findViewById(R.id.svg_chart);
        }

    }

    /**
     * Header view holder.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View holder.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Define a type of the view holder.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HEADER_VIEW_TYPE, ITEM_VIEW_TYPE})
    private @interface viewType {
    }

    /**
     * Header view holder.
     */
    private final HeaderViewHolder mHeaderViewHolder;

    /**
     * List of charts.
     */
    private File[] mDataSet;

    /**
     * Last modification of each chart in mDataSet when it was listed: a File reads the time now.
     */
    private long[] mDataSetModified;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param header  View for inflate header view holder.
     * @param dataSet File with charts
     */
    public ChartsAdapter(Context context, View header, File dataSet) {
        // The application context is passed so that the resolver, which the SVG class keeps,
        // refers to no screen's context.
        initSvgRender(context.getApplicationContext());
        mHeaderViewHolder = new HeaderViewHolder(header);
        mDataSet = Utils.listSortedFiles(dataSet);
        // Times are read right after listing, so index i of both arrays refers to the same file.
        mDataSetModified = lastModified(mDataSet);
    }

    private static long[] lastModified(File[] files) {
        // The result is parallel to files, with the same length and order; File.lastModified gives
        // 0 for a file that no longer exists.
        long[] modified = new long[files.length];
        for (int i = 0; i < files.length; i++) {
            modified[i] = files[i].lastModified();
        }
        return modified;
    }

    /**
     * @param context of app.
     */
    private void initSvgRender(final Context context) {
        // The resolver is registered on the SVG class, not on this adapter, so other screens
        // replace it: setSvg registers it again before each render.
        SVG.registerExternalFileResolver(new SVGExternalFileResolver() {
            @Override
            public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
                // Every family maps to one of two bundled fonts by weight alone: 700 picks the
                // bold file, while 400 or exactly 600 picks the thin one.
                return Typeface.createFromAsset(context.getAssets(), fontWeight > 600 ? "gotham_bold.otf" : "gotham_thin.otf");
            }
        });
    }

    @Override
    public ChartsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, @viewType int viewType) {
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                // The same header holder, built once in the constructor, is handed out each time
                // this type is asked for.
                return mHeaderViewHolder;
            case ITEM_VIEW_TYPE:
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_chart, parent, false);
                return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isHeader(position)) return;

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        try {
            // Position 1 maps to mDataSet[0] because the header takes position 0.
            setSvg(itemViewHolder.chart, position - 1);
        } catch (SVGParseException e) {
            // Only the placeholder load inside setSvg can still throw here, and the error is only
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty folder still gives a count of 1.
        return mDataSet.length + 1;
    }

    /**
     * Method for notify adapter about changes in data set.
     *
     * @param newData Current folder.
     */

    public void refreshCharts(File newData) {
        File[] newCharts = Utils.listSortedFiles(newData);
        long[] newModified = lastModified(newCharts);
        // The diff runs before the arrays are swapped, since the callback needs the old listing
        // and times.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ChartsDiffCallback(mDataSet, mDataSetModified, newCharts, newModified));
        mDataSet = newCharts;
        // Both fields are replaced before dispatching, so any rebind triggered by the updates
        // reads the new files.
        mDataSetModified = newModified;
        result.dispatchUpdatesTo(this);
    }

    /**
     * Implementation of DiffUtil.Callback for replace logic when updates data set.
     */
    private static class ChartsDiffCallback extends DiffUtil.Callback {

        private final File[] mOldCharts;
        private final long[] mOldModified;
        private final File[] mNewCharts;
        private final long[] mNewModified;

        ChartsDiffCallback(File[] oldCharts, long[] oldModified, File[] newCharts, long[] newModified) {
            this.mOldCharts = oldCharts;
            this.mOldModified = oldModified;
            this.mNewCharts = newCharts;
            this.mNewModified = newModified;
        }

        @Override
        public int getOldListSize() {
            // The header counts as a row in both lists, matching getItemCount.
            return mOldCharts.length + 1;
        }

        @Override
        public int getNewListSize() {
            return mNewCharts.length + 1;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Position 0 is the header in both lists: two headers always match, and a header never
            // matches a chart.
            if (oldItemPosition == 0 && newItemPosition == 0) {
                return true;
            }
            if (oldItemPosition == 0 || newItemPosition == 0) {
                return false;
            }

            // A chart matches when the path is equal.
            return !(oldItemPosition - 1 > mOldCharts.length || newItemPosition - 1 > mNewCharts.length)
                    && mNewCharts[newItemPosition - 1].compareTo(mOldCharts[oldItemPosition - 1]) == 0;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // The same chart is unchanged unless the file is now strictly newer than when it was
            // last listed. For example, equal timestamps give true.
            return areItemsTheSame(oldItemPosition, newItemPosition) && (oldItemPosition == 0
                    || mNewModified[newItemPosition - 1] <= mOldModified[oldItemPosition - 1]);
        }
    }

    /**
     * Counts charts only; the header row is not included.
     */
    public boolean isEmpty() {
        return mDataSet.length == 0;
    }

    private void setSvg(SVGImageView svgImageView, int position) throws SVGParseException {
        initSvgRender(svgImageView.getContext().getApplicationContext());
        try {
            // An out-of-range index, a missing file or an invalid SVG all end in the catch below,
            // which shows the bundled placeholder instead.
            FileInputStream fileInputStream = new FileInputStream(mDataSet[position]);
            SVG svg = SVG.getFromInputStream(fileInputStream);
            // The CSS sets the text font family, so text in the chart goes through resolveFont.
            svgImageView.setSVG(svg, "text {font-family: gotham,sans-serif;}");
        } catch (ArrayIndexOutOfBoundsException | SVGParseException | FileNotFoundException e) {
            svgImageView.setSVG(SVG.getFromResource(svgImageView.getContext(), R.raw.widget_no_chart));
            e.printStackTrace();
        }
    }

    public boolean isHeader(int position) {
        // Only position 0 is a header; other code subtracts 1 from any other position to index
        // mDataSet.
        return position == 0;
    }

}
