/*
 * Builds a settings screen with one list preference that chooses what the dream plays: "random",
 * "last", or the title of any fireplace that is both playable and purchased. onCreatePreferences
 * initialises preferences, billing and the storage directory, reloads the fireplace repository and
 * fills the list. It then observes billing, so the list is rebuilt whenever billing reports state
 * 0.
 */
package app.fireplace;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.preference.ListPreference;

import com.fennero.blaze.AppPreferences;
import com.fennero.blaze.R;

import billing.BillingModel;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
	/**
	 * Rebuilds the choices only when the billing state is 0 and getContext() is non-null. For any other
	 * state the list stays as it was.
	 */
	private void populateFireplaceList(ListPreference fireplacesList, Integer state) {
		if (state != 0 || getContext() == null) return;
		CharSequence[] fireplaceNames;
		CharSequence[] fireplaceIDs;

		// The first pass counts the matching fireplaces so both arrays can be sized, with two
		// fixed slots first. Example: three matches give arrays of length 5.
		int j = 0;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) j++;
		}
		fireplaceNames = new CharSequence[j + 2];
		fireplaceIDs = new CharSequence[j + 2];

		fireplaceNames[0] = getString(R.string.dreamSettingRandom);
		fireplaceIDs[0] = "random";
		fireplaceNames[1] = getString(R.string.dreamSettingLastPlayed);
		fireplaceIDs[1] = "last";
		j = 2;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) {
				// The description is what the user sees, while the title is the value that gets
				// stored.
				fireplaceNames[j] = fp.getDescription();
				fireplaceIDs[j] = fp.getTitle();
				j++;
			}
		}
		fireplacesList.setEntries(fireplaceNames);
		fireplacesList.setEntryValues(fireplaceIDs);
	}

	/**
	 * storageDir is set before the repository is reloaded, because a Fireplace built with local
	 * files resolves its files against it. The static list is emptied first, so entries from an
	 * earlier creation of this fragment are not kept.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		AppPreferences.getInstance().init(requireContext());
		BillingModel.getInstance().bind(requireContext());
		BillingModel.getInstance().refresh();
		Fireplace.setStorageDir(requireContext().getFilesDir());
		FireplaceRepository.getFireplaces().clear();
		FireplaceRepository.loadFireplaces(requireContext());
		Context context = requireContext();
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(context));

		TypedValue typedValue = new TypedValue();
		// Resolves the preference theme so the list preference is styled like the screen the
		// preference manager created.
		context.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
		androidx.appcompat.view.ContextThemeWrapper newContext = new androidx.appcompat.view.ContextThemeWrapper(context, typedValue.resourceId);
		ListPreference fireplacesList = new ListPreference(newContext);
		fireplacesList.setTitle(getString(R.string.dream_fireplace_to_show));
		fireplacesList.setSummary(getString(R.string.dream_which_fireplace_to_play));
		// The chosen entry value is persisted in shared preferences under this key.
		fireplacesList.setKey("dreamSettingsFireplaceIDToPlay");

		CharSequence[] fireplaceNames;
		CharSequence[] fireplaceIDs;

		int j = 0;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) j++;
		}
		fireplaceNames = new CharSequence[j + 2];
		fireplaceIDs = new CharSequence[j + 2];

		fireplaceNames[0] = getString(R.string.dreamSettingRandom);
		fireplaceIDs[0] = "random";
		fireplaceNames[1] = getString(R.string.dreamSettingLastPlayed);
		fireplaceIDs[1] = "last";
		j = 2;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) {
				fireplaceNames[j] = fp.getDescription();
				fireplaceIDs[j] = fp.getTitle();
				j++;
			}
		}
		fireplacesList.setEntries(fireplaceNames);
		fireplacesList.setEntryValues(fireplaceIDs);

		getPreferenceScreen().addPreference(fireplacesList);
		// The observer rebuilds the entries on each billing change, which can mark more fireplaces
		// as purchased.
		BillingModel.getInstance().observe((state) -> {
			populateFireplaceList(fireplacesList, state);
		}, null);
	}
}
