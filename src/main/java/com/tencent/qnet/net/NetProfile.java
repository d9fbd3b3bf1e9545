/*
 * Holds a named network profile as a map of string-valued parameters, each of which can carry a
 * Change made of delta, interval and max. A profile comes either empty from createNew or as a deep
 * copy of a shared template from createDefault, which needs initDefault to have been called with
 * that template first. Parameters are looked up by name, and integer access parses the stored
 * string, falling back to 0. clone copies the map entry by entry, so the copy's parameters and
 * changes can be edited without touching the source.
 */
package com.tencent.qnet.net;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NetProfile implements Cloneable {

    public String ID;
    public String Name;
    public String Desc;
    public boolean Selected;
    public Date UpdateTime;
    public boolean Preset;

    /**
     * Keyed by parameter name, so a second addParam with the same name replaces the entry and
     * drops its Change.
     */
    private HashMap<String, Param> m_params = new HashMap<String, Param>();
    private static NetProfile s_default_profile = null;
    /**
     * Parameter order supplied by initDefault, stored and returned as given.
     */
    private static List<String> s_sortedParamList = new ArrayList<String>();

    public static List<String> getSortedList(){
        return s_sortedParamList;
    }

    public static void initDefault(NetProfile default_profile, List<String> sortedParamList) {
        s_default_profile = default_profile;
        s_sortedParamList = sortedParamList;
    }

    private NetProfile() {
    }

    public static NetProfile createNew() {
        NetProfile profile = new NetProfile();
        profile.ID = UUID.randomUUID().toString();
        return profile;
    }

    public static NetProfile createDefault(Context context) {
        Resources res = context.getResources();
        // Copies the template, then gives the copy a fresh random ID, a name and description from
        // resources, and the current time, so the template itself stays unchanged.
        NetProfile profile = s_default_profile.clone();
        profile.ID = UUID.randomUUID().toString();
        profile.Name = res.getString(R.string.default_profile_name);
        profile.Desc = res.getString(R.string.user_custom_desc);
        profile.UpdateTime = new Date();
        return profile;
    }

    public Param addParam(String name, String value) {

        Param p = new Param();

        p.Name = name;
        p.StringValue = value;
        m_params.put(p.Name, p);

        return p;
    }

    public int getParamIntValue(String name) {
        try {
            // A missing name gives "", so parsing fails and the result is 0, the same as for
            // "abc", while "42" gives 42.
            return Integer.parseInt(getParamValue(name));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getParamValue(String name) {
        String str = "";
        if (m_params.containsKey(name)) {
            str = m_params.get(name).StringValue;
        }
        return str;
    }

    public void setParamValue(String name, String value) {
        // An existing parameter keeps its Change and only its string is replaced, while an unknown
        // name is added without one.
        if (m_params.containsKey(name)) {
            m_params.get(name).StringValue = value;
        } else {
            //if param is new one, add it to list
            addParam(name, value);
        }

    }

    public void setParamIntValue(String name, int value) {
        setParamValue(name, Integer.toString(value));
    }

    public Param getParam(String name) {
        return m_params.get(name);
    }

    @Override
    public NetProfile clone() {
        NetProfile profile = new NetProfile();
        profile.Name = this.Name;
        profile.ID = this.ID;
        profile.Desc = this.Desc;
        profile.Selected = this.Selected;
        profile.Preset = this.Preset;
        // UpdateTime must be non-null here, because Date.clone is called on it directly.
        profile.UpdateTime = (Date) this.UpdateTime.clone();
        for (String key : this.m_params.keySet()) {
            profile.m_params.put(key, this.m_params.get(key).clone());
        }
        return profile;
    }

    public class Param implements Cloneable {

        public String Name;
        public String StringValue;
        /**
         * Null unless setChange has been called, and clone copies it only when present.
         */
        public Change m_change;

        public Change getChange() {
            return m_change;
        }

        public void setChange(int Delta, int Interval, int Max) {
            this.m_change = new Change();
            this.m_change.Delta = Delta;
            this.m_change.Interval = Interval;
            this.m_change.Max = Max;
        }

        public int getIntValue() {
            int v = 0;
            try {
                // Unlike getParamIntValue, a value that will not parse returns 0 without logging.
                v = Integer.parseInt(StringValue);
            } catch (Exception e) {
            }

            return v;
        }

        public class Change implements Cloneable {
            public int Delta;
            public int Max;
            public int Interval;

            @Override
            public Change clone() {
                Change change = new Change();
                change.Delta = this.Delta;
                change.Max = this.Max;
                change.Interval = this.Interval;
                return change;
            }
        }

        @Override
        public Param clone() {
            Param param = new Param();
            param.Name = this.Name;
            param.StringValue = this.StringValue;

            if (this.m_change != null) {
                param.m_change = this.m_change.clone();
            }

            return param;
        }
    }
}
