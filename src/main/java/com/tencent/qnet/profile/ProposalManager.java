/*
 * Built once, lazily, from the application context. The constructor parses the CSV, turns its
 * first data row into the template for the user's profile, keeps the other rows as presets and
 * appends the user profile last. OnSelectedProfileChanged is the only place that changes the
 * selection. It keeps m_selected, the Selected flags and NetworkConfig in step, and on request
 * tells the floating window.
 */
package com.tencent.qnet.profile;

import android.content.Context;

import com.tencent.qnet.R;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.ui.float_window.FWService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The network profiles that ship with the app (res/raw/proposals.csv), followed by the user's own
 * profile, and which of them is selected. The first one is selected at the start.
 */
public class ProposalManager {

    private static ProposalManager s_instance;

    private final List<NetProfile> m_proposals = new ArrayList<NetProfile>();
    /**
     * Index into m_proposals, kept equal to the one profile whose Selected flag is set.
     */
    private int m_selected = 0;

    public static synchronized ProposalManager GetInstance() {
        if (s_instance == null) {
            s_instance = new ProposalManager(QnetApplication.getContext());
        }
        return s_instance;
    }

    private ProposalManager(Context context) {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.proposals), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines with # in the first column are skipped, but an indented #
                // line is kept as data. The -1 limit keeps trailing empty fields, so a row ending
                // in a comma still has one cell per column.
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    rows.add(line.split(",", -1));
            }
        } catch (IOException e) {
            // A failed read of the bundled resource is rethrown unchecked, and no manager is
            // built.
            throw new IllegalStateException(e);
        }

        // Column 0 is the name, 1 the description, the rest the parameters in display order.
        List<String> sortedParams = Arrays.asList(rows.get(0)).subList(2, rows.get(0).length);
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i);
            NetProfile profile = NetProfile.createNew();
            profile.Name = row[0];
            profile.Desc = row[1];
            profile.UpdateTime = new Date();
            for (int p = 0; p < sortedParams.size(); p++)
                profile.addParam(sortedParams.get(p), row[p + 2]);

            // The row after the names is the template; the others are presets.
            if (i == 1) {
                // The template is not listed itself. createDefault below builds the user's profile
                // from it, so this row must be handled before that call.
                NetProfile.initDefault(profile, new ArrayList<String>(sortedParams));
            } else {
                profile.Preset = true;
                m_proposals.add(profile);
            }
        }
        m_proposals.add(NetProfile.createDefault(context));
        // Passing false for notify means building the manager never calls into FWService.
        OnSelectedProfileChanged(0, false);
    }

    public List<NetProfile> GetProposal() {
        return m_proposals;
    }

    public List<String> getProfileList() {
        List<String> names = new ArrayList<String>();
        for (NetProfile profile : m_proposals)
            names.add(profile.Name);
        return names;
    }

    public int GetSelectedProfileID() {
        return m_selected;
    }

    /**
     * Selects the profile at index and puts it in force; with notify, the running FWService is
     * told as well.
     */
    public void OnSelectedProfileChanged(int index, boolean notify) {
        // The index must lie within m_proposals, or the lookup below throws.
        m_selected = index;
        for (int i = 0; i < m_proposals.size(); i++)
            m_proposals.get(i).Selected = i == index;
        NetworkConfig.Instance().setProfile(m_proposals.get(index));

        if (notify && FWService.getInstance() != null)
            FWService.getInstance().onProfileChanged();
    }
}
