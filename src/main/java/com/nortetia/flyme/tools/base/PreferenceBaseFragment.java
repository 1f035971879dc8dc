/*
 * Builds preference screens whose every change is broadcast to other components and whose titles
 * show the current value. A subclass fills the screen in initPreferences, which onCreate calls
 * after the shared-preferences file mode is set. There it binds each preference through one of the
 * typed helpers, found by its string-resource key. Each helper sets the title from the stored
 * value or a fallback and enables or disables dependent preferences. It also installs a change
 * listener that updates the title and dependents and then calls sendPreferenceChange. Preferences
 * that need refreshing are collected in refreshables and refreshed on every onStart.
 */
package com.nortetia.flyme.tools.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.Log;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.controls.ActionListPreference;
import com.nortetia.flyme.tools.controls.ColorPickerPreference;
import com.nortetia.flyme.tools.controls.IconPreference;
import com.nortetia.flyme.tools.controls.MultiListPreference;
import com.nortetia.flyme.tools.controls.SeekBarPreference;
import com.nortetia.flyme.tools.policy.ShareManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PreferenceBaseFragment extends PreferenceFragment
{
    /**
     * Filled by the helpers during initPreferences and walked on every onStart, so it grows only
     * while the screen is being built.
     */
    private List<Refreshable> refreshables = new ArrayList<Refreshable>();

    /**
     * Broadcasts every change as it is. A null value is broadcast as null rather than the text
     * "null".
     */
    private final Preference.OnPreferenceChangeListener broadcastChange = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            sendPreferenceChange(preference, newValue == null ? null : newValue.toString());
            return true;
        }
    };

    /**
     * Implemented by custom preferences whose shown state must be reloaded each time the fragment
     * becomes visible.
     */
    public interface Refreshable
    {
        void refresh();
    }

    /**
     * 重新设置Preference的共享文件模式
     * @param reset 是否重置文件
     */
    public void resetSharedPreferences(boolean reset)
    {
        // The mode must be set before getSharedPreferences so that the file is opened with that
        // mode. clear plus apply empties it, with the disk write done asynchronously.
        getPreferenceManager().setSharedPreferencesMode(FileUtils.fileMode);
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if(reset)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before initPreferences so that every helper reads and writes the file in the same
        // mode.
        getPreferenceManager().setSharedPreferencesMode(FileUtils.fileMode);
        initPreferences();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        for(Refreshable r : refreshables)
            r.refresh();
    }

    /**
     * Hook for subclasses to load their preference resources and bind each item. The base version
     * adds nothing, so a fragment that doesn't override it shows an empty screen.
     */
    protected void initPreferences()
    {
    }

    protected ListPreference getListPreference(int resourceId, String defaultValue)
    {
        return getListPreference(resourceId, defaultValue, null);
    }

    protected Preference findPreferenceById(int resourceId)
    {
        // Preference keys are stored as string resources, so the resource id is first resolved to
        // its key text.
        return findPreference(getResources().getString(resourceId));
    }

    /**
     * Binds a preference of any type: a Refreshable one is refreshed on every onStart, and each
     * change is broadcast.
     */
    protected Preference initPreference(int resourceId)
    {
        Preference preference = findPreferenceById(resourceId);
        if (preference instanceof Refreshable)
            refreshables.add((Refreshable) preference);
        preference.setOnPreferenceChangeListener(broadcastChange);
        return preference;
    }

    protected SwitchPreference getSwitchPreference(int resourceId)
    {
        return getSwitchPreference(resourceId, false);
    }

    protected ActionListPreference getActionListPreference(int resourceId, String defaultValue)
    {
        // Only refresh registration is added here. Title, default and broadcast handling come from
        // the list helper, which finds the same preference again.
        ActionListPreference preference = (ActionListPreference) findPreference(getResources().getString(resourceId));
        refreshables.add(preference);
        return (ActionListPreference) getListPreference(resourceId, defaultValue);
    }

    protected IconPreference getIconPreference(int resourceId)
    {
        IconPreference preference = (IconPreference) findPreference(getResources().getString(resourceId));
        refreshables.add(preference);
        preference.setOnPreferenceChangeListener(broadcastChange);
        // Refreshed at once so the first display is current, and then again on each onStart
        // through refreshables.
        preference.refresh();
        return preference;
    }

    protected ColorPickerPreference getColorPickerPreference(int resourceId)
    {
        return getColorPickerPreference(resourceId, null);
    }

    protected ColorPickerPreference getColorPickerPreference(int resourceId, final String defaultValue)
    {
        ColorPickerPreference preference = (ColorPickerPreference) findPreference(getResources().getString(resourceId));
        // A stored colour wins. The default is applied only when none is stored, and it is both
        // set as the colour and shown as the title.
        if (preference.getColorHex() != null)
        {
            preference.setTitle(preference.getColorHex());
        }
        else if (defaultValue != null)
        {
            preference.setColorFromHex(defaultValue);
            preference.setTitle(defaultValue);
        }
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setTitle(newValue.toString());
                sendPreferenceChange(preference, newValue.toString());
                return true;
            }
        });
        return preference;
    }


    protected EditTextPreference getEditTextPreference(int resourceId)
    {
        return getEditTextPreference(resourceId, null);
    }

    protected EditTextPreference getEditTextPreference(int resourceId, final String defaultValue)
    {
        final EditTextPreference preference = (EditTextPreference) findPreference(getResources().getString(resourceId));
        // Kept so the title can go back to its resource text when the user clears the field and
        // there is no default.
        final CharSequence originalTitle = preference.getTitle();
        if (StringUtils.isNotEmpty(preference.getText()))
        {
            preference.setTitle(preference.getText());
        }
        else if (defaultValue != null)
        {
            preference.setTitle(defaultValue);
            preference.setText(defaultValue);
        }
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Empty input falls back: with no default the original title returns and "" is
                // broadcast; with default "8" the title becomes "8" and "8" is broadcast instead
                // of the empty text.
                if (StringUtils.isNotEmpty(newValue.toString()))
                {
                    preference.setTitle(newValue.toString());
                    sendPreferenceChange(preference, newValue.toString());
                }
                else if (defaultValue == null)
                {
                    preference.setTitle(originalTitle);
                    sendPreferenceChange(preference, "");
                }
                else
                {
                    preference.setTitle(defaultValue);
                    sendPreferenceChange(preference, defaultValue);
                }
                return true;
            }
        });
        if (preference instanceof Refreshable)
            refreshables.add((Refreshable) preference);
        return preference;
    }

    /**
     * Binds a list preference. The title shows the selected entry, and dependentPreferences are
     * enabled only while the selected value equals dependentValue. An optional listener runs after
     * the title and dependents are updated and before the broadcast.
     */
    protected ListPreference getListPreference(int resourceId, final Preference.OnPreferenceChangeListener listener, final String defaultValue, final String dependentValue, final Preference... dependentPreferences)
    {
        final ListPreference listPreference = (ListPreference) findPreference(getResources().getString(resourceId));

        // 取得当前设置的值在条目中的索引，然后将该条目显示为preference的标题
        int index = listPreference.findIndexOfValue(listPreference.getValue() != null ? listPreference.getValue() : defaultValue);
        if(index != -1)
        {
            listPreference.setTitle(listPreference.getEntries()[index]);
        }

        if (dependentValue != null && dependentPreferences != null)
        {
            // Uses only the stored value: with nothing stored, equals(null) is false, so the
            // dependents start disabled even if defaultValue matches.
            boolean enabled = dependentValue.equals(listPreference.getValue());
            for (Preference dependentPreference : dependentPreferences)
            {
                dependentPreference.setEnabled(enabled);
            }
        }

        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // With entries {"Off","On"} and values {"0","1"}, choosing "1" gives index 1 and
                // the title "On".
                int index = listPreference.findIndexOfValue(newValue.toString());
                CharSequence[] entries = listPreference.getEntries();
                // 以此条目显示为ListPreference的标题
                listPreference.setTitle(entries[index]);

                // 根据选择项来决定是否需要设置依赖项
                if (dependentValue != null && dependentPreferences != null)
                {
                    for (Preference dependentPreference : dependentPreferences)
                    {
                        dependentPreference.setEnabled(newValue.toString().equals(dependentValue));
                    }
                }
                if(listener != null) listener.onPreferenceChange(preference, newValue);

                sendPreferenceChange(preference, newValue.toString());
                return true;
            }
        });

        return listPreference;
    }

    protected ListPreference getListPreference(int resourceId, final String defaultValue, final String dependentValue, final Preference... dependentPreferences)
    {
        // Same binding without an extra listener. The short overload passes null for
        // dependentValue, so no dependents are touched.
        return getListPreference(resourceId, null, defaultValue, dependentValue, dependentPreferences);
    }

    protected SwitchPreference getSwitchPreference(int resourceId, final Boolean defaultValue)
    {
        // Dependents, if any, are enabled when the switch is on, because this overload passes true
        // as dependentValue.
        return getSwitchPreference(resourceId, defaultValue, true);
    }

    protected SwitchPreference getSwitchPreference(int resourceId, final Boolean defaultValue, final boolean dependentValue, final Preference... dependentPreferences)
    {
        String key = getResources().getString(resourceId);
        SwitchPreference switchPreference = (SwitchPreference) findPreference(key);
        // The default is written only when the key is absent, so a stored false is not overwritten
        // by a default of true.
        if(defaultValue != null && !switchPreference.getSharedPreferences().contains(key))
            switchPreference.setChecked(defaultValue);
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Booleans are broadcast as "1" or "0" rather than "true" or "false".
                sendPreferenceChange(preference, (Boolean) newValue ? "1" : "0");
                // 根据选择项来决定是否需要设置依赖项
                if (dependentPreferences != null && dependentPreferences.length > 0)
                {
                    for (Preference dependentPreference : dependentPreferences)
                    {
                        // Only changes update the dependents, so their initial enabled state is
                        // left as declared in the resource.
                        dependentPreference.setEnabled(dependentValue == (Boolean) newValue);
                    }
                }
                return true;
            }
        });
        return switchPreference;
    }

    protected MultiListPreference getMultiListPreference(int resourceId, Set<String> defaultValues)
    {
        return getMultiListPreference(resourceId, defaultValues, null);
    }

    protected MultiListPreference getMultiListPreference(int resourceId, Set<String> defaultValues, final String dependentValue, final Preference... dependentPreferences)
    {
        final MultiListPreference multiListPreference = (MultiListPreference)findPreference(getResources().getString(resourceId));
        final CharSequence originalTitle = multiListPreference.getTitle();
        // 取得当前设置的值在条目中的索引，然后将对应条目显示为preference的标题
        defaultValues = multiListPreference.getValues() != null ? multiListPreference.getValues() : defaultValues;
        List<CharSequence> titles = new ArrayList<CharSequence>();
        if(defaultValues != null && defaultValues.size() > 0)
        {
            for(String value : defaultValues)
            {
                // Values that are not among the entry values are skipped, so the title lists only
                // the known entries. If none is known, the resource title stays.
                int index = multiListPreference.findIndexOfValue(value);
                if(index != -1)
                    titles.add(multiListPreference.getEntries()[index]);
            }
            // 以逗号连接的条目显示为ListPreference的标题
            if(titles.size() > 0)
                multiListPreference.setTitle(StringUtils.join(titles.toArray(), ","));
        }
        if (multiListPreference.getValues() !=  null && dependentValue != null && dependentPreferences != null)
        {
            // Dependents are enabled when dependentValue is one of the stored selections. With
            // nothing stored they are left as declared.
            boolean enabled = multiListPreference.getValues().contains(dependentValue);
            for (Preference dependentPreference : dependentPreferences)
            {
                dependentPreference.setEnabled(enabled);
            }
        }
        multiListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                List<CharSequence> titles = new ArrayList<CharSequence>();
                Set<String> values = (Set<String>) newValue;
                if(values != null && values.size() > 0)
                {
                    for(String value : values)
                    {
                        int index = multiListPreference.findIndexOfValue(value);
                        // Entry texts are joined in the set's iteration order, e.g. values
                        // {"a","c"} mapping to entries "Apps" and "Clock" give the title
                        // "Apps,Clock". An empty selection restores the original title.
                        titles.add(multiListPreference.getEntries()[index]);
                    }
                }
                multiListPreference.setTitle(titles.size() > 0 ? StringUtils.join(titles.toArray(), ",") : originalTitle);

                // 根据选择项来决定是否需要设置依赖项
                // The new values are stored only after this listener returns, so they are read
                // from the change itself.
                if (values != null  && dependentValue != null && dependentPreferences != null)
                {
                    boolean enabled = values.contains(dependentValue);
                    for (Preference dependentPreference : dependentPreferences)
                    {
                        dependentPreference.setEnabled(enabled);
                    }
                }
                // The whole set is sent as its toString form.
                sendPreferenceChange(preference, newValue.toString());
                return true;
            }
        });
        return multiListPreference;
    }

    protected SeekBarPreference getSeekBarPreference(int resourceId, Integer defaultValue)
    {
        final String key = getResources().getString(resourceId);
        final SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference(key);
        // defaultValue becomes the default only when no value is stored for the key. The title
        // shows the stored value, or defaultValue when nothing is stored.
        if(defaultValue != null && !seekBarPreference.getSharedPreferences().contains(key))
            seekBarPreference.setDefaultValue(defaultValue);
        // Formatting goes through the preference so the title uses its display format.
        if(defaultValue != null)
            seekBarPreference.setTitle(seekBarPreference.getFormattedValue(defaultValue));
        seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setTitle(seekBarPreference.getFormattedValue((Integer) newValue));
                sendPreferenceChange(preference, newValue.toString());
                return true;
            }
        });
        return seekBarPreference;
    }

    protected void removeChildPreference(int groupKey,int itemKey){
        PreferenceGroup group =(PreferenceGroup) findPreference(getResources().getString(groupKey));
        Preference item = findPreference(getResources().getString(itemKey));
        // Both keys are string resources. The item is looked up on the whole screen and then
        // removed from the given group.
        group.removePreference(item);
    }

    /**
     * Every helper ends here. An intent with ShareManager.CHANGE_ACTION carries the key as "name"
     * and the value text as "value". getActivity() must be non-null, which holds while change
     * listeners fire on an attached fragment.
     */
    protected void sendPreferenceChange(Preference preference, String value)
    {
        Intent intent = new Intent(ShareManager.CHANGE_ACTION);
        intent.putExtra("name", preference.getKey());
        intent.putExtra("value", value);
        getActivity().sendBroadcast(intent);
        Log.d("ShareManager", "send key=" + preference.getKey() + ",value=" + value);
    }
}
