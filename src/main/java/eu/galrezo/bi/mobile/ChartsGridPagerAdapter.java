/*
 * Builds the watch's grid of cards from the charts directory: one row per regular file, in the
 * order Utils.listSortedFiles returns. Each row holds a chart card in column 0 and a refresh card
 * in column 1. mRowIds maps each file name to its row so a caller can refresh the row for one file
 * with updateRow. Rows are built only in the constructor, so a file that appears later has no row
 * until a new adapter is made.
 */
package eu.galrezo.bi.mobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View adapter for displaying the cards
 */
public class ChartsGridPagerAdapter extends FragmentGridPagerAdapter {
	/**
	 * File name to row index; getRowNumber returns null for a name that has no row.
	 */
	private Map<String, Integer> mRowIds = new HashMap<>();
	private List<Row> mRows = new ArrayList<>();

	public ChartsGridPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		File chartDir = context.getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE);

		for (File f : Utils.listSortedFiles(chartDir)) {
			// Subdirectories are skipped, so row indexes count regular files only.
			if (f.isFile()) {
				Row r = new Row();
				r.add(ChartFragment.newInstance(f, 0));
				r.add(new RefreshFragment());
				// The size is read before the row is added, so it equals the new row's index: the
				// first file maps to 0, the second to 1.
				mRowIds.put(f.getName(), mRows.size());
				mRows.add(r);
			}
		}
	}

	@Override
	public Fragment getFragment(int row, int col) {
		return mRows.get(row).getColumn(col);
	}

	@Override
	public int getRowCount() {
		return mRows.size();
	}

	@Override
	public int getColumnCount(int i) {
		return mRows.get(i).getColumnCount();
	}

	/**
	 * Redraws every card in row i that supports update. An index outside 0 to getRowCount()-1
	 * throws from the list lookup.
	 */
	public void updateRow(int i) {
		Row r = mRows.get(i);
		for (int j = 0; j < r.getColumnCount(); j++) {
			Fragment f = r.getColumn(j);
			if (f instanceof UpdatableFragment) {
				((UpdatableFragment) f).update();
			}
		}
	}

	public Integer getRowNumber(String filename) {
		return mRowIds.get(filename);
	}

	private class Row {
		final List<Fragment> columns = new ArrayList<>();

		/**
		 * Called with no fragments, the row starts empty and is filled through add.
		 */
		public Row(Fragment... fragments) {
			for (Fragment fragment : fragments) {
				add(fragment);
			}
		}

		public void add(Fragment f) {
			columns.add(f);
		}

		Fragment getColumn(int i) {
			return columns.get(i);
		}

		public int getColumnCount() {
			return columns.size();
		}
	}
}
