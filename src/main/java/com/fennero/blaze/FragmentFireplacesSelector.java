/*
 * Drives the fireplace picker menu, a horizontal, centre-scrolling RecyclerView whose item buttons
 * download, play or buy fireplaces, plus three buttons that hand off to the Hue menu. onCreateView
 * stores the static instance and the root view. onActivityCreated then finds the list, wires it in
 * setUpFireplaceList and asks MainActivity to start playback. The first touch on the list attaches
 * a ScrollListener that turns the summed horizontal offset into a selected item index. show and
 * hideMenu fade the root view in and out, and hideMenu also hides MenuController.
 */
package com.fennero.blaze;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.fireplace.AnalyticsTracker;
import app.fireplace.DiagnosticsReporter;
import app.fireplace.DownloadTask;
import app.fireplace.Fireplace;
import app.fireplace.FireplaceGridDecoration;
import app.fireplace.MenuController;

import billing.BillingModel;

import common.ProgressCallback;

public class FragmentFireplacesSelector
    extends Fragment {

    private View rootView;
    /**
     * Static, so it is shared by all instances and replaced each time setUpFireplaceList runs.
     */
    private static FireplaceAdapter adapter;
    RecyclerView fireplacesList;
    public Button settingsButton;
    public Button startSyncButton;
    public Button stopSyncButton;
    /**
     * Set in onCreateView. The static click handlers and FragmentHueMenu reach this fragment
     * through it, so it is null until a view has been created.
     */
    private static FragmentFireplacesSelector instance;
    /**
     * Running sum of horizontal scroll deltas in pixels since the ScrollListener was attached.
     * Nothing here resets it.
     */
    public int scrollOffset = 0;

    public static FragmentFireplacesSelector getInstance() {
        return instance;
    }

    /**
     * Maps the scroll position to a selected item by dividing the offset by the width one item
     * takes, including its spacing on both sides.
     */
    static class ScrollListener extends RecyclerView.OnScrollListener {
        final ScrollTouchListener touchListener;

        ScrollListener(ScrollTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            touchListener.selector.scrollOffset += dx;
            // The item width is measured on the first scroll, when a visible item exists. It is
            // stored in the array shared with the touch listener, so later scrolls reuse it.
            if(touchListener.itemWidth[0] == 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int firstPos = layoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.findViewHolderForAdapterPosition(firstPos).itemView;
                touchListener
                    .itemWidth[0] = firstView.getMeasuredWidth() + touchListener.selector.getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.fireplacesSelectorItemHorizontalSpacing) * 2;
            }
            // The division is in float and then rounded. Example: an offset of 950 px with 300 px
            // items gives 3.17, which selects item 3.
            int index = Math.round(touchListener.selector.scrollOffset / touchListener.itemWidth[0]);
            FireplaceAdapter adapter = (FireplaceAdapter)recyclerView.getAdapter();
            adapter.selectItem(index);
        }
    }

    /**
     * Attaches the ScrollListener on the first touch only. It returns false each time, so the list
     * still handles every touch itself.
     */
    static class ScrollTouchListener
        implements View.OnTouchListener {

        final FragmentFireplacesSelector selector;
        /**
         * One-element arrays, so this listener and the ScrollListener share one mutable flag and
         * one width.
         */
        final boolean[] scrollStarted;
        final float[] itemWidth;

        ScrollTouchListener(FragmentFireplacesSelector selector, boolean[] scrollStarted, float[] itemWidth) {
            this.selector = selector;
            this.scrollStarted = scrollStarted;
            this.itemWidth = itemWidth;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (scrollStarted[0]) {
                return false;
            }
            // The flag is set before the listener is added, so a second touch cannot attach
            // another listener, which would add each dx twice.
            scrollStarted[0] = true;
            selector.fireplacesList.addOnScrollListener(new ScrollListener(this));
            return false;
        }
    }

    /**
     * Needs fireplacesList to be assigned first. It creates the adapter, the centre-scrolling
     * layout manager, a decoration sized from the screen, the touch listener and the adapter's
     * action handlers.
     */
    public void setUpFireplaceList() {

        // Fireplace list
        adapter = new FireplaceAdapter(getActivity());
        fireplacesList.setAdapter(adapter);
        fireplacesList.setHasFixedSize(true);

        CenterLayoutManager layoutManager = new CenterLayoutManager( getActivity(),  RecyclerView.HORIZONTAL, false);
        fireplacesList.setLayoutManager(layoutManager);

        Point screenSize = UiUtils.ScreenSize.getScreenSizeForDevice(getActivity(), false);
        // Using the larger screen side keeps these sizes the same in portrait and landscape. For
        // example, 1920x1080 gives 1920, which passes 640 and 960 to the decoration.
        int biggestScreenDimension = screenSize.y > screenSize.x ? screenSize.y : screenSize.x;

        FireplaceGridDecoration fireplaceDecoration = new FireplaceGridDecoration(getActivity(),
            R.dimen.fireplacesSelectorItemHorizontalSpacing,
            R.dimen.fireplacesSelectorItemVerticalSpacing,
            R.dimen.fireplacesSelectorItemHorizontalSpacing,
            R.dimen.fireplacesSelectorItemVerticalSpacing,
            biggestScreenDimension / 3,
            biggestScreenDimension / 2);

        fireplacesList.addItemDecoration(fireplaceDecoration);

        // A fresh flag and width for each setup. The touch listener and the ScrollListener it
        // creates both hold these same arrays.
        boolean[] scrollStarted = {false};
        float[] itemWidth = {0};
        fireplacesList.setOnTouchListener(new ScrollTouchListener(FragmentFireplacesSelector.this, scrollStarted, itemWidth));

        // Details / purchase stuff
        adapter.setActionListener(new FireplaceAdapter.FireplaceActionListener() {
                @Override
                public void onDownloadClicked(Fireplace fireplace, Button btnDownload) {

                    // A tap while this fireplace is already downloading does nothing.
                    if(fireplace.isDownloading()) {
                        return;
                    }

                    // A fireplace that is not playable is downloaded first. Otherwise the tap
                    // plays it at once.
                    if(!fireplace.isPlayable()) {
                        final DiagnosticsReporter reporter = DiagnosticsReporter.getInstance(getActivity());
                        btnDownload.setText(getActivity().getResources().getString(R.string.downloading));
                        btnDownload.setActivated(false);
                        fireplace.startDownload(new ProgressCallback() {
                                @Override
                                public void onProgress(Integer progress) {
                                    // The byte totals are summed over every task in
                                    // DownloadTask.getTasks(), not only this fireplace's task. The
                                    // logged MB therefore cover all tasks, while the button shows
                                    // this callback's percent.
                                    long downloaded = 0;
                                    long total = 0;
                                    for(Map.Entry<Integer, DownloadTask> task : DownloadTask.getTasks().entrySet()) {
                                        downloaded += task.getValue().getDownloadedBytes();
                                        total += task.getValue().getTotalBytes();
                                    }
                                    // Nothing is reported until some task knows its total size,
                                    // which avoids a 0MB / 0MB line.
                                    if(total == 0) {
                                        return;
                                    }
                                    // The division is on longs, so it truncates before Math.round.
                                    // For example, 1,999,999 bytes logs as 1MB.
                                    reporter.log(getActivity().getResources().getString(R.string.downloading) + " " + fireplace.getDescription() + ": " + Math.round(downloaded / 1000000) + "MB / " + Math.round(total / 1000000) + "MB" );
                                    btnDownload.setText(getActivity().getResources().getString(R.string.downloading) + ": " + progress + "%");
                                }

                                @Override
                                public void onComplete(Object result) {
                                    // Clears the diagnostics line when the download ends, whatever
                                    // the outcome.
                                    reporter.log("");
                                    if(fireplace.isPlayable()) {
                                        MainActivity mainActivity = (MainActivity)getActivity();
                                        // It plays automatically only when nothing is playing yet,
                                        // so a finished download does not interrupt the current
                                        // fireplace. The null check covers a fragment that is no
                                        // longer attached.
                                        if(mainActivity != null && mainActivity.getCurrentFireplace() == null) {
                                            mainActivity.playFireplace(fireplace);
                                            hideMenu();
                                        }
                                    } else {
                                        // The task's own message when it ended with one.
                                        String message = result instanceof String ? (String) result : getActivity().getString(R.string.errorDownloadingFireplace);
                                        UiUtils.showErrorDialog(message, getActivity(), null);
                                    }
                                    ((FireplaceAdapter) fireplacesList.getAdapter()).refreshItem(fireplace);
                                }
                            });
                    } else {
                        // Switch to the selected fireplace
                        ((MainActivity)getActivity()).playFireplace(fireplace);
                        hideMenu();
                    }
                }

                @Override
                public void onUnlockAllClicked(Button btnPurchase) {
                    // Logs the click before starting the purchase of the all-fireplaces product.
                    AnalyticsTracker.trackEventInCategory("app",
                        "btnPurchaseClick: All " + BillingModel.allFireplacesProductId);
                    BillingModel.getInstance().purchase(BillingModel.allFireplacesProductId, btnPurchase);
                }

                @Override
                public void onPurchaseClicked(Fireplace fireplace, Button btnPurchase) {
                    // The purchase is skipped for fireplaces already owned and while billing is
                    // flagged unavailable. In those cases the click does nothing.
                    if(!fireplace.isPurchased() && !BillingModel.billingUnavailable) {
                        AnalyticsTracker.trackEventInCategory("app",
                            "btnPurchaseClick: " + fireplace.getTitle() + " " + fireplace.getPrice());
                        BillingModel.getInstance().purchase(fireplace.getProductId(), btnPurchase);
                    }
                }
            });

        // Overlay gesture
        getActivity().findViewById(R.id.linearLayoutTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
    }

    /**
     * Runs when hideMenu's fade ends and makes the faded view INVISIBLE, so isMenuShown then
     * reports false.
     */
    private void hideRootView(Integer duration) {
        this.rootView.setVisibility(View.INVISIBLE);
    }

    public void hideMenu() {
        // Fades alpha to 0 over 300 and hides the view in hideRootView only after the fade.
        // MenuController is hidden at once, without waiting for the fade.
        UiUtils.animatePropertyWithListener(this.rootView, "alpha", 0, 300, this::hideRootView);
        MenuController.getInstance().hide();
    }

    /**
     * True during a fade, while alpha is strictly between the 0 and 1 targets used by show and
     * hideMenu.
     */
    public boolean isAnimating() {
        return this.rootView.getAlpha() != 0 && this.rootView.getAlpha() != 1;
    }

    public boolean isMenuShown() {
        return this.rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Focuses the selected item before the view becomes visible, then fades it in from its current
     * alpha.
     */
    public void show() {
        ((FireplaceAdapter)fireplacesList.getAdapter()).focusSelected();
        this.rootView.setVisibility(View.VISIBLE);
        UiUtils.animateProperty(this.rootView, "alpha", 1, 300);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up through the activity's view tree once the fragment view is attached.
        // setUpFireplaceList below depends on this field being set.
        fireplacesList = getActivity().findViewById(R.id.fireplacesRecyclerView);
        setUpFireplaceList();

        ((MainActivity)getActivity()).playLastOrFirst();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // Each new view overwrites the static instance, so getInstance returns the most recently
        // created fragment.
        FragmentFireplacesSelector.instance = this;

        this.rootView = view;

        // These three buttons are public because FragmentHueMenu.updateState shows and hides them
        // to match the Hue connection state.
        settingsButton = view.findViewById(R.id.btnMainMenuHueSettings);
        startSyncButton = view.findViewById(R.id.btnMainMenuHueStartSync);
        stopSyncButton = view.findViewById(R.id.btnMainMenuHueStopSync);

        settingsButton.setOnClickListener(v -> onSettingsClick(v));
        startSyncButton.setOnClickListener(v -> onStartSyncClick(v));
        stopSyncButton.setOnClickListener(v -> onStopSyncClick(v));

        // Return the view
        return view;
    }

    /**
     * These static handlers go through both static instances, so both fragments must have created
     * their views before these buttons are clicked.
     */
    private static void onSettingsClick(View v) {
        FragmentFireplacesSelector.getInstance().hideMenu();
        FragmentHueMenu.getInstance().showView();
    }

    private static void onStartSyncClick(View v) {
        // Clicks the Hue menu's own start button, so both menus go through the same handler.
        FragmentHueMenu.getInstance().startSyncButton.performClick();
    }

    private static void onStopSyncClick(View v) {
        FragmentHueMenu.getInstance().stopSyncButton.performClick();
    }
}
