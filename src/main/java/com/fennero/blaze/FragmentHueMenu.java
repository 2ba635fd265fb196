/*
 * Runs the Philips Hue menu: it finds a bridge, pairs with it, picks or creates an entertainment
 * group, starts or stops the light sync and offers a brightness slider. Button handlers call
 * PhilipsHueAPI, which reports back through the BridgeCallback methods. Each callback maps to a
 * ConnectionState, and updateState shows or hides this menu's controls and the selector's settings
 * and sync buttons. onCreateView registers this fragment as the API callback and brightness
 * listener, starts in NOT_CONNECTED and tries the saved bridge on a background thread. The bridge
 * IP, credentials, last group and brightness are kept in AppPreferences.
 */
package com.fennero.blaze;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennero.blaze.hue.PhilipsHueAPI;

import java.util.ArrayList;

import app.fireplace.Fireplace;

import bridge.Bridge;
import bridge.BridgeCallback;
import bridge.BridgeCredentials;
import bridge.BridgeListAdapter;
import bridge.EntertainmentGroup;
import bridge.EntertainmentManager;
import bridge.GroupListAdapter;

import callback.ResultCallback;

import player.HueSettings;

import common.RgbColor;

public class FragmentHueMenu extends Fragment
  implements BridgeCallback {

  /**
   * Set in onCreateView. FragmentFireplacesSelector's buttons reach this menu through it.
   */
  private static FragmentHueMenu instance;
  private View rootView;
  private TextView statusText;
  private TextView brightnessTitle;
  private SeekBar brightnessSeekBar;
  private ListView bridgeList;
  private ListView groupList;
  private Button discoveryButton;
  private Button disconnectButton;
  private Button createGroupButton;
  private Button searchGroupsButton;
  /**
   * Public so that the selector's sync buttons can call performClick on these buttons.
   */
  public Button stopSyncButton;
  public Button startSyncButton;

  /**
   * Steps of the Hue setup. updateState maps each step to the controls it shows, and
   * ENTERTAINMENT_CONNECTING is drawn exactly like ENTERTAINMENT_READY.
   */
  private enum ConnectionState {
    NOT_CONNECTED,
    SELECT_BRIDGE,
    AWAITING_LINK_PUSH,
    NO_ENTERTAINMENT_GROUPS,
    SELECT_ENTERTAINMENT_GROUP,
    ENTERTAINMENT_CONNECTING,
    ENTERTAINMENT_READY
  }

  /**
   * Stops a second group-creation thread from starting. createEntertainmentGroup clears it when it
   * finishes.
   */
  private Boolean creatingGroup = false;

  /** The sync's listener for this menu, taken off again when its view is destroyed. */
  private final ResultCallback brightnessListener = brightness -> applyHueBrightness(brightness);

  public static FragmentHueMenu getInstance() {
    return instance;
  }

  /**
   * Picks a colour from the current fireplace's sources by the sync brightness, scales it by the
   * user's Hue brightness and sends it with changeColorSmooth. It returns early when no fireplace
   * is playing.
   */
  private void applyHueBrightness(Integer brightness) {
    Fireplace fireplace = ((MainActivity)getActivity()).getCurrentFireplace();
    if (fireplace == null) {
      return;
    }
    float brightnessSetting = HueSettings.getInstance().sync.getBrightness() / 100f;
    // Example: a sync brightness of 50 gives 0.5, ceil 1, plus 1, so index 2. A brightness of 0
    // gives index 1.
    int sourceIndex = (int)Math.ceil(brightnessSetting) + 1;

    // Any index out of range falls back to the last source. For example, a sync brightness of 350
    // gives index 5, which becomes 3 when there are four sources.
    if (sourceIndex < 0) {
      sourceIndex = fireplace.getSources().length - 1;
    } else if (sourceIndex > fireplace.getSources().length - 1) {
      sourceIndex = fireplace.getSources().length - 1;
    }

    RgbColor rgbColor = fireplace.getSources()[sourceIndex];
    Integer red = rgbColor.getRed();
    Integer green = rgbColor.getGreen();
    Integer blue = rgbColor.getBlue();

    // Scale the colour by the brightness chosen for the lights
    int hueBrightness = (int)Math.floor(AppPreferences.getInstance().getHueBrightness() * 9.75) + 60;

    // Each channel is divided by its full scale and then scaled. The full scale must be
    // nonzero, because zero makes this double division infinite, or NaN for a zero channel.
    red = (int)Math.round(((double)red / AppPreferences.getInstance().getColorChannelMax()) * hueBrightness);
    // Example: a Hue brightness of 40 gives floor(390) + 60 = 450. A green of 128 with a full
    // scale of 255 then becomes round(0.502 × 450) = 226.
    green = (int)Math.round(((double)green / AppPreferences.getInstance().getColorChannelMax()) * hueBrightness);
    blue = (int)Math.round(((double)blue / AppPreferences.getInstance().getColorChannelMax()) * hueBrightness);

    // Because of the +60 offset, a Hue brightness of 0 still sends colours scaled by 60 rather
    // than black.
    PhilipsHueAPI.changeColorSmooth(red, green, blue, 100);
  }

  private static void onDiscoverClick(View v) {
    PhilipsHueAPI.discoverBridges();
  }

  /**
   * Runs on the background thread started in onCreateView. With a saved IP and credentials that
   * log in, it restores the last group, and fetches the group list if there is no last group or it
   * is refused. In every other case it falls back to bridge discovery.
   */
  private static void connectToSavedBridge() {
    Boolean attemptConnection = false;
    String bridgeIp = AppPreferences.getInstance().getHueBridgeIp();
    if (bridgeIp != null) {
      BridgeCredentials credentials = AppPreferences.getInstance().getHueCredentials(bridgeIp);
      if (credentials != null) {
        if (PhilipsHueAPI.setRouterLogin(bridgeIp, credentials.getUsername(), credentials.getPassword())) {
          attemptConnection = true;
          String lastUsedGroupId = AppPreferences.getInstance().getLastHueGroupId();
          if (lastUsedGroupId != null) {
            if (!PhilipsHueAPI.setActiveGroup(lastUsedGroupId)) {
              PhilipsHueAPI.fetchEntertainmentGroups();
            }
          } else {
            PhilipsHueAPI.fetchEntertainmentGroups();
          }
        } else {
          // Credentials are dropped only when the login failed but the bridge still answers. A
          // bridge that is merely unreachable keeps its saved login.
          if (PhilipsHueAPI.verifyBridgeConnection(bridgeIp)) {
            AppPreferences.getInstance().removeHueCredentials(bridgeIp);
          }
        }
      }
    }
    if (!attemptConnection) {
      PhilipsHueAPI.discoverBridges();
    }
  }

  private void onDisconnectClick(View v) {
    // Cancels pairing and resets the controls right away, without waiting for onDisconnected.
    PhilipsHueAPI.cancelPairing();
    updateState(ConnectionState.NOT_CONNECTED);
  }

  /**
   * Tries the saved credentials for the tapped bridge first. If there are none or they fail, it
   * starts a new login under the app's device name.
   */
  private void onBridgeItemClick(AdapterView<?> a, View v, int position, long id) {
    Bridge bridge = (Bridge)bridgeList.getAdapter().getItem(position);
    // The bridge calls block, so they run off the UI thread.
    (new Thread(() -> {
      BridgeCredentials credentials = AppPreferences.getInstance().getHueCredentials(bridge.getIp());
      if (credentials != null) {
        if (PhilipsHueAPI.setRouterLogin(bridge.getIp(), credentials.getUsername(), credentials.getPassword())) {
          PhilipsHueAPI.fetchEntertainmentGroups();
          // Returning here skips the new login below once the saved credentials have worked.
          return;
        } else {
          if (PhilipsHueAPI.verifyBridgeConnection(bridge.getIp())) {
            AppPreferences.getInstance().removeHueCredentials(bridge.getIp());
          }
        }
      }
      PhilipsHueAPI.loginToBridge(bridge.getIp(), "blazeapp#android");
    })).start();
  }

  /**
   * The group is remembered only when the API accepts it, so connectToSavedBridge can restore it
   * on the next start.
   */
  private void onGroupItemClick(AdapterView<?> a, View v, int position, long id) {
    EntertainmentGroup group = (EntertainmentGroup)groupList.getAdapter().getItem(position);
    if (PhilipsHueAPI.setActiveGroup(group.getId())) {
      AppPreferences.getInstance().setLastHueGroupId(group.getId());
    }
  }

  /**
   * Runs on the thread started by onCreateGroupClick. It creates a group from every light that
   * getLightIds reports, then activates the group and saves its ID.
   */
  private void createEntertainmentGroup() {
    ArrayList<Integer> lights = PhilipsHueAPI.getLightIds();

    String groupId = PhilipsHueAPI.createEntertainmentGroup(
      getString(R.string.hue_allLightsGroup),
      "Entertainment",
      "TV",
      lights);

    // An empty ID counts as failure, and the group list is fetched again instead.
    if (groupId.equals("")) {
      PhilipsHueAPI.fetchEntertainmentGroups();
    } else if (PhilipsHueAPI.setActiveGroup(groupId)) {
      AppPreferences.getInstance().setLastHueGroupId(groupId);
    }

    // Reset only after the blocking calls return, so the create button works again.
    creatingGroup = false;
  }

  private void onCreateGroupClick(View v) {
    // Ignores taps while a creation thread is still running.
    if (creatingGroup) {
      return;
    }
    creatingGroup = true;
    (new Thread(() -> createEntertainmentGroup())).start();
  }

  private static void onSearchGroupsClick(View v) {
    PhilipsHueAPI.fetchEntertainmentGroups();
  }

  private static void onStartSyncClick(View v) {
    PhilipsHueAPI.startStreaming();
  }

  private static void onStopSyncClick(View v) {
    PhilipsHueAPI.stopStreaming();
  }

  /**
   * Every case sets the visibility of all of this menu's controls and of the selector's three
   * buttons, so the state alone decides what is shown, whatever came before.
   * FragmentFireplacesSelector must already have a view, because its instance is used in every
   * case.
   */
  private void updateState(ConnectionState state) {
    switch (state) {
      case NOT_CONNECTED:
        statusText.setVisibility(View.GONE);
        brightnessTitle.setVisibility(View.GONE);
        brightnessSeekBar.setVisibility(View.GONE);
        bridgeList.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        discoveryButton.setVisibility(View.VISIBLE);
        disconnectButton.setVisibility(View.GONE);
        createGroupButton.setVisibility(View.GONE);
        searchGroupsButton.setVisibility(View.GONE);
        stopSyncButton.setVisibility(View.GONE);
        startSyncButton.setVisibility(View.GONE);
        // Not connected shows the settings button only when getIsEnabled is true. onBridgesFound
        // sets that once at least one bridge has been found.
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(AppPreferences.getInstance().getIsEnabled() ? View.VISIBLE : View.GONE);
        FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        break;
      case SELECT_BRIDGE:
        statusText.setVisibility(View.GONE);
        brightnessTitle.setVisibility(View.GONE);
        brightnessSeekBar.setVisibility(View.GONE);
        bridgeList.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.GONE);
        discoveryButton.setVisibility(View.VISIBLE);
        disconnectButton.setVisibility(View.GONE);
        createGroupButton.setVisibility(View.GONE);
        searchGroupsButton.setVisibility(View.GONE);
        stopSyncButton.setVisibility(View.GONE);
        startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(AppPreferences.getInstance().getIsEnabled() ? View.VISIBLE : View.GONE);
        FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        break;
      case AWAITING_LINK_PUSH:
        statusText.setText(R.string.hue_press_button);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextSize(23);
        statusText.setVisibility(View.VISIBLE);
        brightnessTitle.setVisibility(View.GONE);
        brightnessSeekBar.setVisibility(View.GONE);
        bridgeList.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        discoveryButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.GONE);
        searchGroupsButton.setVisibility(View.GONE);
        stopSyncButton.setVisibility(View.GONE);
        startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(AppPreferences.getInstance().getIsEnabled() ? View.VISIBLE : View.GONE);
        FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        break;
      case NO_ENTERTAINMENT_GROUPS:
        statusText.setText(R.string.hue_no_entertainment_groups);
        statusText.setGravity(Gravity.NO_GRAVITY);
        statusText.setTextSize(16);
        statusText.setVisibility(View.VISIBLE);
        brightnessTitle.setVisibility(View.GONE);
        brightnessSeekBar.setVisibility(View.GONE);
        bridgeList.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        discoveryButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.VISIBLE);
        searchGroupsButton.setVisibility(View.VISIBLE);
        stopSyncButton.setVisibility(View.GONE);
        startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(AppPreferences.getInstance().getIsEnabled() ? View.VISIBLE : View.GONE);
        FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        break;
      case SELECT_ENTERTAINMENT_GROUP:
        statusText.setText(R.string.hue_found_these_entertainment_groups);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextSize(23);
        statusText.setVisibility(View.VISIBLE);
        brightnessTitle.setVisibility(View.GONE);
        brightnessSeekBar.setVisibility(View.GONE);
        bridgeList.setVisibility(View.GONE);
        groupList.setVisibility(View.VISIBLE);
        discoveryButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.GONE);
        searchGroupsButton.setVisibility(View.GONE);
        stopSyncButton.setVisibility(View.GONE);
        startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(AppPreferences.getInstance().getIsEnabled() ? View.VISIBLE : View.GONE);
        FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
        FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        break;
      // There is no separate connecting screen; this draws the ready controls.
      case ENTERTAINMENT_CONNECTING:
        updateState(ConnectionState.ENTERTAINMENT_READY);
        break;
      case ENTERTAINMENT_READY:
        statusText.setText("");
        statusText.setVisibility(View.VISIBLE);
        bridgeList.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        discoveryButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.GONE);
        searchGroupsButton.setVisibility(View.GONE);
        // Hidden whether or not streaming runs, leaving the selector's sync buttons as the entry
        // points.
        FragmentFireplacesSelector.getInstance().settingsButton.setVisibility(View.GONE);
        // Streaming decides which of start and stop is visible and whether the brightness slider
        // shows. The two sync buttons are never visible together.
        if (PhilipsHueAPI.isStreaming()) {
          brightnessTitle.setVisibility(View.VISIBLE);
          brightnessSeekBar.setVisibility(View.VISIBLE);
          stopSyncButton.setVisibility(View.VISIBLE);
          startSyncButton.setVisibility(View.GONE);
          FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.GONE);
          FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.VISIBLE);
        } else {
          brightnessTitle.setVisibility(View.GONE);
          brightnessSeekBar.setVisibility(View.GONE);
          stopSyncButton.setVisibility(View.GONE);
          startSyncButton.setVisibility(View.VISIBLE);
          FragmentFireplacesSelector.getInstance().startSyncButton.setVisibility(View.VISIBLE);
          FragmentFireplacesSelector.getInstance().stopSyncButton.setVisibility(View.GONE);
        }
        break;
    }
  }

  /**
   * Runs when hideMenu's fade ends and makes the view INVISIBLE, so isMenuShown then turns false.
   */
  private void hideRootView(Integer duration) {
    this.rootView.setVisibility(View.INVISIBLE);
  }

  /**
   * Fades in from the current alpha, which onCreateView sets to 0.
   */
  public void showView() {
    rootView.setVisibility(View.VISIBLE);
    UiUtils.animateProperty(rootView, "alpha", 1, 300);
  }

  @Override
  public void onStreamReady() {
    // The sync starts only when the stream reports ready. The controls are then redrawn, and
    // isStreaming there picks between start and stop.
    EntertainmentManager.getInstance().startSync();
    updateState(ConnectionState.ENTERTAINMENT_READY);
  }

  @Override
  public void onEntertainmentReady() {
    updateState(ConnectionState.ENTERTAINMENT_READY);
  }

  @Override
  public void onEntertainmentConnecting() {
    updateState(ConnectionState.ENTERTAINMENT_CONNECTING);
  }

  @Override
  public void onDisconnected() {
    updateState(ConnectionState.NOT_CONNECTED);
  }

  @Override
  public void onBridgesFound(ArrayList<Bridge> bridges) {
    // Returns when the fragment is detached, because the adapter needs the activity as its
    // context.
    if (getActivity() == null) {
      return;
    }
    bridgeList.setAdapter(new BridgeListAdapter(getActivity(), bridges));
    // Finding at least one bridge turns the feature on, which shows the selector's settings button
    // in later updates.
    if (bridges.size() > 0) {
      AppPreferences.getInstance().setEnabled(true);
    }
    updateState(ConnectionState.SELECT_BRIDGE);
  }

  @Override
  public void onBridgeLinked(String ip, String username, String password) {
    // A refused login leaves the state as it was and saves nothing.
    if (!PhilipsHueAPI.setRouterLogin(ip, username, password)) {
      return;
    }
    // Saving the IP and credentials lets connectToSavedBridge skip pairing on the next start.
    AppPreferences.getInstance().setHueBridgeIp(ip);
    AppPreferences.getInstance().saveHueCredentials(ip, username, password);
    PhilipsHueAPI.fetchEntertainmentGroups();
  }

  @Override
  public void onAwaitingLinkPush() {
    updateState(ConnectionState.AWAITING_LINK_PUSH);
  }

  @Override
  public void onGroupsFound(ArrayList<EntertainmentGroup> groups) {
    ConnectionState state;

    // An empty result shows the create and search buttons. The old group adapter stays in place
    // but hidden.
    if (groups.size() == 0) {
      state = ConnectionState.NO_ENTERTAINMENT_GROUPS;
    } else {
      groupList.setAdapter(new GroupListAdapter(getActivity(), groups));
      state = ConnectionState.SELECT_ENTERTAINMENT_GROUP;
    }

    updateState(state);
  }

  @Override
  public void onStreamReset() {
    // A reset stops the sync and redraws the ready controls. The brightness listener stays
    // registered.
    EntertainmentManager.getInstance().stopSync();
    updateState(ConnectionState.ENTERTAINMENT_READY);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Defines the xml file for the fragment
    View view = inflater.inflate(R.layout.fragment_hue_menu, container, false);

    // Stored before the rest of the setup so the selector's buttons can reach this menu.
    FragmentHueMenu.instance = this;

    this.rootView = view;
    // Starts hidden and fully transparent; showView fades it in.
    this.rootView.setVisibility(View.INVISIBLE);
    this.rootView.setAlpha(0);

    statusText = view.findViewById(R.id.txtHueStatus);
    brightnessTitle = view.findViewById(R.id.txtBrightnessTitle);
    brightnessSeekBar = view.findViewById(R.id.seekbarHueBrightness);
    // The slider starts at the saved Hue brightness.
    brightnessSeekBar.setProgress(AppPreferences.getInstance().getHueBrightness());
    bridgeList = view.findViewById(R.id.bridgeDiscoveryResultList);
    groupList = view.findViewById(R.id.hueEntertainmentGroupsList);
    discoveryButton = view.findViewById(R.id.btnStartHueBridgeDiscovery);
    disconnectButton = view.findViewById(R.id.btnDisconnectFromHue);
    createGroupButton = view.findViewById(R.id.btnCreateEntertainmentGroup);
    searchGroupsButton = view.findViewById(R.id.btnSearchForGroups);
    stopSyncButton = view.findViewById(R.id.btnStopHueSync);
    startSyncButton = view.findViewById(R.id.btnStartHueSync);

    // From here on this fragment receives the PhilipsHueAPI callbacks. The listener added next is
    // removed again in onDestroyView.
    PhilipsHueAPI.setCallback(this);
    EntertainmentManager.getInstance().addBrightnessListener(brightnessListener, 100);

    discoveryButton.setOnClickListener(v -> onDiscoverClick(v));
    disconnectButton.setOnClickListener(v -> onDisconnectClick(v));
    bridgeList.setOnItemClickListener((a, v, position, id) -> onBridgeItemClick(a, v, position, id));
    groupList.setOnItemClickListener((a, v, position, id) -> onGroupItemClick(a, v, position, id));
    createGroupButton.setOnClickListener(v -> onCreateGroupClick(v));
    searchGroupsButton.setOnClickListener(v -> onSearchGroupsClick(v));
    startSyncButton.setOnClickListener(v -> onStartSyncClick(v));
    stopSyncButton.setOnClickListener(v -> onStopSyncClick(v));

    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each move stores the value with false. Releasing the slider, and onStop, store the
        // current value again with true.
        AppPreferences.getInstance().setHueBrightness(progress, false);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {}

      public void onStopTrackingTouch(SeekBar seekBar) {
        AppPreferences.getInstance().setHueBrightness(AppPreferences.getInstance().getHueBrightness(), true);
      }
    });

    // Shows the not-connected layout first. The saved-bridge attempt then updates it through the
    // callbacks.
    updateState(ConnectionState.NOT_CONNECTED);

    // Runs off the UI thread because connectToSavedBridge makes blocking bridge calls.
    new Thread(() -> connectToSavedBridge()).start();

    // Return the view
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Matches the addBrightnessListener in onCreateView, so recreated views don't pile up
    // listeners on the sync.
    EntertainmentManager.getInstance().removeBrightnessListener(brightnessListener);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Leaving the screen stops streaming and stores the current brightness with true.
    PhilipsHueAPI.stopStreaming();
    AppPreferences.getInstance().setHueBrightness(AppPreferences.getInstance().getHueBrightness(), true);
  }

  public void hideMenu() {
    // Unlike the selector's hideMenu, this leaves MenuController alone.
    UiUtils.animatePropertyWithListener(this.rootView, "alpha", 0, 300, this::hideRootView);
  }

  /**
   * True during a fade, while alpha is strictly between 0 and 1.
   */
  public boolean isAnimating() {
    return this.rootView.getAlpha() != 0 && this.rootView.getAlpha() != 1;
  }

  public boolean isMenuShown() {
    return this.rootView.getVisibility() == View.VISIBLE;
  }
}
