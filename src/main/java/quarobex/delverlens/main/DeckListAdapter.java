/*
 * Binds list and deck rows in a RecyclerView, filling each row's card count, price summary and
 * background art off the main thread. onBindViewHolder resets a row, then puts its holder on two
 * static queues shared by every adapter instance. It starts a PriceLoader or BackgroundImageLoader
 * when no live task is draining that queue. Each task drains its queue on LensUtils.executor,
 * writes results into the holder, and hands the holder to onProgressUpdate on the main thread to
 * update the views. The holder also owns the row's click, long-click, popup menu and export
 * shortcut actions, which call back into CategoryListFragment.
 */
package quarobex.delverlens.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.billing.BillingHelper;
import app.database.DatabaseHelper;
import app.prices.PriceManager;
import app.share.CardExporter;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeckListAdapter extends RecyclerView.Adapter<DeckListAdapter.ListItemHolder> {
    /**
     * Static, so every adapter instance feeds one price worker. Capacity is 1000, and
     * ArrayBlockingQueue.add throws IllegalStateException once 1000 holders are waiting.
     */
    private static final BlockingQueue<ListItemHolder> priceQueue = new ArrayBlockingQueue<>(1000);

    /**
     * The one price worker shared across instances. onBindViewHolder replaces it only after it has
     * finished or been cancelled.
     */
    private static PriceLoader priceTask;

    /**
     * Same scheme for the background art worker, with its own 1000-slot queue.
     */
    private static final BlockingQueue<ListItemHolder> imageQueue = new ArrayBlockingQueue<>(1000);
    private static BackgroundImageLoader imageTask;

    protected List<ListActions> items;

    protected LayoutInflater inflater;
    protected SQLiteDatabase database;
    protected PriceManager.PriceFormatter priceFormatter;

    private CategoryListFragment fragment;

    /**
     * cancel(false) doesn't interrupt the workers; each loop sees isCancelled() on a later pass
     * and exits. Because the tasks are static, this also stops work queued by any other adapter
     * instance.
     */
    void cancelTasks() {
        if (priceTask != null) {
            priceTask.cancel(false);
        }

        if (imageTask != null) {
            imageTask.cancel(false);
        }
    }

    DeckListAdapter(CategoryListFragment fragment, List<ListActions> items) {
        this.fragment = fragment;
        FragmentActivity activity = this.fragment.getActivity();

        // When the fragment is detached, items, inflater, database and priceFormatter are all left
        // unset.
        if (activity == null || !this.fragment.isAdded()) {
            return;
        }

        this.items = items;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This one writable handle serves both workers' queries and the notes dialog.
        database = DatabaseHelper.getInstance(activity).getWritableDatabase();

        initFormatter();
    }

    @Override
    public DeckListAdapter.ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.listitem_list, parent, false);
        DeckListAdapter.ListItemHolder lh = new DeckListAdapter.ListItemHolder(v);
        return lh;
    }

    @Override
    public void onBindViewHolder(DeckListAdapter.ListItemHolder holder, int position) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded()) {
            return;
        }

        ListActions item = items.get(position);

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
        // The shortcut button shows only when fragment._category is 2 and the preference is on.
        // Otherwise it is set to GONE so a recycled row doesn't keep it.
        if (fragment._category == 2 &&
                prefs.getBoolean(activity.getString(R.string.prefArchidektShortcut), false)) {
            holder.archidektButton.setVisibility(View.VISIBLE);
        } else {
            holder.archidektButton.setVisibility(View.GONE);
        }

        // item.selected marks a deck; the same flag is copied to holder.isDeck below, where it
        // picks the price path and the menu items.
        if (item.selected) {
            holder.nameText.setText("Deck \u2015 " + item.listName);
        } else {
            holder.nameText.setText(item.listName);
        }

        // Resets to the plain look, since a recycled holder may still carry the white text and
        // overlay set for an earlier row's art.
        holder.foregroundImage.setVisibility(View.GONE);
        holder.nameText.setTextColor(fragment.getResources().getColor(R.color.textColor));
        holder.cardsText.setTextColor(fragment.getResources().getColor(R.color.textColor));
        holder.archidektButton.setColorFilter(fragment.getResources().getColor(R.color.textColor));
        holder.menuButton.setColorFilter(fragment.getResources().getColor(R.color.textColor));

        if (holder.backgroundImage.getVisibility() == View.VISIBLE) {
            holder.backgroundImage.setVisibility(View.GONE);
        }

        holder.listId = item.listId;
        holder.item = item;
        holder.itemName = item.listName;
        holder.isDeck = item.selected;
        // Cancels any Glide load still aimed at this view from an earlier bind, so a late image
        // for another list can't land here. Clearing backgroundBitmap makes the image worker
        // decode afresh.
        Glide.with(fragment).clear(holder.backgroundImage);
        holder.backgroundImage.setImageResource(0);
        holder.backgroundBitmap = null;
        holder.cardsText.setText("Loading prices...");

        // remove then add moves a rebound holder to the tail instead of queuing it twice. The
        // status check runs under the same lock the worker holds when it gives up, so either the
        // worker still takes this holder or it is already cancelled and a new task starts.
        synchronized (priceQueue) {
            priceQueue.remove(holder);
            priceQueue.add(holder);

            if ((priceTask == null) || (priceTask.getStatus() == AsyncTask.Status.FINISHED) || priceTask.isCancelled()) {
                priceTask = new PriceLoader();
                priceTask.executeOnExecutor(LensUtils.executor);
            }
        }

        // With the hide-background preference on, the holder never enters the image queue and the
        // row keeps the plain look set above.
        if (!prefs.getBoolean(activity.getString(R.string.prefHideBackground), false)) {
            synchronized (imageQueue) {
                imageQueue.remove(holder);
                imageQueue.add(holder);

                if ((imageTask == null) || (imageTask.getStatus() == AsyncTask.Status.FINISHED) || imageTask.isCancelled()) {
                    imageTask = new BackgroundImageLoader();
                    imageTask.executeOnExecutor(LensUtils.executor);
                }

            }
        }
    }

    /**
     * onProgressUpdate uses this formatter for every price string; it is built only while the
     * fragment is attached.
     */
    void initFormatter() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded()) {
            return;
        }

        this.priceFormatter = new PriceManager.PriceFormatter(activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps each position to its list's id rather than to the position itself.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).listId;
    }

    /**
     * Computes totals in doInBackground and publishes each holder for display. priceByCard and
     * priceVariationByCard collect per-card deck prices and keep growing over every holder this
     * task handles.
     */
    class PriceLoader extends AsyncTask<Void, ListItemHolder, Void> {
        HashMap<Integer, Float> priceByCard, priceVariationByCard;

        PriceLoader() {
            priceByCard = new HashMap<>();
            priceVariationByCard = new HashMap<>();
        }

        @Override
        protected Void doInBackground(Void... args) {
            ListItemHolder itemHolder;
            Cursor cursor;
            FragmentActivity activity = fragment.getActivity();

            if (activity == null || !fragment.isAdded()) {
                return null;
            }

            try {
                while (true) {
                    // Waits up to 100 ms for work; a null result means the queue stayed empty for
                    // that long.
                    itemHolder = priceQueue.poll(100L, TimeUnit.MILLISECONDS);

                    // The second poll and the cancel happen under the queue lock. A holder queued
                    // just after the timed wait is either taken here, or onBindViewHolder sees a
                    // cancelled task and starts a new one.
                    synchronized (priceQueue) {
                        if (itemHolder == null) {
                            itemHolder = priceQueue.poll();
                        }
                        if (!fragment.isAdded() || isCancelled() || itemHolder == null) {
                            cancel(false);
                            break;
                        }
                    }

                    // Runs before every list's query; the task then checks whether it was
                    // cancelled in the meantime.
                    PriceManager.updatePrices(database, activity, true);

                    if (isCancelled()) {
                        break;
                    }

                    // Reset here so deck totals, which are summed later on the main thread, start
                    // from zero.
                    itemHolder.cardTotal = 0;
                    itemHolder.totalPrice = 0;
                    itemHolder.priceVariation = 0;

                    if (!itemHolder.isDeck) {
                        // A plain list yields one row with total quantity, value and 7-day change.
                        // Each card uses its own stored price when that is non-zero, else the foil
                        // or normal price times exchangeRate. The LEFT JOIN keeps unpriced cards
                        // in the quantity, and sum() skips their NULL price terms.
                        String priceQuery = "SELECT " +
                                "sum(cards.quantity) AS total," +
                                "sum( CASE WHEN (cards.price == 0) THEN (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil * cards.quantity ELSE prices.price.price * cards.quantity END) * " + PriceManager.exchangeRate + " ELSE cards.price * cards.quantity END) AS price," +
                                "sum( CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_7d * cards.quantity ELSE prices.price.price_7d * cards.quantity END) *" + PriceManager.exchangeRate + " AS price_var " +
                                "FROM cards " +
                                "JOIN data_cards " +
                                "ON cards.card = data_cards._id " +
                                "LEFT JOIN prices.price " +
                                "ON data_cards._id = prices.price.card " +
                                "JOIN lists " +
                                "ON cards.list = lists._id " +
                                "WHERE lists._id = " + itemHolder.listId;

                        cursor = database.rawQuery(priceQuery, null);

                        cursor.moveToFirst();

                        itemHolder.cardTotal = cursor.getInt(0);
                        itemHolder.totalPrice = cursor.getFloat(1);
                        itemHolder.priceVariation = cursor.getFloat(2);

                        cursor.close();
                    } else {
                        StringBuilder cardIds = new StringBuilder();

                        // Deck entries carry card row ids in listId. Example: entries 4 and 9
                        // build "4,9", which becomes "(4,9)" below.
                        for (ListActions.ListEntry entry : itemHolder.item.items) {
                            if (cardIds.length() == 0) {
                                cardIds.append("").append(entry.listId);
                            } else {
                                cardIds.append(",").append(entry.listId);
                            }
                        }

                        cardIds = new StringBuilder("(" + cardIds + ")");

                        // Returns one row per card id, not scaled by quantity; onProgressUpdate
                        // multiplies by each entry's count.
                        String priceQuery = "SELECT cards._id,(CASE WHEN (cards.price == 0) THEN (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil ELSE prices.price.price END) * " + PriceManager.exchangeRate + " ELSE cards.price END) AS price,sum( CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_7d ELSE prices.price.price_7d END) *" + PriceManager.exchangeRate + " AS price_var FROM cards JOIN data_cards ON cards.card = data_cards._id LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE cards._id IN " + cardIds + " GROUP BY cards._id";

                        cursor = database.rawQuery(priceQuery, null);

                        // Cards missing from the result never enter the maps.
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            priceByCard.put(cursor.getInt(0), cursor.getFloat(1));
                            priceVariationByCard.put(cursor.getInt(0), cursor.getFloat(2));
                        }

                        cursor.close();
                    }

                    // Hands the holder to onProgressUpdate, which runs on the main thread.
                    publishProgress(itemHolder);
                }
            } catch (InterruptedException e) {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ListItemHolder... args) {
            super.onProgressUpdate(args);

            ListItemHolder holder = args[0];

            Float price;
            Float variation;

            // Deck totals are summed here from the maps, with entry.category as the count.
            // Example: counts 2 and 3 at 1.50 and 4.00 give cardTotal 5 and totalPrice 15.00.
            if (holder.isDeck) {
                for (ListActions.ListEntry entry : holder.item.items) {
                    holder.cardTotal += entry.category;

                    if (priceByCard.containsKey(entry.listId)) {
                        price = priceByCard.get(entry.listId);
                        holder.totalPrice += (price * entry.category);
                    } else {
                        // If any entry lacks a price, this returns without setting text, so the
                        // row keeps "Loading prices...".
                        return;
                    }

                    if (priceVariationByCard.containsKey(entry.listId)) {
                        variation = priceVariationByCard.get(entry.listId);
                        holder.priceVariation += (variation * entry.category);
                    } else {
                        return;
                    }
                }
            }

            // Example: 5 cards, a 15.00 total and a -0.40 change give "5 cards ― " plus formatted
            // 15.00, then " ↓ " plus formatted 0.40. A price or change of zero adds nothing.
            if (holder.cardTotal == 0) {
                holder.summaryText = "Empty";
            } else {
                holder.summaryText = holder.cardTotal + " cards";

                if (holder.totalPrice > 0) {
                    holder.summaryText += " \u2015 " + priceFormatter.format(holder.totalPrice);
                }

                if (holder.priceVariation > 0) {
                    holder.summaryText += String.format(" \u2191 %s", priceFormatter.format(holder.priceVariation));
                } else if (holder.priceVariation < 0) {
                    holder.summaryText += String.format(" \u2193 %s", priceFormatter.format(-holder.priceVariation));
                }
            }

            holder.cardsText.setText(holder.summaryText);
        }
    }

    // Crops the card image down to its artwork area
    static class CropArtTransformation extends BitmapTransformation {
        /**
         * Fed into Glide's disk cache key so cached crops stay apart from other transformations'
         * output.
         */
        private static final byte[] ID_BYTES = "com.bumptech.glide.transformations.CropArt".getBytes(StandardCharsets.UTF_8);

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        @Override
        public Bitmap transform(BitmapPool bitmapPool, Bitmap toCrop, int outWidth, int outHeight) {
            // Keeps the band from 13% to 33% down and from 12% to 88% across, ignoring outWidth
            // and outHeight. Example: 488×680 gives left 58, width 370, top 88, height 136.
            int cropArtTop = (int)(toCrop.getHeight() * 0.13);
            int cropArtHeight = (int)(toCrop.getHeight() * 0.20);
            int cropArtLeft = (int)(toCrop.getWidth() * 0.12);
            int cropArtWidth = (int)(toCrop.getWidth() * 0.76);

            return Bitmap.createBitmap(toCrop, cropArtLeft, cropArtTop, cropArtWidth, cropArtHeight);
        }

        /**
         * Every instance compares equal, and hashCode returns a matching constant, so Glide treats
         * all crops as one transformation in its caches.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof CropArtTransformation;
        }

        @Override
        public int hashCode() {
            return -1096197551;
        }
    }

    /**
     * For each list, picks a cover card and either decodes its stored image or leaves ids behind
     * for onProgressUpdate to fetch through Glide.
     */
    class BackgroundImageLoader extends AsyncTask<Void, ListItemHolder, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            ListItemHolder itemHolder;

            try {
                while (true) {
                    itemHolder = imageQueue.poll(100L, TimeUnit.MILLISECONDS);

                    synchronized (imageQueue) {
                        if (itemHolder == null) {
                            itemHolder = imageQueue.poll();
                        }
                        // Unlike the price worker, this check leaves cancellation to the
                        // isCancelled() test after the lock.
                        if (!fragment.isAdded() || itemHolder == null) {
                            cancel(false);
                            break;
                        }
                    }

                    if (isCancelled()) {
                        break;
                    }

                    // First choice is the card named by lists.background. If none matches, the
                    // fallback picks the list's most recently created card.
                    String coverQuery = "SELECT cards.image, data_cards._id, data_cards.edition FROM cards JOIN data_cards ON data_cards._id = cards.card JOIN lists ON cards._id = lists.background WHERE lists._id = " + itemHolder.listId;

                    Cursor cursor = database.rawQuery(coverQuery, null);

                    if (cursor.getCount() < 1) {
                        cursor.close();

                        coverQuery = "SELECT cards.image, data_cards._id, data_cards.edition FROM cards JOIN data_cards ON data_cards._id = cards.card WHERE cards.list = " + itemHolder.listId + " ORDER BY creation DESC LIMIT 1";

                        cursor = database.rawQuery(coverQuery, null);
                    }

                    // Setting -1 keeps onProgressUpdate from fetching by stale ids left from an
                    // earlier row.
                    itemHolder.cardId = -1;
                    itemHolder.editionId = -1;

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        // Ids are read only when no bitmap is held yet. A stored blob that fails
                        // to decode leaves backgroundBitmap null but the ids set, so the row falls
                        // back to downloading.
                        if (itemHolder.backgroundBitmap == null) {
                            byte[] imageBytes = cursor.getBlob(0);
                            itemHolder.cardId = cursor.getInt(1);
                            itemHolder.editionId = cursor.getInt(2);

                            if (imageBytes != null) {
                                itemHolder.backgroundBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                if (itemHolder.backgroundBitmap != null) {
                                    // Uses the same fractions as CropArtTransformation, applied
                                    // here because this bitmap never goes through Glide.
                                    int cropArtTop = (int) (itemHolder.backgroundBitmap.getHeight() * 0.13);
                                    int cropArtHeight = (int) (itemHolder.backgroundBitmap.getHeight() * 0.20);
                                    int cropArtLeft = (int) (itemHolder.backgroundBitmap.getWidth() * 0.12);
                                    int cropArtWidth = (int) (itemHolder.backgroundBitmap.getWidth() * 0.76);

                                    itemHolder.backgroundBitmap = Bitmap.createBitmap(itemHolder.backgroundBitmap, cropArtLeft, cropArtTop, cropArtWidth, cropArtHeight);
                                }
                            }
                        }
                    }

                    // Published before the cursor is closed; the holder already holds everything
                    // onProgressUpdate reads.
                    publishProgress(itemHolder);

                    cursor.close();
                }
            } catch (InterruptedException e) {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final ListItemHolder... args) {
            super.onProgressUpdate(args);

            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }

            ListItemHolder holder = args[0];

                // There are three outcomes. A decoded bitmap is shown at once; otherwise a card id
                // of 0 or more starts a Glide download; with neither, the row keeps the plain look
                // from binding.
                if (holder.backgroundBitmap != null) {
                    if (holder.backgroundImage.getVisibility() != View.VISIBLE) {
                        holder.backgroundImage.setVisibility(View.VISIBLE);
                    }

                    if (fragment.isAdded()) {
                        holder.backgroundImage.setImageBitmap(holder.backgroundBitmap);
                    }

                    // White text over the foreground overlay keeps names readable on top of the
                    // art.
                    holder.nameText.setTextColor(fragment.getResources().getColor(android.R.color.white));
                    holder.cardsText.setTextColor(fragment.getResources().getColor(android.R.color.white));
                    holder.menuButton.setColorFilter(fragment.getResources().getColor(android.R.color.white));
                    holder.archidektButton.setColorFilter(fragment.getResources().getColor(android.R.color.white));
                    holder.foregroundImage.setVisibility(View.VISIBLE);

                } else if (holder.cardId >= 0) {
                    if (holder.backgroundImage.getVisibility() != View.VISIBLE) {
                        holder.backgroundImage.setVisibility(View.VISIBLE);
                    }

                    // Edition id is zero-padded to 4 digits and card id to 6, so edition 12 and
                    // card 345 become 0012 and 000345 in the pattern LensUtils.getImageUrl
                    // returns.
                    String coverUrl = String.format(Locale.US, LensUtils.getImageUrl(fragment.requireContext(), "http://images.example/img/%04d/%06d.jpg"), holder.editionId, holder.cardId);

                    // DATA caches the downloaded source, so the crop is reapplied from the cache
                    // instead of refetching.
                    Glide.with(fragment)
                            .load(coverUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transform(new CropArtTransformation())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // When getAdapterPosition() gives a value outside items, the row is left alone.
                                    int position = holder.getAdapterPosition();

                                    if (position < 0 || position >= items.size()) {
                                        return false;
                                    }

                                    holder.nameText.setTextColor(fragment.getResources().getColor(R.color.textColor));
                                    holder.cardsText.setTextColor(fragment.getResources().getColor(R.color.textColor));
                                    holder.archidektButton.setColorFilter(fragment.getResources().getColor(R.color.textColor));
                                    holder.menuButton.setColorFilter(fragment.getResources().getColor(R.color.textColor));
                                    holder.foregroundImage.setVisibility(View.GONE);
                                    // Returning true marks the failure as handled, so Glide
                                    // doesn't pass it on to the view target.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.foregroundImage.setVisibility(View.VISIBLE);
                                    holder.nameText.setTextColor(fragment.getResources().getColor(android.R.color.white));
                                    holder.cardsText.setTextColor(fragment.getResources().getColor(android.R.color.white));
                                    holder.menuButton.setColorFilter(fragment.getResources().getColor(android.R.color.white));
                                    holder.archidektButton.setColorFilter(fragment.getResources().getColor(android.R.color.white));
                                    // Returning false lets Glide still set the drawable into
                                    // backgroundImage.
                                    return false;
                                }
                            })
                            .into(holder.backgroundImage);
                }
        }
    }

    /**
     * Holds one row's views plus what the two workers write: counts and prices from PriceLoader,
     * bitmap and ids from BackgroundImageLoader. listId, item and isDeck are set on each bind and
     * read by the click handlers.
     */
    class ListItemHolder extends RecyclerView.ViewHolder {
        protected int listId;
        int cardTotal, editionId, cardId;
        float totalPrice, priceVariation;

        String summaryText, itemName;
        boolean isDeck;
        ListActions item;
        Bitmap backgroundBitmap;

        final View itemView;
        TextView nameText, cardsText;
        ImageButton menuButton, archidektButton;
        ImageView backgroundImage;
        View foregroundImage;

        ListItemHolder(final View v) {
            super(v);
            itemView = v;

            FragmentActivity activity = fragment.getActivity();

            // When the fragment is detached, the view fields stay null and no listeners are
            // attached.
            if (activity == null || !fragment.isAdded()) {
                return;
            }

            nameText = v.findViewById(R.id.listItemNameText);
            cardsText = v.findViewById(R.id.listItemCardsText);
            menuButton = v.findViewById(R.id.listItemMenuButton);
            backgroundImage = v.findViewById(R.id.listItemBackgroundImage);
            foregroundImage = v.findViewById(R.id.listItemForegroundImage);
            archidektButton = v.findViewById(R.id.listItemArchiDektButton);

            v.setOnClickListener(this::onItemClick);

            // One popup menu per holder, built here and reused on every open. onMenuOpened and
            // onItemLongClick set the delete item's visibility before each show.
            final PopupMenu menu = new PopupMenu(activity, menuButton);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.listitem_list, menu.getMenu());
            menu.setOnMenuItemClickListener(this::onMenuItemSelected);

            menuButton.setOnClickListener(view -> onMenuOpened(menu, view));
            v.setOnLongClickListener(view -> onItemLongClick(menu, view));

            archidektButton.setOnClickListener(view -> openArchidekt(activity, view));
        }

        private void onItemClick(View view) {
            openCardList(false);
        }

        /**
         * A plain click passes addOnSelect as false through to the fragment's launch methods.
         */
        private void openCardList(boolean addOnSelect) {
            int position = getAdapterPosition();

            // Ignores clicks when getAdapterPosition() falls outside items.
            if (position >= items.size() || position < 0) {
                return;
            }

            // Prefixes buildCardIdFilter's result to form an SQL clause for the card screen.
            String filter = "AND cards._id IN " + fragment.buildCardIdFilter(listId, isDeck);

            // Decks open through startCaptureActivity with 3 and the filter; plain lists go to
            // startCapture with only the id.
            if (isDeck) {
                fragment.startCaptureActivity(listId, addOnSelect, 3, filter, true);
            } else {
                fragment.startCapture(listId, addOnSelect);
            }
        }

        /**
         * Shows the same menu as the button, and returns true to consume the long click.
         */
        private boolean onItemLongClick(PopupMenu popupMenu, View view) {
            Menu menu = popupMenu.getMenu();

            if (isDeck) {
                menu.findItem(R.id.listItemDeleteMenu).setVisible(false);
            } else {
                menu.findItem(R.id.listItemDeleteMenu).setVisible(true);
            }

            popupMenu.show();

            return true;
        }

        private boolean onMenuItemSelected(MenuItem menuItem) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null || !fragment.isAdded()) {
                return false;
            }

            // Each handled item returns true; any other id falls through to false.
            switch (menuItem.getItemId()) {
                case R.id.listItemSetNameMenu:
                    ListActions.renameList(listId, activity, new ListActions.StringCallback() {
                        @Override
                        protected void onResult(String input) {
                            FragmentActivity activity = fragment.getActivity();

                            if (activity == null || !fragment.isAdded()) {
                                return;
                            }

                            if (activity instanceof ActivityMain) {
                                ((ActivityMain) activity).refreshFragments();
                            }
                        }
                    });
                    return true;
                case R.id.listItemSetNoteMenu:
                    // The note, move and copy dialogs call back into refreshAfterNote,
                    // refreshAfterMove or refreshAfterCopy.
                    ListActions.showListNotesDialog(activity, listId, database, () -> refreshAfterNote());
                    return true;
                case R.id.listItemMove:
                    ListActions.showMoveToDialog(listId, activity, () -> refreshAfterMove());
                    return true;
                case R.id.listItemCopy:
                    ListActions.showCopyToDialog(activity, listId, () -> refreshAfterCopy());
                    return true;
                case R.id.listItemDeleteMenu:
                    // Passes getAdapterPosition(), not listId, to the fragment.
                    fragment.confirmDeleteList(getAdapterPosition());
                    return true;
                case R.id.listItemShare:
                    fragment.showShareOptions(listId, itemName, isDeck);
                    return true;
            }

            return false;
        }

        private void refreshAfterNote() {
            FragmentActivity activity = fragment.getActivity();

            if (activity == null || !fragment.isAdded()) {
                return;
            }

            if (activity instanceof ActivityMain) {
                ((ActivityMain) activity).refreshFragments();
            }
        }

        /**
         * Refreshes ActivityMain's fragments once the move dialog reports back, if the fragment is
         * still attached.
         */
        private void refreshAfterMove() {
            FragmentActivity activity = fragment.getActivity();

            if (activity == null || !fragment.isAdded()) {
                return;
            }

            ((ActivityMain) activity).refreshFragments();
        }

        private void refreshAfterCopy() {
            FragmentActivity activity = fragment.getActivity();

            if (activity == null || !fragment.isAdded()) {
                return;
            }

            ((ActivityMain) activity).refreshFragments();
        }

        private void onMenuOpened(PopupMenu popupMenu, View view) {
            Menu menu = popupMenu.getMenu();

            if (isDeck) {
                menu.findItem(R.id.listItemDeleteMenu).setVisible(false);
            } else {
                menu.findItem(R.id.listItemDeleteMenu).setVisible(true);
            }

            popupMenu.show();
        }

        /**
         * The export runs inside the callback handed to BillingHelper.runWithSubscriptionGate,
         * along with the list's card filter built as a non-deck.
         */
        private void openArchidekt(Activity activity, View view) {
            BillingHelper.runWithSubscriptionGate(() -> {
                shareToArchidekt();
            }, true, fragment.buildCardIdFilter(listId, false), database, activity);
        }

        private void shareToArchidekt() {
            Activity activity = fragment.getActivity();

            // Also checks isFinishing, so no share is started from an activity that is closing.
            if (activity == null || !fragment.isAdded() || activity.isFinishing()) {
                return;
            }

            CardExporter exporter = new CardExporter(activity, "", 1);
            // Copies settings from the first preset with that format name; with no match, the
            // exporter keeps the settings from its constructor.
            for (CardExporter preset : CardExporter.presets) {
                if (preset.formatName.equals("Site - Archidekt")) {
                    exporter.copyFrom(preset);
                    break;
                }
            }

            // The filter is built with isDeck false even for deck rows, matching the filter given
            // to the gate above.
            exporter.share(activity, fragment.buildCardIdFilter(listId, false), 0, false);
        }
    }
}
