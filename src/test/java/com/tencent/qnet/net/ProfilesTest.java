/*
 * Builds profiles directly through NetProfile and reads the shipped list through the
 * ProposalManager singleton. Selecting a profile there also sets NetworkConfig, so the delay reads
 * confirm that the selected profile is really in force.
 */
package com.tencent.qnet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.qnet.R;
import com.tencent.qnet.profile.ProposalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Network profiles, the shipped list and the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultProfileIsADeepCopyOfTheTemplate() {
        NetProfile template = NetProfile.createNew();
        template.UpdateTime = new Date();
        // The template holds OutDelay 0 with change values 5, 100 and 50. initDefault makes it the
        // source for every later createDefault.
        template.addParam("OutDelay", "0").setChange(5, 100, 50);
        NetProfile.initDefault(template, Arrays.asList("OutDelay"));

        NetProfile mine = NetProfile.createDefault(app);
        assertEquals(app.getString(R.string.default_profile_name), mine.Name);
        assertEquals(app.getString(R.string.user_custom_desc), mine.Desc);
        // A different ID shows the user profile is a new profile, not the template object itself.
        assertNotEquals(template.ID, mine.ID);

        mine.setParamIntValue("OutDelay", 30);
        mine.getParam("OutDelay").getChange().Delta = 9;
        // The checks below show the copies are deep in both directions. Editing mine leaves the
        // template at 0 and Delta 5. Editing the clone's value leaves mine at 30, while the clone
        // keeps the Delta of 9 it copied from mine.
        NetProfile copy = mine.clone();
        copy.setParamValue("OutDelay", "60");
        assertEquals(0, template.getParamIntValue("OutDelay"));
        assertEquals(5, template.getParam("OutDelay").getChange().Delta);
        assertEquals(30, mine.getParamIntValue("OutDelay"));
        assertEquals(9, copy.getParam("OutDelay").getChange().Delta);
    }

    @Test
    public void missingOrBadParameterReadsZero() {
        NetProfile profile = NetProfile.createNew();
        profile.addParam("OutRate", "fast");
        // "fast" is not a number, so it reads 0 both through the profile and through the
        // parameter. An absent parameter reads 0 as an int and an empty value as a string.
        assertEquals(0, profile.getParamIntValue("OutRate"));
        assertEquals(0, profile.getParam("OutRate").getIntValue());
        assertEquals(0, profile.getParamIntValue("InRate"));
        assertEquals("", profile.getParamValue("InRate"));
    }

    @Test
    public void shippedProfilesAreListedAndTheSelectedOneIsInForce() {
        ProposalManager proposals = ProposalManager.GetInstance();
        List<String> names = proposals.getProfileList();
        // The presets follow the CSV's row order, with the template row left out, and the user
        // profile's resource name comes last.
        assertEquals(Arrays.asList("Wi-Fi", "4G", "3G", "Weak signal", "Lossy TCP",
                app.getString(R.string.default_profile_name)), names);

        // Index 1 is "4G", whose InDelay is 40 and OutDelay is 50. Passing false keeps FWService
        // out of this test.
        proposals.OnSelectedProfileChanged(1, false);
        assertEquals(1, proposals.GetSelectedProfileID());
        assertTrue(proposals.GetProposal().get(1).Selected);
        assertFalse(proposals.GetProposal().get(0).Selected);
        assertEquals(40, NetworkConfig.Instance().getDelay(true));
        assertEquals(50, NetworkConfig.Instance().getDelay(false));

        // The user's own profile starts from the neutral template.
        NetProfile mine = proposals.GetProposal().get(names.size() - 1);
        proposals.OnSelectedProfileChanged(names.size() - 1, false);
        assertFalse(mine.Preset);
        assertEquals(3, mine.getParamIntValue("Protocol"));
        assertEquals(0, NetworkConfig.Instance().getDelay(true));
    }
}
