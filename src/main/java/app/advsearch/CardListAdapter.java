/*
 * Binds search-result cards into RecyclerView rows and loads their prices lazily in the
 * background. Mana cost and rules text are converted to spanned text once and cached on each
 * CardListActions item. A row whose item has price 0 shows a loading text, and its holder goes
 * into a static queue shared by all instances. A single static PriceLoadTask drains that queue,
 * fills each holder's CardPrices from the database, and hands the holder back to the UI thread.
 * There the price is written into the item only if the row still shows the same card. Tapping a
 * row opens ActivityCardView, and the add button adds a copy to the dialog's list and shows an
 * undo snackbar.
 */
package app.advsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import androidx.core.util.Pair;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;
import quarobex.delverlens.util.SwipeViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Defines how a single card in the advanced search card list is shown
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

  // loading the prices
  protected static PriceLoadTask priceLoader;
  /**
   * Static and shared by every adapter, with a fixed capacity of 1000. Each holder is queued at
   * most once, because a bind removes it before adding it again.
   */
  protected static BlockingQueue<CardViewHolder> pendingBinds = new ArrayBlockingQueue<>(1000);

  // variables for communication with the rest of the app
  protected final List<CardListActions> cards;
  protected final Activity activity;
  protected final AdvancedSearchDialog fragment;
  protected final LayoutInflater inflater;
  protected final SQLiteDatabase database;
  protected Snackbar snackbar;

  // price formatter
  protected final PriceManager.PriceFormatter priceFormatter;
  /**
   * Preference value, falling back to the currency of the default locale.
   */
  protected final String currencyCode;
  protected final String loadingText;
  protected final int thumbWidth;
  protected int padding;
  protected int spacing;

  // misc
  protected String priceSource;

  public CardListAdapter(Activity activ,
                         AdvancedSearchDialog dialog, List<CardListActions> cardlist) {
    cards = cardlist;
    activity = activ;
    fragment = dialog;
    inflater = (LayoutInflater) activ.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    database = DatabaseHelper.getInstance(activ).getReadableDatabase();
    priceFormatter = new PriceManager.PriceFormatter(activ);

    SharedPreferences pref = PreferenceHelper.getPreferences(activ);
    currencyCode = pref.getString(activ.getString(R.string.prefCurrency),
        Currency.getInstance(Locale.getDefault()).getCurrencyCode());

    loadingText = activ.getString(R.string.loading);
    // resources
    Resources resources = activ.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // The dp values are converted to pixels with the screen density. At density 3.0, 250 dp gives
    // 750 px, and padding and spacing become 60 and 45 px. Padding sizes the mana cost text and
    // spacing sizes the rules text, both through toHtmlWithSymbols.
    thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);
    padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
    spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

    // Written into an item's priceSource only after its price has been loaded by the
    // PriceLoadTask.
    priceSource = pref.getString(activ.getString(R.string.prefPriceSource), "TCG Mid");
  }

  @Override
  public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row = inflater.inflate(R.layout.listitem_adsearch, null);
    return new CardViewHolder(row);
  }

  @Override
  public int getItemCount() {
    return cards.size();
  }

  @Override
  public long getItemId(int position) {
    return cards.get(position).cardId; // Return the card's id as item ID.
  }

  /**
   * Shows the undo bar. When pressed decrements the card count of the card with ID cardId by one.
   */
  public void showUndoSnackbar(final int cardId, final int copies) {
    // dismiss the previous snackbar if it is still shown
    if (snackbar != null && snackbar.isShown())
      snackbar.dismiss();

    // prevent snackbar during destruction
    if (activity.isFinishing()) return;
    // Here cardId is the _id of a row in the cards table, and copies is that row's quantity after
    // the add. With copies 3 the text reads "3 copies added".
    snackbar = Snackbar.make(fragment.rootLayout, copies + " copies added", Snackbar.LENGTH_LONG);
    snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorAccent));
    // Call to set the background color
    View snackBarView = snackbar.getView();
    snackBarView.setBackgroundColor(activity.getResources().getColor(R.color.colorBackground));
    snackbar.setAction("UNDO", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Undo removes one copy. A quantity of 1 deletes the row, while a quantity of 3 is set
        // back to 2.
        if (copies == 1) {
          String query = "DELETE FROM cards WHERE _id = " + cardId;
          database.execSQL(query);
        } else {
          String query = "UPDATE cards SET quantity = " + (copies - 1) + " WHERE _id =" + cardId;
          database.execSQL(query);
        }
      }

    });
    // on dismiss update the list header
    snackbar.addCallback(new Snackbar.Callback() {
      @Override
      public void onDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);
        // Runs after every dismissal, including the one that follows pressing UNDO, so the header
        // then reflects the undone copy.
        fragment.updateListHeader();
      }
    });
    snackbar.show();
    // Refreshes the header at once so that it shows the copy just added.
    fragment.updateListHeader();
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(final CardViewHolder holder, int position) {
    CardListActions current = cards.get(position); // get the current card

    // modifies card info so that it can be shown
    holder.cardId = current.cardId;
    holder.cardSet = current.variantId;
    holder.owned = current.inCollection;
    // Runs once per item. The manaCost string itself is overwritten with every "//" replaced by
    // "|", and the spanned result is cached for later binds.
    if (current.manaCostSpanned == null) {
      current.manaCost = current.manaCost.replace("//", "|");
      current.manaCostSpanned = LensUtils.toHtmlWithSymbols(activity,
          LensUtils.wrapSymbols(current.manaCost), padding);
    }
    holder.cmcText.setText(current.manaCostSpanned);

    holder.nameText.setText(current.name);
    if (current.subtype != null)
      holder.typeText.setText(current.type + " " + current.subtype);
    else
      holder.typeText.setText(current.type);
    holder.editionImage.setImageResource(current.editionIcon);
    // The default label falls through to "L" and "C", so every unlisted rarity code gets the
    // common colour.
    switch (current.rarity) {
      default:
      case "L":
      case "C":
        holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityCommon));
        break;
      case "R":
        holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityRare));
        break;
      case "M":
        holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityMythic));
        break;
      case "U":
        holder.editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityUncommon));
        break;
    }
    holder.descText.setText(current.description);

    // Cached on the item like the mana cost, so rebinding the row does not rebuild the spans.
    if (current.rulesSpanned == null)
      current.rulesSpanned =
          LensUtils.toHtmlWithSymbols(activity, current.rulesText, spacing);
    holder.rulesText.setText(current.rulesSpanned);
    if (current.inCollection) {
      holder.listText.setVisibility(View.VISIBLE);
      holder.listText.setText(current.collectionText);
    } else {
      holder.listText.setVisibility(View.GONE);
    }

    // A price of 0 means no price is stored yet. An item whose loaded price stays 0 is queued
    // again each time it is bound.
    if (current.price == 0) {
      holder.priceText.setText(activity.getString(R.string.loading));
      // The lock pairs with the stop check in doInBackground. A stopping task cancels itself
      // inside the lock before it returns, so this check sees isCancelled() and starts a new task
      // even though its status still reads RUNNING.
      synchronized (pendingBinds) {
        // A recycled holder may still be queued for its previous card. The loader reads
        // holder.cardId only when it takes the holder, so the single queued entry serves the card
        // bound last.
        pendingBinds.remove(holder); // if it exists remove a previous request
        pendingBinds.add(holder);
        // start the loader if it is not running
        if (priceLoader == null || priceLoader.getStatus() != AsyncTask.Status.RUNNING
            || priceLoader.isCancelled()) {
          priceLoader = new PriceLoadTask();
          priceLoader.executeOnExecutor(LensUtils.executor);
        }
      }
    } else {
      String price = "" + priceFormatter.format(current.price);
      holder.priceText.setText(price);
    }
    // This is the item's own source. It stays at its earlier value until onProgressUpdate stores
    // the preferred source after a price loads.
    holder.priceSourceText.setText(current.priceSource);
  }

  /**
   * Holds the row's views and a private CardPrices that the background task fills. cardId, cardSet
   * and owned are copied from the item at each bind, and the click handlers and loader read them
   * from there.
   */
  class CardViewHolder extends SwipeViewHolder {

    // interface
    public final View itemView;
    protected final TextView descText;
    protected final TextView listText;
    protected final PriceManager.CardPrices priceFetcher;
    // add
    protected final ImageButton addButton;
    // constant content
    protected final TextView cmcText;
    protected final TextView nameText;
    protected final TextView priceText;
    protected final TextView rulesText;
    protected final TextView priceSourceText;
    protected final TextView typeText;
    protected final ImageView editionImage;

    // database
    public int cardId;
    public int cardSet;
    public boolean owned;
    /**
     * Set to -1 while a load runs, then to the id that was loaded. It is volatile because the
     * background thread writes it and the UI thread reads it to reject results for a card the row
     * no longer shows.
     */
    protected volatile int priceCardId = -1;

    public CardViewHolder(View itemV) {
      super(itemV);
      itemView = itemV;
      priceFetcher = new PriceManager.CardPrices(activity);

      addButton = (ImageButton) itemView.findViewById(R.id.cardSearchActionButton);
      cmcText = (TextView) itemView.findViewById(R.id.listAdSearchCMCText);
      nameText = (TextView) itemView.findViewById(R.id.cardListNameText);
      typeText = (TextView) itemView.findViewById(R.id.listAdSearchTypeText);
      editionImage = (ImageView) itemView.findViewById(R.id.cardListEditionImage);
      descText = (TextView) itemView.findViewById(R.id.cardListDescText);
      rulesText = (TextView) itemView.findViewById(R.id.listAdSearchRulesText);
      priceText = (TextView) itemView.findViewById(R.id.cardListPriceText);
      priceSourceText = (TextView) itemView.findViewById(R.id.listAdSearchPriceSourceText);
      listText = (TextView) itemView.findViewById(R.id.listAdSearchListText);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, ActivityCardView.class);
          ArrayList<Integer> idList = new ArrayList<>();
          // For owned cards, cardId already names a row in the cards table. Otherwise a new list
          // with category -1 is created, and a cards row linking the card to it is inserted. That
          // new row id is passed on, together with a flag asking the view to download the image.
          if (owned) {
            idList.add(cardId);
          } else {
            // need to create a card quick info list
            ContentValues listValues = new ContentValues();
            listValues.put("name",
                activity.getString(R.string.mainActionQuickInfoList));
            listValues.put("category", -1);
            listValues.put("creation",
                Calendar.getInstance().getTimeInMillis());
            final int listId = (int) database.insert("lists", null, listValues);

            // card and list to quickinfo
            ContentValues cardValues = new ContentValues();
            cardValues.put("card", cardId);
            cardValues.put("creation", System.currentTimeMillis());
            cardValues.put("list", listId);
            final int id = (int) database.insert("cards", null, cardValues);
            idList.add(id);
            intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", true);
          }

          intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", idList);
          // Verify that the intent will resolve to an activity
          if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 3);
          } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
          }
        }
      });

      addButton.setOnClickListener(this::onAddClicked);
    }

    /**
     * A listId of -1 means the dialog has no list selected. The picker then selects the chosen
     * list in the dialog before showing the undo bar. Otherwise addOrIncrementCard returns a Pair
     * of the row id and its new quantity.
     */
    private void onAddClicked(View view) {
      // if no list is selected show a dialog to pick one
      if (fragment.listId == -1) {
        CardListActions.showCopyDialog(cardSet,
            fragment.listCategory,
            fragment.listTab,
            activity,
            new CardListActions.EditionPickListener() {
              @Override
              public void onEditionPicked(int listId, int cardId, int quantity) {
                fragment.selectList(listId);
                showUndoSnackbar(cardId, quantity);
              }
            });
        // otherwise just add it to the list
      } else {
        Pair copyResult = CardListActions.
            addOrIncrementCard(cardSet, fragment.listId, fragment.listTab, activity, -1);
        showUndoSnackbar((Integer) copyResult.first, (Integer) copyResult.second);
      }
    }

  }

  /**
   * Runs on LensUtils.executor, taking queued holders one at a time until the queue stays empty.
   */
  class PriceLoadTask extends AsyncTask<Void, CardViewHolder, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      CardViewHolder holder;
      while (true) {
        try {
          // Waits up to 100 ms for a holder. A null result means the wait timed out.
          holder = pendingBinds.poll(100, TimeUnit.MILLISECONDS); // wait for a new element or stop
          synchronized (pendingBinds) {
            // The task stops only if a timeout finds the queue still empty, and this check happens
            // under the same lock that onBindViewHolder uses to queue holders and restart the
            // loader.
            if (isCancelled() || (holder == null && pendingBinds.isEmpty())) {
              cancel(false);
              return null;
            }
          }
          if (holder == null) continue;
          // The id is read once. If the row is rebound during the load, the rebind queues it
          // again, and the stale result below is rejected.
          int loadId = holder.cardId;
          holder.priceCardId = -1;
          // Owned rows hold a cards-table row id, so a different lookup is used than for
          // search-only cards.
          if (holder.owned) {
            holder.priceFetcher.loadByCardId(loadId, database);
          } else {
            holder.priceFetcher.loadById(loadId, database);
          }
          holder.priceCardId = loadId;
          publishProgress(holder);
        } catch (InterruptedException e) {
          return null;
        }
      }
    }

    @Override
    protected void onProgressUpdate(CardViewHolder... holder) {
      super.onProgressUpdate(holder);

      // get the index of the current card, though it might not be current anymore
      CardListActions current = null;
      // getAdapterPosition is -1 for a row that is not bound, so the range check leaves current
      // null and the result is dropped.
      if ((holder[0].getAdapterPosition() >= 0)
          & ((holder[0].getAdapterPosition()) < cards.size())) {
        current = cards.get(holder[0].getAdapterPosition());
      }
      // The result is applied only if the item is still unpriced and shows the card that was
      // loaded. If a row is rebound from card 10 to 42 during a load, priceCardId stays 10, which
      // differs from 42, so nothing is written.
      if (current != null && current.price == 0 && current.cardId == holder[0].priceCardId) {
        // add price to dataset and display
        if (current.foil) {
          if (holder[0].priceFetcher.priceFoil > 0) {
            current.price = holder[0].priceFetcher.priceFoil;
          } else {
            holder[0].priceText.setText("");
          }
        } else {
          if (holder[0].priceFetcher.price > 0) {
            current.price = holder[0].priceFetcher.price;
          } else {
            holder[0].priceText.setText("");
          }
        }
        if (current.price == 0) {
          holder[0].priceText.setText("");
        } else {
          // Stores the preferred source on the item, so later binds show it without loading again.
          current.priceSource = priceSource;
          holder[0].priceSourceText.setText(priceSource);
          String price = "" + priceFormatter.format(current.price);
          holder[0].priceText.setText(price);
        }
      }
    }
  }

}
