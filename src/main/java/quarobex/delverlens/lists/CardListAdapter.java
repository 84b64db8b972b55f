/*
 * Binds card rows in a RecyclerView from a shared list of CardListActions entries, and fills each
 * row's price, copy counts and thumbnail off the main thread. onBindViewHolder fills the cheap
 * fields at once, then pushes the holder into one or two bounded blocking queues and starts a
 * PriceLoadTask or ThumbnailLoadTask on LensUtils.executor when none is running. Each task polls
 * its queue until it stays empty for 100 ms, does its database work in doInBackground and hands
 * each holder back through publishProgress, so views are touched only on the UI thread. Each
 * CardViewHolder wires taps, long presses, the group header, a tab-move button and a card menu
 * dialog to CardListActions helpers and to the owning FragmentList, which holds the selection and
 * reloads the list. The media players, vibrator and alert threshold are static, so every adapter
 * instance shares them.
 */
package quarobex.delverlens.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;
import quarobex.delverlens.util.SwipeViewHolder;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapter for RecyclerView of cards.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {
    /**
     * Price above which PriceLoadTask plays the coin sound and vibrates. A value of 0 or below
     * turns price alerts off, because every alert branch also requires alertThreshold > 0f.
     */
    public static float alertThreshold;
    /**
     * Each adapter instance has its own queues, as it has its own two tasks below.
     * ArrayBlockingQueue.add throws IllegalStateException if 1000 holders are already
     * waiting.
     */
    private final BlockingQueue<CardViewHolder> thumbnailQueue = new ArrayBlockingQueue<>(1000);
    /**
     * Holders wait here for PriceLoadTask. onBindViewHolder removes a holder before adding it
     * again, so a recycled row sits in the queue at most once and moves to the tail.
     */
    private final BlockingQueue<CardViewHolder> priceQueue = new ArrayBlockingQueue<>(1000);
    /**
     * At most one price task and one thumbnail task are meant to drain the queues at a time. They
     * belong to this adapter and serve only its own queues.
     */
    private PriceLoadTask priceTask;
    /**
     * Drains thumbnailQueue, and computes copy text as well as thumbnails. Both task fields are
     * replaced only inside the synchronized block on their own queue in onBindViewHolder.
     */
    private ThumbnailLoadTask copyTask;

    /**
     * Static, so they are created during the first construction and kept by every later adapter.
     */
    private static MediaPlayer copiesSound;
    private static MediaPlayer coinSound;
    private static Vibrator vibrator;
    /**
     * Passed to Vibrator.vibrate with repeat -1, so it plays once: wait 0 ms, vibrate 100 ms,
     * pause 100 ms, vibrate 200 ms.
     */
    private static long[] vibratePattern;
    /**
     * The same list object the fragment passed in, not a copy. Adapter positions index into it,
     * and the background tasks and header code read entries from it by position.
     */
    protected final List<CardListActions> cards;
    protected final PriceManager.PriceFormatter priceFormatter;
    protected final LayoutInflater inflater;
    protected final SQLiteDatabase db;
    protected final SharedPreferences prefs;
    protected final String currencyCode;
    /**
     * Card ids the fragment marks as selected. A selected row shows selectedThumb instead of its
     * thumbnail, and the thumbnail task skips loading its bitmap. While the set is non-empty, a
     * row tap toggles selection instead of opening the card view.
     */
    private final Set<Integer> selectedIds;
    /**
     * Owning list fragment. It supplies the activity, the tab titles, the list id and category,
     * the pager adapter, and the selection and refresh calls. Most handlers first check
     * getActivity() or isAdded(), because taps and task callbacks can arrive after it detaches.
     */
    private final FragmentList fragment;

    /**
     * Reads the database, the preferences and the currency code once, so later preference changes
     * reach only adapters built afterwards. fragment.getActivity() must be non-null here, because
     * its context is used right away. currencyCode falls back to the default locale's currency
     * when the preference is unset.
     */
    CardListAdapter(FragmentList fragment, List<CardListActions> cardList, Set<Integer> selectedIds) {
        this.cards = cardList;
        this.selectedIds = selectedIds;
        this.fragment = fragment;
        Context context = fragment.getActivity();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = DatabaseHelper.getInstance(context).getReadableDatabase();
        prefs = PreferenceHelper.getPreferences(context);
        priceFormatter = new PriceManager.PriceFormatter(context);
        currencyCode = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());

        // Created only while still null, so every later adapter reuses the players made with the
        // first adapter's context.
        if (coinSound == null) coinSound = MediaPlayer.create(context, R.raw.coin);
        if (copiesSound == null) copiesSound = MediaPlayer.create(context, R.raw.copies);

        // The same null check guards vibratePattern, so the two are set together exactly once.
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibratePattern = new long[]{0, 100, 100, 200};
        }
    }

    /**
     * cancel(false) only raises the flag and does not interrupt the thread. Each task notices the
     * flag at its next queue check and returns. Holders left in the queues stay there, and the
     * next bind starts a fresh task because isCancelled() is then true.
     */
    void cancelTasks() {
        if (priceTask != null) {
            priceTask.cancel(false);
        }

        if (copyTask != null) {
            copyTask.cancel(false);
        }
    }

    /**
     * Runs on the UI thread for each row coming into view. Text fields are filled at once; price,
     * copy info and thumbnail show the loading string or placeholder until the background tasks
     * publish them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        Context activity = fragment.getActivity();
        // A detached fragment leaves the row exactly as it was last bound.
        if (activity == null) return;

        final CardListActions card = cards.get(position);

        // Read on every bind, so a changed compact preference shows on the next bind. Compact rows
        // hide the thumbnail, badges and description, and never enter the thumbnail queue below.
        boolean compact = prefs.getBoolean(activity.getString(R.string.prefCompactList), false);
        if (compact) {
            holder.thumbnailView.setVisibility(View.GONE);
            holder.foilThumb.setVisibility(View.GONE);
            holder.selectedThumb.setVisibility(View.GONE);
            holder.descLayout.setVisibility(View.GONE);
            holder.compactSelection.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.foilThumb.setVisibility(View.VISIBLE);
            holder.selectedThumb.setVisibility(View.VISIBLE);
            holder.descLayout.setVisibility(View.VISIBLE);
            holder.compactSelection.setVisibility(View.GONE);
        }

        //Show change active tab button?
        if (fragment.tabTitles.length > 1) {
            // The tab-move button appears only when the fragment has more than one tab.
            holder.changeTabButton.setVisibility(View.VISIBLE);
        } else {
            holder.changeTabButton.setVisibility(View.GONE);
        }

        //Compute header
        String newHeader = card.group;
        // A row shows a header only when it is the first row, or when its group differs from the
        // group of the row above. The header then summarises the whole run of equal groups that
        // starts here.
        if (newHeader != null) {
            if (position > 0 && newHeader.equals(cards.get(position - 1).group)) {
                holder.headerText.setVisibility(View.GONE);
            } else {
                holder.headerText.setVisibility(View.VISIBLE);
                int quantity = 0;
                float cost = 0;
                int j = position;
                // Sums quantity and quantity times price over the consecutive rows that share this
                // group, and stops at the first different group. Example: rows A(2 at 1.50), A(1
                // at 3.00), B give quantity 3 and cost 6.00 in A's header.
                while (j < cards.size() && card.group.equals(cards.get(j).group)) {
                    quantity += cards.get(j).quantity;
                    cost += (cards.get(j).quantity * cards.get(j).price);
                    j++;
                }

                // Commander groups show only the group name, without count or cost.
                if (card.commander) {
                    holder.headerText.setText(card.group);
                } else {
                    //Header with group cost and quantity
                    if (cost > 0) {
                        // With a positive cost the header reads like "<small>formatted
                        // cost</small> — 3x Creatures", and Html.fromHtml renders the small tag.
                        // An empty group string gets only the cost and the count.
                        if (card.group.isEmpty()) {
                            newHeader = "<small>" + priceFormatter.format(cost) + "</small> — " + quantity + "x ";
                        } else {
                            newHeader = "<small>" + priceFormatter.format(cost) + "</small> — " + quantity + "x " + card.group;
                        }
                    } else {
                        // Without a positive cost only the count shows, e.g. "3x Creatures".
                        newHeader = quantity + "x " + card.group;
                    }
                    holder.headerText.setText(Html.fromHtml(newHeader));
                }
            }
        }

        //Copy card data to holder
        holder.cardId = card.cardId;
        // The holder keeps its own copy of these values because the click handlers and both
        // background tasks read them from the holder, not from the list.
        holder.collectorNumber = card.variantId;
        holder.setGroup = card.editionId;
        holder.price = card.price;
        holder.quantity = card.quantity;
        holder.foil = card.foil;
        holder.commander = card.commander;
        // Passed on unchanged to the edition and collector-number dialogs.
        holder.extraFlag = card.imageDownloaded;

        holder.nameText.setText(card.name);
        holder.quantityText.setText(card.quantity + "x");
        holder.editionImage.setImageResource(card.editionIcon);

        // Tints the edition icon by rarity code. Any code other than M, R or U, including an empty
        // one, gets the common colour. rarity must be non-null, because a switch on a String calls
        // its hashCode.
        switch (card.rarity) {
            case "M":
                holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityMythic));
                break;
            case "R":
                holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityRare));
                break;
            case "U":
                holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityUncommon));
                break;
            default:
                holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityCommon));
        }

        //Check if to set invisible
        if (card.editionIcon == 0) {
            if (holder.editionImage.getVisibility() == View.VISIBLE) {
                holder.editionImage.setVisibility(View.GONE);
            }
        } else {
            if (holder.editionImage.getVisibility() != View.VISIBLE) {
                holder.editionImage.setVisibility(View.VISIBLE);
            }
        }

        //Set description, or loading text while copy info loads
        if (fragment.listCategory != 2 && fragment.listCategory != 3) {
            // Categories 2 and 3 show the loading text instead, until ThumbnailLoadTask replaces
            // it with copy counts.
            holder.descText.setText(card.description);
        } else {
            holder.descText.setText(activity.getString(R.string.loading));
        }

        // Reset on every bind, so a recycled row does not keep the previous card's price while
        // this card's price loads.
        holder.priceText.setText(activity.getString(R.string.loading));

        //Start loading price
        synchronized (priceQueue) {
            // Remove-then-add keeps one entry per holder. The queue lock pairs with the task's
            // final empty check: once a task cancels itself under this lock, the status test below
            // sees it and starts a new one, so a holder added here is not left waiting without a
            // task.
            priceQueue.remove(holder);
            priceQueue.add(holder);
            // A new task starts when there is none, when the last one has finished, or when it was
            // cancelled. A task that ran out of work marks itself cancelled, so the next bind
            // always finds a condition here that creates a fresh one.
            if (priceTask == null || priceTask.getStatus() != AsyncTask.Status.RUNNING || priceTask.isCancelled()) {
                priceTask = new PriceLoadTask();
                priceTask.executeOnExecutor(LensUtils.executor);
            }
        }

        //If not in compact mode, get other stuff
        if (!compact) {
            //Show foil icon if is foil
            if (card.foil) {
                if (holder.foilThumb.getVisibility() != View.VISIBLE) {
                    holder.foilThumb.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.foilThumb.getVisibility() == View.VISIBLE) {
                    holder.foilThumb.setVisibility(View.GONE);
                }
            }

            //Image card thumbnail
            if (!selectedIds.contains(holder.cardId)) {
                // Unselected rows show the thumbnail view and hide the selection mark. The actual
                // bitmap arrives later from ThumbnailLoadTask.
                if (holder.thumbnailView.getVisibility() != View.VISIBLE) {
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                }
                if (holder.selectedThumb.getVisibility() == View.VISIBLE) {
                    holder.selectedThumb.setVisibility(View.GONE);
                }

                // Under imageLock, this cancels any Glide request still aimed at the view, so a
                // slow web load for the previous card cannot land on this row. It then shows the
                // placeholder and drops the old bitmap, so the task publishes a fresh one.
                try {
                    holder.imageLock.lock();
                    com.bumptech.glide.Glide.with(fragment).clear(holder.thumbnailView);
                    holder.thumbnailView.setImageResource(R.drawable.nocardimage);
                    holder.thumbnail = null;
                } finally {
                    holder.imageLock.unlock();
                }
            } else {
                // Selected rows show the selection mark in place of the thumbnail and skip the
                // image reset above.
                if (holder.thumbnailView.getVisibility() == View.VISIBLE) {
                    holder.thumbnailView.setVisibility(View.GONE);
                }
                if (holder.selectedThumb.getVisibility() != View.VISIBLE) {
                    holder.selectedThumb.setVisibility(View.VISIBLE);
                }
            }

            //Show note flag if has note
            if (card.hasNote) {
                holder.noteText.setText(card.note);

                //Colorful bg
                final int[] NOTECOLORS = new int[]{Color.parseColor("#2962FF"), Color.parseColor("#D50000"), Color.parseColor("#00C853"), Color.parseColor("#FF6D00"), Color.parseColor("#6200EA"), Color.parseColor("#00B8D4"), Color.parseColor("#C51162"), Color.parseColor("#00BFA5")};
                holder.noteText.setVisibility(View.VISIBLE);
                holder.noteText.setText(card.note);
                // The colour is picked from the note text, so the same note gets the same of the
                // eight colours on every row. Example: a hashCode of -13 gives abs 13, and 13 % 8
                // = 5, the sixth colour.
                holder.noteText.setBackgroundColor(NOTECOLORS[Math.abs(card.note.hashCode()) % NOTECOLORS.length]);
                holder.noteText.setVisibility(View.VISIBLE);
            } else {
                holder.noteText.setVisibility(View.GONE);
                holder.noteText.setText("");
            }

            //Set condition text
            if (card.conditionIcon != 0) {
                // A condition icon takes precedence over the label. With neither, both views are
                // hidden. conditionLabel must be non-null whenever conditionIcon is 0, because
                // isEmpty() is called on it.
                holder.conditionImage.setImageResource(card.conditionIcon);
                holder.conditionImage.setVisibility(View.VISIBLE);
                holder.conditionText.setVisibility(View.GONE);
            } else {
                if (card.conditionLabel.isEmpty()) {
                    holder.conditionText.setVisibility(View.GONE);
                } else {
                    holder.conditionText.setText(card.conditionLabel);
                    holder.conditionText.setVisibility(View.VISIBLE);
                }
                holder.conditionImage.setVisibility(View.GONE);
            }

            //Set language text
            if (card.languageIcon != 0) {
                // Same precedence as the condition badge: the icon wins, an empty label hides
                // both, and languageLabel must be non-null when there is no icon.
                holder.languageImage.setImageResource(card.languageIcon);
                holder.languageImage.setVisibility(View.VISIBLE);
                holder.languageText.setVisibility(View.GONE);
            } else {
                if (card.languageLabel.isEmpty()) {
                    holder.languageText.setVisibility(View.GONE);
                } else {
                    holder.languageText.setText(card.languageLabel);
                    holder.languageText.setVisibility(View.VISIBLE);
                }

                holder.languageImage.setVisibility(View.GONE);
            }

            //Queue to load copy info and card thumbnail
            synchronized (thumbnailQueue) {
                // Same remove-then-add and restart rule as the price queue. Only non-compact rows
                // get here, so compact rows receive neither copy info nor a thumbnail.
                thumbnailQueue.remove(holder);
                thumbnailQueue.add(holder);
                if (copyTask == null || copyTask.getStatus() != AsyncTask.Status.RUNNING || copyTask.isCancelled()) {
                    copyTask = new ThumbnailLoadTask();
                    copyTask.executeOnExecutor(LensUtils.executor);
                }
            }
        } else {
            // In compact mode the selection mark takes the edition icon's place, overriding the
            // editionIcon visibility set earlier in this bind.
            if (selectedIds.contains(holder.cardId)) {
                holder.compactSelection.setVisibility(View.VISIBLE);
                holder.editionImage.setVisibility(View.GONE);
            } else {
                holder.compactSelection.setVisibility(View.GONE);
                holder.editionImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches the row itself.
        View row = inflater.inflate(R.layout.listitem_card, viewGroup, false);
        return new CardViewHolder(row);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public long getItemId(int i) {
        return cards.get(i).cardId;
    }

    /**
     * Holds one row's views, a copy of the bound card's fields, and the results the background
     * tasks fill in: cardData, copyInfo and thumbnail. As an inner class it uses the adapter's
     * fragment, cards and db, and its handlers act on the card through cardId.
     */
    class CardViewHolder extends SwipeViewHolder {
        //UI references
        final TextView nameText;
        /**
         * One price container per holder. PriceLoadTask reloads it in the background after each
         * bind and reads it on the UI thread once the holder is published.
         */
        final PriceManager.CardPrices cardData;
        final ImageView thumbnailView;
        final TextView priceText;
        final TextView descText;
        final ImageView editionImage;
        final ImageButton searchButton;
        final ImageView foilThumb;
        final ImageView selectedThumb;
        final TextView quantityText;
        final TextView conditionText;
        final ImageView conditionImage;
        final TextView languageText;
        final ImageView languageImage;
        final ImageButton changeTabButton;
        final TextView headerText;
        final ImageView compactSelection;
        final TextView noteText;
        final LinearLayout descLayout;
        final View itemView;

        //Data
        public int cardId;
        public int collectorNumber;
        public int setGroup;
        public float price;
        public int quantity;
        public boolean foil;
        public boolean commander;
        boolean extraFlag;
        /**
         * Written by ThumbnailLoadTask in the background and read in its onProgressUpdate. Null
         * there keeps the text set at bind.
         */
        Spanned copyInfo;
        final Lock imageLock = new ReentrantLock();
        /**
         * Cleared at bind for unselected rows. ThumbnailLoadTask sets it to a scaled bitmap when
         * one is stored; null when published makes onProgressUpdate fall back to Glide.
         */
        protected Bitmap thumbnail;

        /**
         * Listeners are attached once per holder, not once per bind. When they fire they read the
         * holder's current cardId and getAdapterPosition(), so they act on whichever card is bound
         * at that moment.
         */
        CardViewHolder(View itemView) {
            super(itemView);
            final FragmentActivity activity = fragment.getActivity();
            this.itemView = itemView;

            //Initialize UI
            thumbnailView = itemView.findViewById(R.id.cardListThumbnail);
            nameText = itemView.findViewById(R.id.cardListNameText);
            descText = itemView.findViewById(R.id.cardListDescText);
            priceText = itemView.findViewById(R.id.cardListPriceText);
            editionImage = itemView.findViewById(R.id.cardListEditionImage);
            searchButton = itemView.findViewById(R.id.cardSearchActionButton);
            changeTabButton = itemView.findViewById(R.id.cardChangeTab);
            foilThumb = itemView.findViewById(R.id.cardListFoilThumbnail);
            selectedThumb = itemView.findViewById(R.id.cardListSelectedThumbnail);
            quantityText = itemView.findViewById(R.id.cardListQuantityText);
            languageText = itemView.findViewById(R.id.cardListLanguageText);
            languageImage = itemView.findViewById(R.id.cardListLanguageImage);
            conditionText = itemView.findViewById(R.id.cardListConditionText);
            conditionImage = itemView.findViewById(R.id.cardListConditionImage);
            headerText = itemView.findViewById(R.id.cardListHeaderText);
            compactSelection = itemView.findViewById(R.id.cardListCompactSelection);
            noteText = itemView.findViewById(R.id.cardListNoteText);
            descLayout = itemView.findViewById(R.id.cardListDescLayout);

            //Set card image listeners
            thumbnailView.setOnClickListener(this::onThumbnailClick);
            thumbnailView.setOnLongClickListener(this::onThumbnailLongClick);

            //Set click listener to expand card
            itemView.setOnClickListener(this::onItemClick);
            itemView.setOnLongClickListener(this::onItemLongClick);

            //Set quantity button listener
            quantityText.setOnClickListener(this::onQuantityClick);

            //Price manager
            cardData = new PriceManager.CardPrices(activity);

            //Search button, show menu
            searchButton.setOnClickListener(this::onSearchClick);

            //On edition click listener
            editionImage.setOnClickListener(this::onEditionClick);

            //Set header click listener
            headerText.setOnClickListener(this::onHeaderClick);

            //Active tab change button
            final int tabChangeCount = Math.min(fragment.tabTitles.length, 2);
            // The short tap's tab count is capped at 2, so it moves a copy only between the first
            // two tabs even when more exist. Example: 3 tabs give 2, and 1 tab gives 1.
            changeTabButton.setOnClickListener(v -> onTabMoveClick(tabChangeCount, v));
            changeTabButton.setOnLongClickListener(v -> onTabMoveLongClick(v));
        }

        /**
         * Moves one copy to the last tab, or to tab 0 when the last tab is already showing.
         * Example: with 3 tabs and tab 1 showing the target is 2; with tab 2 showing it is 0. The
         * callback that CardListActions.decrementCardInTab fires decides whether the row is
         * decremented or removed.
         */
        private boolean onTabMoveLongClick(View v) {
            final Context context = fragment.getContext();
            if (context == null || !fragment.isAdded()) {
                return false;
            }

            //Get next active tab
            int currentActiveTab = fragment.viewPager.getCurrentItem();
            int newActiveTab = fragment.tabTitles.length - 1;

            if (currentActiveTab == newActiveTab) {
                newActiveTab = 0;
            }

            final int tab = newActiveTab;

            CardListActions.decrementCardInTab(cardId, context, newActiveTab, new CardListActions.CardCountListener() {

                @Override
                void onCountDecreased() {
                    Activity activity = fragment.getActivity();
                    if (activity == null || !fragment.isAdded()) {
                        return;
                    }

                    //Update original list
                    int position = getAdapterPosition();
                    // The position is read again inside the callback, because the row may have
                    // moved since the tap. The edited list and adapter are those of the pager's
                    // current page.
                    CardListActions data = (CardListActions) fragment.pagerAdapter.getCurrentCards().get(position);
                    data.quantity--;
                    fragment.pagerAdapter.getCurrentAdapter().notifyItemChanged(position);

                    //Show message
                    fragment.viewPager.getCurrentItem();
                    // tab is a copy of the computed target, because a local captured by the
                    // listener must be effectively final.
                    String tabName = fragment.tabTitles[tab].toLowerCase();
                    Toast.makeText(activity, "Moved 1 copy to " + tabName, Toast.LENGTH_SHORT).show();

                    fragment.updateStats();
                    fragment.refreshGroupHeader();
                }

                @Override
                void onCardRemoved() {
                    Activity activity = fragment.getActivity();
                    if (activity == null || !fragment.isAdded()) return;

                    int position = getAdapterPosition();

                    //Remove from UI
                    List<CardListActions> list = fragment.pagerAdapter.getCurrentCards();
                    RecyclerView.Adapter adapter = fragment.pagerAdapter.getCurrentAdapter();
                    // Removes the row, then rebinds the row that slid into its place, so it can
                    // recompute whether it now starts a group header.
                    list.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Skipped when the removed row was the last one, since nothing slid into its
                    // place.
                    if (position < list.size()) {
                        adapter.notifyItemChanged(position);
                    }

                    //Show message
                    fragment.viewPager.getCurrentItem();
                    String tabName = fragment.tabTitles[tab].toLowerCase();
                    Toast.makeText(activity, "Moved 1 copy to " + tabName, Toast.LENGTH_SHORT).show();

                    fragment.updateStats();
                    fragment.refreshGroupHeader();
                }
            });

            return true;
        }

        /**
         * Passes tab, which is 1 or 2 from the constructor, to CardListActions.decrementCard. The
         * toast then names the other of the first tab or two.
         */
        private void onTabMoveClick(int tab, View v) {
            Context context = fragment.getContext();
            if (context == null || !fragment.isAdded()) {
                return;
            }

            CardListActions.decrementCard(cardId, context, new CardListActions.CardCountListener() {
                @Override
                void onCountDecreased() {
                    Activity activity = fragment.getActivity();
                    if (activity == null || !fragment.isAdded()) {
                        return;
                    }

                    //Update original list
                    int position = getAdapterPosition();
                    CardListActions data = (CardListActions) fragment.pagerAdapter.getCurrentCards().get(position);
                    data.quantity--;
                    fragment.pagerAdapter.getCurrentAdapter().notifyItemChanged(position);

                    //Show message
                    int fakeTab = Math.min(fragment.viewPager.getCurrentItem(), tab - 1);
                    String tabName = fragment.tabTitles[(fakeTab + 1) % tab].toLowerCase();
                    Toast.makeText(activity, "Moved 1 copy to " + tabName, Toast.LENGTH_SHORT).show();

                    fragment.updateStats();
                    fragment.refreshGroupHeader();
                }

                @Override
                void onCardRemoved() {
                    Activity activity = fragment.getActivity();
                    if (activity == null || !fragment.isAdded()) return;

                    int position = getAdapterPosition();

                    //Remove from UI
                    List<CardListActions> list = fragment.pagerAdapter.getCurrentCards();
                    RecyclerView.Adapter adapter = fragment.pagerAdapter.getCurrentAdapter();


                    list.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Same neighbour rebind as in the long-press path.
                    if (position < list.size()) {
                        adapter.notifyItemChanged(position);
                    }

                    //Show message
                    int fakeTab = Math.min(fragment.viewPager.getCurrentItem(), tab - 1);
                    String tabName = fragment.tabTitles[(fakeTab + 1) % tab].toLowerCase();
                    Toast.makeText(activity, "Moved 1 copy to " + tabName, Toast.LENGTH_SHORT).show();

                    fragment.updateStats();
                    fragment.refreshGroupHeader();
                }
            }, tab);
        }

        /**
         * Toggles selection of each consecutive row, starting at the tapped one, that shares its
         * group string. A null group does nothing. Example: tapping the header above rows 4 to 6
         * of group A toggles 4, 5 and 6 and stops at row 7.
         */
        private void onHeaderClick(View v) {
            int position = getAdapterPosition();
            String header = cards.get(position).group;
            if (header == null) return;

            while (position < getItemCount()) {
                String title = cards.get(position).group;
                if (title != null && title.equals(header)) {
                    fragment.toggleSelection(position);
                    position++;

                } else break;
            }
        }

        private void onEditionClick(View v) {
            Activity activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) return;

            // refreshList is handed over as the callback, so the list reloads after the dialog
            // changes the edition.
            CardListActions.changeEditionDialog(cardId, activity, fragment::refreshList, extraFlag);
        }

        private void onSearchClick(View v) {
            showCardMenu();
        }

        private void onQuantityClick(View v) {
            Activity activity = fragment.getActivity();
            if (activity == null) return;

            // Opens the quantity dialog directly, the same one the card menu opens, and reloads
            // the list through refreshList afterwards.
            CardListActions.setQuantityDialog(cardId, activity, fragment::refreshList);
        }

        private boolean onItemLongClick(View v) {
            // A long press goes through selectItem, unlike taps on the thumbnail or header, which
            // call toggleSelection.
            fragment.selectItem(getAdapterPosition());
            return true;
        }

        /**
         * With no selection, a tap opens ActivityCardView with fragment.getSelectedCardIds() and
         * this row's position as the start, and the result returns to the activity under request
         * code 3. resolveActivity shows a toast instead when nothing can handle the intent. Once
         * anything is selected, taps toggle selection instead.
         */
        private void onItemClick(View v) {
            if (selectedIds.isEmpty()) {
                Activity activity = fragment.getActivity();
                if (activity == null) return;
                Intent intent = new Intent(activity, ActivityCardView.class);
                intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", fragment.getSelectedCardIds());
                intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_STARTPOS", getAdapterPosition());
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, 3);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                }
            } else {
                fragment.toggleSelection(getAdapterPosition());
            }
        }

        /**
         * Long-pressing the thumbnail toggles selection just like a short tap on it.
         */
        private boolean onThumbnailLongClick(View v) {
            fragment.toggleSelection(getAdapterPosition());
            return true;
        }

        private void onThumbnailClick(View v) {
            Activity activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) return;

            fragment.toggleSelection(getAdapterPosition());
        }

        /**
         * Builds the per-card menu dialog. Each action reads this holder's cardId, collectorNumber
         * and quantity at click time. Actions that open a follow-up dialog close this one and pass
         * refreshList on; the quantity buttons and in-deck moves keep it open and defer
         * refreshList to its dismissal through an OnDismissListener.
         */
        void showCardMenu() {
            //Inflate view
            Activity activity = fragment.getActivity();
            if (activity == null) return;
            // Inflated with no parent, because the dialog hosts the view.
            View layout = activity.getLayoutInflater().inflate(R.layout.dialog_card_menu, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog dialog;
            builder.setView(layout);
            // A null listener lets Close simply dismiss the dialog.
            builder.setNegativeButton("Close", null);
            dialog = builder.create();

            final Runnable onDialogAction = fragment::refreshList;

            //Adjust menu for deck
            if (fragment.listCategory == 2 && !fragment.isTradeList) {
                // The in-deck move row appears only for category 2 lists that are not trade lists;
                // otherwise it keeps the layout's default visibility.
                layout.findViewById(R.id.cardMenuMoveDeckTab).setVisibility(View.VISIBLE);
            }

            //Adjust menu for auto-wants
            if (fragment.autoWant) {
                // Auto-want lists hide the whole move section.
                layout.findViewById(R.id.cardMenuMoveLayout).setVisibility(View.GONE);
            }

            //Set menu listeners and visibility
            layout.findViewById(R.id.cardMenuEdition).setOnClickListener(v -> onMenuEdition(activity, onDialogAction, dialog, v));
            layout.findViewById(R.id.cardMenuNumber).setOnClickListener(v -> onMenuNumber(activity, onDialogAction, dialog, v));
            layout.findViewById(R.id.cardMenuDelete).setOnClickListener(v -> onMenuDelete(activity, dialog, v));
            ((Switch) layout.findViewById(R.id.cardMenuFoil)).setChecked(foil);

            ((Switch) layout.findViewById(R.id.cardMenuFoil)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                boolean hit = false;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!hit) {
                        hit = true;
                    }

                    // setChecked ran before this listener was attached, so only user toggles reach
                    // CardListActions.setFoil. Each toggle saves the new state at once.
                    CardListActions.setFoil(cardId, activity, onDialogAction, b);
                }
            });

            ((Switch) layout.findViewById(R.id.cardMenuCommander)).setChecked(commander);

            ((Switch) layout.findViewById(R.id.cardMenuCommander)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                boolean hit = false;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!hit) {
                        hit = true;
                    }

                    // Same pattern for the commander switch, which saves through
                    // CardListActions.setGeneral.
                    CardListActions.setGeneral(cardId, activity, onDialogAction, b);
                }
            });


            //Set card quantity
            ((TextView) layout.findViewById(R.id.cardMenuQuantity)).setText(String.format(Locale.US, "%d", quantity));

            //Quantity dialog
            layout.findViewById(R.id.cardMenuQuantity).setOnClickListener(v -> onMenuQuantity(activity, onDialogAction, dialog, v));

            //Quantity minus button
            layout.findViewById(R.id.cardMenuQuantityMinus).setOnClickListener(v -> decrementQuantity(layout, dialog, v));

            //Quantity plus button
            layout.findViewById(R.id.cardMenuQuantityPlus).setOnClickListener(v -> incrementQuantity(layout, dialog, v));

            //Card tags
            layout.findViewById(R.id.cardMenuTag).setOnClickListener(v -> onMenuTag(activity, onDialogAction, dialog, v));

            //Duplicate
            layout.findViewById(R.id.cardMenuDuplicate).setOnClickListener(v -> onMenuDuplicate(activity, dialog, v));

            //Set Background
            layout.findViewById(R.id.cardMenuBackground).setOnClickListener(v -> setBackgroundImage(activity, dialog, v));

            //Copy dialogs
            layout.findViewById(R.id.cardMenuCopyLists).setOnClickListener(v -> copyToLists(activity, dialog, v));

            // The copy actions pass collectorNumber, which holds the bound card's variantId,
            // rather than cardId. They reload the list and close the menu only from the copy
            // dialog's callback.
            layout.findViewById(R.id.cardMenuCopyDecks).setOnClickListener(v -> copyToDecks(activity, dialog, v));

            layout.findViewById(R.id.cardMenuCopyWants).setOnClickListener(v -> copyToWants(activity, dialog, v));

            //Move dialogs
            layout.findViewById(R.id.cardMenuMoveLists).setOnClickListener(v -> moveToLists(activity, onDialogAction, dialog, v));

            // The move actions open CardListActions.moveToListDialog and close this menu at once,
            // leaving the reload to onDialogAction.
            layout.findViewById(R.id.cardMenuMoveDecks).setOnClickListener(v -> moveToDecks(activity, onDialogAction, dialog, v));

            layout.findViewById(R.id.cardMenuMoveWants).setOnClickListener(v -> moveToWants(activity, onDialogAction, dialog, v));

            //Move to main
            layout.findViewById(R.id.cardMenuMoveMain).setOnClickListener(v -> moveToMain(activity, dialog, layout, v));

            //Move to side
            layout.findViewById(R.id.cardMenuMoveSide).setOnClickListener(v -> moveToSide(activity, dialog, layout, v));

            //Move to maybe
            layout.findViewById(R.id.cardMenuMoveMaybe).setOnClickListener(v -> moveToMaybe(activity, dialog, layout, v));

            //Show
            dialog.show();
        }

        /**
         * Takes one copy through CardListActions.decrementCardInTab with tab 2. If the row goes
         * away, the list reloads and the menu closes. If only the count drops, the local quantity
         * and the menu's number update and the reload waits until the menu is dismissed, so
         * several taps cost one refresh.
         */
        private void moveToMaybe(Activity activity, AlertDialog dialog, View layout, View v) {
            CardListActions.decrementCardInTab(cardId, activity, 2, new CardListActions.CardCountListener() {
                @Override
                void onCardRemoved() {
                    fragment.refreshList();
                    dialog.dismiss();
                }

                @Override
                void onCountDecreased() {
                    quantity--;
                    TextView text = layout.findViewById(R.id.cardMenuQuantity);
                    text.setText(String.format(Locale.US, "%d", quantity));
                    dialog.setOnDismissListener(this::onDismissDone);
                    Toast.makeText(activity, "Moved 1 copy to MAYBE", Toast.LENGTH_LONG).show();
                }

                private void onDismissDone(DialogInterface dialog) {
                    fragment.refreshList();
                }
            });
        }

        /**
         * Same flow as moveToMaybe, with tab 1.
         */
        private void moveToSide(Activity activity, AlertDialog dialog, View layout, View v) {
            CardListActions.decrementCardInTab(cardId, activity, 1, new CardListActions.CardCountListener() {
                @Override
                void onCardRemoved() {
                    fragment.refreshList();
                    dialog.dismiss();
                }

                @Override
                void onCountDecreased() {
                    quantity--;
                    TextView text = layout.findViewById(R.id.cardMenuQuantity);
                    text.setText(String.format(Locale.US, "%d", quantity));
                    dialog.setOnDismissListener(this::onDismissDone);
                    Toast.makeText(activity, "Moved 1 copy to SIDE", Toast.LENGTH_LONG).show();
                }

                private void onDismissDone(DialogInterface dialog) {
                    fragment.refreshList();
                }
            });
        }

        /**
         * Same flow as moveToMaybe, with tab 0.
         */
        private void moveToMain(Activity activity, AlertDialog dialog, View layout, View v) {
            CardListActions.decrementCardInTab(cardId, activity, 0, new CardListActions.CardCountListener() {
                @Override
                void onCardRemoved() {
                    fragment.refreshList();
                    dialog.dismiss();
                }

                @Override
                void onCountDecreased() {
                    quantity--;
                    TextView text = layout.findViewById(R.id.cardMenuQuantity);
                    text.setText(String.format(Locale.US, "%d", quantity));
                    dialog.setOnDismissListener(this::onDismissDone);
                    Toast.makeText(activity, "Moved 1 copy to MAIN", Toast.LENGTH_LONG).show();
                }

                private void onDismissDone(DialogInterface dialog) {
                    fragment.refreshList();
                }
            });
        }

        private void moveToWants(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            CardListActions.moveToListDialog(cardId, activity, onDialogAction, 3, 0);

            dialog.dismiss();
        }

        private void moveToDecks(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            CardListActions.moveToListDialog(cardId, activity, onDialogAction, 2, 0);

            dialog.dismiss();
        }

        private void moveToLists(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            CardListActions.moveToListDialog(cardId, activity, onDialogAction, 1, 0);

            dialog.dismiss();
        }

        private void copyToWants(Activity activity, AlertDialog dialog, View v) {
            CardListActions.showCopyDialog(collectorNumber, 3, 0, activity, (subquantity, listType, state) -> {
                fragment.refreshList();
                dialog.dismiss();
            });
        }

        private void copyToDecks(Activity activity, AlertDialog dialog, View v) {
            CardListActions.showCopyDialog(collectorNumber, 2, 0, activity, (subquantity, listType, state) -> {
                fragment.refreshList();
                dialog.dismiss();
            });
        }

        private void copyToLists(Activity activity, AlertDialog dialog, View v) {
            CardListActions.showCopyDialog(collectorNumber, 1, 0, activity, (subquantity, listType, state) -> {
                fragment.refreshList();
                dialog.dismiss();
            });
        }

        /**
         * The null callback means the list is reloaded right here instead of from the helper.
         */
        private void setBackgroundImage(Activity activity, AlertDialog dialog, View v) {
            CardListActions.setListBackground(fragment.listId, cardId, activity, null);
            dialog.dismiss();
            fragment.refreshList();
        }

        /**
         * The list is reloaded right after the call rather than through a callback.
         */
        private void onMenuDuplicate(Activity activity, AlertDialog dialog, View v) {
            CardListActions.duplicateCard(cardId, activity);

            dialog.dismiss();
            fragment.refreshList();
        }

        private void onMenuTag(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            // The note set here is what bind later shows in noteText, with its colour picked from
            // the note text.
            CardListActions.setNoteDialog(cardId, activity, onDialogAction);
            dialog.dismiss();
        }

        /**
         * Writes the new count straight to the cards row with this _id and updates the menu's
         * number; the list reloads only when the dialog closes. Example: from quantity 2, two taps
         * then Close write 3, then 4, and refresh once.
         */
        private void incrementQuantity(View layout, AlertDialog dialog, View v) {
            quantity++;
            ContentValues values = new ContentValues();
            values.put("quantity", quantity);
            String where = "_id = " + cardId;
            db.update("cards", values, where, null);
            TextView text = layout.findViewById(R.id.cardMenuQuantity);
            text.setText(String.format(Locale.US, "%d", quantity));
            dialog.setOnDismissListener(this::onIncrementDismiss);
        }

        private void onIncrementDismiss(DialogInterface dialog) {
            fragment.refreshList();
        }

        private void decrementQuantity(View layout, AlertDialog dialog, View v) {
            // Stops at 0 instead of going negative. A count of 0 is written to the row like any
            // other value.
            if (quantity == 0) {
                return;
            }
            quantity--;
            ContentValues values = new ContentValues();
            values.put("quantity", quantity);
            String where = "_id = " + cardId;
            db.update("cards", values, where, null);
            TextView text = layout.findViewById(R.id.cardMenuQuantity);
            text.setText(String.format(Locale.US, "%d", quantity));
            dialog.setOnDismissListener(this::onQuantityDismiss);
        }

        private void onQuantityDismiss(DialogInterface dialog) {
            fragment.refreshList();
        }

        private void onMenuQuantity(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            Toast.makeText(activity, "Tap quantity number for quick access.", Toast.LENGTH_LONG).show();
            CardListActions.setQuantityDialog(cardId, activity, onDialogAction);
            dialog.dismiss();
        }

        /**
         * Clears any dismiss listener left by an earlier quantity or move tap, so closing the menu
         * does not also reload the list on top of the delete request.
         */
        private void onMenuDelete(Activity activity, AlertDialog dialog, View v) {
            Toast.makeText(activity, "Swipe left for quick access.", Toast.LENGTH_LONG).show();
            fragment.onItemDeleteRequested(getAdapterPosition());
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }

        private void onMenuNumber(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            Toast.makeText(activity, "Tap edition symbol for quick access.", Toast.LENGTH_LONG).show();
            // Opens the collector-number dialog with the same extraFlag that the edition dialog
            // gets.
            CardListActions.changeCollectorNumberDialog(cardId, activity, onDialogAction, extraFlag);
            dialog.dismiss();
        }

        private void onMenuEdition(Activity activity, Runnable onDialogAction, AlertDialog dialog, View v) {
            Toast.makeText(activity, "Tap edition symbol for quick access.", Toast.LENGTH_LONG).show();
            CardListActions.changeEditionDialog(cardId, activity, onDialogAction, extraFlag);
            dialog.dismiss();
        }
    }

    /**
     * Background worker for thumbnailQueue. For each holder it builds copy-count text (list
     * categories 2 and 3 only) and a scaled thumbnail from the database, then publishes the holder
     * so onProgressUpdate applies them on the UI thread. The auto-want flags are read once in
     * onPreExecute, so a running task keeps the preference values it started with.
     */
    class ThumbnailLoadTask extends AsyncTask<Void, CardViewHolder, Void> {
        boolean autoWant = false;
        boolean autoWantDecks = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // The activity supplies resources for scaling. A detached fragment ends the task at
            // once, leaving queued holders for a later task.
            Context context = fragment.getActivity();
            if (context == null) return null;

            try {
                while (true) {
                    // Waits up to 100 ms for work. The second poll under the queue lock closes the
                    // gap with onBindViewHolder: once the task cancels itself under that lock, any
                    // later bind sees isCancelled() and starts a new task.
                    CardViewHolder holder = thumbnailQueue.poll(100, TimeUnit.MILLISECONDS);

                    //Check cancelled
                    synchronized (thumbnailQueue) {
                        if (holder == null) holder = thumbnailQueue.poll();
                        if (isCancelled() || holder == null || !fragment.isAdded()) {
                            this.cancel(false);
                            return null;
                        }
                    }

                    // Consulted only for category 3, where the copy counts are computed only while
                    // the holder still has a valid position.
                    int position = holder.getAdapterPosition();


                    //Get copy info
                    if (fragment.listCategory == 2 || (fragment.listCategory == 3 && position < cards.size() && position >= 0)) {
                        // Sums quantities, over all lists with category 1, of every cards row
                        // whose data_cards entry has the same name as this row's card, so every
                        // printing of the name counts. Example: 2 of one printing and 1 of another
                        // give 3.
                        String select =
                                "SELECT sum(cards.quantity) "
                                        + "FROM cards "
                                        + "JOIN lists ON cards.list = lists._id "
                                        + "WHERE lists.category = 1 "
                                        + "AND cards.card IN ( "
                                        + "SELECT dc1._id FROM data_cards AS dc1 "
                                        + "WHERE name = ( "
                                        + "SELECT name FROM data_cards AS dc2 "
                                        + "JOIN cards AS c ON c.card = dc2._id "
                                        + "WHERE c._id = " + holder.cardId
                                        + ") "
                                        + ")";

                        // copies stays 0 when the cursor returns no row.
                        int copies = 0;
                        Cursor cursor = db.rawQuery(select, null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            copies = cursor.getInt(0);
                        }
                        cursor.close();

                        //Count the copies in other decks
                        int deckCopies = 0;
                        // With the count-decks preference, the same name is also summed across
                        // category 2 lists other than this one.
                        if (autoWantDecks) {
                            String selectDecks =
                                    "SELECT sum(cards.quantity) "
                                            + "FROM cards "
                                            + "JOIN lists ON cards.list = lists._id "
                                            + "WHERE lists.category = 2 "
                                            + "AND lists._id <> " + fragment.listId + " "
                                            + "AND cards.card IN ( "
                                            + "SELECT dc1._id FROM data_cards AS dc1 "
                                            + "WHERE name = ( "
                                            + "SELECT name FROM data_cards AS dc2 "
                                            + "JOIN cards AS c ON c.card = dc2._id "
                                            + "WHERE c._id = " + holder.cardId
                                            + ") "
                                            + ")";

                            Cursor cursorDecks = db.rawQuery(selectDecks, null);
                            if (cursorDecks.getCount() > 0) {
                                cursorDecks.moveToFirst();
                                deckCopies = cursorDecks.getInt(0);
                            }
                            cursorDecks.close();
                        }

                        //Count the copies needed in this list
                        String selectWant =
                                "SELECT sum(cards.quantity) "
                                        + "FROM cards "
                                        + "JOIN lists ON cards.list = lists._id "
                                        + "WHERE lists._id = " + fragment.listId + " "
                                        + "AND cards.card IN ( "
                                        + "SELECT dc1._id FROM data_cards AS dc1 "
                                        + "WHERE name = ( "
                                        + "SELECT name FROM data_cards AS dc2 "
                                        + "JOIN cards AS c ON c.card = dc2._id "
                                        + "WHERE c._id = " + holder.cardId
                                        + ") "
                                        + ")";

                        // The same sum restricted to this list, i.e. how many copies this list
                        // holds or asks for.
                        int needed = 0;
                        cursor = db.rawQuery(selectWant, null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            needed = cursor.getInt(0);
                        }
                        cursor.close();

                        // Example with deck counting: copies 5, deckCopies 3 and needed 4 give 5 -
                        // 3 = 2 < 4, so the text is "Have: 5, Using: 7, Need: 2". Without deck
                        // counting, copies 1 and needed 3 give "Have: 1, Need: 2". With enough
                        // copies only "Have" shows.
                        if (autoWant) {
                            String gotCards = "<b>Have:</b> " + copies;

                            if (autoWantDecks) {
                                if (copies - deckCopies < needed) {
                                    if (deckCopies > 0) {
                                        gotCards += ", <b>Using:</b> " + (needed + deckCopies);
                                    }

                                    gotCards += ", <b>Need:</b> " + (needed - (copies - deckCopies));
                                }
                            } else {
                                if (copies < needed) {
                                    gotCards += ", <b>Need:</b> " + (needed - copies);
                                }
                            }

                            holder.copyInfo = Html.fromHtml(gotCards);
                        } else {

                            // Example: 1 gives "1 copy in "lists"", 4 gives "4 copies in "lists"",
                            // and 0 gives the italic no-copies line.
                            String shown = (copies == 1) ? (copies + " copy in \"lists\"") : (copies + " copies in \"lists\"");
                            if (copies > 0) {
                                holder.copyInfo = Html.fromHtml(shown);
                            } else {
                                holder.copyInfo = Html.fromHtml("<i>No copies in \"lists\"</i>");
                            }
                        }
                    } else holder.copyInfo = null;

                    //Don't load image if selected
                    if (!selectedIds.contains(holder.cardId)) {
                        //Load card bitmap
                        try {
                            // A null bitmap leaves thumbnail null, which sends onProgressUpdate to
                            // the Glide fallback.
                            Bitmap card = CardListActions.getCardBitmapOrNull(holder.cardId, db);

                            holder.thumbnail = null;
                            if (card != null) {
                                //Resize
                                Resources res = context.getResources();
                                // Each axis is clamped separately to the thumbnail dimension but
                                // never enlarged, and no filtering is applied. Example: with a
                                // 100x139 thumbnail size, a 488x680 bitmap becomes 100x139, while
                                // a 60x80 one stays 60x80.
                                holder.thumbnail = Bitmap.createScaledBitmap(card, Math.min(res.getDimensionPixelSize(R.dimen.dlens_cardthumbnail_width), card.getWidth()), Math.min(res.getDimensionPixelSize(R.dimen.dlens_cardthumbnail_height), card.getHeight()), false);
                            }
                        } catch (OutOfMemoryError ex) {
                            // An OutOfMemoryError is logged and the holder is still published. Its
                            // thumbnail is left as it was, null after an unselected bind, so Glide
                            // takes over.
                            ex.printStackTrace();
                        }
                    }

                    // Hands the holder to onProgressUpdate on the UI thread; the loop then
                    // continues with the next queued holder.
                    publishProgress(holder);
                }
            } catch (InterruptedException ignored) {
                return null;
            }
        }

        /**
         * Runs on the UI thread for each published holder. A stored thumbnail is shown directly;
         * otherwise Glide loads the card image, and copy text replaces the description when it was
         * computed.
         */
        @Override
        protected void onProgressUpdate(CardViewHolder... values) {
            super.onProgressUpdate(values);
            CardViewHolder holder = values[0];

            //Show loaded thumbnail, or load it from the web
            if (holder.thumbnail != null) {
                // Checked again here, because selection or the fragment may have changed while the
                // bitmap was loading in the background.
                if (!selectedIds.contains(holder.cardId) && fragment.isAdded()) {
                    holder.thumbnailView.setImageBitmap(holder.thumbnail);
                }
            } else {
                final Activity activity = fragment.getActivity();
                // Glide.with(fragment) is reached only while the fragment is added and its
                // activity is not finishing.
                if (activity == null || !fragment.isAdded() || activity.isFinishing()) {
                    return;
                }

                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // setGroup and collectorNumber fill the pattern returned by LensUtils.getImageUrl.
                // If it keeps the %04d and %06d fields, setGroup 12 and collectorNumber 345 become
                // 0012 and 000345.
                String url = String.format(Locale.US, LensUtils.getImageUrl(activity, "http://cdn.cardimages.example/img/%04d/%06d.jpg"), holder.setGroup, holder.collectorNumber);
                // On a metered network Glide only reads its cache, so an uncached image shows the
                // error drawable instead of being downloaded. DATA keeps the original download on
                // disk, and CropBorderTransformation is applied to the loaded image.
                com.bumptech.glide.Glide.with(fragment).load(url).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).transform(new LensUtils.CropBorderTransformation()).placeholder(R.drawable.loadingcard).error(R.drawable.nocardimage).onlyRetrieveFromCache(cm.isActiveNetworkMetered()).into(holder.thumbnailView);
            }

            //Show copy info in place of text description
            if (holder.copyInfo != null) {
                // A null copyInfo leaves the text set at bind, either the description or the
                // loading string.
                holder.descText.setText(holder.copyInfo);
            }
        }

        /**
         * Runs on the thread that called executeOnExecutor, the UI thread in onBindViewHolder,
         * before doInBackground starts. With no attached fragment both flags stay false.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Check if valid fragment
            Activity activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) {
                return;
            }

            SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
            autoWant = prefs.getBoolean(activity.getString(R.string.prefAutoWant), false);
            autoWantDecks = prefs.getBoolean(activity.getString(R.string.prefAutoWantCountDecks), false);
        }
    }

    /**
     * Background worker for priceQueue. It loads each holder's prices from the database, then on
     * the UI thread stores the price into the card entry when that entry has none, shows it with
     * its 7-day change, and fires the price-alert, copies and wants notices, each at most once per
     * card entry through its check flag.
     */
    class PriceLoadTask extends AsyncTask<Void, CardViewHolder, Void> {
        int copyThreshold = 0;
        boolean notifyWant = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // Lowest priority, so price loading yields CPU to the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            if (fragment.getActivity() == null) return null;

            try {
                while (true) {
                    CardViewHolder holder = priceQueue.poll(100, TimeUnit.MILLISECONDS);

                    //Check cancelled
                    synchronized (priceQueue) {
                        if (holder == null) holder = priceQueue.poll();
                        if (isCancelled() || holder == null || !fragment.isAdded()) {
                            this.cancel(false);
                            return null;
                        }
                    }

                    // Fills holder.cardData from the database; the holder is then published for
                    // display.
                    holder.cardData.loadByCardId(holder.cardId, db);
                    publishProgress(holder);
                }
            } catch (InterruptedException ignored) {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(CardViewHolder... values) {
            super.onProgressUpdate(values);
            CardViewHolder holder = values[0];

            // A holder whose position is -1, or past the end of the list, is skipped and keeps its
            // loading text.
            int position = holder.getAdapterPosition();
            if (position >= 0 && position < cards.size()) {
                final CardListActions card = cards.get(position);

                //Take the loaded price if the card has none yet
                if (card.price == 0f) {
                    if (card.foil) {
                        if (holder.cardData.priceFoil > 0f) {
                            card.price = holder.cardData.priceFoil;
                        }
                    } else {
                        card.price = holder.cardData.price;
                    }
                    card.priceSource = holder.cardData.priceSource;
                }

                //Set price view with its change
                if (card.price == 0f) {
                    // A zero price shows nothing rather than a formatted zero.
                    holder.priceText.setText("");
                } else {
                    // The 7-day change follows with an up or down arrow and its magnitude.
                    // Example: price 4.00 and price7d -0.50 show as "4.00 ↓0.50" in the
                    // formatter's style, and a change of exactly 0 adds nothing.
                    String parsedPrice = priceFormatter.format(card.price);
                    if (card.foil) {
                        if (holder.cardData.priceFoil7d > 0f) {
                            parsedPrice += String.format(" \u2191%s", priceFormatter.format(holder.cardData.priceFoil7d));
                        } else if (holder.cardData.priceFoil7d < 0f) {
                            parsedPrice += String.format(" \u2193%s", priceFormatter.format(-holder.cardData.priceFoil7d));
                        }
                    } else {
                        if (holder.cardData.price7d > 0f) {
                            parsedPrice += String.format(" \u2191%s", priceFormatter.format(holder.cardData.price7d));
                        } else if (holder.cardData.price7d < 0f) {
                            parsedPrice += String.format(" \u2193%s", priceFormatter.format(-holder.cardData.price7d));
                        }
                    }
                    holder.priceText.setText(parsedPrice);
                    // Stats are refreshed after each shown price, so fragment totals include
                    // prices just stored on the entries.
                    fragment.updateStats();
                }

                //Price alert
                if (card.checkPriceAlert) {
                    // Foil cards compare priceFoil. Other cards compare price, or, when price is 0
                    // or below, priceFoil. Example: threshold 10, price 0 and priceFoil 12 on a
                    // non-foil card play the coin sound. The flag is then cleared, so each entry
                    // alerts at most once.
                    if (card.foil) {
                        if (holder.cardData.priceFoil > alertThreshold && alertThreshold > 0f) {
                            coinSound.start();
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(vibratePattern, -1);
                            }
                        }
                    } else if (alertThreshold > 0f) {
                        if (holder.cardData.price > alertThreshold) {
                            coinSound.start();
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(vibratePattern, -1);
                            }
                        } else if (holder.cardData.price <= 0f && holder.cardData.priceFoil > alertThreshold) {
                            //Only a foil price is known
                            coinSound.start();
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(vibratePattern, -1);
                            }
                        }
                    }
                    card.checkPriceAlert = false;
                }

                //Notify copies of this card name in lists
                if (copyThreshold > 0 && card.checkCopies) {
                    // Counts copies of this name across lists with category 1. When the total
                    // reaches copyThreshold it vibrates, plays the copies sound and shows a toast.
                    // Example: with threshold 2, 3 copies show "You have 3 copies in your LISTs.",
                    // while 1 copy stays silent.
                    String sameName = "(SELECT _id FROM data_cards WHERE name = (SELECT data_cards.name FROM data_cards JOIN cards ON data_cards._id = cards.card WHERE cards._id = "
                            + holder.cardId + "))";
                    String select = "SELECT sum(quantity) FROM cards WHERE card IN " + sameName
                            + " AND list IN (SELECT _id FROM lists WHERE category = 1)";
                    Cursor cursor = db.rawQuery(select, null);
                    // An aggregate without GROUP BY always yields exactly one row, so moveToFirst
                    // lands on it.
                    cursor.moveToFirst();
                    int copies = cursor.getInt(0);
                    cursor.close();

                    if (copies >= copyThreshold) {
                        Activity activity = fragment.getActivity();
                        // When the fragment has detached, the flag is cleared and the method
                        // returns, so the wants check below does not run for this update.
                        if (!fragment.isAdded() || activity == null) {
                            card.checkCopies = false;
                            return;
                        }
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(vibratePattern, -1);
                        }
                        copiesSound.start();
                        if (copies == 1) {
                            Toast.makeText(activity, "You have 1 copy in your LISTs.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "You have " + copies + " copies in your LISTs.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    card.checkCopies = false;
                }

                //Notify cards with the same name in wants
                if (notifyWant && card.checkWants) {
                    String sameName = "(SELECT _id FROM data_cards WHERE name = (SELECT data_cards.name FROM data_cards JOIN cards ON data_cards._id = cards.card WHERE cards._id = "
                            + holder.cardId + "))";
                    // Counts matching rows rather than quantities, so any same-name row in a
                    // category 3 list triggers the notice once for this card entry.
                    String select = "SELECT count(*) FROM cards WHERE card IN " + sameName
                            + " AND list IN (SELECT _id FROM lists WHERE category = 3)";
                    Cursor cursor = db.rawQuery(select, null);
                    cursor.moveToFirst();
                    int wants = cursor.getInt(0);
                    cursor.close();

                    if (wants > 0) {
                        Activity activity = fragment.getActivity();
                        if (!fragment.isAdded() || activity == null) {
                            card.checkWants = false;
                            return;
                        }
                        copiesSound.start();
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(vibratePattern, -1);
                        }
                        Toast.makeText(activity, "Card with same name in WANTs.", Toast.LENGTH_SHORT).show();
                    }
                    card.checkWants = false;
                }
            }
        }

        /**
         * copyThreshold comes from a string preference. A value that is not a number falls back to
         * 0, which turns the copies notice off. Example: "3" gives 3, and "abc" gives 0.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Check if valid fragment
            Activity activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) {
                return;
            }

            //Check if to notify
            SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
            try {
                copyThreshold = Integer.parseInt(prefs.getString(activity.getString(R.string.prefNotifyCopiesv2), "0"));
            } catch (NumberFormatException ex) {
                copyThreshold = 0;
            }
            notifyWant = prefs.getBoolean(activity.getString(R.string.prefNotifyWant), false);
        }
    }
}
