/*
 * Renders one SVG chart file from the app's private storage into an image view on a watch card.
 * newInstance packs the file's absolute path and a row position into the argument bundle, and
 * onCreateView reads the path back, looks up the image view and draws it. The adapter can later
 * call update to redraw from the same path. A missing path, an unreadable file or an SVG that
 * fails to parse shows the error icon instead.
 */
package eu.galrezo.bi.mobile;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ChartFragment extends UpdatableFragment {
	private static final String KEY_ROW_POSITION = "position";
	private static final String KEY_PATH = "fileAbsolutePath";
	private SVGImageView mImageView;
	private String mFilePath;

	public ChartFragment() {
	}

	public static ChartFragment newInstance(File f, int position) {
		ChartFragment fragment = new ChartFragment();
		fragment.setArguments(createArgumentsBundle(f.getAbsolutePath(), position));
		return fragment;
	}

	public static Bundle createArgumentsBundle(String path, int position) {
		Bundle bundle = new Bundle();
		bundle.putString(ChartFragment.KEY_PATH, path);
		bundle.putInt(ChartFragment.KEY_ROW_POSITION, position);
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chart, container, false);
		// A bundle without the path key yields null, which updateUi turns into the error icon.
		mFilePath = getArguments().getString(KEY_PATH, null);
		mImageView = view.findViewById(R.id.imageView);
		updateUi();
		return view;
	}

	@Override
	void update() {
		// getContext() in updateUi returns null while the fragment is detached, so redraws are
		// skipped until the fragment is added again.
		if (isAdded()) {
			updateUi();
		}
	}

	private void updateUi() {
		if (mFilePath != null) {
			try {
				// The resolver is registered on SVG as a whole, not on this image, and outlives this
				// fragment, so it keeps the assets rather than the fragment's context. Every font
				// request gets the bundled asset, whatever its family, weight or style.
				final AssetManager assets = getContext().getAssets();
				SVG.registerExternalFileResolver(new SVGExternalFileResolver() {
					@Override
					public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
						return Typeface.createFromAsset(assets, "segoeui.ttf");
					}
				});
				// The file is parsed anew on each call, so a chart file rewritten on disk shows
				// its new content on the next update.
				SVG svg = SVG.getFromInputStream(new FileInputStream(mFilePath));
				// Forcing every text element to sans-serif makes all labels go through the same
				// font lookup, which the resolver above answers with the bundled font.
				RenderOptions renderOptions = RenderOptions.create().css("text {font-family: sans-serif;}");
				mImageView.setImageDrawable(new PictureDrawable(svg.renderToPicture(renderOptions)));
			} catch (SVGParseException | FileNotFoundException e) {
				// A parse error or missing file leaves the error icon visible instead of the
				// previous chart.
				mImageView.setImageResource(R.raw.ic_error);
				e.printStackTrace();
			}
		} else {
			mImageView.setImageResource(R.raw.ic_error);
		}
	}
}
