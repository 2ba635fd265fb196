/*
 * Reads the catalogue list by reference and subscribes to every fireplace once in the constructor,
 * turning the relevant change notices into item redraws on the main thread. Button clicks go to an
 * optional FireplaceActionListener along with the item's fireplace and button. The selection lives
 * in selectedIndex and is drawn straight onto bound views, so scroll and focus callbacks can
 * change it without a rebind; binding draws it as well, so recycled views stay consistent. The
 * attached RecyclerView serves scrolling, focus and selection drawing, and all of these are
 * skipped while it is detached.
 */
package com.fennero.blaze;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

import app.fireplace.Fireplace;
import app.fireplace.FireplaceRepository;

import billing.BillingModel;

/**
 * The carousel of the fireplace selector: one item per catalogue fireplace, in catalogue order.
 * An owned fireplace (free ones count as owned) shows a play button when it is playable, else a
 * download button; any other shows its price and "unlock all" with the price of all fireplaces.
 * Items follow their fireplace's "price", "purchased" and "videoFilePlayable" changes. One item is
 * the selection; it is drawn larger and focusSelected brings it to the centre.
 */
public class FireplaceAdapter extends RecyclerView.Adapter<FireplaceAdapter.ViewHolder> {

    public interface FireplaceActionListener {
        void onDownloadClicked(Fireplace fireplace, Button btnDownload);

        void onUnlockAllClicked(Button btnPurchase);

        void onPurchaseClicked(Fireplace fireplace, Button btnPurchase);
    }

    private final Context context;
    /**
     * The repository's own list: a reload changes it in place, and a fireplace added after
     * construction gets no change listener.
     */
    private final ArrayList<Fireplace> fireplaces;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FireplaceActionListener actionListener;
    private RecyclerView recyclerView;
    /**
     * Starts at item 0, which is drawn selected on its first bind.
     */
    private int selectedIndex = 0;

    public FireplaceAdapter(Context context) {
        this.context = context;
        this.fireplaces = FireplaceRepository.getFireplaces();
        for (Fireplace fireplace : fireplaces) {
            // Listeners are only added here; nothing in this class removes them.
            fireplace.addListener(data -> onFireplaceChanged(fireplace, data));
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView description;
        final Button btnPlay;
        final Button btnBuy;
        final Button btnUnlockAll;
        /**
         * Set on every bind, so click handlers made once per holder act on the fireplace shown
         * now; null until the first bind.
         */
        Fireplace fireplace;

        ViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.txtFireplaceItemDescription);
            btnPlay = itemView.findViewById(R.id.btnFireplaceItemPlay);
            btnBuy = itemView.findViewById(R.id.btnFireplaceItemBuy);
            btnUnlockAll = itemView.findViewById(R.id.btnFireplaceItemUnlockAll);
        }

        /**
         * The visible button that takes the focus: play/download for owned fireplaces, else buy.
         */
        View focusTarget() {
            // Matches onBindViewHolder, where play is visible exactly for purchased fireplaces.
            return btnPlay.getVisibility() == View.VISIBLE ? btnPlay : btnBuy;
        }
    }

    public void setActionListener(FireplaceActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Rebinding an item keeps its views, so a download's progress stays on the shown button.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fireplace_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The play button reports onDownloadClicked whether it reads play or download, and reads
        // holder.fireplace at click time rather than at creation.
        holder.btnPlay.setOnClickListener(v -> {
            if (actionListener != null && holder.fireplace != null) {
                actionListener.onDownloadClicked(holder.fireplace, holder.btnPlay);
            }
        });
        holder.btnBuy.setOnClickListener(v -> {
            if (actionListener != null && holder.fireplace != null) {
                actionListener.onPurchaseClicked(holder.fireplace, holder.btnBuy);
            }
        });
        // Unlock all does not depend on the item's fireplace, so only a listener is needed.
        holder.btnUnlockAll.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onUnlockAllClicked(holder.btnUnlockAll);
            }
        });
        // D-pad focus on an item's button makes that item the selection and centres it.
        View.OnFocusChangeListener onFocus = (v, hasFocus) -> {
            int position = holder.getBindingAdapterPosition();
            // Focus that comes back to the item already selected neither reselects nor scrolls it.
            if (hasFocus && position != RecyclerView.NO_POSITION && position != selectedIndex) {
                selectItem(position);
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(position);
                }
            }
        };
        holder.btnPlay.setOnFocusChangeListener(onFocus);
        holder.btnBuy.setOnFocusChangeListener(onFocus);
        holder.btnUnlockAll.setOnFocusChangeListener(onFocus);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Fireplace fireplace = fireplaces.get(position);
        holder.fireplace = fireplace;
        holder.description.setText(fireplace.getDescription());

        // Each branch sets the visibility of all three buttons, because a recycled holder may
        // still show the other state.
        if (fireplace.isPurchased()) {
            holder.btnPlay.setVisibility(View.VISIBLE);
            holder.btnBuy.setVisibility(View.GONE);
            holder.btnUnlockAll.setVisibility(View.GONE);
            if (fireplace.isDownloading()) {
                holder.btnPlay.setText(R.string.downloading);
            } else {
                holder.btnPlay.setText(fireplace.isPlayable() ? R.string.carouselPlay : R.string.carouselDownload);
            }
            // Activated is false only while a download runs; clicks are still forwarded then.
            holder.btnPlay.setActivated(!fireplace.isDownloading());
        } else {
            holder.btnPlay.setVisibility(View.GONE);
            holder.btnBuy.setVisibility(View.VISIBLE);
            holder.btnUnlockAll.setVisibility(View.VISIBLE);
            String price = fireplace.getPrice();
            // A null price falls back to the label without an amount; the unlock-all label below
            // does the same.
            holder.btnBuy.setText(price != null ? context.getString(R.string.carouselBuyFor, price) : context.getString(R.string.carouselBuy));
            String allPrice = BillingModel.allFireplacesPrice;
            holder.btnUnlockAll.setText(allPrice != null ? context.getString(R.string.carouselUnlockAllFor, allPrice) : context.getString(R.string.carouselUnlockAll));
        }
        showSelection(holder, position == selectedIndex);
    }

    @Override
    public int getItemCount() {
        return fireplaces.size();
    }

    /**
     * Makes the item at index (clamped to the list) the selection.
     */
    public void selectItem(int index) {
        if (fireplaces.isEmpty()) {
            return;
        }
        // With 5 items, -2 becomes 0 and 9 becomes 4.
        int clamped = Math.max(0, Math.min(index, fireplaces.size() - 1));
        if (clamped == selectedIndex) {
            return;
        }
        int previous = selectedIndex;
        selectedIndex = clamped;
        // Drawn on the bound views directly: this runs from scroll callbacks, where the adapter
        // must not notify changes.
        updateSelection(previous);
        updateSelection(selectedIndex);
    }

    /**
     * Scrolls the selection to the centre and gives it the focus.
     */
    public void focusSelected() {
        if (recyclerView == null || fireplaces.isEmpty()) {
            return;
        }
        // The scroll is smooth, so the focus request below may run while the item is still off
        // screen, and it fails if no holder exists yet.
        recyclerView.smoothScrollToPosition(selectedIndex);
        if (!focusSelectedItem()) {
            // Not laid out or not shown yet: try once more after the next layout pass.
            recyclerView.post(this::focusSelectedItem);
        }
    }

    /**
     * Redraws the fireplace's item.
     */
    public void refreshItem(Fireplace fireplace) {
        int index = fireplaces.indexOf(fireplace);
        if (index < 0) {
            return;
        }
        // notifyItemChanged during a layout pass throws IllegalStateException, so it waits for the
        // next main-loop turn; the index is taken now, so a list change in between redraws
        // whatever then sits at it.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            mainHandler.post(() -> notifyItemChanged(index));
        } else {
            notifyItemChanged(index);
        }
    }

    private void onFireplaceChanged(Fireplace fireplace, String data) {
        // Any other key is ignored, so such changes show only at a later bind.
        if (!"price".equals(data) && !"purchased".equals(data) && !"videoFilePlayable".equals(data)) {
            return;
        }
        // Billing answers on its own threads; the views change on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshItem(fireplace);
        } else {
            mainHandler.post(() -> refreshItem(fireplace));
        }
    }

    private boolean focusSelectedItem() {
        if (recyclerView == null) {
            return false;
        }
        // Null when the item is not laid out, for example far off screen or before the first
        // layout.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedIndex);
        if (holder == null) {
            return false;
        }
        // requestFocus returns false when the view cannot take focus, which gives focusSelected
        // its single retry.
        return ((ViewHolder) holder).focusTarget().requestFocus();
    }

    private void updateSelection(int position) {
        if (recyclerView == null) {
            return;
        }
        // Items without a bound holder are skipped; onBindViewHolder draws their state when they
        // show.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            showSelection((ViewHolder) holder, position == selectedIndex);
        }
    }

    private void showSelection(ViewHolder holder, boolean selected) {
        holder.itemView.setSelected(selected);
        // Selected items are fully opaque at 110% size, others at 60% opacity and normal size;
        // scaling leaves the layout unchanged, so neighbours may overlap.
        holder.itemView.setAlpha(selected ? 1f : 0.6f);
        holder.itemView.setScaleX(selected ? 1.1f : 1f);
        holder.itemView.setScaleY(selected ? 1.1f : 1f);
    }
}
