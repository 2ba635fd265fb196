package app.fireplace;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.preference.ListPreference;

import com.fennero.blaze.AppPreferences;
import com.fennero.blaze.R;

import billing.BillingModel;

public class SettingsFragment extends androidx.preference.d_2 {
	/**
	 * Rebuilds the choices only when the billing state is 0 and w() is non-null. For any other
	 * state the list stays as it was.
	 */
	private void populateFireplaceList(ListPreference fireplacesList, Integer state) {
		if (state != 0 || w() == null) return;
		CharSequence[] fireplaceNames;
		CharSequence[] fireplaceIDs;

		// The counting loop and the filling loop below must use the same condition, otherwise j
		// runs past the array or leaves null slots.
		int j = 0;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) j++;
		}
		// Two fixed entries come first: "random" at index 0 and "last" at index 1. For example,
		// three playable purchased fireplaces give 5 entries.
		fireplaceNames = new CharSequence[j + 2];
		fireplaceIDs = new CharSequence[j + 2];

		fireplaceNames[0] = P(R.string.dreamSettingRandom);
		fireplaceIDs[0] = "random";
		fireplaceNames[1] = P(R.string.dreamSettingLastPlayed);
		fireplaceIDs[1] = "last";
		j = 2;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) {
				fireplaceNames[j] = fp.getDescription();
				// The stored preference value is the fireplace title. The description is what the
				// user sees.
				fireplaceIDs[j] = fp.getTitle();
				j++;
			}
		}
		fireplacesList.O0(fireplaceNames);
		fireplacesList.P0(fireplaceIDs);
	}

	@Override
	public void E1(Bundle savedInstanceState, String rootKey) {
		AppPreferences.getInstance().init(p());
		BillingModel.getInstance().init(p());
		BillingModel.getInstance().refresh();
		// The storage directory must be set before FireplaceRepository.init, because the Fireplace
		// constructor resolves its files against it.
		Fireplace.setStorageDir(p().getFilesDir());
		// The list is emptied first so init starts from an empty list.
		FireplaceRepository.getFireplaces().clear();
		FireplaceRepository.init(p());
		Context context = p();
		K1(z1().a(context));

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
		g.d_2 newContext = new g.d_2(context, typedValue.resourceId);
		ListPreference fireplacesList = new ListPreference(newContext);
		fireplacesList.w0(P(R.string.dream_fireplace_to_show));
		fireplacesList.t0(P(R.string.dream_which_fireplace_to_play));
		// The preference key the chosen value is saved under.
		fireplacesList.o0("dreamSettingsFireplaceIDToPlay");

		CharSequence[] fireplaceNames;
		CharSequence[] fireplaceIDs;

		int j = 0;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) j++;
		}
		fireplaceNames = new CharSequence[j + 2];
		fireplaceIDs = new CharSequence[j + 2];

		fireplaceNames[0] = P(R.string.dreamSettingRandom);
		fireplaceIDs[0] = "random";
		fireplaceNames[1] = P(R.string.dreamSettingLastPlayed);
		fireplaceIDs[1] = "last";
		j = 2;
		for (Fireplace fp : FireplaceRepository.getFireplaces()) {
			if (fp.isPlayable() && fp.isPurchased()) {
				fireplaceNames[j] = fp.getDescription();
				fireplaceIDs[j] = fp.getTitle();
				j++;
			}
		}
		fireplacesList.O0(fireplaceNames);
		fireplacesList.P0(fireplaceIDs);

		A1().C0(fireplacesList);
		// Refills the choices whenever the billing state changes, for example after a purchase.
		BillingModel.getInstance().observe((state) -> {
			populateFireplaceList(fireplacesList, state);
		}, null);
	}
}
