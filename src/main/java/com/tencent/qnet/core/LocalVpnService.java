/*
 * Runs one background measurement loop per service instance and publishes its latest result
 * through static fields, so other components read the ping without binding. onCreate registers the
 * instance, raises IsActive and starts the loop. onDestroy clears both and interrupts the loop, so
 * the loop outlives the service by at most one measurement.
 */
package com.tencent.qnet.core;

import android.net.VpnService;

import com.tencent.qnet.R;
import com.tencent.qnet.global.QnetApplication;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The app's VPN service. It establishes no tunnel: while it exists, its own thread measures the
 * ping, the time of a TCP connect to the ping server ("host:port", the app preference
 * "ping_server", by default the string resource of that name), every two seconds.
 */
public class LocalVpnService extends VpnService implements Runnable {

    /**
     * Null whenever no service exists, so callers must check it before asking for the ping.
     */
    public static LocalVpnService Instance = null;
    /** Set when the service starts and cleared when it ends; the floating bar's button flips it. */
    public static boolean IsActive = false;

    private static final int PING_INTERVAL_MS = 2000;

    /**
     * Volatile because the ping thread writes it while other threads read it through the getters.
     */
    private volatile int m_real_ping = 0;
    private Thread m_ping_thread;

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        IsActive = true;
        m_ping_thread = new Thread(this, "ping");
        m_ping_thread.start();
    }

    /**
     * The round trip of the last measurement in whole ms, rounded up; 0 until one succeeds and
     * after one fails.
     */
    public int getRealPing() {
        return m_real_ping;
    }

    /**
     * The one-way time: half the round trip, rounded up.
     */
    public int getPing() {
        // Adding 1 before the integer division rounds odd values up: 7 ms gives 4, 8 gives 4, and
        // 0 stays 0.
        return (m_real_ping + 1) / 2;
    }

    @Override
    public void run() {
        // onDestroy interrupts the thread: the sleep after the current measurement ends it.
        while (true) {
            m_real_ping = measure();
            try {
                Thread.sleep(PING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private int measure() {
        String server = ((QnetApplication) getApplication()).getmSetting()
                .getString("ping_server", getString(R.string.ping_server));
        // Every failure lands in the catch and records 0. That covers a value without a colon
        // (lastIndexOf gives -1 and substring throws), a port that is not a number, an unknown
        // host and a connect timeout.
        try (Socket socket = new Socket()) {
            int colon = server.lastIndexOf(':');
            InetSocketAddress address = new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1)));
            long start = System.nanoTime();
            socket.connect(address, PING_INTERVAL_MS);
            // Adding 999999 ns before dividing rounds up to whole ms: 1.2 ms gives 2 and exactly
            // 3.0 ms gives 3.
            return (int) ((System.nanoTime() - start + 999999) / 1000000);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        Instance = null;
        IsActive = false;
        m_ping_thread.interrupt();
        super.onDestroy();
    }
}
