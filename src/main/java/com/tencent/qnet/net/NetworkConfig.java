/*
 * Holds one shared profile reference that readers query by direction. It starts empty, so every
 * read gives 0 until a profile is set.
 */
package com.tencent.qnet.net;

/**
 * The network profile in force: ProposalManager hands it the selected one.
 */
public class NetworkConfig {

    private static final NetworkConfig s_instance = new NetworkConfig();

    private NetProfile m_profile;

    public static NetworkConfig Instance() {
        return s_instance;
    }

    public void setProfile(NetProfile profile) {
        m_profile = profile;
    }

    /**
     * The configured delay in ms, inbound for true and outbound for false; 0 without a profile.
     */
    public int getDelay(boolean in) {
        if (m_profile == null)
            return 0;
        // A parameter that the profile lacks, or that is not a number, reads 0 as well.
        return m_profile.getParamIntValue(in ? "InDelay" : "OutDelay");
    }
}
