/*
 * The settings, opened straight on one of its fragments with no header list: the inactivity
 * threshold, the non-follower days, and the tags with the suggested people's minimum followers.
 * Each value is stored under the key util.Storage reads and reaches Storage through its setters, so
 * that settingsChanged is raised and the screen that opened the settings reloads on return.
 */
package com.sylaro.socialpyre;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.sylaro.socialpyre.util.Storage;

import java.util.HashSet;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return InactiveAccountsPreferenceFragment.class.getName().equals(fragmentName)
                || NonFollowersPreferenceFragment.class.getName().equals(fragmentName)
                || TagsPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class InactiveAccountsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_inactive_accounts);

            findPreference("inactive_accounts_threshold").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    Storage.getInstance().setInactivityThreshold((String) value);
                    return true;
                }
            });
        }
    }

    public static class NonFollowersPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_non_followers);

            findPreference("non_followers_threshold").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Storage parses the stored text as a number of days, so other text is refused.
                    try {
                        Storage.getInstance().setNonFollowersThreshold(Integer.parseInt((String) value));
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            });
        }
    }

    public static class TagsPreferenceFragment extends PreferenceFragment {
        protected PreferenceCategory tagsCategory = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tags);
            tagsCategory = (PreferenceCategory) findPreference("tags");

            findPreference("add_tag").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String tag = ((String) value).trim();
                    List<String> tags = Storage.getInstance().getTags(getActivity());
                    if (tag.length() > 0 && !tags.contains(tag)) {
                        tags.add(tag);
                        saveTags(tags);
                    }
                    // The field is not kept, so it opens empty for the next tag.
                    return false;
                }
            });

            findPreference("suggested_people_minimum_followers").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    Storage.getInstance().setMinimumFollowers((String) value);
                    return true;
                }
            });

            findPreference("suggested_people_custom_minimum_followers").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Storage reads this count from the preferences on each use and parses it.
                    try {
                        Integer.parseInt((String) value);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    Storage.getInstance().setSettingsChanged(true);
                    return true;
                }
            });

            showTags();
        }

        /**
         * Lists each saved tag; a click on one removes it.
         */
        protected void showTags() {
            tagsCategory.removeAll();
            final List<String> tags = Storage.getInstance().getTags(getActivity());
            for (final String tag : tags) {
                Preference preference = new Preference(getActivity());
                preference.setTitle(tag);
                preference.setSummary(R.string.pref_tag_remove);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        tags.remove(tag);
                        saveTags(tags);
                        return true;
                    }
                });
                tagsCategory.addPreference(preference);
            }
        }

        /**
         * Storage has no tags setter and hands back its own cached list, so the list that was
         * changed is stored as the tags_list set and settingsChanged is raised here.
         */
        protected void saveTags(List<String> tags) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putStringSet("tags_list", new HashSet<String>(tags))
                    .apply();
            Storage.getInstance().setSettingsChanged(true);
            showTags();
        }
    }
}
