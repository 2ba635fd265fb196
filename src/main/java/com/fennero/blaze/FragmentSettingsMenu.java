/*
 * Builds and drives the settings overlay. onCreateView inflates it hidden and fully transparent,
 * seeds each control from AppPreferences, and wires every row to a handler. The root view's
 * visibility and alpha are the state MainActivity reads through the static instance. show makes
 * the root visible and then fades alpha up to 1. hideWithAnimation fades it to 0 and only then
 * hides it, so any alpha strictly between the two counts as animating. Volume changes stay in
 * memory while dragging and are written when a drag ends or the fragment stops. Resolution and
 * surface-type changes are saved and restart playback.
 */
package com.fennero.blaze;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.fireplace.AnalyticsTracker;
import app.fireplace.DiagnosticsReporter;
import app.fireplace.DownloadTask;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import billing.BillingModel;

import player.HueSettings;

public class FragmentSettingsMenu extends Fragment implements View.OnFocusChangeListener {
    private View rootView;
    private View philipsHueWrapper;
    private View screenSaverSettingsWrapper;
    private SeekBar volumeSeekBar;
    private View rateUsWrapper;
    private View settingsSeparator;
    private TextView rateUsTitle;
    private Spinner resolutionSpinner;
    private View resolutionWrapper;
    private View surfaceRenderingWrapper;
    private Switch surfaceRenderingSwitch;

    /**
     * Set in onCreateView, so getInstance returns null until the view has been created once.
     */
    private static FragmentSettingsMenu instance = null;

    public static FragmentSettingsMenu getInstance() {
        return instance;
    }

    /**
     * Fades alpha to 0 over 300 ms. hideRoot makes the view invisible only when the fade ends, so
     * isMenuShown stays true until then.
     */
    public void hideWithAnimation() {
        UiUtils.animatePropertyWithListener(this.rootView, "alpha", 0.0F, 300, this::hideRoot);
    }

    /**
     * True mid-fade, for example at alpha 0.4. It is false at both ends, which show and
     * hideWithAnimation always reach.
     */
    public boolean isAnimating() {
        return this.rootView.getAlpha() != 0.0F && this.rootView.getAlpha() != 1.0F;
    }

    /**
     * Visible from the moment show is called until hideRoot runs. During a fade-out this and
     * isAnimating are both true, which is why MainActivity checks both.
     */
    public boolean isMenuShown() {
        return this.rootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_menu, container, false);
        instance = this;
        this.rootView = rootView;
        // Starting invisible at alpha 0 matches the hidden state, so the first show fades in and
        // isAnimating reads false until then.
        this.rootView.setVisibility(View.INVISIBLE);
        this.rootView.setAlpha(0.0F);
        this.philipsHueWrapper = rootView.findViewById(R.id.btnPhilipsHueWrapper);
        this.screenSaverSettingsWrapper = rootView.findViewById(R.id.btnScreenSaverSettingsWrapper);
        this.settingsSeparator = rootView.findViewById(R.id.settingsMenuSeparator2);
        this.rateUsWrapper = rootView.findViewById(R.id.btnRateUsWrapper);
        this.rateUsTitle = rootView.findViewById(R.id.btnRateUsTitle);
        this.volumeSeekBar = rootView.findViewById(R.id.seekbarFireplaceAudioVolume);
        this.resolutionWrapper = rootView.findViewById(R.id.spinnerVideoResolutionWrapper);
        this.resolutionSpinner = rootView.findViewById(R.id.spinnerVideoResolution);
        this.surfaceRenderingWrapper = rootView.findViewById(R.id.switchEnableSurfaceRenderingWrapper);
        this.surfaceRenderingSwitch = rootView.findViewById(R.id.switchEnableSurfaceRendering);

        // Maps the stored 0 to 1 volume onto the bar: volume 0.5 with a max of 100 gives progress
        // 50. The listener is attached afterwards, so this seeding does not call back.
        this.volumeSeekBar.setProgress(
                (int) (AppPreferences.getInstance().getAudioVolume() * this.volumeSeekBar.getMax()));
        this.volumeSeekBar.setOnSeekBarChangeListener(new VolumeListener());

        this.philipsHueWrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPhilipsHueClicked(view);
            }
        });

        // The screen saver row appears only on GOOGLE_PLAY builds running on a TV. The target is
        // picked once here: the dream settings action, then a TV settings activity by class name,
        // then general settings.
        if (StoreConfig.variant == AppPreferences.StoreVariant.GOOGLE_PLAY && UiUtils.isTv(getActivity())) {
            this.screenSaverSettingsWrapper.setVisibility(View.VISIBLE);

            Intent intent = new Intent("android.settings.DREAM_SETTINGS");
            if (!UiUtils.isIntentResolvable(intent, getActivity())) {
                intent = new Intent(Intent.ACTION_MAIN)
                        .setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");

                if (!UiUtils.isIntentResolvable(intent, getActivity())) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
            }

            // A final copy is needed for the anonymous listener to capture the intent chosen
            // above.
            final Intent finalIntent = intent;
            this.screenSaverSettingsWrapper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onScreenSaverSettingsClicked(finalIntent, view);
                }
            });
        } else {
            this.screenSaverSettingsWrapper.setVisibility(View.GONE);
        }
        // Checked means surface type 0. On a fresh GOOGLE_PLAY install the stored default is 1, so
        // the switch starts unchecked.
        this.surfaceRenderingSwitch.setChecked(AppPreferences.getInstance().getSurfaceType() == 0);
        // Registered after setChecked, so seeding the switch does not run
        // onSurfaceRenderingChanged and restart playback.
        this.surfaceRenderingSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSurfaceRenderingChanged(buttonView, isChecked);
            }
        });

        this.surfaceRenderingWrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSurfaceRenderingWrapperClicked(view);
            }
        });

        this.resolutionWrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onResolutionWrapperClicked(view);
            }
        });

        UiUtils.getResolutionTier(getActivity());
        // Positions in this list are the stored videoResolution index, so the order must stay
        // fixed: index 2 is 1920x1080 and index 4 is 3840x2160.
        List<String> resolutions = new ArrayList<String>();
        resolutions.add("640x480");
        resolutions.add("1280x720");
        resolutions.add("1920x1080");
        resolutions.add("2560x1440");
        resolutions.add("3840x2160");

        // Create an ArrayAdapter using a simple spinner layout and the resolutions list
        ArrayAdapter resolutionAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, resolutions);
        // Set layout to use when the list of choices appear
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Set Adapter to Spinner
        this.resolutionSpinner.setAdapter(resolutionAdapter);

        // Trial builds always show index 2 whatever is stored.
        this.resolutionSpinner.setSelection(Fireplace.isTrial ? 2 : AppPreferences.getInstance().getVideoResolution());
        this.resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a report of the already stored index, which also covers the spinner
                // announcing its initial selection, and ignores position 2 in trial mode. Only a
                // real change cancels downloads and clears them before the new index is stored.
                if (position != AppPreferences.getInstance().getVideoResolution() && !(Fireplace.isTrial && position == 2)) {
                    DownloadTask.cancelAll();
                    DiagnosticsReporter.getInstance(FragmentSettingsMenu.this.getActivity()).report("");

                    // Switch to the built-in charcoals video while downloads are reset
                    ((MainActivity) FragmentSettingsMenu.this.getActivity()).playFireplace(FireplaceRepository.findById("charcoals"));
                    // Cleared only after playback has moved to the built-in video, then the new
                    // index is saved.
                    Fireplace.clearDownloads();

                    AppPreferences.getInstance().setVideoResolution(position);
                    AnalyticsTracker.trackEventInCategory("spinnerVideoResolutionChange", "spinnerVideoResolutionChange | " + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateRateUs();
        // Purchases are restored after this view is made, so the row follows the billing state.
        BillingModel.getInstance().observe(state -> updateRateUs(), null);

        return rootView;
    }

    /**
     * Highlights a focused view with a translucent background and returns it to transparent when
     * focus leaves.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundColor(Color.parseColor("#55cccccc"));
        }
        else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persist the in-memory volume, since drag updates in VolumeListener are not written.
        AppPreferences.getInstance().setAudioVolume(AppPreferences.getInstance().getAudioVolume(), true);
    }

    /**
     * Visibility is set before the fade starts, so the fade can be seen and isMenuShown is true at
     * once.
     */
    public void show() {
        this.rootView.setVisibility(View.VISIBLE);
        UiUtils.animateProperty(this.rootView, "alpha", 1.0F, 300);
    }

    /**
     * Also called from the billing observer. The early return keeps the getActivity uses below
     * from running while the fragment is detached.
     */
    public void updateRateUs() {
        if (getActivity() == null) {
            return;
        }

        // The rate row and its separator show only for premium users on a GOOGLE_PLAY build when
        // the device is not a TV or the activity is finishing. In every other case both are
        // hidden.
        if (BillingModel.isPremium && StoreConfig.variant == AppPreferences.StoreVariant.GOOGLE_PLAY && (getActivity() == null || getActivity().isFinishing() || !UiUtils.isTv(getActivity()))) {
            this.settingsSeparator.setVisibility(View.VISIBLE);
            this.rateUsWrapper.setVisibility(View.VISIBLE);

            // The store listing URI is built from this package name, and the click listener is
            // replaced on each call.
            final Uri uriToRate = Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            this.rateUsTitle.setText(String.format(getActivity().getString(R.string.btnRateUsTitle), "Google Play"));

            this.rateUsWrapper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onRateUsClicked(uriToRate, view);
                }
            });
        } else {
            this.settingsSeparator.setVisibility(View.GONE);
            this.rateUsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Runs as the fade-out's end callback. The duration argument is not used.
     */
    private void hideRoot(Integer duration) {
        this.rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * The Hue menu takes over the screen. Back from it is routed by MainActivity to show this menu
     * again.
     */
    private void onPhilipsHueClicked(View view) {
        hideWithAnimation();
        FragmentHueMenu.getInstance().showView();
    }

    private void onScreenSaverSettingsClicked(Intent intentToOpen, View view) {
        startActivity(intentToOpen);
    }

    /**
     * Checked stores 0 and unchecked stores 1, then the current fireplace is replayed through
     * MainActivity.playFireplace. That call dereferences the fireplace, so one must be current.
     */
    private void onSurfaceRenderingChanged(CompoundButton button, boolean isChecked) {
        AppPreferences.getInstance().setSurfaceType(isChecked ? 0 : 1);

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.playFireplace(mainActivity.getCurrentFireplace());
    }

    /**
     * Flipping the switch fires onCheckedChanged, so a click on the row takes the same path as
     * toggling the switch itself.
     */
    private void onSurfaceRenderingWrapperClicked(View view) {
        this.surfaceRenderingSwitch.setChecked(!this.surfaceRenderingSwitch.isChecked());
    }

    private void onResolutionWrapperClicked(View view) {
        this.resolutionSpinner.performClick();
    }

    private void onRateUsClicked(Uri uriToRate, View view) {
        AnalyticsTracker.trackEventInCategory("btnRateUs-click", "default");
        startActivity(new Intent("android.intent.action.VIEW", uriToRate));
    }

    /**
     * Turns progress into a 0 to 1 fraction: 30 of 100 gives 0.3. Each change goes to memory and
     * to the player, and only the end of a drag writes it to disk.
     */
    private class VolumeListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float volume = (float) progress / seekBar.getMax();
            AppPreferences.getInstance().setAudioVolume(volume, false);
            HueSettings.getInstance().setVolume(volume);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            AppPreferences.getInstance().setAudioVolume(AppPreferences.getInstance().getAudioVolume(), true);
        }
    }
}
