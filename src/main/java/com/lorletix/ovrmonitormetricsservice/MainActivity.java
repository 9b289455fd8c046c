/*
 * Drives the tool's main screen: a ViewState value picks which one of six panels is visible, and a
 * Stack of earlier states backs the Back button. Tapping a recorded log loads its HistoryRecord
 * through DeviceManager and plots its samples with GraphView. The options page builds two
 * StatOption arrays, one ordered for stats and one for graphs, and each array is shared by an
 * enabled-list adapter and an available-list adapter that rebuild each other after toggles, drags
 * and presets. Settings broadcasts that arrive while the activity is resumed re-apply the current
 * view on the UI thread. Sharing and the startup session cleanup wait on a permission check whose
 * answer comes back by request code.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lorletix.ovrmonitormetricsservice.device.Device;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.rendering.NativeOverlayRenderer;
import com.lorletix.ovrmonitormetricsservice.rendering.OverlayRenderer;
import com.lorletix.ovrmonitormetricsservice.rendering.OverlayRenderingManager;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;
import com.lorletix.ovrmonitormetricsservice.ui.StickyHeaderItemDecoration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives settings-change callbacks from SettingsBroadcastReceiver. The activity registers itself
 * in onResume and unregisters in onPause, so callbacks only arrive while its views are in the
 * foreground.
 */
public class MainActivity extends AppCompatActivity implements SettingsBroadcastReceiver.SettingsChangedListener {

    /**
     * Connects one slider to one setting. SetupSeekBar calls getValue to place the thumb and fill
     * the label, and calls setValue with min + increment * progress each time the slider moves.
     */
    private interface SeekBarListener {
        void setValue(float value);
        float getValue();
    };

    private static final String TAG = "MainActivity";

    /**
     * The record whose graphs the log details panel shows. makeGraph sets it before pushing
     * LogDetails, and setLogDetailsViewState, shareReport and shareLog read it. onBackPressed
     * clears it, unloading it first unless it is still recording.
     */
    private HistoryRecord mRecord;

    /**
     * Shows or hides the progress spinner. The log-list click handler shows it before an
     * asynchronous load and hides it in the load callback; setViewState also hides it on every
     * view change.
     */
    public void setLoadingVisible(boolean enabled) {
        View loadingProgressView = findViewById(R.id.loadingProgress);
        loadingProgressView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports whether the spinner is currently visible, read straight from the view rather than
     * from a separate flag.
     */
    public boolean isLoadingVisible() {
        View loadingProgressView = findViewById(R.id.loadingProgress);
        return loadingProgressView.getVisibility() == View.VISIBLE;
    }

    // Set state to enforce one-at-a-time handling of main view.
    public enum ViewState {
        None,
        LogList,
        LogDetails,
        Options,
        DeviceList,
        Warning,
        Licenses,
    }

    // Current state
    private ViewState currentViewState = ViewState.None;
    // The back stack of previous view states.
    private final Stack<ViewState> viewStateStack = new Stack<>();

    /**
     * Reusable target for the overlay preview pixels. updateOverlayPreview recreates it only when
     * the displayed size changes and sets it to null when the size is zero or negative.
     */
    private Bitmap overlayPreviewBitmap;

    /**
     * Announces that a setting changed by writing an info log line under SETTINGS_CHANGED_TAG with
     * the message "UI_UPDATE". Option handlers call it after their settings write, so anything
     * that reacts to this line sees the new values.
     */
    private static void notifySettingsChanged() {
        Log.i(SETTINGS_CHANGED_TAG, "UI_UPDATE");
    }

    /**
     * Applies a view state. Each of the six panels is made visible only when it matches viewState
     * and hidden otherwise, so exactly one panel shows. The state-specific setup then fills the
     * panel, and the options menu is invalidated so it is rebuilt. Re-applying the current state
     * re-runs that setup, which is how refreshCurrentViewState and popToViewStateOrPush reload a
     * view.
     */
    private void setViewState(ViewState viewState) {
        currentViewState = viewState;

        // A spinner left from an earlier load would otherwise stay over the new panel.
        setLoadingVisible(false);

        View logDetailsView = findViewById(R.id.logDetails);
        logDetailsView.setVisibility(viewState == ViewState.LogDetails ? View.VISIBLE : View.GONE);

        View introTipView = findViewById(R.id.startupTip);
        // The startup tip is hidden for every state here; setLogListViewState runs after this line
        // and shows it again when there are no records, so that call must keep coming later.
        introTipView.setVisibility(View.GONE);

        ListView logList = findViewById(R.id.multipleLogList);
        logList.setVisibility(viewState == ViewState.LogList ? View.VISIBLE : View.GONE);

        ListView deviceList = findViewById(R.id.deviceList);
        deviceList.setVisibility(viewState == ViewState.DeviceList ? View.VISIBLE : View.GONE);

        View optionsView = findViewById(R.id.optionView);
        optionsView.setVisibility(viewState == ViewState.Options ? View.VISIBLE : View.GONE);

        View warningView = findViewById(R.id.changeStatsVisibleWarning);
        warningView.setVisibility(viewState == ViewState.Warning ? View.VISIBLE : View.GONE);

        View licenseInfoView = findViewById(R.id.licensesAndAttributions);
        licenseInfoView.setVisibility(viewState == ViewState.Licenses ? View.VISIBLE : View.GONE);

        // Note: The device list view does not require any custom view logic.
        switch (viewState) {
            // Only these three states need content built in code. The Warning panel's text is set
            // by showWarningOverlay before the push, and the Licenses and DeviceList panels show
            // their layout as is.
            case LogDetails:
                setLogDetailsViewState();
                break;
            case LogList:
                setLogListViewState();
                break;
            case Options:
                setOptionsViewState();
                break;
        }

        // Makes the framework call onCreateOptionsMenu again for the new state.
        invalidateOptionsMenu();
    }

    /**
     * Tests the device maker reported by the platform. The first string must match exactly,
     * including letter case, while the second matches in any case. The result hides the share
     * buttons, opens the options page at startup and hides the local preview while the overlay is
     * on.
     */
    private static boolean isOculusDevice() {
        return Build.MANUFACTURER.equals("Oculus") || Build.MANUFACTURER.equalsIgnoreCase("meta");
    }

    // Pushes a view state onto the back stack unless it is already current
    // or on the back stack, in which case it pops back to it.
    private void popToViewStateOrPush(ViewState viewState) {
        // The requested state is already showing, so it is re-applied in place. For example,
        // choosing the log list while it is open reloads the records without adding a stack entry.
        if (currentViewState == viewState) {
            setViewState(viewState);
        } else if(viewStateStack.contains(viewState)) {
            popToViewState(viewState);
        }
        else {
            pushViewState(viewState);
        }

    }

    // Pops through the view state stack until the view state is reached.
    // Sets the ViewState to viewState if it isn't on the view state stack.
    private void popToViewState(ViewState viewState) {

        // Each successful pop changes currentViewState, so the loop moves one step back at a time.
        // For example, with stack [LogList, Options] and Warning current, popping to LogList shows
        // Options, then LogList, then stops. If the stack runs out first, setViewState makes
        // viewState current, which ends the loop.
        while (currentViewState != viewState) {
            if (!tryPopViewState()) {
                // If the view was not on the stack, just set the view state.
                setViewState(viewState);
            }
        }
    }

    // Pushes a view states onto the back stack and changes the current view
    // state to the new view state.
    private void pushViewState(ViewState viewState) {
        // None is only the state before the first view is shown, and it is never stored. Back from
        // the first real view therefore finds an empty stack and falls through to the default
        // behaviour, which closes the activity.
        if (currentViewState != ViewState.None) {
            viewStateStack.push(currentViewState);
        }
        setViewState(viewState);
    }


    // Tries to pop the previous view state if one exists.
    private boolean tryPopViewState() {
        // Returns false on an empty stack so callers can choose a fallback, such as closing the
        // activity or setting the state directly.
        if (!viewStateStack.empty()) {
            setViewState(viewStateStack.pop());
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Any Back press drops the shown record. A record that is still recording stays loaded;
        // otherwise its data is unloaded before the reference is cleared.
        if(mRecord != null){
            if(!mRecord.isRecording()){
                mRecord.unload();
            }
            mRecord = null;
        }
        // Without a previous state, the default Back behaviour runs and the activity closes.
        if (!tryPopViewState()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        TelemetryHelper.getInstance().logEvent("main_activity_launched");
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ListView logList = findViewById(R.id.multipleLogList);
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's adapter is a HistoryRecordAdapter (see setLogListViewState), so the
                // cast holds. An already loaded record is unloaded first, so loadRecord starts
                // from an unloaded record. The spinner stays up until onLoad runs.
                HistoryRecordAdapter adapter =
                        (HistoryRecordAdapter) parent.getAdapter();
                HistoryRecord record = adapter.getItem(position);
                setLoadingVisible(true);
                if(record.isLoaded()){
                    record.unload();
                }
                DeviceManager.get().loadRecord(record, new Device.LoadRecordCallback() {
                    @Override
                    public void onLoad(HistoryRecord record) {
                        setLoadingVisible(false);
                        // A null result lists the records again instead of opening the details
                        // panel.
                        if(record != null){
                            TelemetryHelper.getInstance().logEvent("csv_file_opened",
                                    new String[]{record.getAppName()});
                            makeGraph(record);
                        }
                        else {
                            listRecords();
                        }
                    }
                });
            }
        });

        // Long press asks for confirmation before deleting one record. Returning true consumes the
        // gesture, so the ordinary click handler does not also open the record.
        logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener () {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryRecordAdapter adapter =
                        (HistoryRecordAdapter) parent.getAdapter();
                HistoryRecord record = adapter.getItem(position);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes and relists. The negative button shares
                        // this listener and falls through the switch, which simply closes the
                        // dialog.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                DeviceManager.get().deleteRecord(record);
                                listRecords();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The confirmation shows the start date in medium style in the device's default
                // locale.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                        Locale.getDefault());
                builder.setMessage(getString(R.string.delete_log,
                        record.getAppName(),
                        dateFormat.format(record.getStartTime()))
                )
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                // The dialog is shown before the handler returns; deletion happens later in the
                // button callback.
                return true;
            }
        });

        Button reportButton = findViewById(R.id.reportButton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReport();
            }
        });

        // The report and log share buttons are hidden when isOculusDevice is true and shown
        // otherwise.
        reportButton.setVisibility(isOculusDevice() ? View.GONE : View.VISIBLE);

        Button logButton = findViewById(R.id.logButton);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLog();
            }
        });

        logButton.setVisibility(!isOculusDevice() ? View.VISIBLE : View.GONE);

        // The tabs must exist before any options state is applied, because showOptions below fills
        // views inside the tab host.
        setupTabHost();

        // On an Oculus device, opens the options page.
        if (isOculusDevice()) {
            showOptions();
        } else if(!tryRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                END_SESSION_CODE)){

            // Reached only when write permission is already held. Otherwise the result of the
            // request comes back as END_SESSION_CODE, and handlePermissionGranted runs these same
            // two steps.
            MetricAggregator.endAllActiveSessions();
            listRecords();

        }

        // Asks for the high overlay frame rate while this screen is in use. onPause and onDestroy
        // set it back to the default, and onResume raises it again.
        OverlayRenderingManager.get().setOverlayFrameRateHint(OverlayRenderer.FRAME_RATE_HIGH);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        OverlayRenderingManager.get().setOverlayFrameRateHint(OverlayRenderer.FRAME_RATE_HIGH);

        // Registration lasts from onResume to onPause, so broadcasts that arrive while the
        // activity is paused do not touch its views.
        SettingsBroadcastReceiver.setSettingsChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are saved both on pause and on destroy, so edits made on the options page
        // persist even when the activity is not destroyed.
        PersistentSettingsManager.get().save();
        OverlayRenderingManager.get().setOverlayFrameRateHint(OverlayRenderer.FRAME_RATE_DEFAULT);

        SettingsBroadcastReceiver.setSettingsChangedListener(null);
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: " + intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        PersistentSettingsManager.get().save();
        OverlayRenderingManager.get().setOverlayFrameRateHint(OverlayRenderer.FRAME_RATE_DEFAULT);

        // Set when the renderer backend switch is changed. The flag is cleared, and one second
        // after the activity is destroyed a Timer thread kills this process, so the next start of
        // the app runs in a new process.
        if (mNeedsToKillProcess) {
            mNeedsToKillProcess = false;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled menu id returns true; unknown ids fall through to the superclass.
        int id = item.getItemId();

        if (id == R.id.options) {
            showOptions();
            return true;
        }

        if (id == R.id.list_logs) {
            listRecords();
            return true;
        }

        // Deleting every record requires the same yes/no confirmation as a single delete; only the
        // positive button deletes and relists.
        if (id == R.id.delete_all) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            DeviceManager.get().deleteAllRecords();
                            listRecords();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete_all_logs_warning))
                    .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
                    .show();
            return true;
        }

        if(id == R.id.licenses_and_attributions){
            showLicenses();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint({"DeprecatedClass", "DeprecatedMethod"})
    private void setupTabHost() {
        TabHost tabHost = findViewById(R.id.optionsTabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("settings");
        spec.setIndicator(getString(R.string.settings));
        spec.setContent(R.id.optionSettingsView);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("graphs");
        spec.setIndicator(getString(R.string.graphs));
        spec.setContent(R.id.optionGraphsView);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("stats");
        spec.setIndicator(getString(R.string.stats));
        spec.setContent(R.id.optionStatsView);
        tabHost.addTab(spec);
        // Each tab indicator is set to 40 density-independent pixels. For example, at density 2.0
        // the height becomes 80 px.
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height =
                    (int)(40 * getResources().getDisplayMetrics().density);
        }

        // The settings tab is selected first.
        tabHost.setCurrentTab(0);
    }

    /**
     * The message is set before the push, so the Warning panel shows it. Because it is pushed
     * rather than set, Back returns to the view that raised the warning.
     */
    private void showWarningOverlay(String message){
        TextView warningText = findViewById(R.id.warningText);
        warningText.setText(message);

        pushViewState(ViewState.Warning);
    }

    /**
     * Number of FPS samples in the moving average drawn next to the raw FPS line.
     */
    private static final int AVERAGE_WINDOW_SIZE = 5;

    /**
     * mRecord must be assigned before the push, because pushing LogDetails runs
     * setLogDetailsViewState, which reads it.
     */
    private void makeGraph(HistoryRecord record) {
        mRecord = record;
        pushViewState(ViewState.LogDetails);
    }

    /**
     * Returns an empty string when GPU profiler stats are available; otherwise returns the
     * enable-GPU warning with trailing spaces added.
     */
    private String getGpuStatTooltipText(){
        return DeviceManager.get().getSettings().areGpuProfilerStatsAvailable() ? "" :
                getString(R.string.enable_gpu_stats_warning) + "           ";
    }

    /**
     * Unlike the GPU text, this text is never empty. It is the profiling-frequency tip when memory
     * stats are available and the enable-memory warning when they are not, each with trailing
     * spaces added.
     */
    private String getMemoryStatTooltipText(){
        return DeviceManager.get().getSettings().areMemoryStatsAvailable() ?
                getString(R.string.memory_profiling_frequency_tip) + "            " :
                getString(R.string.enable_memory_profiling_warning) + "            ";
    }

    /**
     * Chooses the tooltip by stat kind. GPU profiler stats are checked before memory stats, and
     * any other stat gets an empty tooltip.
     */
    private String getTooltipText(int stat){
        if(ovrMetric.isGpuProfilerStat(stat)){
            return getGpuStatTooltipText();
        }
        else if(ovrMetric.isMemoryStat(stat)){
            return getMemoryStatTooltipText();
        }
        return "";
    }

    /**
     * Fills the details panel from mRecord. Without a record, it steps back to the previous state
     * instead of drawing empty graphs.
     */
    private void setLogDetailsViewState() {
        if (mRecord == null) {
            tryPopViewState();
            return;
        }
        HistoryRecord record = mRecord;

        TextView appName = findViewById(R.id.appName);
        appName.setText(record.getFullName());

        // Seven parallel arrays are filled from the same events, one point per event each, so
        // index i refers to the same sample in every series.
        DataEvent[] dataEvents = record.getDataEvents();
        int len = dataEvents.length;
        DataPoint[] fpsPoints = new DataPoint[len];
        DataPoint[] cpuLevelPoints = new DataPoint[len];
        DataPoint[] gpuLevelPoints = new DataPoint[len];
        DataPoint[] cpuUtilizationPoints = new DataPoint[len];
        DataPoint[] gpuUtilizationPoints = new DataPoint[len];
        DataPoint[] tearPoints = new DataPoint[len];
        DataPoint[] stalePoints = new DataPoint[len];

        int i = 0;
        boolean cpuUtilizationEnabled = false;
        boolean gpuUtilizationEnabled = false;

        // A record without its own start time is measured from its first event. When neither
        // exists, x stays -1.
        Date startTime = record.getStartTime();
        if(startTime == null){
            if(len > 0){
                startTime = dataEvents[0].getTime();
            }
        }

        for (DataEvent d : dataEvents) {
            // x is seconds since the start. For example, an event 2500 ms after the start is
            // plotted at x = 2.5.
            float time = -1;
            if(startTime != null){
                Date curTime = d.getTime();
                long diff = curTime.getTime() - startTime.getTime();
                time = (float)diff/1000.0f;
            }
            fpsPoints[i] = new DataPoint(time, d.fps());
            cpuLevelPoints[i] = new DataPoint(time, d.cpuLevel());
            gpuLevelPoints[i] = new DataPoint(time, d.gpuLevel());
            cpuUtilizationPoints[i] = new DataPoint(time, d.cpuUtilization());
            gpuUtilizationPoints[i] = new DataPoint(time, d.gpuUtilization());
            tearPoints[i] = new DataPoint(time, d.tear());
            stalePoints[i] = new DataPoint(time, d.stale());

            // Either flag becomes true as soon as any sample is nonzero. The utilization graph is
            // shown only when some CPU utilization value is nonzero, and its GPU line only when
            // some GPU value is also nonzero.
            cpuUtilizationEnabled |= (d.cpuUtilization() != 0);
            gpuUtilizationEnabled |= (d.gpuUtilization() != 0);
            ++i;
        }

        // Every series is sorted by time, so each line is drawn left to right, and the first and
        // last points give the x-axis bounds set below.
        Comparator<DataPoint> compare = new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint o1, DataPoint o2) {
                return Double.compare(o1.getX(), o2.getX());
            }
        };
        Arrays.sort(fpsPoints, compare);
        Arrays.sort(cpuLevelPoints, compare);
        Arrays.sort(gpuLevelPoints, compare);
        Arrays.sort(cpuUtilizationPoints, compare);
        Arrays.sort(gpuUtilizationPoints, compare);
        Arrays.sort(tearPoints, compare);
        Arrays.sort(stalePoints, compare);

        // Moving average over the sorted FPS points. The first AVERAGE_WINDOW_SIZE points are
        // copied unchanged. From index 5 on, each point is the mean of itself and the four before
        // it. For example, with y values 60, 58, 62, 60, 55, 50, index 5 averages 50, 55, 60, 62
        // and 58 to get 57.
        DataPoint[] averageFpsPoints = new DataPoint[fpsPoints.length];
        for(int index = 0; index < fpsPoints.length; ++index){
            if(index < AVERAGE_WINDOW_SIZE){
                averageFpsPoints[index] = fpsPoints[index];
            }
            else {
                float value = 0.0f;
                // The window includes index - count for count 0..4, which always stays at 0 or
                // above because this branch requires index >= 5.
                for(int count = 0; count < AVERAGE_WINDOW_SIZE; ++count){
                    value += fpsPoints[index - count].getY();
                }
                value /= AVERAGE_WINDOW_SIZE;
                averageFpsPoints[index] = new DataPoint(fpsPoints[index].getX(), value);
            }
        }

        LineGraphSeries<DataPoint> fpsDataSeries = new LineGraphSeries<>(fpsPoints);
        GraphView fpsGraph = findViewById(R.id.fpsGraph);
        fpsGraph.removeAllSeries();
        fpsGraph.getViewport().setScalable(true);
        fpsGraph.getGridLabelRenderer().setNumVerticalLabels(10);
        fpsGraph.getViewport().setXAxisBoundsManual(true);
        // The x range runs from the first to the last sample. For an empty record, both bounds are
        // 0.
        fpsGraph.getViewport().setMinX(fpsPoints.length > 0 ? fpsPoints[0].getX() : 0);
        fpsGraph.getViewport().setMaxX(fpsPoints.length > 0 ? fpsPoints[fpsPoints.length - 1].getX() : 0);
        fpsGraph.getViewport().setYAxisBoundsManual(true);

        // The FPS y range is fixed from zero to the maximum defined for the average frame rate
        // metric, instead of following the data.
        fpsGraph.getViewport().setMinY(0);
        fpsGraph.getViewport().setMaxY(ovrMetric.METRIC_MAX_VALUE[ovrMetric.METRIC_AVERAGE_FRAME_RATE]);

        fpsDataSeries.setColor(Color.BLUE);
        fpsGraph.addSeries(fpsDataSeries);

        LineGraphSeries<DataPoint> averageFpsDataSeries = new LineGraphSeries<>(averageFpsPoints);
        averageFpsDataSeries.setColor(Color.MAGENTA);
        fpsGraph.addSeries(averageFpsDataSeries);

        LineGraphSeries<DataPoint> cpuDataSeries = new LineGraphSeries<>(cpuLevelPoints);
        LineGraphSeries<DataPoint> gpuDataSeries = new LineGraphSeries<>(gpuLevelPoints);
        // CPU and GPU levels share one graph and one y range, taken from the CPU level maximum.
        GraphView levelGraph = findViewById(R.id.levelGraph);
        levelGraph.removeAllSeries();
        levelGraph.getViewport().setScalable(true);
        levelGraph.getViewport().setXAxisBoundsManual(true);
        levelGraph.getViewport().setMinX(cpuLevelPoints.length > 0 ? cpuLevelPoints[0].getX() : 0);
        levelGraph.getViewport().setMaxX(cpuLevelPoints.length > 0 ? cpuLevelPoints[cpuLevelPoints.length - 1].getX() : 0);
        levelGraph.getViewport().setYAxisBoundsManual(true);

        levelGraph.getViewport().setMinY(0);
        // Like the FPS graph, the y range is fixed rather than scaled to the data.
        levelGraph.getViewport().setMaxY(ovrMetric.METRIC_MAX_VALUE[ovrMetric.METRIC_CPU_LEVEL]);

        cpuDataSeries.setColor(Color.BLUE);
        levelGraph.addSeries(cpuDataSeries);
        gpuDataSeries.setColor(Color.MAGENTA);
        levelGraph.addSeries(gpuDataSeries);

        // The views are reused across records, so both branches set visibility explicitly. Without
        // that, a previous record's utilization graph could stay visible.
        if(cpuUtilizationEnabled){
            LineGraphSeries<DataPoint> cpuUtilizationDataSeries = new LineGraphSeries<>(cpuUtilizationPoints);
            LineGraphSeries<DataPoint> gpuUtilizationDataSeries = new LineGraphSeries<>(gpuUtilizationPoints);
            GraphView utilizationGraph = findViewById(R.id.utilizationGraph);
            utilizationGraph.setVisibility(View.VISIBLE);
            View utilizationHeader = findViewById(R.id.utilizationTitle);
            utilizationHeader.setVisibility(View.VISIBLE);
            View utilizationSpace = findViewById(R.id.utilizationSpace);
            utilizationSpace.setVisibility(View.VISIBLE);
            utilizationGraph.removeAllSeries();
            utilizationGraph.getViewport().setScalable(true);
            utilizationGraph.getViewport().setXAxisBoundsManual(true);
            // The x bounds come from the CPU level points. These carry the same times as the
            // utilization points, so the axes of the graphs line up.
            utilizationGraph.getViewport().setMinX(cpuLevelPoints.length > 0 ? cpuLevelPoints[0].getX() : 0);
            utilizationGraph.getViewport().setMaxX(cpuLevelPoints.length > 0 ? cpuLevelPoints[cpuLevelPoints.length - 1].getX() : 0);
            utilizationGraph.getViewport().setYAxisBoundsManual(true);
            utilizationGraph.getViewport().setMinY(0);
            utilizationGraph.getViewport().setMaxY(ovrMetric.METRIC_MAX_VALUE[ovrMetric.METRIC_CPU_UTILIZATION]);

            cpuUtilizationDataSeries.setColor(Color.BLUE);
            utilizationGraph.addSeries(cpuUtilizationDataSeries);

            View gpuUtilizationTitle = findViewById(R.id.gpuUtilizationText);
            if(gpuUtilizationEnabled) {
                gpuUtilizationDataSeries.setColor(Color.MAGENTA);
                utilizationGraph.addSeries(gpuUtilizationDataSeries);
                gpuUtilizationTitle.setVisibility(View.VISIBLE);
            }
            else {
                gpuUtilizationTitle.setVisibility(View.GONE);
            }
        }
        else{
            // The graph, its title and its spacer are hidden together when no CPU utilization was
            // recorded.
            GraphView utilizationGraph = findViewById(R.id.utilizationGraph);
            utilizationGraph.setVisibility(View.GONE);
            View utilizationHeader = findViewById(R.id.utilizationTitle);
            utilizationHeader.setVisibility(View.GONE);
            View utilizationSpace = findViewById(R.id.utilizationSpace);
            utilizationSpace.setVisibility(View.GONE);
        }

        // The tear and stale graphs fix only their x range; their y range is left to GraphView.
        LineGraphSeries<DataPoint> tearDataSeries = new LineGraphSeries<>(tearPoints);
        GraphView tearGraph = findViewById(R.id.tearsGraph);
        tearGraph.removeAllSeries();
        tearGraph.getViewport().setScalable(true);
        tearGraph.getViewport().setXAxisBoundsManual(true);
        tearGraph.getViewport().setMinX(tearPoints.length > 0 ? tearPoints[0].getX() : 0);
        tearGraph.getViewport().setMaxX(tearPoints.length > 0 ? tearPoints[tearPoints.length - 1].getX() : 0);

        tearDataSeries.setColor(Color.BLUE);
        tearGraph.addSeries(tearDataSeries);

        LineGraphSeries<DataPoint> staleDataSeries = new LineGraphSeries<>(stalePoints);
        GraphView staleGraph = findViewById(R.id.staleGraph);
        staleGraph.removeAllSeries();
        staleGraph.getViewport().setScalable(true);
        staleGraph.getViewport().setXAxisBoundsManual(true);
        staleGraph.getViewport().setMinX(stalePoints.length > 0 ? stalePoints[0].getX() : 0);
        staleGraph.getViewport().setMaxX(stalePoints.length > 0 ? stalePoints[stalePoints.length - 1].getX() : 0);

        staleDataSeries.setColor(Color.BLUE);
        staleGraph.addSeries(staleDataSeries);
    }

    /**
     * Shows the log list, popping back to it when it is already on the stack, so repeated calls do
     * not grow the back stack.
     */
    private void listRecords() {
        popToViewStateOrPush(ViewState.LogList);
    }

    /**
     * Rebuilds the log list from DeviceManager each time the LogList state is applied. The records
     * are copied into a new list, so sorting here does not reorder the list DeviceManager returns.
     */
    private void setLogListViewState() {
        final ArrayList<HistoryRecord> records =
                new ArrayList<>(DeviceManager.get().getRecords());

        // Newest first: o2 is compared with o1. For example, a record started on a later day sorts
        // above one from the day before.
        Collections.sort(records, new Comparator<HistoryRecord>() {
            @Override
            public int compare(HistoryRecord o1, HistoryRecord o2) {
                return o2.getStartTime().compareTo(o1.getStartTime());
            }
        });

        // A new adapter replaces the old one on every refresh, so deleted or newly recorded logs
        // appear without an incremental update.
        HistoryRecordAdapter adapter = new HistoryRecordAdapter(getBaseContext(), records);

        ListView list = findViewById(R.id.multipleLogList);
        list.setAdapter(adapter);

        View startupTipView = findViewById(R.id.startupTip);
        // The startup tip appears only for an empty list. It must be set after setViewState has
        // hidden it.
        startupTipView.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showLicenses() {
        popToViewStateOrPush(ViewState.Licenses);
    }

    private void showOptions() {
        popToViewStateOrPush(ViewState.Options);
    }

    /**
     * Request codes passed to requestPermissions and matched again in handlePermissionGranted and
     * handlePermissionDenied, so each one must stay distinct.
     */
    private static final int LIST_DEVICES_CODE = 9995;
    private static final int RECORD_METRICS_CODE = 9994;
    private static final int ENABLE_REMOTE_MANAGEMENT_CODE = 9993;
    private static final int DROPPED_FRAMES_SCREENSHOT_CODE = 9992;
    private static final int DRAW_OVERLAY_CODE = 9996;
    private static final int END_SESSION_CODE = 9997;
    private static final int SHARE_REPORT_CODE = 9998;
    private static final int SHARE_LOG_CODE = 9999;

    /**
     * Holds the option state for one metric. Built-in metrics use indexes below MAX_NUM_METRICS
     * and are keyed in settings by Stat; app metrics use higher indexes and are keyed by appName
     * and Name. The public final fields identify the metric. The private fields cache settings:
     * refresh reloads them, and the setters write through to the settings.
     */
    public static class StatOption {
        public final String DisplayName;
        public final String Name;
        public final int Stat;
        public final ovrMetric.MetricCategory Category;
        public final String SubCategoryLabel;
        public final String SubCategoryKey;
        public final boolean Visible;
        /**
         * Cached sort keys read by the comparators below. They come from custom or default
         * priorities depending on the custom-order settings at the last refresh.
         */
        private int statSortPriority;
        private int graphSortPriority;
        private boolean statEnabled;
        private boolean graphEnabled;
        /**
         * Decides which overload of every settings call is used.
         */
        private final boolean isAppStat;
        private final String appName;
        private boolean available;

        /**
         * Visible is read once, here, and refresh never updates it. Every other cached field is
         * loaded by the refresh call at the end.
         */
        public StatOption(String appName, String name, String displayName, int stat,
                         ovrMetric.MetricCategory category, String subCategoryLabel,
                         String subCategoryKey) {
            this.appName = appName;
            this.DisplayName = displayName;
            this.Name = name;
            this.Stat = stat;
            // A hidden stat sorts after all visible ones and never belongs to either list (see
            // searchDirection).
            this.Visible = !DeviceManager.get().getSettings().isStatHidden(stat);
            // Every index from MAX_NUM_METRICS up is an app metric, matching the layout built by
            // getStatArray.
            this.isAppStat = stat >= MAX_NUM_METRICS;
            this.Category = category;
            this.SubCategoryLabel = subCategoryLabel;
            this.SubCategoryKey = subCategoryKey;
            refresh();
        }

        public boolean isAvailable() { return available; }

        public boolean isStatEnabled() {
            return statEnabled;
        }

        public boolean isGraphEnabled(){
            return graphEnabled;
        }

        /**
         * Updates the cache and the settings but does not re-sort. The checkbox handler sorts and
         * rebuilds the rows right after calling this.
         */
        public void enableStat(boolean enabled) {
            statEnabled = enabled;

            if (!isAppStat) {
                DeviceManager.get().getSettings().enableStat(Stat, enabled);
            } else {
                DeviceManager.get().getSettings().enableStat(appName, Name, enabled);
            }
        }

        /**
         * Same write-through as enableStat, applied to the graph flag.
         */
        public void enableGraph(boolean enabled) {
            graphEnabled = enabled;

            if (!isAppStat) {
                DeviceManager.get().getSettings().enableGraph(Stat, enabled);
            } else {
                DeviceManager.get().getSettings().enableGraph(appName, Name, enabled);
            }
        }

        /**
         * Stores a priority in the cache and in the settings. Only the drag handler calls this,
         * and it does so for every option after a move.
         */
        private void setStatSortPriority(int statSortPriority) {
            this.statSortPriority = statSortPriority;

            if (!isAppStat) {
                DeviceManager.get().getSettings().setStatSortPriority(Stat, statSortPriority);
            } else {
                DeviceManager.get().getSettings().setStatSortPriority(
                        appName, Name, statSortPriority
                );
            }
        }

        private void setGraphSortPriority(int graphSortPriority) {
            this.graphSortPriority = graphSortPriority;

            if (!isAppStat) {
                DeviceManager.get().getSettings().setGraphSortPriority(Stat, graphSortPriority);
            } else {
                DeviceManager.get().getSettings().setGraphSortPriority(
                        appName, Name, graphSortPriority
                );
            }
        }

        /**
         * Reloads every cached field except Visible. Priorities come from the settings when the
         * matching custom order is on, and from PerfDebugOverlay's defaults when it is off.
         * Enabled and available flags always come from the settings.
         */
        public void refresh() {
            statSortPriority = isAppStat ? (
                    DeviceManager.get().getSettings().isCustomStatOrderEnabled()
                    ? DeviceManager.get().getSettings().getStatSortPriority(
                            appName, Name
                    )
                    : PerfDebugOverlay.GetDefaultStatSortPriority(appName, Name)
            ) : (
                    DeviceManager.get().getSettings().isCustomStatOrderEnabled()
                    ? DeviceManager.get().getSettings().getStatSortPriority(Stat)
                    : PerfDebugOverlay.GetDefaultStatSortPriority(Stat)
            );

            graphSortPriority = isAppStat ? (
                    DeviceManager.get().getSettings().isCustomGraphOrderEnabled()
                    ? DeviceManager.get().getSettings().getGraphSortPriority(
                            appName, Name
                    )
                    : PerfDebugOverlay.GetDefaultGraphSortPriority(appName, Name)
            ) : (
                    DeviceManager.get().getSettings().isCustomGraphOrderEnabled()
                    ? DeviceManager.get().getSettings().getGraphSortPriority(Stat)
                    : PerfDebugOverlay.GetDefaultGraphSortPriority(Stat)
            );

            // These flags decide which list an option lands in after the next sort.
            statEnabled = isAppStat ?
                    DeviceManager.get().getSettings().isStatEnabled(appName, Name)
                    : DeviceManager.get().getSettings().isStatEnabled(Stat);

            graphEnabled = isAppStat ?
                    DeviceManager.get().getSettings().isGraphEnabled(appName, Name)
                    : DeviceManager.get().getSettings().isGraphEnabled(Stat);

            // Unavailable options sort after available ones and show greyed, unchecked and
            // disabled boxes.
            available = isAppStat ?
                    DeviceManager.get().getSettings().isStatAvailable(appName, Name)
                    : DeviceManager.get().getSettings().isStatAvailable(Stat);
        }

        // Resolves the ordering between two subcategory keys.
        // Built-in subcategories land in enum declaration order (i.e. their
        // ovrMetric.MetricSubCategory ordinal); unknown keys (e.g., group
        // names from third-party apps) come last, alphabetical, so they
        // never interleave with built-ins.
        private static int compareSubCategoryKeys(String a, String b) {
            // For example, a built-in key against "_default" gives -1, so the built-in comes
            // first, unless "_default" happens to be a MetricSubCategory name.
            Integer aOrd = subCategoryOrdinal(a);
            Integer bOrd = subCategoryOrdinal(b);
            if (aOrd != null && bOrd != null) {
                return Integer.compare(aOrd, bOrd);
            }
            if (aOrd != null) {
                return -1;
            }
            if (bOrd != null) {
                return 1;
            }
            // Both keys are unknown, so plain String.compareTo applies, which is case-sensitive:
            // "Alpha" sorts before "Zeta", and "Zeta" sorts before "alpha".
            return a.compareTo(b);
        }

        // Total ordering over the (Category, SubCategoryKey) section key:
        // by Category ordinal first, then by subcategory key.
        private static int compareSections(ovrMetric.MetricCategory aCategory, String aSubCategoryKey,
                                           ovrMetric.MetricCategory bCategory, String bSubCategoryKey) {
            // Sections from different categories never mix: the category ordinal decides first,
            // and subcategory keys matter only within one category.
            int byCategory = Integer.compare(aCategory.ordinal(), bCategory.ordinal());
            if (byCategory != 0) {
                return byCategory;
            }
            return compareSubCategoryKeys(aSubCategoryKey, bSubCategoryKey);
        }

        // The ovrMetric.MetricSubCategory ordinal for a built-in subcategory
        // key, or null when the key isn't a built-in subcategory (e.g., an
        // app-defined group name).
        private static Integer subCategoryOrdinal(String subCategoryKey) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, and that is turned
                // into null. A null key would throw NullPointerException instead, which is not
                // caught, so keys must be non-null.
                return ovrMetric.MetricSubCategory.valueOf(subCategoryKey).ordinal();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Stat-list order: visible before hidden, then available before unavailable, then enabled
         * before not enabled. Enabled options follow their stat priority, other options group by
         * section, and Stat index breaks the remaining ties.
         */
        private static final Comparator<StatOption> statComparator = new Comparator<StatOption>() {
            @Override
            public int compare(StatOption a, StatOption b) {
                // Negating Boolean.compare puts true first. For example, a visible a against a
                // hidden b gives -1, so a sorts earlier.
                int visibleCompare = -Boolean.compare(a.Visible, b.Visible);
                if (visibleCompare != 0) {
                    return visibleCompare;
                }

                int availableCompare = -Boolean.compare(a.isAvailable(), b.isAvailable());
                if (availableCompare != 0) {
                    return availableCompare;
                }

                int enabledCompare = -Boolean.compare(a.isStatEnabled(), b.isStatEnabled());
                if (enabledCompare != 0) {
                    return enabledCompare;
                }

                // If the stats are both enabled, then sort by priority
                if (a.isStatEnabled()) {
                    // Ties in priority fall through to the Stat index below, which keeps the order
                    // fixed.
                    int priorityCompare = Integer.compare(
                            a.statSortPriority, b.statSortPriority
                    );
                    if (priorityCompare != 0) {
                        return priorityCompare;
                    }
                }
                // If the stats are disabled, then categorize them by category/subcategory
                else {
                    // Non-enabled options are grouped by (Category, SubCategoryKey), so options of
                    // one section sit next to each other. addSectionRows relies on this to emit
                    // one header per run.
                    int categoryCompare = compareSections(a.Category, a.SubCategoryKey,
                            b.Category, b.SubCategoryKey);
                    if (categoryCompare != 0) {
                        return categoryCompare;
                    }
                }

                // Stat indexes are unique within one array, so this gives a definite order for any
                // two distinct options.
                return Integer.compare(a.Stat, b.Stat);
            }
        };

        /**
         * Same ordering as statComparator, using graph enabled flags and graph priorities instead
         * of the stat ones.
         */
        private static final Comparator<StatOption> graphComparator = new Comparator<StatOption>() {
            @Override
            public int compare(StatOption a, StatOption b) {
                int visibleCompare = -Boolean.compare(a.Visible, b.Visible);
                if (visibleCompare != 0) {
                    return visibleCompare;
                }

                int availableCompare = -Boolean.compare(a.isAvailable(), b.isAvailable());
                if (availableCompare != 0) {
                    return availableCompare;
                }

                int enabledCompare = -Boolean.compare(a.isGraphEnabled(), b.isGraphEnabled());
                if (enabledCompare != 0) {
                    return enabledCompare;
                }

                // If both graphs are enabled, then sort by their priority
                if (a.isGraphEnabled()) {
                    int priorityCompare = Integer.compare(
                            a.graphSortPriority, b.graphSortPriority
                    );
                    if (priorityCompare != 0) {
                        return priorityCompare;
                    }
                }
                // If the graphs are disabled, then categorize them by category/subcategory
                else {
                    int categoryCompare = compareSections(a.Category, a.SubCategoryKey,
                            b.Category, b.SubCategoryKey);
                    if (categoryCompare != 0) {
                        return categoryCompare;
                    }
                }

                return Integer.compare(a.Stat, b.Stat);
            }
        };

        /**
         * Sorts in place. Both adapters built over the same array see the new order, which is why
         * the handlers rebuild both adapters' rows afterwards.
         */
        public static void sortStats(StatOption[] statOptions) {
            Arrays.sort(statOptions, statComparator);
        }

        /**
         * Sorts in place with the graph ordering; used only for the array shared by the graph
         * adapters.
         */
        public static void sortGraphs(StatOption[] statOptions) {
            Arrays.sort(statOptions, graphComparator);
        }
    }

    /**
     * Enabled modes show the option block that is switched on as a flat list. Disabled modes show
     * the visible options that are not on, grouped under collapsible section headers.
     */
    public enum StatOptionAdapterMode {
        EnabledStats,
        DisabledStats,
        EnabledGraphs,
        DisabledGraphs,
    }

    // A single row in the metric list — either a section header (a
    // collapsible group label) or a single metric.
    private static final class Row {
        final boolean isHeader;
        /**
         * Header rows carry -1 here; see headerRow.
         */
        final int statOptionIndex;        // index into statOptions when !isHeader
        final ovrMetric.MetricCategory category;
        final String subCategoryLabel;
        final String subCategoryKey;
        int owned;                        // number of metric rows directly under this header
        int total;                        // all metrics in the section, owned or not
        boolean selectedHeader;           // every metric in the section is enabled: not collapsible

        private Row(boolean isHeader, int statOptionIndex,
                    ovrMetric.MetricCategory category, String subCategoryLabel, String subCategoryKey) {
            this.isHeader = isHeader;
            this.statOptionIndex = statOptionIndex;
            this.category = category;
            this.subCategoryLabel = subCategoryLabel;
            this.subCategoryKey = subCategoryKey;
        }
    }

    // Drag-handle behavior shared by the stats and graphs lists. Touching
    // or long-pressing the handle starts a drag when reordering is allowed.
    static final class DragHandleController {
        /**
         * The handle view whose touch and long-press listeners start drags for this holder.
         */
        private final View handle;
        private final RecyclerView.ViewHolder holder;
        private final ItemTouchHelper touchHelper;
        private final ItemTouchHelper.Callback dragCallback;

        DragHandleController(@NonNull View handle,
                             @NonNull RecyclerView.ViewHolder holder,
                             @NonNull ItemTouchHelper touchHelper,
                             @NonNull ItemTouchHelper.Callback dragCallback) {
            this.handle = handle;
            this.holder = holder;
            this.touchHelper = touchHelper;
            this.dragCallback = dragCallback;

            handle.setOnTouchListener((v, event) -> {
                // Start the drag as soon as the handle is touched; returning
                // false leaves the event to the other listeners.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && canStartDrag()) {
                    touchHelper.startDrag(holder);
                }
                return false;
            });
            // A long press is consumed only when it starts a drag. When dragging is not allowed,
            // returning false leaves the press unhandled.
            handle.setOnLongClickListener(v -> {
                if (!canStartDrag()) {
                    return false;
                }
                touchHelper.startDrag(holder);
                return true;
            });
        }

        /**
         * All three must hold: the handle is enabled, the live settings allow reordering this
         * list, and the holder is still bound to an adapter position.
         */
        private boolean canStartDrag() {
            return handle.isEnabled()
                    && dragCallback.isLongPressDragEnabled()
                    && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION;
        }

        // Show or hide the handle for the current mode.
        void setEnabled(boolean enabled) {
            // Invisible rather than gone so the row keeps its layout.
            handle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            // Disabling also drops focus and long-click, so a hidden handle cannot start a drag
            // from the keyboard or a long press; canStartDrag checks isEnabled as well.
            handle.setEnabled(enabled);
            handle.setFocusable(enabled);
            handle.setLongClickable(enabled);
        }
    }

    /**
     * Shows one mode's slice of a StatOption array that it shares with a counterpart adapter of
     * the opposite mode. It turns that slice into a list of Row entries (metric rows, plus section
     * headers in the disabled modes), serves those rows to a RecyclerView and to the sticky-header
     * decoration, and handles checkbox toggles and drag reordering. Any change that re-sorts the
     * shared array must rebuild both adapters' rows.
     */
    public class StatOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements StickyHeaderItemDecoration.Callback {
        private static final int VIEW_TYPE_METRIC = 0;
        private static final int VIEW_TYPE_HEADER = 1;

        /**
         * Shared with the counterpart adapter; reordering here changes what the counterpart's
         * stored indexes point at.
         */
        private final StatOption[] statOptions;
        /**
         * Adapter positions index this list, not statOptions. A Row maps back through
         * statOptionIndex.
         */
        private final ArrayList<Row> rows = new ArrayList<>();
        private final DragCallback dragCallback;
        private final ItemTouchHelper touchHelper;
        /**
         * The adapter of the opposite mode over the same array, linked both ways by
         * setOptionsViewState.
         */
        private StatOptionAdapter counterpartAdapter;
        private RecyclerView recyclerView;
        private StickyHeaderItemDecoration stickyHeaderDecoration;
        /**
         * When true, the checkboxes are shown but cannot be changed.
         */
        private boolean readOnly;
        public final StatOptionAdapterMode mode;

        /**
         * The row model is built right away, so getItemCount is correct before the adapter is
         * attached.
         */
        public StatOptionAdapter(StatOption[] statOptions, StatOptionAdapterMode mode) {
            this.statOptions = statOptions;
            this.mode = mode;
            this.dragCallback = new DragCallback();
            // The touch helper is created once per adapter and attached only while the adapter is
            // on a RecyclerView.
            this.touchHelper = new ItemTouchHelper(dragCallback);
            rebuildRows();
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public void setCounterpartAdapter(StatOptionAdapter counterpartAdapter) {
            this.counterpartAdapter = counterpartAdapter;
        }

        public void setStickyHeaderDecoration(StickyHeaderItemDecoration stickyHeaderDecoration) {
            this.stickyHeaderDecoration = stickyHeaderDecoration;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_METRIC;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Headers use one layout in every mode. Metric rows use the stat layout in stat modes
            // and the graph layout in graph modes, and the switch covers all four modes.
            if (viewType == VIEW_TYPE_HEADER) {
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.stat_option_header, parent, false);
                return new HeaderViewHolder(headerView);
            }

            int resourceId = 0;
            switch (mode) {
                case EnabledStats:
                case DisabledStats:
                    resourceId = R.layout.stat_option;
                    break;
                case EnabledGraphs:
                case DisabledGraphs:
                    resourceId = R.layout.graph_option;
                    break;
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
            return new StatOptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Row row = rows.get(position);

            // Header rows bind their labels and count. Metric rows look up their option through
            // statOptionIndex, so a stale Row after a re-sort would show the wrong option; rows
            // are always rebuilt after sorting.
            if (row.isHeader) {
                ((HeaderViewHolder) holder).bind(row);
                return;
            }

            ((StatOptionViewHolder) holder).setStatOption(statOptions[row.statOptionIndex]);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            // Keeps the RecyclerView for smoothScrollToPosition and attaches the drag helper to
            // it.
            this.recyclerView = recyclerView;
            touchHelper.attachToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            // Detaches the drag helper and drops the reference, so smoothScrollToPosition does
            // nothing while detached.
            touchHelper.attachToRecyclerView(null);
            this.recyclerView = null;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        // Row (RecyclerView position) of the entry for the given ovrMetric stat, or -1 if no
        // entry for that stat is in this adapter's mode/visible list.
        public int getRowPositionForStat(int stat) {
            for (int i = 0; i < rows.size(); ++i) {
                Row row = rows.get(i);
                if (!row.isHeader && statOptions[row.statOptionIndex].Stat == stat) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Same as getRowPositionForStat: a row position, or -1.
         */
        public int getStatPosition(int stat) {
            return getRowPositionForStat(stat);
        }

        /**
         * Reloads every option from settings, re-sorts the shared array for this adapter's mode
         * and rebuilds both adapters, because both read the same array. Calling it on either
         * adapter of a pair is enough.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void refresh(){
            // The counterpart holds the same StatOption objects, so refreshing them here also
            // refreshes its data.
            for(int i = 0; i < statOptions.length; ++i){
                statOptions[i].refresh();
            }
            switch (mode){
                case EnabledStats:
                case DisabledStats:
                    StatOption.sortStats(statOptions);
                    break;
                case EnabledGraphs:
                case DisabledGraphs:
                    StatOption.sortGraphs(statOptions);
                    break;
            }
            // Cached sticky-header data is invalidated after the rebuild, so the pinned header
            // matches the new rows.
            rebuildRows();
            notifyDataSetChanged();
            if (stickyHeaderDecoration != null) {
                stickyHeaderDecoration.invalidateHeaderData();
            }
            // Only the counterpart's rows are rebuilt; its options were already refreshed and
            // sorted through the shared array.
            if(counterpartAdapter != null){
                counterpartAdapter.rebuildRows();
                counterpartAdapter.notifyDataSetChanged();
                if (counterpartAdapter.stickyHeaderDecoration != null) {
                    counterpartAdapter.stickyHeaderDecoration.invalidateHeaderData();
                }
            }
        }

        /**
         * Does nothing while the adapter is not attached.
         */
        public void smoothScrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(position);
            }
        }

        /**
         * Lets the inner adapter ask the outer activity to redraw the overlay preview after a
         * change.
         */
        private void updateMainActivityOverlayPreview(){
            MainActivity.this.updateOverlayPreview();
        }

        // Returns -1 if the options of this list lie after index i,
        //          0 if the i'th stat option belongs in this list,
        //          1 if the options of this list lie before index i.
        private int searchDirection(int i) {
            // Indexes outside the array act as sentinels: below 0 means this list's options lie
            // further right, and past the end means they lie further left.
            if (i < 0) {
                return -1;
            } else if (i >= statOptions.length) {
                return 1;
            }

            // The directions assume the comparator order, with enabled options before other
            // visible ones and hidden options last. For example, for the options [on, on, off,
            // off, hidden] a disabled-mode adapter gets [-1, -1, 0, 0, 1], and an enabled-mode
            // adapter gets [0, 0, 1, 1, 1].
            switch (mode) {
                case EnabledStats:
                case EnabledGraphs:
                    return isEnabledInList(statOptions[i]) ? 0 : 1;
                case DisabledStats:
                case DisabledGraphs:
                    // A hidden option that is not on gives 1, so it falls after the disabled
                    // block.
                    return isEnabledInList(statOptions[i])
                            ? -1
                            : statOptions[i].Visible ? 0 : 1;
            }

            return 1;
        }

        /**
         * Picks the stat flag or the graph flag according to the mode. The default return cannot
         * be reached because all four modes are covered.
         */
        private boolean isEnabledInList(StatOption option) {
            switch (mode) {
                case EnabledStats:
                case DisabledStats:
                    return option.isStatEnabled();
                case EnabledGraphs:
                case DisabledGraphs:
                    return option.isGraphEnabled();
            }
            return false;
        }

        // Binary search between 0 and statOptions.length for the first
        // index whose option belongs in this list.
        private int getFirstEnabledIndex() {
            int start = 0;
            int end = statOptions.length - 1;

            int d = searchDirection(start);
            if (d == 0) {
                return start;
            }

            // Narrows to the first index whose direction is not -1. Trace for [-1, -1, 0, 0, 1]:
            // start 0 and end 4; mid 2 gives 0, so end = 2; mid 1 gives -1, so start = 2; the
            // result is 2. When no index belongs, it returns a boundary instead, which rebuildRows
            // checks. An empty array returns 0.
            while (start < end) {
                int mid = (start + end) / 2;
                d = searchDirection(mid);
                if (d < 0) {
                    start = mid + 1;
                } else {
                    end = mid;
                }
            }
            return start;
        }

        private int getLastEnabledIndex() {
            int start = 0;
            int end = statOptions.length - 1;

            int d = searchDirection(end);
            if (d == 0) {
                return end;
            }

            while (start < end) {
                // Rounding mid up ensures that start = mid always moves forward. Trace for [-1,
                // -1, 0, 0, 1]: mid 2 gives 0, so start = 2; mid 3 gives 0, so start = 3; mid 4
                // gives 1, so end = 3; the result is 3.
                int mid = (start + end + 1) / 2;
                d = searchDirection(mid);
                if (d > 0) {
                    end = mid - 1;
                } else {
                    start = mid;
                }
            }
            return start;
        }

        // Builds the in-memory row model. Enabled-list tabs stay flat.
        // Available-list tabs get headers for unenabled metrics plus headers for
        // sections where every metric is enabled.
        private void rebuildRows() {
            rows.clear();

            int firstEnabled = getFirstEnabledIndex();
            int lastEnabled = getLastEnabledIndex();
            // Both searches return a boundary even when no option belongs, so the found start is
            // checked once more. For an empty array both return 0, and searchDirection(0) gives 1,
            // so hasEnabled is false.
            boolean hasEnabled = firstEnabled <= lastEnabled
                    && searchDirection(firstEnabled) == 0;

            // Only the disabled (available) modes get section headers and collapsing.
            boolean showSectionHeaders = mode == StatOptionAdapterMode.DisabledStats
                    || mode == StatOptionAdapterMode.DisabledGraphs;

            if (!showSectionHeaders) {
                // Flat lists copy the block one to one; every row is a metric row.
                if (hasEnabled) {
                    for (int i = firstEnabled; i <= lastEnabled; ++i) {
                        rows.add(metricRow(i, statOptions[i].Category,
                                statOptions[i].SubCategoryLabel, statOptions[i].SubCategoryKey));
                    }
                }
                return;
            }

            // Section headers come from the disabled block first. Headers for sections whose
            // visible options are all on are then inserted among them in section order.
            if (hasEnabled) {
                addSectionRows(firstEnabled, lastEnabled);
            }
            addFullySelectedHeaders();
        }

        /**
         * Adds a greyed, non-collapsible header for each section whose visible options are all on,
         * so the section still appears in the available list with no metric rows under it.
         */
        private void addFullySelectedHeaders() {
            // A section is blocked when it holds any visible option that is not on, even an
            // unavailable one. Such a section does not get a fully-selected header.
            Set<String> blockedSections = new HashSet<>();
            for (StatOption option : statOptions) {
                if (option.Visible && !isEnabledInList(option)) {
                    blockedSections.add(collapseKey(option.Category, option.SubCategoryKey));
                }
            }

            Set<String> appendedSections = new HashSet<>();
            // For example, if every visible option of a section is on, the first available one
            // among them adds that section's header; appendedSections.add returns false for the
            // others, so the section gets only one header.
            for (StatOption option : statOptions) {
                String section = collapseKey(option.Category, option.SubCategoryKey);
                // The checks are in order: visible, available, on in this list, not blocked, and
                // the first for its section.
                if (!option.Visible || !option.isAvailable()
                        || !isEnabledInList(option)
                        || blockedSections.contains(section)
                        || !appendedSections.add(section)) {
                    continue;
                }

                Row header = headerRow(option.Category, option.SubCategoryLabel, option.SubCategoryKey);
                header.selectedHeader = true;
                // The header goes before the first existing header that sorts after it, or at the
                // end. Because it is placed before a header, it never splits a section from its
                // metric rows.
                int insertAt = rows.size();
                for (int i = 0; i < rows.size(); ++i) {
                    Row existing = rows.get(i);
                    if (existing.isHeader && StatOption.compareSections(
                            header.category, header.subCategoryKey,
                            existing.category, existing.subCategoryKey) < 0) {
                        insertAt = i;
                        break;
                    }
                }
                rows.add(insertAt, header);
            }
        }

        /**
         * Walks the disabled block in array order and starts a new header whenever the category or
         * subcategory key changes. total counts every option in a run. owned and the metric rows
         * cover only sections that are not collapsed, so a collapsed section shows a header with
         * its count and no rows.
         */
        private void addSectionRows(int firstEnabled, int lastEnabled) {
            ovrMetric.MetricCategory currentCategory = null;
            String currentSubCategoryKey = null;
            Row currentHeader = null;

            for (int i = firstEnabled; i <= lastEnabled; ++i) {
                StatOption option = statOptions[i];
                // The null check comes first, so currentSubCategoryKey is never read before it is
                // set on the first iteration.
                if (currentHeader == null
                        || currentCategory != option.Category
                        || !currentSubCategoryKey.equals(option.SubCategoryKey)) {
                    currentCategory = option.Category;
                    currentSubCategoryKey = option.SubCategoryKey;
                    currentHeader = headerRow(currentCategory, option.SubCategoryLabel,
                            option.SubCategoryKey);
                    rows.add(currentHeader);
                }

                // total counts options whether or not they are shown, so a collapsed header still
                // reports how many metrics it hides.
                currentHeader.total++;
                // Collapse state is read from persistent settings for every option, keyed by mode
                // and section.
                if (!isCollapsed(option.Category, option.SubCategoryKey)) {
                    rows.add(metricRow(i, option.Category, option.SubCategoryLabel,
                            option.SubCategoryKey));
                    currentHeader.owned++;
                }
            }
        }

        /**
         * Metric rows keep a section copy so flat and sectioned lists share one Row type.
         */
        private Row metricRow(int statOptionIndex, ovrMetric.MetricCategory category,
                              String subCategoryLabel, String subCategoryKey) {
            return new Row(false, statOptionIndex, category, subCategoryLabel, subCategoryKey);
        }

        private Row headerRow(ovrMetric.MetricCategory category,
                              String subCategoryLabel, String subCategoryKey) {
            return new Row(true, -1, category, subCategoryLabel, subCategoryKey);
        }

        // Rebuilds the row model after collapse or metric state changes.
        @SuppressLint("NotifyDataSetChanged")
        private void rebuildRowsAndNotify() {
            rebuildRows();
            notifyDataSetChanged();
            // The sticky header decoration caches header data; invalidate it
            // now that the rows have changed.
            if (stickyHeaderDecoration != null) {
                stickyHeaderDecoration.invalidateHeaderData();
            }
        }

        /**
         * Binds a header view. It serves both the in-list header rows and the sticky copy drawn by
         * the decoration, so both always look the same.
         */
        private void bindHeaderViews(View view, final Row row) {
            TextView title = view.findViewById(R.id.sectionHeaderTitle);
            TextView count = view.findViewById(R.id.sectionHeaderCount);
            TextView chevron = view.findViewById(R.id.sectionHeaderChevron);

            // The title is formatted from the category's localized name and the subcategory label.
            String categoryLabel = getResources().getString(row.category.getDisplayNameResId());
            title.setText(getResources().getString(
                    R.string.metric_section_header_title, categoryLabel, row.subCategoryLabel));
            // A fully-selected header is not clickable or focusable and has no content
            // description, because toggleHeaderAt ignores it anyway.
            view.setClickable(!row.selectedHeader);
            view.setFocusable(!row.selectedHeader);
            view.setContentDescription(row.selectedHeader ? null :
                    getResources().getString(
                            R.string.metric_section_header_content_description));

            title.setAlpha(row.selectedHeader ? 0.4f : 1.0f);
            chevron.setVisibility(row.selectedHeader ? View.INVISIBLE : View.VISIBLE);
            // The count shows total, which includes collapsed metrics. Fully-selected headers show
            // no count.
            count.setText(row.selectedHeader ? "" : getResources().getString(
                    R.string.metric_section_header_count, row.total));
            // The chevron reflects the stored collapse flag, so it stays correct after the
            // activity is recreated.
            chevron.setText(isCollapsed(row.category, row.subCategoryKey)
                    ? R.string.metric_section_header_chevron_collapsed
                    : R.string.metric_section_header_chevron_expanded);
        }

        /**
         * Flips the stored collapse flag for the header's section and rebuilds the rows.
         */
        private void toggleHeaderAt(int position) {
            Row row = rows.get(position);
            // Metric rows and fully-selected headers cannot be toggled.
            if (!row.isHeader || row.selectedHeader) {
                return;
            }
            String key = collapseKey(row.category, row.subCategoryKey);
            boolean newValue =
                    !PersistentSettingsManager.get().getBoolean(key, false);
            PersistentSettingsManager.get().setBoolean(key, newValue);
            rebuildRowsAndNotify();
        }

        /**
         * The default is false, so every section starts expanded until the user collapses it.
         */
        private boolean isCollapsed(ovrMetric.MetricCategory category, String subCategoryKey) {
            return PersistentSettingsManager.get().getBoolean(
                    collapseKey(category, subCategoryKey), false);
        }

        // Collapse state is stored per adapter mode and section.
        private String collapseKey(ovrMetric.MetricCategory category, String subCategoryKey) {
            // For example, for an app metric without a group in the stats available list, the key
            // is section_collapsed_DisabledStats_AppDefined__default, with a double underscore
            // because the subcategory key begins with one.
            return "section_collapsed_" + mode.name() + "_" + category.name() + "_" + subCategoryKey;
        }

        @Override
        public boolean isHeader(int itemPosition) {
            // Out-of-range positions are treated as not a header instead of throwing.
            return itemPosition >= 0 && itemPosition < rows.size()
                    && rows.get(itemPosition).isHeader;
        }

        @Override
        public int getHeaderPositionForItem(int itemPosition) {
            // Walks back to the nearest header at or before the item, and returns NO_POSITION when
            // there is none, as in the flat lists. itemPosition must be below rows.size(), because
            // rows.get is called on it directly.
            for (int i = itemPosition; i >= 0; --i) {
                if (rows.get(i).isHeader) {
                    return i;
                }
            }
            return RecyclerView.NO_POSITION;
        }

        @Override
        public int getHeaderLayout(int headerPosition) {
            // The sticky header uses the same layout as in-list headers, so bindHeaderViews can
            // fill either.
            return R.layout.stat_option_header;
        }

        @Override
        public void bindHeaderData(View header, int headerPosition) {
            bindHeaderViews(header, rows.get(headerPosition));
        }

        @Override
        public void onHeaderClicked(int headerPosition) {
            // Out-of-range positions are ignored, because toggleHeaderAt calls rows.get on the
            // position without a check.
            if (headerPosition < 0 || headerPosition >= rows.size()) {
                return;
            }
            // Tap anywhere on the sticky header toggles its section.
            toggleHeaderAt(headerPosition);
        }

        // View holder for a metric row. The drag indicator is wired to the
        // adapter's ItemTouchHelper through a DragHandleController.
        private class StatOptionViewHolder extends RecyclerView.ViewHolder {
            /**
             * Replaced on every bind. The checkbox listeners read this field, so they act on
             * whichever option the holder currently shows.
             */
            private StatOption statOption;
            private final DragHandleController dragHandleController;

            public StatOptionViewHolder(View v) {
                super(v);
                View dragIndicator = v.findViewById(R.id.dragIndicator);
                dragHandleController = new DragHandleController(
                        dragIndicator,
                        this,
                        touchHelper,
                        dragCallback
                );
            }

            /**
             * Binds one option. It is called again whenever a row is rebound after
             * rebuildRowsAndNotify, and that rebind restores the checkbox state disabled during a
             * toggle.
             */
            public void setStatOption(StatOption option) {
                statOption = option;
                // Unavailable options get grey text and unchecked, disabled boxes, even when the
                // settings mark them on.
                boolean available = statOption.isAvailable();
                final boolean longPressDragAllowed = dragCallback.isLongPressDragEnabled();

                TextView textView = itemView.findViewById(R.id.textView);
                textView.setText(statOption.DisplayName);
                textView.setTextColor(available ?
                        getColor(android.R.color.black)
                        : getColor(android.R.color.tab_indicator_text));
                // While reordering is allowed the row has no tooltip; otherwise it gets the GPU or
                // memory tooltip that fits its stat, or an empty one.
                String disabledTooltip = longPressDragAllowed
                        ? ""
                        : getTooltipText(statOption.Stat);
                itemView.setTooltipText(disabledTooltip);

                CheckBox statEnabled = itemView.findViewById(R.id.statEnabled);
                CheckBox graphEnabled = itemView.findViewById(R.id.graphEnabled);

                // The handle is shown only in enabled lists with custom order on, matching
                // DragCallback.isLongPressDragEnabled.
                dragHandleController.setEnabled(longPressDragAllowed);

                if (statEnabled != null) {
                    // The old listener is removed before setChecked. Otherwise binding a recycled
                    // view would fire the previous option's handler and toggle it.
                    statEnabled.setOnCheckedChangeListener(null);
                    // The box shows checked only when the option is both on and available.
                    statEnabled.setChecked(statOption.isStatEnabled() && available);
                    statEnabled.setEnabled(!readOnly && available);
                    statEnabled.setTooltipText(disabledTooltip);
                    statEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.d("StatOptionAdapter", "Clicked stat enabled for stat" +
                                    " " + statOption.Name + " is checked: " + isChecked);

                            // Reverts a check on an unavailable option. setChecked(false) calls
                            // this listener again, and the same check returns right away.
                            if (!statOption.isAvailable()){
                                buttonView.setChecked(false);
                                return;
                            }

                            // Checking only takes effect in the available list and unchecking only
                            // in the visible list; any other pairing is logged and ignored. For
                            // example, unchecking a box in DisabledStats changes nothing.
                            if ((isChecked && mode != StatOptionAdapterMode.DisabledStats)
                                    || (!isChecked && mode != StatOptionAdapterMode.EnabledStats)) {
                                Log.d("StatOptionAdapter", "Clicked stat doesn't match with mode");
                                return;
                            }

                            // The box stays disabled until the rebuild below rebinds the row with
                            // fresh state, which blocks a second toggle in between.
                            buttonView.setEnabled(false);
                            statOption.enableStat(isChecked);
                            TelemetryHelper.getInstance().logEvent(
                                    isChecked? "setting_stat_metric_show" : "setting_stat_metric_hide",
                                    new String[]{statOption.DisplayName});
                            // Re-sorting moves the option across the boundary between the two
                            // lists' blocks in the shared array. Both adapters must rebuild
                            // afterwards because their row indexes are stale.
                            StatOption.sortStats(statOptions);

                            // A toggle can move several rows and headers, so rebuild all rows.
                            rebuildRowsAndNotify();
                            if (counterpartAdapter != null) {
                                counterpartAdapter.rebuildRowsAndNotify();
                                // Scrolls the other list to where the option landed, so the user
                                // can see it move.
                                int cpPos = counterpartAdapter.getRowPositionForStat(statOption.Stat);
                                if (cpPos >= 0) {
                                    counterpartAdapter.smoothScrollToPosition(cpPos);
                                }
                            }
                            updateMainActivityOverlayPreview();
                            notifySettingsChanged();
                        }
                    });
                }

                // Graph checkboxes follow the same steps as the stat box, using the graph flag,
                // the graph modes and sortGraphs.
                if (graphEnabled != null) {
                    graphEnabled.setOnCheckedChangeListener(null);
                    graphEnabled.setChecked(statOption.isGraphEnabled() && available);
                    graphEnabled.setEnabled(!readOnly && available);
                    graphEnabled.setTooltipText(disabledTooltip);
                    graphEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.d("StatOptionAdapter", "Clicked graph enabled for stat" +
                                    " " + statOption.Name + " is checked: " + isChecked);

                            if (!statOption.isAvailable()){
                                buttonView.setChecked(false);
                                return;
                            }

                            // Checking only takes effect in DisabledGraphs and unchecking only in
                            // EnabledGraphs.
                            if ((isChecked && mode != StatOptionAdapterMode.DisabledGraphs) ||
                                    (!isChecked && mode != StatOptionAdapterMode.EnabledGraphs))
                            {
                                Log.d("StatOptionAdapter", "Clicked graph doesn't match with mode");
                                return;
                            }

                            buttonView.setEnabled(false);
                            statOption.enableGraph(isChecked);
                            TelemetryHelper.getInstance().logEvent(
                                    isChecked? "setting_graph_metric_show" : "setting_graph_metric_hide",
                                    new String[]{statOption.DisplayName});
                            StatOption.sortGraphs(statOptions);

                            rebuildRowsAndNotify();
                            if (counterpartAdapter != null) {
                                counterpartAdapter.rebuildRowsAndNotify();
                                int cpPos = counterpartAdapter.getRowPositionForStat(statOption.Stat);
                                if (cpPos >= 0) {
                                    counterpartAdapter.smoothScrollToPosition(cpPos);
                                }
                            }
                            updateMainActivityOverlayPreview();
                            notifySettingsChanged();
                        }
                    });
                }
            }

            public StatOption getStatOption() { return statOption; }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(View v) {
                super(v);
                // Tap anywhere on the header toggles its section. Resolve
                // the position at click time to avoid stale callbacks from
                // an in-progress animation.
                v.setOnClickListener(view -> {
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        toggleHeaderAt(pos);
                    }
                });
            }

            void bind(Row row) {
                bindHeaderViews(itemView, row);
            }
        }

        /**
         * Drag rules for this adapter: vertical drags of metric rows only, with no swiping.
         */
        private class DragCallback extends ItemTouchHelper.Callback {

            // True when the live settings let the user reorder this list.
            public boolean isLongPressDragEnabled() {
                // The settings are read on every call, so switching custom order on or off takes
                // effect without rebuilding the adapter. Disabled modes always return false.
                switch (mode) {
                    case EnabledStats:
                        return DeviceManager.get().getSettings().isCustomStatOrderEnabled();
                    case EnabledGraphs:
                        return DeviceManager.get().getSettings().isCustomGraphOrderEnabled();
                }
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() { return false; }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {}

            @Override
            public int getMovementFlags(
                    @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder
            ) {
                // Header rows get no movement flags, so they cannot be dragged.
                if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
                    return makeMovementFlags(0, 0);
                }

                // Allow dragging up and down.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }

            // Move a stat/graph in the list of stats/graphs when indices are specified
            @Override
            public boolean onMove(
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder holder,
                    RecyclerView.ViewHolder target
            ) {
                // Dropping onto a header is refused, which keeps a drag inside the metric rows.
                if (target.getItemViewType() == VIEW_TYPE_HEADER) {
                    return false;
                }

                // These are row positions in the adapter; the matching statOptions indexes come
                // from the rows below.
                int fromPos = holder.getBindingAdapterPosition();
                int toPos = target.getBindingAdapterPosition();
                // A move onto the same row is accepted without changing anything.
                if (fromPos == toPos) {
                    return true;
                }

                Row fromRow = rows.get(fromPos);
                Row toRow = rows.get(toPos);
                // The flat enabled lists have no headers, so this guard only matters if a header
                // somehow reaches this point.
                if (fromRow.isHeader || toRow.isHeader) {
                    return false;
                }

                // Indices into statOptions of the rows being moved
                int from = fromRow.statOptionIndex;
                int to = toRow.statOptionIndex;

                getFirstEnabledIndex();
                // last is the end of this list's block in statOptions. Priorities up to it become
                // index-based.
                int last = getLastEnabledIndex();
                int dir = to > from ? 1 : -1;
                // For example, moving index 1 to 3 in [A, B, C, D]: C moves to 1, D moves to 2,
                // and B goes to 3, giving [A, C, D, B]. Moving 3 to 1 shifts the other way and
                // gives [A, D, B, C].
                StatOption moving = statOptions[from];

                // Shift the items between indices over to insert the moved one at target position
                for (int i = from; i != to; i += dir) {
                    statOptions[i] = statOptions[i + dir];
                }
                statOptions[to] = moving;

                // Reassign sort priorities: options up to the last enabled index take
                // their index, the rest keep their default order after them.
                int start = last + 1;
                // Example with last = 4, so start = 5: options at 0..4 get priorities 0..4, and
                // the option at index 7 gets the default priority for its stat plus 5. This places
                // them past 0..4 as long as the defaults are not negative.
                for(int i = 0; i < statOptions.length; i++) {
                    // Disabled modes have no case here, but DragCallback never enables dragging
                    // for them.
                    switch (mode) {
                        case EnabledStats:
                            statOptions[i].setStatSortPriority(
                                    i < start ? i : PerfDebugOverlay.GetDefaultStatSortPriority(statOptions[i].Stat) + start
                            );
                            break;
                        case EnabledGraphs:
                            statOptions[i].setGraphSortPriority(
                                    i < start ? i : PerfDebugOverlay.GetDefaultGraphSortPriority(statOptions[i].Stat) + start
                            );
                            break;
                    }
                }

                // No headers are involved, so a simple move can be notified.
                rebuildRows();
                // The row positions from the drag are notified, not statOptions indexes. The
                // counterpart adapter is not rebuilt here.
                notifyItemMoved(fromPos, toPos);
                updateMainActivityOverlayPreview();
                return true;
            }
        }
    }

    /**
     * Shows each record as two text lines: its full name, and its start time from Date.toString.
     */
    public class HistoryRecordAdapter extends ArrayAdapter<HistoryRecord> {
        public HistoryRecordAdapter(Context context, ArrayList<HistoryRecord> records) {
            super(context, 0, records);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryRecord record = getItem(position);

            // Recycled rows are reused; a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        getContext()).inflate(android.R.layout.simple_list_item_2,
                        parent, false);
            }

            TextView title = convertView.findViewById(android.R.id.text1);
            TextView subtitle = convertView.findViewById(android.R.id.text2);

            title.setText(record.getFullName());
            // Date.toString is used as is, so this line does not follow the device's date format
            // settings.
            subtitle.setText(record.getStartTime().toString());

            return convertView;
        }
    }

    /**
     * Sets up the four overlay placement sliders. Scale runs 1.0 to 3.0 and distance 0.1 to 2.0,
     * both in steps of 0.1; pitch and yaw move in steps of 1.
     */
    private void setupSeekBars() {
        SetupSeekBar(R.id.overlayScaleSlider, R.id.overlayScaleValue,
                1.0f, 3.0f, .1f, true, new SeekBarListener() {
            public void setValue(float value) {
                DeviceManager.get().getSettings().setOverlayScale(value);
            }
            public float getValue() {
                return DeviceManager.get().getSettings().getOverlayScale();
            }
        });
        SetupSeekBar(R.id.overlayDistanceSlider, R.id.overlayDistanceValue,
                0.1f, 2.0f, .1f, true, new SeekBarListener() {
            public void setValue(float value) {
                DeviceManager.get().getSettings().setOverlayDistance(value);
            }
            public float getValue() {
                return DeviceManager.get().getSettings().getOverlayDistance();
            }
        });
        // Head-locked placement limits pitch and yaw to ±35. Otherwise pitch spans ±90 and yaw
        // ±180. The head-lock switch calls this method again so the new range takes effect.
        SetupSeekBar(R.id.overlayPitchSlider, R.id.overlayPitchValue,
                DeviceManager.get().getSettings().isOverlayHeadLocked() ? -35.0f : -90.0f,
                DeviceManager.get().getSettings().isOverlayHeadLocked() ? 35.0f : 90.0f,
                1.0f, true, new SeekBarListener() {
            public void setValue(float value) {
                DeviceManager.get().getSettings().setOverlayPitch(value);
            }
            public float getValue() {
                return DeviceManager.get().getSettings().getOverlayPitch();
            }
        });
        SetupSeekBar(R.id.overlayYawSlider, R.id.overlayYawValue,
                DeviceManager.get().getSettings().isOverlayHeadLocked() ? -35.0f : -180.0f,
                DeviceManager.get().getSettings().isOverlayHeadLocked() ? 35.0f : 180.0f,
                1.0f, true, new SeekBarListener() {
            public void setValue(float value) {
                DeviceManager.get().getSettings().setOverlayYaw(value);
            }
            public float getValue() {
                return DeviceManager.get().getSettings().getOverlayYaw();
            }
        });
    }

    /**
     * Maps a float setting onto a SeekBar's integer progress. progress = (value - min) / increment
     * and max = (max - min) / increment, both truncated. For example, yaw with full range has min
     * -180, max 180 and step 1, so the bar max is 360 and a yaw of 0 is progress 180.
     */
    private void SetupSeekBar(int seekBarId, int labelId, final float min, final float max,
                              final float increment, boolean enabled, SeekBarListener listener){
        SeekBar seekBar = findViewById(seekBarId);
        seekBar.setEnabled(enabled);

        TextView label = findViewById(labelId);
        // One decimal place is shown for steps below 1, whole numbers otherwise. Locale.US keeps
        // the decimal point the same in every locale.
        label.setText(Math.abs(increment) < 1.0f ? String.format(Locale.US,
                "%.1f", listener.getValue()) : String.format(Locale.US, "%d",(int)listener.getValue()));
        // The listener is detached before setMax and setProgress. Otherwise those calls would fire
        // onProgressChanged and write a truncated value back into the settings.
        seekBar.setOnSeekBarChangeListener(null);
        // setMax comes before setProgress, so a progress above the old max is not clamped.
        seekBar.setMax((int)((max - min)/increment));
        // A stored value outside [min, max] produces a progress outside the bar's range, which the
        // SeekBar clamps when it displays it.
        seekBar.setProgress((int)((listener.getValue() - min)/increment));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Writes on every progress change, whether or not it came from the user. The label
                // then re-reads the setting, so it shows what was stored.
                listener.setValue(min+(increment * progress));
                TextView label = findViewById(labelId);

                label.setText(Math.abs(increment) < 1.0f ? String.format(Locale.US,
                        "%.1f", listener.getValue()) : String.format(Locale.US, "%d",(int)listener.getValue()));
            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            public void onStopTrackingTouch(SeekBar seekBar){
            }
        });
    }

    /**
     * The recording path line is shown only while recording is enabled.
     */
    private void updateRecordedMetricsPathTextVisibility() {
        TextView recordedMetricsPath = findViewById(R.id.recordedMetricsPath);
        recordedMetricsPath.setVisibility(
                DeviceManager.get().getSettings().isRecordingMetricsEnabled() ?
                        View.VISIBLE : View.GONE
        );
    }

    /**
     * Rebuilds the whole options page each time the Options state is applied. Fresh StatOption
     * arrays and adapters replace the old ones, each switch is set from the current settings, and
     * each listener is reinstalled to write its setting, log telemetry, refresh the preview where
     * needed and announce the change.
     */
    private void setOptionsViewState() {
        //Overlay Preview
        updateOverlayPreview();

        //Setup stat RecyclerViews
        final StatOption[] statOptions = getStatArray();
        // The stat lists sort their array with the stat ordering before the adapters build their
        // rows from it.
        StatOption.sortStats(statOptions);
        final StatOptionAdapter enabledStatAdapter =
                new StatOptionAdapter(statOptions, StatOptionAdapterMode.EnabledStats);
        final StatOptionAdapter disabledStatAdapter =
                new StatOptionAdapter(statOptions, StatOptionAdapterMode.DisabledStats);

        // A separate array for graphs, because graph order and enabled flags differ from stat
        // order. The two arrays never share StatOption objects.
        final StatOption[] graphOptions = getStatArray();
        StatOption.sortGraphs(graphOptions);
        final StatOptionAdapter enabledGraphAdapter =
                new StatOptionAdapter(graphOptions, StatOptionAdapterMode.EnabledGraphs);
        final StatOptionAdapter disabledGraphAdapter =
                new StatOptionAdapter(graphOptions, StatOptionAdapterMode.DisabledGraphs);

        // Links the pairs both ways, so a toggle in either list rebuilds the other one.
        enabledStatAdapter.setCounterpartAdapter(disabledStatAdapter);
        disabledStatAdapter.setCounterpartAdapter(enabledStatAdapter);
        enabledGraphAdapter.setCounterpartAdapter(disabledGraphAdapter);
        disabledGraphAdapter.setCounterpartAdapter(enabledGraphAdapter);

        RecyclerView visibleStatList = findViewById(R.id.statOptionVisibleList);
        visibleStatList.setAdapter(enabledStatAdapter);

        RecyclerView availableStatList = findViewById(R.id.statOptionAvailableList);
        availableStatList.setAdapter(disabledStatAdapter);
        // Only the available lists get sticky headers; the visible lists are flat.
        attachStickyHeaderDecoration(availableStatList, disabledStatAdapter);

        RecyclerView visibleGraphList = findViewById(R.id.graphOptionVisibleList);
        visibleGraphList.setAdapter(enabledGraphAdapter);

        RecyclerView availableGraphList = findViewById(R.id.graphOptionAvailableList);
        availableGraphList.setAdapter(disabledGraphAdapter);
        attachStickyHeaderDecoration(availableGraphList, disabledGraphAdapter);

        TextView versionInfo = findViewById(R.id.versionInfo);
        versionInfo.setText("v" + getVersionName());

        //Setup recording metrics.
        Switch enableRecordingMetricsSwitch = findViewById(R.id.recordMetrics);
        // The checked state is set before this listener is installed.
        enableRecordingMetricsSwitch.setChecked(DeviceManager.get().getSettings().isRecordingMetricsEnabled());
        enableRecordingMetricsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceManager.get().getSettings().enableRecordingMetrics(isChecked);
                // Turning recording off also stops recordings already in progress. Turning it on
                // only changes the setting.
                if(!isChecked){
                    MetricAggregator.stopAllActiveRecordings();
                }
                TelemetryHelper.getInstance().logEvent("setting_recording_metrics",
                        new String[]{isChecked ? "on" : "off"});
                updateRecordedMetricsPathTextVisibility();
                notifySettingsChanged();
            }
        });
        TextView recordedMetricsPath = findViewById(R.id.recordedMetricsPath);
        // The path text is set every time, and its visibility follows the recording setting.
        recordedMetricsPath.setText(getResources().getString(
                R.string.recorded_metrics_location,
                MetricAggregator.getMetricLogFolder()
        ));
        updateRecordedMetricsPathTextVisibility();

        // Allow capture overlay
        Switch allowCaptureOverlaySwitch = findViewById(R.id.allowCaptureOverlay);
        allowCaptureOverlaySwitch.setChecked(DeviceManager.get().getSettings().isOverlayCaptureAllowed());
        allowCaptureOverlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting allow capture to " + isChecked);
                DeviceManager.get().getSettings().allowOverlayCapture(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_capture_overlay",
                        new String[]{isChecked ? "on" : "off"});
                notifySettingsChanged();
            }
        });

        // Overlay and Stats
        Switch enableOverlaySwitch = findViewById(R.id.showOverlay);
        enableOverlaySwitch.setChecked(DeviceManager.get().getSettings().isOverlayEnabled());
        enableOverlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show overlay to " + isChecked);
                DeviceManager.get().getSettings().enableOverlay(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_persistent_overlay",
                        new String[]{isChecked ? "on" : "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableExperimentalRenderSwitch = findViewById(R.id.useExperimentalRenderer);
        // The experimental renderer switch appears only when the feature is supported and the
        // active rendering manager is a NativeOverlayRenderer; otherwise it is hidden.
        if(Feature.isSupported(Feature.OPENXR_VULKAN_NATIVE_RENDERING)
                && OverlayRenderingManager.get() instanceof NativeOverlayRenderer) {
            enableExperimentalRenderSwitch.setChecked(
                DeviceManager.get().getSettings().getPreferredNativeRendererBackend() ==
                    NativeOverlayRenderer.Backend.OPENXR_VULKAN
            );
            enableExperimentalRenderSwitch.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked
                        ) {
                            Log.d(TAG, "Setting 'use experimental renderer' to " + isChecked);
                            NativeOverlayRenderer.Backend newBackend = isChecked ?
                                NativeOverlayRenderer.Backend.OPENXR_VULKAN :
                                NativeOverlayRenderer.Backend.VRAPI_GLES;
                            DeviceManager.get().getSettings().setPreferredNativeRendererBackend(
                                newBackend
                            );
                            // A backend change asks for a process restart. The flag is read in
                            // onDestroy, which finish() leads to.
                            mNeedsToKillProcess = true;
                            MainActivity.this.finish();
                        }
                    }
            );
        } else {
            enableExperimentalRenderSwitch.setVisibility(View.GONE);
        }

        Switch enableStatsSwitch = findViewById(R.id.showStats);
        enableStatsSwitch.setChecked(DeviceManager.get().getSettings().isStatsEnabled());
        enableStatsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show stats to " + isChecked);
                DeviceManager.get().getSettings().enableStats(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_stats_overlay", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableCustomStatOrderSwitch = findViewById(R.id.customSortStats);
        enableCustomStatOrderSwitch.setChecked(DeviceManager.get().getSettings().isCustomStatOrderEnabled());
        enableCustomStatOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting custom stat order to " + isChecked);
                DeviceManager.get().getSettings().enableCustomStatOrder(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_stats_override_sort_order", new String[]{isChecked ? "on": "off"});
                // The sort order changed; refresh re-sorts both the visible and the available list.
                enabledStatAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableGraphSwitch = findViewById(R.id.showGraphs);
        enableGraphSwitch.setChecked(DeviceManager.get().getSettings().isGraphsEnabled());
        enableGraphSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show graph to " + isChecked);
                DeviceManager.get().getSettings().enableGraphs(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_graphs_overlay", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableCustomGraphOrderSwitch = findViewById(R.id.customSortGraphs);
        enableCustomGraphOrderSwitch.setChecked(DeviceManager.get().getSettings().isCustomGraphOrderEnabled());
        enableCustomGraphOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting custom graph order to " + isChecked);
                DeviceManager.get().getSettings().enableCustomGraphOrder(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_graphs_override_sort_order", new String[]{isChecked ? "on": "off"});
                // The sort order changed; refresh re-sorts both the visible and the available list.
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableDebugData = findViewById(R.id.showDebugData);
        enableDebugData.setChecked(DeviceManager.get().getSettings().isDebugDataEnabled());
        enableDebugData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show Debug data to " + isChecked);
                DeviceManager.get().getSettings().enableDebugData(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_display_debug_data", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enablePlayTime = findViewById(R.id.showPlayTime);
        enablePlayTime.setChecked(DeviceManager.get().getSettings().isPlayTimeEnabled());
        enablePlayTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show Play Time to " + isChecked);
                DeviceManager.get().getSettings().enablePlayTime(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_display_play_time", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableTimestamp = findViewById(R.id.showTimestamp);
        enableTimestamp.setChecked(DeviceManager.get().getSettings().isTimestampEnabled());
        Switch enableTimestampPerFrame = findViewById(R.id.timestampPerFrame);
        enableTimestampPerFrame.setChecked(DeviceManager.get().getSettings().isTimestampPerFrameEnabled());
        // The per-frame timestamp switch shows only while timestamps are on, and the timestamp
        // listener below keeps it in step.
        enableTimestampPerFrame.setVisibility(enableTimestamp.isChecked() ? View.VISIBLE : View.GONE);

        enableTimestamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show Timestamp to " + isChecked);
                DeviceManager.get().getSettings().enableTimestamp(isChecked);
                enableTimestampPerFrame.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                TelemetryHelper.getInstance().logEvent("setting_display_timestamp", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        enableTimestampPerFrame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting Timestamp Per Frame to " + isChecked);
                DeviceManager.get().getSettings().enableTimestampPerFrame(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_timestamp_per_frame", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch enableAppName = findViewById(R.id.showAppName);
        enableAppName.setChecked(DeviceManager.get().getSettings().isAppNameEnabled());
        enableAppName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting show App name to " + isChecked);
                DeviceManager.get().getSettings().enableAppName(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_display_app_name", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch hideAppStatsAndGraphsSwitch = findViewById(R.id.hideAppStatsAndGraphs);
        hideAppStatsAndGraphsSwitch.setChecked(DeviceManager.get().getSettings().areAppStatsAndGraphsHidden());
        hideAppStatsAndGraphsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Setting hide app stats and graphs to " + isChecked);
                DeviceManager.get().getSettings().hideAppStatsAndGraphs(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_app_stats_hidden", new String[]{isChecked ? "on": "off"});
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Switch headLockSwitch = findViewById(R.id.overlayHeadLock);
        headLockSwitch.setChecked(DeviceManager.get().getSettings().isOverlayHeadLocked());
        headLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceManager.get().getSettings().setOverlayHeadLocked(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_head_lock",
                        new String[]{isChecked ? "on": "off"});
                // Re-runs the slider setup, so pitch and yaw get the range for the new head-lock
                // mode and progress is recomputed from the new minimum.
                setupSeekBars();
                notifySettingsChanged();
            }
        });

        Button presetStatsNone = findViewById(R.id.presetStatsNone);
        presetStatsNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset overwrites the stat and graph selections in the settings, so both
                // arrays must be refreshed from the settings afterwards.
                PerfDebugOverlayPreset.PRESET_NONE.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"None"});
                // Refreshing the enabled adapter also rebuilds its available counterpart, so one
                // call per array covers both lists.
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Button presetStatsBasic = findViewById(R.id.presetStatsBasic);
        presetStatsBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerfDebugOverlayPreset.PRESET_BASIC.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"Basic"});
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Button presetStatsAdvanced = findViewById(R.id.presetStatsAdvanced);
        presetStatsAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerfDebugOverlayPreset.PRESET_ADVANCED.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"Advanced"});
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });

        Button presetStatsAdvancedPlusMemory = findViewById(R.id.presetStatsAdvancedPlusMemory);
        presetStatsAdvancedPlusMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerfDebugOverlayPreset.PRESET_ADVANCED_PLUS_MEMORY.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"Advanced With Memory"});
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });
        // The memory preset button is enabled only when memory stats are available; its tooltip
        // explains either way.
        presetStatsAdvancedPlusMemory.setEnabled(DeviceManager.get().getSettings().areMemoryStatsAvailable());
        presetStatsAdvancedPlusMemory.setTooltipText(getMemoryStatTooltipText());

        Button presetStatsAdvancedPlusGpu = findViewById(R.id.presetStatsAdvancedPlusGpu);
        presetStatsAdvancedPlusGpu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerfDebugOverlayPreset.PRESET_ADVANCED_PLUS_GPU.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"Advanced With GPU"});
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });
        presetStatsAdvancedPlusGpu.setEnabled(DeviceManager.get().getSettings().areGpuProfilerStatsAvailable());
        presetStatsAdvancedPlusGpu.setTooltipText(getGpuStatTooltipText());

        Button presetStatsAdvancedPlusMemoryAndGpu = findViewById(R.id.presetStatsAdvancedPlusMemoryAndGpu);
        presetStatsAdvancedPlusMemoryAndGpu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerfDebugOverlayPreset.PRESET_ADVANCED_PLUS_GPU_AND_MEMORY.apply();
                TelemetryHelper.getInstance().logEvent("quickset_enabled", new String[]{"Advanced With GPU And Memory"});
                enabledStatAdapter.refresh();
                enabledGraphAdapter.refresh();
                updateOverlayPreview();
                notifySettingsChanged();
            }
        });
        presetStatsAdvancedPlusMemoryAndGpu.setEnabled(
            DeviceManager.get().getSettings().areMemoryStatsAvailable() &&
                DeviceManager.get().getSettings().areGpuProfilerStatsAvailable()
        );
        // The combined preset's tooltip names the memory side when GPU stats are available, and
        // otherwise gives the GPU warning.
        presetStatsAdvancedPlusMemoryAndGpu.setTooltipText(
            DeviceManager.get().getSettings().areGpuProfilerStatsAvailable()
                ? getMemoryStatTooltipText()
                : getGpuStatTooltipText()
        );

        setupSeekBars();

        Switch droppedFramesScreenshotSwitch = findViewById(R.id.enableDroppedFrameScreenshot);
        droppedFramesScreenshotSwitch.setChecked(DeviceManager.get().getSettings().isDroppedFrameScreenshotEnabled());
        droppedFramesScreenshotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceManager.get().getSettings().enableDroppedFrameScreenshot(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_dropped_frame_screenshot",
                        new String[]{isChecked ? "on": "off"});
                if(isChecked){
                    int dropCount = DeviceManager.get().getSettings().getDroppedFrameCountLimit();
                    TelemetryHelper.getInstance().logEvent("setting_dropped_frame_count",
                            new String[]{String.valueOf(dropCount)});
                    int seconds = DeviceManager.get().getSettings().getDroppedFrameTimeLimit();
                    TelemetryHelper.getInstance().logEvent("setting_dropped_frame_seconds",
                            new String[]{String.valueOf(seconds)});
                }
                notifySettingsChanged();
            }
        });

        // Dropped-frame count limit, as whole numbers from 1 to 20. SetupSeekBar passes floats, so
        // setValue casts them to int.
        SetupSeekBar(R.id.droppedFrameCountLimitSlider,
                R.id.droppedFrameCountLimitValue,
                1,
                20,
                1,
                true,
                new SeekBarListener() {
                    @Override
                    public void setValue(float value) {
                        DeviceManager.get().getSettings().setDroppedFrameCountLimit((int)value);
                        // The new limit is logged only while dropped-frame screenshots are on; the
                        // switch logs the current limits when it is turned on.
                        if(DeviceManager.get().getSettings().isDroppedFrameScreenshotEnabled()) {
                            TelemetryHelper.getInstance().logEvent("setting_dropped_frame_count", new String[]{String.valueOf((int)value)});
                        }
                    }

                    @Override
                    public float getValue() {
                        return DeviceManager.get().getSettings().getDroppedFrameCountLimit();
                    }
                });

        SetupSeekBar(R.id.droppedFrameTimeLimitSlider,
                R.id.droppedFrameTimeLimitValue,
                5,
                120,
                1,
                true,
                new SeekBarListener() {
                    @Override
                    public void setValue(float value) {
                        DeviceManager.get().getSettings().setDroppedFrameTimeLimit((int)value);
                        if(DeviceManager.get().getSettings().isDroppedFrameScreenshotEnabled()) {
                            TelemetryHelper.getInstance().logEvent("setting_dropped_frame_seconds", new String[]{String.valueOf((int)value)});
                        }
                    }

                    @Override
                    public float getValue() {
                        return DeviceManager.get().getSettings().getDroppedFrameTimeLimit();
                    }
                });

        // The manual screenshot block is hidden, while the dropped-frame and low-FPS blocks are
        // shown.
        View screenshotView = findViewById(R.id.screenshotView);
        screenshotView.setVisibility(View.GONE);

        View droppedFrameView = findViewById(R.id.droppedFrameView);
        droppedFrameView.setVisibility(View.VISIBLE);

        View lowFpsView = findViewById(R.id.lowFpsView);
        lowFpsView.setVisibility(View.VISIBLE);

        Switch lowFpsScreenshotSwitch = findViewById(R.id.enableLowFpsScreenshot);
        lowFpsScreenshotSwitch.setChecked(DeviceManager.get().getSettings().isLowFpsScreenshotEnabled());
        lowFpsScreenshotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceManager.get().getSettings().enableLowFpsScreenshot(isChecked);
                TelemetryHelper.getInstance().logEvent("setting_low_fps_screenshot", new String[]{isChecked ? "on": "off"});
                if(isChecked){
                    int threshold = DeviceManager.get().getSettings().getLowFpsScreenshotThreshold();
                    TelemetryHelper.getInstance().logEvent("setting_low_fps_threshold", new String[]{String.valueOf(threshold)});
                    int cooldown =  DeviceManager.get().getSettings().getLowFpsScreenshotCooldown();
                    TelemetryHelper.getInstance().logEvent("setting_low_fps_cooldown", new String[]{String.valueOf(cooldown)});
                }
                notifySettingsChanged();
            }
        });

        // Low-FPS threshold from 1 to 90 and cooldown from 1 to 30, both in whole steps; each is
        // logged only while low-FPS screenshots are on.
        SetupSeekBar(R.id.lowFpsThresholdSlider,
                R.id.lowFpsThresholdValue,
                1,
                90,
                1,
                true,
                new SeekBarListener() {
                    @Override
                    public void setValue(float value) {
                        DeviceManager.get().getSettings().setLowFpsScreenshotThreshold((int)value);
                        if(DeviceManager.get().getSettings().isLowFpsScreenshotEnabled()){
                            TelemetryHelper.getInstance().logEvent("setting_low_fps_threshold", new String[]{String.valueOf((int)value)});
                        }
                    }

                    @Override
                    public float getValue() {
                        return DeviceManager.get().getSettings().getLowFpsScreenshotThreshold();
                    }
                });

        SetupSeekBar(R.id.lowFpsCooldownSlider,
                R.id.lowFpsCooldownValue,
                1,
                30,
                1,
                true,
                new SeekBarListener() {
                    @Override
                    public void setValue(float value) {
                        DeviceManager.get().getSettings().setLowFpsScreenshotCooldown((int)value);
                        if(DeviceManager.get().getSettings().isLowFpsScreenshotEnabled()){
                            TelemetryHelper.getInstance().logEvent("setting_low_fps_cooldown", new String[]{String.valueOf((int)value)});
                        }
                    }

                    @Override
                    public float getValue() {
                        return DeviceManager.get().getSettings().getLowFpsScreenshotCooldown();
                    }
                });

        Button takeScreenshot = findViewById(R.id.takeScreenshot);
        takeScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch screenshotWatermarkSwitch = findViewById(R.id.screenshotWatermark);
                screenshotWatermarkSwitch.isChecked();
            }
        });
    }

    /**
     * Installs a fresh sticky-header decoration on a list. Options setup runs again on every
     * refresh of that state, so earlier decorations must be removed, or the headers would be drawn
     * twice and clicks handled twice.
     */
    private void attachStickyHeaderDecoration(RecyclerView recyclerView, StatOptionAdapter adapter) {
        // Remove any sticky header decoration attached earlier before
        // installing the new one.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; --i) {
            // Iterating from the last index down keeps removals from shifting indexes that are not
            // yet visited.
            RecyclerView.ItemDecoration decoration = recyclerView.getItemDecorationAt(i);
            if (decoration instanceof StickyHeaderItemDecoration) {
                recyclerView.removeItemDecorationAt(i);
                recyclerView.removeOnItemTouchListener((StickyHeaderItemDecoration) decoration);
            }
        }

        // The decoration reads headers through the adapter's StickyHeaderItemDecoration.Callback
        // methods.
        StickyHeaderItemDecoration decoration = new StickyHeaderItemDecoration(adapter);
        // Registered both as a decoration and as an item touch listener; the loop above removes
        // both registrations of an old decoration together.
        recyclerView.addItemDecoration(decoration);
        recyclerView.addOnItemTouchListener(decoration);

        // Lets the adapter invalidate the decoration's cached headers.
        adapter.setStickyHeaderDecoration(decoration);
    }

    /**
     * Count of built-in metrics; app metric indexes begin here.
     */
    private static final int MAX_NUM_METRICS = ovrMetric.METRIC_MAX_AGGREGATED;

    /**
     * Builds one StatOption for every built-in metric and every app metric of the monitored app.
     * Each call makes new objects whose state is read from the current settings.
     */
    private StatOption[] getStatArray(){
        String monitoredApp = OVRMonitorMetricsServiceBase.getMonitoredApp();

        int numAppMetrics = AppMetricsManager.getMetricsCount(monitoredApp);
        // For example, with 3 app metrics the array holds MAX_NUM_METRICS + 3 entries, and the app
        // metrics sit at MAX_NUM_METRICS, +1 and +2.
        StatOption[] statArray = new StatOption[numAppMetrics + MAX_NUM_METRICS];
        for(int i = 0; i < MAX_NUM_METRICS; ++i) {
            String name = ovrMetric.METRIC_NAME[i];
            String friendlyName = getResources().getString(ovrMetric.METRIC_DISPLAY_NAME[i]);
            ovrMetric.MetricCategory category = ovrMetric.METRIC_CATEGORY[i];
            ovrMetric.MetricSubCategory subCategory = ovrMetric.METRIC_SUBCATEGORY[i];
            String subCategoryLabel = getResources().getString(subCategory.getDisplayNameResId());
            String subCategoryKey = subCategory.name();
            statArray[i] = new StatOption(
                "",
                name,
                friendlyName,
                i,
                category,
                subCategoryLabel,
                subCategoryKey
            );
        }

        for(int i = 0; i < numAppMetrics; ++i){
            // An app metric's Stat is its array index, so it is at least MAX_NUM_METRICS and
            // StatOption treats it as an app stat.
            int index = i + MAX_NUM_METRICS;
            String name = AppMetricsManager.getMetricName(monitoredApp, i);
            String friendlyName = AppMetricsManager.getMetricDisplayName(monitoredApp, i);
            AppMetric def = AppMetricsManager.getMetricDefinition(monitoredApp, i);
            // A missing definition puts the metric in the AppDefined category.
            ovrMetric.MetricCategory category = (def != null)
                    ? def.getCategory()
                    : ovrMetric.MetricCategory.AppDefined;
            // App metrics without a group share the "_default" section.
            String group = (def != null) ? def.getGroup() : null;
            // A null or empty group shares the "_default" section under a localized label. Any
            // other group is used as both label and key, and compareSubCategoryKeys sorts it after
            // built-in sections unless it matches a built-in subcategory name.
            boolean noCustomGroup = group == null || group.isEmpty();
            String subCategoryLabel = noCustomGroup
                ? getResources().getString(
                    R.string.metric_category_app_defined_default)
                : group;
            // The key, not the label, identifies the section for grouping and for the stored
            // collapse flag.
            String subCategoryKey = noCustomGroup ? "_default" : group;
            statArray[index] = new StatOption(
                monitoredApp,
                name,
                friendlyName,
                index,
                category,
                subCategoryLabel,
                subCategoryKey
            );
        }

        return statArray;
    }

    /**
     * Shares a PNG of the details panel. Without a record it does nothing. If the permission has
     * to be requested it returns, and a grant calls this method again through SHARE_REPORT_CODE.
     */
    private void shareReport(){
        if(mRecord == null){
            return;
        }

        // true means a request or a warning was shown instead; the share is not attempted.
        if(tryRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHARE_REPORT_CODE)) {
            return;
        }

        ScrollView v =
                findViewById(R.id.logDetails);

        // Both share buttons are hidden while the image is drawn, so they do not appear in the
        // report, and then shown again.
        View logButton = findViewById(R.id.logButton);
        View reportButton = findViewById(R.id.reportButton);
        logButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        // The bitmap takes the size of the scroll view's child, so the whole report is captured,
        // not only the part scrolled into view.
        Bitmap image = getBitmapFromView(v, v.getChildAt(0).getWidth(),
                v.getChildAt(0).getHeight());
        logButton.setVisibility(View.VISIBLE);
        reportButton.setVisibility(View.VISIBLE);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        // A new MediaStore image entry is created, titled with the record's app name. The PNG is
        // written into it and the entry's URI is shared.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,
                getString(R.string.perf_report_header, mRecord.getAppName()));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outstream;
        try {
            outstream = getApplicationContext().getContentResolver().openOutputStream(uri);
            image.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            outstream.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to write  bitmap to disk", e);
        }

        // The chooser gets the URI even if writing failed; the failure is only logged.
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getString(R.string.share_report)));
    }

    /**
     * Shares the record's CSV file, using the same permission-then-retry flow as shareReport
     * through SHARE_LOG_CODE.
     */
    private void shareLog(){
        HistoryRecord record = mRecord;

        if(record == null){
            return;
        }

        if(tryRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHARE_LOG_CODE)) {
            return;
        }

        // When the file does not exist yet, DeviceManager saves the record first so there is
        // something to share.
        File outputFile = new File(record.getPath());
        if(!outputFile.exists()){
            DeviceManager.get().saveRecord(record);
        }

        Intent shareableCsvFile = new Intent(Intent.ACTION_SEND);
        shareableCsvFile.setType("text/csv");
        shareableCsvFile.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.perf_log));
        // The file is exposed through this app's FileProvider, whose authority is the package name
        // plus ".fileprovider". The read grant lets the receiving app open it.
        shareableCsvFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", outputFile));
        shareableCsvFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareableCsvFile, getString(R.string.share_log)));
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of the given size.
     */
    private Bitmap getBitmapFromView(View view, int width, int height) {
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The view's background is drawn first, or solid white when it has none, so the PNG is not
        // transparent.
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        else {
            canvas.drawColor(Color.WHITE);
        }
        // The content is drawn on top at the view's own origin.
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Returns false only when the device's settings already hold the permission. Otherwise it asks
     * for it when requests are possible, or shows a warning when they are not, and returns true in
     * both cases, so the caller must stop.
     */
    private boolean tryRequestPermission(String permission, int requestCode, Device device){
        if(!device.getSettings().hasPermission(permission)) {
            // A successful request answers later in onRequestPermissionsResult with the same
            // requestCode.
            if(device.getSettings().canRequestPermissions()){
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {permission},
                        requestCode
                );
            }
            else{
                showWarningOverlay(getResources().getString(R.string.remote_permission_request_warning));
            }
            // true is returned even when only a warning was shown; the caller's action does not
            // run until it is retried.
            return true;
        }

        return false;
    }

    /**
     * Checks against the local device.
     */
    private boolean tryRequestPermission(String permission, int requestCode){
        return tryRequestPermission(permission, requestCode, DeviceManager.getLocal());
    }

    /**
     * Each request asks for exactly one permission, so a single granted result counts as success.
     * Any other result, including an empty array, is handled as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code decides which action is resumed or reverted.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            handlePermissionGranted(requestCode);
        }
        else{
            handlePermissionDenied(requestCode);
        }
    }

    /**
     * Resumes the action that waited on the permission. Switch-backed codes turn their switch and
     * setting on; the share codes re-run the share, and this time the check passes.
     */
    private void handlePermissionGranted(int requestCode){
        switch(requestCode){
            case RECORD_METRICS_CODE:{
                Switch enableRecordSwitch = findViewById(R.id.recordMetrics);
                enableRecordSwitch.setChecked(true);
                DeviceManager.get().getSettings().enableRecordingMetrics(true);
            }
            break;
            case DROPPED_FRAMES_SCREENSHOT_CODE: {
                Switch droppedFramesSwitch = findViewById(R.id.enableDroppedFrameScreenshot);
                droppedFramesSwitch.setChecked(true);
                DeviceManager.get().getSettings().enableDroppedFrameScreenshot(true);
            }
            break;
            case DRAW_OVERLAY_CODE:{
                Switch enableOverlaySwitch = findViewById(R.id.showOverlay);
                enableOverlaySwitch.setChecked(true);
                DeviceManager.get().getSettings().enableOverlay(true);
            }
            break;
            // Finishes the startup sequence begun in onCreate.
            case END_SESSION_CODE:
                MetricAggregator.endAllActiveSessions();
                listRecords();
                break;
            // The share is called again, and the permission check inside it now passes.
            case SHARE_REPORT_CODE:{
                shareReport();
                break;
            }
            case SHARE_LOG_CODE:{
                shareLog();
                break;
            }
        }
    }

    /**
     * Turns the matching switch and setting off. The share codes and END_SESSION_CODE have no
     * case, so a denial for them changes nothing here.
     */
    private void handlePermissionDenied(int requestCode){
        switch(requestCode){
            case RECORD_METRICS_CODE:{
                Switch enableRecordSwitch = findViewById(R.id.recordMetrics);
                enableRecordSwitch.setChecked(false);
                DeviceManager.get().getSettings().enableRecordingMetrics(false);
            }
                break;
            case DROPPED_FRAMES_SCREENSHOT_CODE: {
                Switch droppedFramesSwitch = findViewById(R.id.enableDroppedFrameScreenshot);
                droppedFramesSwitch.setChecked(false);
                DeviceManager.get().getSettings().enableDroppedFrameScreenshot(false);
            }
                break;
            case DRAW_OVERLAY_CODE:{
                Switch enableOverlaySwitch = findViewById(R.id.showOverlay);
                enableOverlaySwitch.setChecked(false);
                DeviceManager.get().getSettings().enableOverlay(false);
            }
                break;
        }
    }

    /**
     * Draws the overlay preview image on the options page. It is hidden when isOculusDevice is
     * true and the overlay is on, and left unchanged while its parent view is not visible.
     */
    private void updateOverlayPreview() {
        ImageView imageView = findViewById(R.id.perfDebugPreview);

        // In that case the live overlay is visible, so the preview would duplicate it.
        if (isOculusDevice() && DeviceManager.get().getSettings().isOverlayEnabled()) {
            imageView.setVisibility(View.GONE);
        } else {
            View parentOptionsView = (View)imageView.getParent();
            // Rendering is skipped while the options view is hidden. Settings handlers can still
            // call this method from other views.
            if (parentOptionsView.getVisibility() == View.VISIBLE) {
                DeviceManager.get().getSettings().getPerfDebugOverlay().UpdateTexture(
                        new PerfDebugOverlay.TextureReceiver() {
                            // Returns the shared bitmap, recreating it only when the requested
                            // size differs. A zero or negative size clears it to null, which hides
                            // the preview below.
                            private @Nullable Bitmap getBitmap(int width, int height) {
                                if (width > 0 && height > 0) {
                                    if (overlayPreviewBitmap == null ||
                                        overlayPreviewBitmap.getWidth() != width ||
                                        overlayPreviewBitmap.getHeight() != height) {
                                        overlayPreviewBitmap =
                                            Bitmap.createBitmap(
                                                width,
                                                height,
                                                Bitmap.Config.ARGB_8888
                                            );
                                    }
                                } else {
                                    // Dropping the bitmap here makes the check after UpdateTexture
                                    // hide the image view.
                                    overlayPreviewBitmap = null;
                                }
                                return overlayPreviewBitmap;
                            }

                            @Override public void updateTexture(
                                    int[] texture, int textureWidth, int textureHeight,
                                    int displayedWidth, int displayedHeight,
                                    int textureUpdateCount) {

                                // The bitmap is sized to the displayed area, which can be smaller
                                // than the texture.
                                Bitmap bitmap = getBitmap(displayedWidth, displayedHeight);
                                if (bitmap != null) {
                                    // The stride is the full texture width, while only the
                                    // displayed rectangle is copied. For example, with a texture
                                    // 512 wide and 400 displayed, each copied row uses 400 ints
                                    // and skips the remaining 112.
                                    bitmap.setPixels(texture, 0, textureWidth, 0, 0,
                                        displayedWidth, displayedHeight
                                    );
                                }
                            }
                        }
                );

                // The field is read after the UpdateTexture call, so the view shows whatever
                // bitmap the receiver left there.
                if (overlayPreviewBitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(overlayPreviewBitmap);
                    // The color filter from PerfDebugOverlay is applied because the overlay's
                    // pixels are in BGRA order.
                    imageView.setColorFilter(PerfDebugOverlay.GetBgraColorFilter());
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the installed package's version name, or returns "unknown" when the package lookup
     * fails.
     */
    private String getVersionName(){
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            return manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to fetch version name. ", e);
            return "unknown";
        }
    }

    /**
     * Set by the renderer switch and read in onDestroy; when true, the process is killed shortly
     * after the activity is destroyed.
     */
    private boolean mNeedsToKillProcess = false;

    /**
     * Posts the refresh to the UI thread, because the receiver's callback may run elsewhere and
     * the refresh touches views.
     */
    @Override
    public void onSettingsChanged() {
        runOnUiThread(this::refreshCurrentViewState);
    }

    /**
     * The Options state is refreshed in place, so adapters and scroll positions survive. Any other
     * state is re-applied through setViewState, which reloads its content.
     */
    private void refreshCurrentViewState() {
        // Rebuilding the whole options page would replace every adapter and reinstall every
        // listener, so only the lists, five switches and the preview are refreshed.
        if (currentViewState == ViewState.Options) {
            refreshOptionsAdapters();
            updateOverlayPreview();
        } else {
            setViewState(currentViewState);
        }
    }

    /**
     * Each list's adapter reloads its options from the settings. Refreshing an adapter also
     * rebuilds its counterpart, so each list's rows are rebuilt twice here.
     */
    private void refreshOptionsAdapters() {
        refreshRecyclerViewAdapter(R.id.statOptionVisibleList);
        refreshRecyclerViewAdapter(R.id.statOptionAvailableList);
        refreshRecyclerViewAdapter(R.id.graphOptionVisibleList);
        refreshRecyclerViewAdapter(R.id.graphOptionAvailableList);
        // Only the switches whose setting can change from outside the activity are synced.
        refreshSwitchChecked(R.id.showOverlay, DeviceManager.get().getSettings().isOverlayEnabled());
        refreshSwitchChecked(R.id.showStats, DeviceManager.get().getSettings().isStatsEnabled());
        refreshSwitchChecked(R.id.showGraphs, DeviceManager.get().getSettings().isGraphsEnabled());
        refreshSwitchChecked(R.id.recordMetrics, DeviceManager.get().getSettings().isRecordingMetricsEnabled());
        refreshSwitchChecked(R.id.allowCaptureOverlay, DeviceManager.get().getSettings().isOverlayCaptureAllowed());
    }

    /**
     * Updates a switch only when its state differs. A missing view is skipped.
     */
    private void refreshSwitchChecked(int switchId, boolean checked) {
        Switch toggle = findViewById(switchId);
        // setChecked would run the switch's listener, which writes the setting and announces it
        // again, so unchanged switches are left alone.
        if (toggle != null && toggle.isChecked() != checked) {
            toggle.setChecked(checked);
        }
    }

    /**
     * Lists whose adapter is not a StatOptionAdapter, such as one not yet set up, are skipped.
     */
    private void refreshRecyclerViewAdapter(int recyclerViewId) {
        RecyclerView recyclerView = findViewById(recyclerViewId);
        if (recyclerView == null || !(recyclerView.getAdapter() instanceof StatOptionAdapter)) {
            return;
        }
        ((StatOptionAdapter) recyclerView.getAdapter()).refresh();
    }

    /**
     * Log tag under which notifySettingsChanged writes its change line.
     */
    private static final String SETTINGS_CHANGED_TAG = "OVRMetricsTool.SettingsChanged";

    private static final String EXTRA_KEY_HANDSHAKE_BINDER = "extra_key_handshake_binder";
}
