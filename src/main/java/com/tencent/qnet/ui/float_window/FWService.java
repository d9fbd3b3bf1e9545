/*
 * Runs an Android service that places up to two overlay windows over other apps: a draggable
 * control bar and a draggable info panel. Each is created in onCreate only when its GlobalSettings
 * flag is set. The control bar toggles LocalVpnService.IsActive, switches the launched app on a
 * double tap, and can expand a list of ProposalManager profiles. Picking a profile refreshes the
 * info panel with its name and non-zero parameters. A background thread posts a ping reading to
 * the main activity's UI thread about every 2.5 seconds, and onDestroy stops that loop and removes
 * whichever windows exist.
 */
package com.tencent.qnet.ui.float_window;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;

import java.util.List;

public class FWService extends Service implements Runnable {
    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns null before
     * construction and after destruction.
     */
    private static FWService Instance = null;
    public static FWService getInstance() { return Instance; }

    /**
     * Written only by the global-layout listener in createHelperWnd and saved as FW_MODE on every
     * control-bar drag; it stays false unless that listener has run.
     */
    private boolean m_status_bar_visible = false;

    WindowManager m_window_manager = null;
    /**
     * The drag listeners change these params in place and hand them back to updateViewLayout, so
     * they always hold each window's current position.
     */
    WindowManager.LayoutParams m_fw_params = null, m_fw_params_info = null;
    /**
     * m_float_window is null when both overlay types failed, which onDestroy checks; m_root is the
     * container the expanded profile list is added to.
     */
    LinearLayout m_float_window, m_root;
    LinearLayout m_float_window_info, m_info_root;
    ImageView m_img_start, m_img_icon, m_img_expand;
    LinearLayout m_expand;

    /**
     * m_is_started mirrors LocalVpnService.IsActive as read in init_events and flipped by the
     * start button; m_is_expanded tracks whether m_expand is attached under m_root.
     */
    private boolean m_is_started = false, m_is_expanded = false;

    /**
     * Flipped on each icon double tap; true targets this app's own package, false targets the
     * proxied app when one is set.
     */
    boolean m_qnet_activity = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public FWService() {
        Instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The info panel is created before the control bar so that init_events, via
        // updateInfoActiveStatus, finds m_float_window_info already set and can show the active
        // state at once.
        if (GlobalSettings.getInstance().showFWInfo())
            create_qnet_fw_info();
        if (GlobalSettings.getInstance().showFWCtrl())
            create_qnet_fw();

        // The thread loops until onDestroy clears m_ping_running.
        m_update_ping_thread.start();
        // m_expand is still null here, so only the info panel is filled with the selected profile.
        onProfileChanged();
    }

    /**
     * Restores the control bar's last saved position from FW_PRES, defaulting to 0,0, then adds
     * the window; addView can throw when the overlay type isn't permitted, and the caller then
     * retries with another type.
     */
    private void create_fw(boolean expand, int fw_type) {
        m_fw_params = new WindowManager.LayoutParams();
        m_window_manager = (WindowManager)(getApplication().getSystemService(WINDOW_SERVICE));

        m_fw_params.type = fw_type;
        m_fw_params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
        m_fw_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        SharedPreferences pref = getSharedPreferences("FW_PRES", MODE_PRIVATE);
        // TOP|LEFT gravity makes x and y offsets from the screen's top-left corner, which the drag
        // math in init_events relies on.
        m_fw_params.gravity = Gravity.TOP | Gravity.LEFT;
        m_fw_params.x = pref.getInt("FW_X", 0);
        m_fw_params.y = pref.getInt("FW_Y", 0);

        m_fw_params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_fw_params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        m_float_window = (LinearLayout)LayoutInflater.from(getApplication())
                .inflate(R.layout.layout_float_window, null);

        m_window_manager.addView(m_float_window, m_fw_params);
        m_float_window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        m_root = m_float_window.findViewById(R.id.fw_root);
    }


    /**
     * Mirrors create_fw but anchors the panel top-right at 0,0 each time with a fixed width; as
     * the first window created, it usually fetches the window manager itself.
     */
    private void create_fw_info(int fw_type) {
        m_fw_params_info = new WindowManager.LayoutParams();
        if (m_window_manager == null)
            m_window_manager = (WindowManager)(getApplication().getSystemService(WINDOW_SERVICE));

        m_fw_params_info.type = fw_type;
        m_fw_params_info.format = PixelFormat.RGBA_8888;
        m_fw_params_info.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        getSharedPreferences("FW_PRES", MODE_PRIVATE);

        // With RIGHT gravity, x counts leftward from the right edge, which is why the drag handler
        // in init_events_info subtracts horizontal movement.
        m_fw_params_info.gravity = Gravity.TOP | Gravity.RIGHT;
        m_fw_params_info.x = 0;
        m_fw_params_info.y = 0;

        float scale = getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels with rounding: at density 2.0 this is 300.5, cast to 300; at
        // 2.625 it is 394.25, cast to 394.
        m_fw_params_info.width = (int)(150 * scale + 0.5f);
        m_fw_params_info.height = WindowManager.LayoutParams.WRAP_CONTENT;

        m_float_window_info = (LinearLayout)LayoutInflater.from(getApplication())
                .inflate(R.layout.layout_float_window_info, null);

        m_window_manager.addView(m_float_window_info, m_fw_params_info);
        m_float_window_info.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        m_info_root = m_float_window_info.findViewById(R.id.fw_info_root);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void create_qnet_fw()
    {
        // The first window type is tried. If addView throws, the second type is tried. If both
        // fail, the window is dropped and no event handlers are attached.
        try {
            create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e0) {
            try {
                create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_float_window = null;
                return;
            }
        }

        try {
            init_events();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same two-type fallback as create_qnet_fw; after a double failure the reference is
     * null, so updateFWInfo, updateInfoActiveStatus, onDestroy and the ping loop all skip the
     * panel.
     */
    private void create_qnet_fw_info()
    {
        try {
            create_fw_info(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e0) {
            try {
                create_fw_info(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_float_window_info = null;
                return;
            }
        }

        // Errors while wiring events are caught separately, so the panel stays on screen but may
        // not respond to dragging.
        try {
            init_events_info();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Persists the control bar's top-left offset, which create_fw reads back on next creation;
     * commit writes synchronously, and failures are only printed so dragging continues.
     */
    private void save_fw_pos(int x, int y, boolean pan_mode)
    {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("FW_PRES", MODE_PRIVATE).edit();
            editor.putInt("FW_X", x);
            editor.putInt("FW_Y", y);
            editor.putBoolean("FW_MODE", pan_mode);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs m_float_window already added; wires the icon's double tap and drag, the start/stop
     * toggle and the expand toggle.
     */
    private void init_events()
    {
        m_img_icon = m_float_window.findViewById(R.id.img_icon);
        m_img_icon.setOnClickListener(new OnClickListener() {
            // Keeps the two latest click times; each click shifts the newer value down and stores
            // the new time last, so click_times[0] is the previous click.
            long[] click_times = new long[2];
            @Override
            public void onClick(View v) {
                System.arraycopy(click_times, 1, click_times, 0, click_times.length - 1);
                click_times[click_times.length - 1] = SystemClock.uptimeMillis();
                // A tap counts as a double click when the previous one was under 500 ms earlier:
                // clicks at 1000 and 1300 ms give 300, so the switch runs.
                if (SystemClock.uptimeMillis() - click_times[0] < 500) {
                    // double clicked
                    m_qnet_activity = !m_qnet_activity;
                    String name = "QNET";
                    String package_name = FWService.this.getPackageName();
                    getDrawable(R.drawable.image_qnet);
                    // Only when toggled to false and a proxy app exists does the target become
                    // that app's package and label; otherwise it stays this app's package with the
                    // name QNET.
                    if (!m_qnet_activity) {
                        if (AppProxyManager.Instance.getProxyApp() != null) {
                            package_name = AppProxyManager.Instance.getProxyApp().getPkgName();
                            name = AppProxyManager.Instance.getProxyApp().getAppLabel();
                        }
                    }

                    String tips = String.format("%s %s", getResources().getString(R.string.fw_process_switch), name);
                    Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();

                    Intent intent = getPackageManager().getLaunchIntentForPackage(package_name);
                    startActivity(intent);
                }
            }
        });
        m_img_icon.setOnTouchListener(new OnTouchListener()
        {
            private long m_last_click_time = 0;
            // Per-gesture anchor: the raw touch point and the window position when the gesture
            // began.
            private int m_x = 0, m_y = 0, m_pos_x= 0, m_pos_y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long time_cur = System.currentTimeMillis();
                // A gap over 500 ms since the last touch event starts a new gesture and
                // re-anchors. Otherwise the window moves by the finger's offset: anchor (400,600)
                // with window (50,80) and finger at (430,590) gives window (80,70).
                if (time_cur - m_last_click_time > 500) {
                    m_x = (int)event.getRawX();
                    m_y = (int)event.getRawY();
                    m_pos_x = m_fw_params.x;
                    m_pos_y = m_fw_params.y;
                }
                m_last_click_time = time_cur;

                m_fw_params.x = m_pos_x + (int)(event.getRawX()) - m_x;
                m_fw_params.y = m_pos_y + (int)(event.getRawY()) - m_y;
                m_window_manager.updateViewLayout(m_float_window, m_fw_params);
                save_fw_pos(m_fw_params.x, m_fw_params.y, m_status_bar_visible);
                // Returning false leaves the event unconsumed, so the click listener still
                // receives taps and double-tap detection keeps working.
                return false;
            }
        });

        m_img_start = m_float_window.findViewById(R.id.img_start);
        // The button starts from LocalVpnService.IsActive, so it shows pause when active and play
        // otherwise.
        m_is_started = LocalVpnService.IsActive;
        updateInfoActiveStatus(m_is_started);

        m_img_start.setImageDrawable(getDrawable(m_is_started ?
            R.drawable.ic_pause : R.drawable.ic_play_arrow));

        m_img_start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_is_started = !m_is_started;

                updateInfoActiveStatus(m_is_started);
                m_img_start.setImageDrawable(getDrawable(m_is_started ?
                        R.drawable.ic_pause : R.drawable.ic_play_arrow));
                // This toggle is the only place in this class that writes
                // LocalVpnService.IsActive.
                LocalVpnService.IsActive = m_is_started;

                String tips = getResources().getString(m_is_started ? R.string.fw_config_active : R.string.fw_config_inactive);
                Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_SHORT).show();
            }
        });

        m_img_expand = m_float_window.findViewById(R.id.img_expand);
        m_img_expand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_is_expanded = !m_is_expanded;
                m_img_expand.setImageDrawable(getDrawable(m_is_expanded ?
                    R.drawable.ic_expand_less : R.drawable.ic_expand_more));

                // Expanding inflates a new profile list each time; onProfileChanged runs before
                // addView so the list already has its adapter and highlight when shown.
                if (m_is_expanded) {
                    WindowManager.LayoutParams fw_params = new WindowManager.LayoutParams();
                    fw_params.gravity = Gravity.TOP | Gravity.LEFT;
                    fw_params.x = 0;
                    fw_params.y = 0;
                    fw_params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    fw_params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    LayoutInflater inflater = LayoutInflater.from(getApplication());
                    m_expand = (LinearLayout) inflater.inflate(R.layout.layout_float_window_expand, null);

                    onProfileChanged();
                    m_root.addView(m_expand, fw_params);
                }
                else {
                    // After collapsing, m_expand is null, so later onProfileChanged calls skip the
                    // list and only refresh the info panel.
                    if (m_expand != null) {
                        m_root.removeView(m_expand);
                        m_expand = null;
                    }
                }
            }
        });
    }

    private void init_events_info()
    {
        // Uses the same gesture anchoring as the control bar, but x is subtracted because the
        // panel is right-anchored: moving the finger 30 px right lowers x by 30 and moves the
        // panel right. The position is not saved, so the panel reopens at top-right.
        m_info_root.setOnTouchListener(new OnTouchListener()
        {
            private long m_last_click_time = 0;
            private int m_x = 0, m_y = 0, m_pos_x= 0, m_pos_y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long time_cur = System.currentTimeMillis();
                if (time_cur - m_last_click_time > 500) {
                    m_x = (int)event.getRawX();
                    m_y = (int)event.getRawY();
                    m_pos_x = m_fw_params_info.x;
                    m_pos_y = m_fw_params_info.y;
                }
                m_last_click_time = time_cur;

                m_fw_params_info.x = m_pos_x - (int)(event.getRawX()) + m_x;
                m_fw_params_info.y = m_pos_y + (int)(event.getRawY()) - m_y;
                m_window_manager.updateViewLayout(m_float_window_info, m_fw_params_info);
                return false;
            }
        });
    }

    View m_helperWnd;
    /**
     * Adds an invisible overlay 1 px wide and full height at the right edge, and on each layout
     * pass compares its height with the display height. A display of 2340 px with the view at 2277
     * px sets m_status_bar_visible to true; equal heights set it to false.
     */
    private void createHelperWnd()
    {
        try {
            final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            wlp.gravity = Gravity.TOP | Gravity.RIGHT;
            wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wlp.width = 1;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.format = PixelFormat.TRANSPARENT;

            m_helperWnd = new View(this);
            wm.addView(m_helperWnd, wlp);
            m_helperWnd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    int h1 = dm.heightPixels;
                    int h2 = m_helperWnd.getHeight();

                    m_status_bar_visible = h1 == h2 ? false : true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void run() {
    }

    @Override
    public void onDestroy() {
        Instance = null;
        // Clearing the flag ends the ping loop after its current iteration; each window is removed
        // only if it was created.
        m_ping_running = false;

        if (m_float_window != null)
            m_window_manager.removeView(m_float_window);
        if (m_float_window_info != null)
            m_window_manager.removeView(m_float_window_info);

        super.onDestroy();
    }


    /**
     * volatile so the ping thread sees the write made by onDestroy on another thread.
     */
    private volatile boolean m_ping_running = true;
    private Thread m_update_ping_thread = new Thread() {
        public void run() {
            long time = 0;
            while (m_ping_running) {
                try {
                    // While there is no info panel, nothing is posted.
                    if (m_float_window_info == null)
                        continue;
                    long time_cur = System.currentTimeMillis();
                    // Posts at most once per 2500 ms and otherwise sleeps 100 ms; since time
                    // starts at 0, the first pass posts immediately.
                    if (time_cur - time > 2500) {
                        time = time_cur;
                        // TextView updates must run on the UI thread, so the work is posted
                        // through the main activity.
                        MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Until LocalVpnService has an instance, or while either ping
                                // reading is zero or below, the text keeps its last value.
                                if (LocalVpnService.Instance == null) {
                                    return;
                                }
                                TextView tv = m_float_window_info.findViewById(R.id.txt_ping);

                                int real_ping = LocalVpnService.Instance.getRealPing();
                                int ping = LocalVpnService.Instance.getPing();

                                if (ping > 0 && real_ping > 0) {
                                    // calculate the real ping.
                                    int delay_total = 3;
                                    // Shown value = real_ping − adjusted ping + max(adjusted ping,
                                    // configured delays). With ping 23, (23−3)×2 = 40. Delays of
                                    // 10 and 20 total 30, below 40, so delay becomes 40; real_ping
                                    // 120 shows 120 ms. With delays of 50 and 50, delay is 100 and
                                    // 120 shows 180 ms.
                                    ping = ping - delay_total;
                                    ping = ping * 2;

                                    int delay = NetworkConfig.Instance().getDelay(false) + NetworkConfig.Instance().getDelay(true);
                                    if (delay < ping)
                                        delay = ping;

                                    ping = real_ping - ping;
                                    ping += delay;

                                    tv.setText(String.format("%dms", ping));
                                    // Color bands: under 100 ms green, 100 to 199 orange, 200 and
                                    // over red.
                                    if (ping < 100)
                                        tv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                    else if (ping < 200)
                                        tv.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                                    else
                                        tv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                }
                            }
                        });
                    }
                    else {
                        sleep(100);
                    }
                }
                catch (Exception e) {
                    // Any exception in an iteration is printed and the loop goes on.
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Public so other code can refresh the windows after the profile list or selection changes; it
     * rebuilds the list adapter when expanded, then updates the info panel, logging any exception
     * under LOG_TAG.
     */
    public void onProfileChanged() {
        try {
            List<String> proposalNames = ProposalManager.GetInstance().getProfileList();
            int activeProfileID = ProposalManager.GetInstance().GetSelectedProfileID();

            if (m_expand != null) {
                ListView listView = m_expand.findViewById(R.id.lv_profileName);
                // 创建适配器对象
                QnetListViewAdapter adapter = new QnetListViewAdapter(getApplication(),
                        proposalNames);
                // IDs outside the list are ignored by setSelectPosition, leaving no row
                // highlighted.
                adapter.setSelectPosition(activeProfileID);

                // 配置适配器
                listView.setAdapter(adapter);

                // 点击事件
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position is reported to ProposalManager, highlighted, and used
                        // as the profile index for the info panel, so list order must match
                        // GetProposal order.
                        ProposalManager.GetInstance().OnSelectedProfileChanged(position, false);
                        adapter.setSelectPosition(position);

                        updateFWInfo(position);
                    }
                });
            }

            // activeProfileID indexes GetProposal(); an out-of-range index throws and is caught
            // below.
            updateFWInfo(activeProfileID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "onProfileChanged : " + e.getMessage());
        }
    }

    /**
     * Does nothing without an info panel; otherwise shows the profile's name and parameter
     * summary.
     */
    private void updateFWInfo(int idx) {
        if (m_float_window_info != null) {
            NetProfile profile = ProposalManager.GetInstance().GetProposal().get(idx);

            TextView tv = m_float_window_info.findViewById(R.id.txt_profile);
            tv.setText(String.format("%s", profile.Name));

            tv = m_float_window_info.findViewById(R.id.txt_info);
            tv.setText(getProfileOutInfo(profile));
        }
    }

    /**
     * Shows a green active label or a red inactive label, and is skipped when no info panel
     * exists.
     */
    private void updateInfoActiveStatus(boolean active) {
        if (m_float_window_info == null)
            return;

        TextView tv = m_float_window_info.findViewById(R.id.txt_active);
        if (active) {
            tv.setText(getResources().getString(R.string.fw_info_profile_active));
            tv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        else {
            tv.setText(getResources().getString(R.string.fw_info_profile_inactive));
            tv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    /**
     * Adds one line for each parameter pair where either value is positive, after a pcap-dump line
     * when that setting is on. OutDelay 100 and InDelay 0 give "label: 100 / 0 ms".
     */
    private String getProfileOutInfo(NetProfile profile) {
        StringBuilder builder = new StringBuilder();

        if (GlobalSettings.getInstance().dumpPcap()) {
            builder.append(String.format("%s %s\n",
                    getString(R.string.fw_dump_ping),
                    getString(R.string.fw_dump_ping_on)));
        }
        int outDelay = profile.getParamIntValue("OutDelay");
        int inDelay = profile.getParamIntValue("InDelay");
        if (outDelay > 0 || inDelay > 0)
            builder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_delay), outDelay, inDelay));

        int outDelayBias = profile.getParamIntValue("OutDelayBias");
        int inDelayBias = profile.getParamIntValue("InDelayBias");
        if (outDelayBias > 0 || inDelayBias > 0)
            builder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_bias), outDelayBias, inDelayBias));

        int outRate = profile.getParamIntValue("OutRate");
        int inRate = profile.getParamIntValue("InRate");
        if (outRate > 0 || inRate > 0)
            builder.append(String.format("%s: %d / %d %%\n", getResources().getString(R.string.fw_info_rate), outRate, inRate));

        int outBW = profile.getParamIntValue("OutBandwidth");
        int inBW = profile.getParamIntValue("InBandwidth");
        if (outBW > 0 || inBW > 0)
            builder.append(String.format("%s: %d / %d kbps\n", getResources().getString(R.string.fw_info_bandwidth), outBW, inBW));

        int outPass = profile.getParamIntValue("OutPass");
        int outLoss = profile.getParamIntValue("OutLoss");
        if (outPass > 0 || outLoss > 0)
            builder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_out_pass_loss), outPass, outLoss));

        int inPass = profile.getParamIntValue("InPass");
        int inLoss = profile.getParamIntValue("InLoss");
        if (inPass > 0 || inLoss > 0)
            builder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_in_pass_loss), inPass, inLoss));

        int protocol = profile.getParamIntValue("Protocol");
        // 3 means both TCP (1) and UDP (2); only a single protocol is shown.
        if (protocol != 3) {
            // Protocol 1 shows TCP and 2 shows UDP; 0 adds no line; other values show TCP when bit
            // 1 is set, else UDP when bit 2 is set.
            if ((protocol & 1) > 0)
                builder.append(String.format("%s: %s\n", getResources().getString(R.string.fw_info_protocol), "TCP"));
            else if ((protocol & 2) > 0)
                builder.append(String.format("%s: %s\n", getResources().getString(R.string.fw_info_protocol), "UDP"));
        }

        // Every appended line ends in a newline, so a non-empty builder always takes the trim
        // branch; only an empty one gets the no-config text.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.deleteCharAt(builder.length() - 1);
        }
        else {
            builder.append(getResources().getString(R.string.fw_info_no_config));
        }
        return builder.toString();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
