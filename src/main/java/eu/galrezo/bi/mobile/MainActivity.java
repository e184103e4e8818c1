/*
 * Shows the synced charts in a grid under a header with the last sync time and an online/offline
 * status, and handles manual sync, logout and the licenses screen. onCreate sends the user to
 * login when no configuration is stored. Otherwise it builds the list from the private charts
 * directory and schedules periodic sync. A refresh shows the progress view and starts SyncWorker.
 * The local broadcast receiver, registered between onStart and onStop, then reloads the charts,
 * hides progress and shows any error with a retry button. The intent extra lets a caller that
 * already started a sync have progress shown from the start.
 */
package eu.galrezo.bi.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import eu.galrezo.bi.mobile.sync.SyncWorker;
import eu.galrezo.bi.mobile.widget.ChartWidget;

public class MainActivity extends AppCompatActivity {

    /**
     * Set only by start() when true and removed in afterRefresh(), so for this instance it stays
     * set only until a sync finishes.
     */
    private static final String EXTRA_SYNC_IN_PROGRESS =
            "eu.galrezo.bi.mobile.extra.SYNC_IN_PROGRESS";

    private ChartsAdapter mAdapter;
    private TextView mLastSyncStatus;
    private TextView mLastSyncTime;
    private RecyclerView mRecyclerView;
    private View mEmpty;
    private View mProgress;
    private BroadcastReceiver mSyncStatusReceiver;


    /**
     * Opens this screen. With syncInProgress false the extra is left out, which onCreate reads the
     * same as false.
     */
    public static void start(Context context, boolean syncInProgress) {
        Intent intent = new Intent(context, MainActivity.class);
        if (syncInProgress) {
            intent.putExtra(EXTRA_SYNC_IN_PROGRESS, true);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // No valid configuration stored
        if (Preferences.getConfiguration(this) == null) {
            // getConfiguration returns null both when nothing was stored and when the stored JSON
            // fails to parse. Returning right after logout() leaves the view fields null. Because
            // logout() calls finish() inside onCreate, the system skips onStart and goes straight
            // to onDestroy.
            logout();
            return;
        }

        // mProgress must be looked up before the check below, because beforeRefresh() uses it.
        mProgress = findViewById(R.id.progress);
        mEmpty = findViewById(R.id.empty);

        // Show progress if a sync was started before this activity was opened
        if (getIntent().getBooleanExtra(EXTRA_SYNC_IN_PROGRESS, false)) {
            beforeRefresh();
        }

        mRecyclerView = findViewById(R.id.rcv_charts);

        // Inflated without a parent and handed to the adapter, which places it in the list. Its
        // two TextViews are kept for updateLastSync().
        View headerView = LayoutInflater.from(this)
                .inflate(R.layout.list_header, null);

        mLastSyncTime = headerView.findViewById(R.id.tv_last_sync_time);
        mLastSyncStatus = headerView.findViewById(R.id.tv_last_sync_status);

        mAdapter = new ChartsAdapter(this, headerView, getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE));
        mRecyclerView.setAdapter(mAdapter);

        GridLayoutManager layoutManager =
                new GridLayoutManager(this, Utils.calculateSpanCount(
                        this, getResources().getDimensionPixelSize(R.dimen.chart_max_width)));
        // Positions the adapter marks as header fill a whole row, and every other position takes
        // one column. With a span count of 3 the header spans 3 and charts sit three to a row.
        // mAdapter is read only when the lookup runs, after it was assigned above.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.HORIZONTAL));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL));

        mRecyclerView.scrollToPosition(1);

        // Sets the initial empty or list visibility and, when charts exist, fills the header.
        onDataChange();

        SyncWorker.setPeriodicSync(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        registerSyncStatusReceiver();
    }


    @Override
    protected void onStop() {
        // Unregistering here pairs with the registration in onStart. LocalBroadcastManager does
        // not queue broadcasts, so a sync that finishes while the screen is stopped does not reach
        // afterRefresh().
        unregisterSyncStatusReceiver();
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_version)
                .setTitle(getString(R.string.menu_main_version, BuildConfig.VERSION_NAME, ""));
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                doRefresh();
                return true;
            case R.id.action_log_out:
                logout();
                return true;
            case R.id.action_version:
                showOssLicenses();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void onDataChange() {
        // The header is refreshed only when there are charts, because with none the list is hidden
        // behind the empty view.
        if (mAdapter.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            updateLastSync();
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);
        }
    }


    private void doRefresh() {
        // Progress stays visible until the SYNC_FINISHED broadcast reaches afterRefresh().
        beforeRefresh();
        SyncWorker.run(this);
    }


    private void beforeRefresh() {
        mProgress.setVisibility(View.VISIBLE);
    }


    private void afterRefresh() {
        // Rebuilds the adapter from the charts directory on disk so files written by the sync
        // appear, then reapplies visibility and the last-sync header.
        mAdapter.refreshCharts(getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE));
        onDataChange();
        getIntent().removeExtra(EXTRA_SYNC_IN_PROGRESS);
        mProgress.setVisibility(View.GONE);
    }


    private void updateLastSync() {
        long lastSync = Preferences.getLastSync(this);
        // A stored time of 0, the default before any sync, shows "-" instead of a date. The string
        // goes through Html.fromHtml so markup in the resource is rendered.
        Spanned spannedTime = Html.fromHtml(getString(R.string.last_sync, lastSync != 0 ? formatLastSyncTime(lastSync) : "-"));
        mLastSyncTime.setText(spannedTime);

        // getLastSyncSuccess defaults to true, so the header reads online until a sync is recorded
        // as failed.
        if (Preferences.getLastSyncSuccess(this)) {
            mLastSyncStatus.setTextColor(ContextCompat.getColor(this, R.color.online));
            mLastSyncStatus.setText(R.string.online);
        } else {
            mLastSyncStatus.setTextColor(ContextCompat.getColor(this, R.color.offline));
            mLastSyncStatus.setText(R.string.offline);
        }
    }


    private CharSequence formatLastSyncTime(long millis) {
        // Times less than a week old come out relative at minute resolution, such as 5 minutes ago
        // with the clock time. Older times use an absolute date.
        return DateUtils.getRelativeDateTimeString(this, millis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
    }


    private void logout() {
        // clear() keeps the last login form domain and user name, so the login screen can fill
        // them in again.
        Preferences.clear(this);
        Utils.deleteDirectory(getDir(Constants.CHARTS_DIRECTORY, Context.MODE_PRIVATE));
        startActivity(new Intent(this, LoginActivity.class));
        // Widgets are updated after the preferences and chart files are removed, so they no longer
        // show the deleted data.
        ChartWidget.updateWidgets(getApplicationContext());
        finish();
    }


    private void showOssLicenses() {
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.menu_main_licenses));
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
    }


    private void registerSyncStatusReceiver() {
        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // afterRefresh runs on both success and failure, so progress is hidden either way.
                // The alert is shown only for a non-empty error text.
                afterRefresh();
                String errorMessage = intent.getStringExtra(SyncWorker.EXTRA_SYNC_ERROR);
                if (!TextUtils.isEmpty(errorMessage)) {
                    showErrorAlert(errorMessage);
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mSyncStatusReceiver, new IntentFilter(SyncWorker.SYNC_FINISHED));
    }


    private void unregisterSyncStatusReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mSyncStatusReceiver);
    }


    private void showErrorAlert(String errorMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(Html.fromHtml(getString(R.string.error_sync, errorMessage)));
        alertDialog.setPositiveButton(R.string.error_alert_button_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry starts a new sync by the same path as the refresh menu item.
                doRefresh();
            }
        });
        alertDialog.setNegativeButton(R.string.error_alert_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


}
