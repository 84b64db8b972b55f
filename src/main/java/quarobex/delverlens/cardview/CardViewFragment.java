/*
 * Shows one collection card in a fragment. loadCard reads the card's row with a single joined
 * query by cardId, fills the views, picks an image source, and then either shows the stored price
 * or starts a PriceLoadTask that fetches online prices and draws a history chart. onCreateView
 * binds the views, opens the database and sets up the chart before calling setupListeners and
 * loadCard. Edits go through CardListActions dialogs, which receive loadCard as a Runnable so the
 * view refreshes after a change. loadLocations fills the locations list, which LocationAdapter
 * shares, with the other lists that hold cards of the same name.
 */
package quarobex.delverlens.cardview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.database.DatabaseHelper;
import app.prices.PriceManager;
import app.share.CardExporter;
import quarobex.delverlens.R;
import quarobex.delverlens.lists.ActivityList;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.stats.ActivityStats;
import quarobex.delverlens.util.LensUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Expects an ActivityCardView as its host: setupListeners, the delete action, replaceCard and the
 * location rows cast getActivity() or check for that type. It should be created through
 * newInstance so that the card id argument is present when the view is made.
 */
public class CardViewFragment extends Fragment {

    // UI references
    protected Toolbar toolbar;
    protected CoordinatorLayout coordinator;
    protected CollapsingToolbarLayout collapsingLayout;
    protected ImageView cardImage;
    protected AppBarLayout appBarLayout;
    protected LinearLayout expandLayout;
    protected FloatingActionButton scrollFab;
    protected TextView quantityImageText;
    protected ImageButton moreButton;
    protected LinearLayout numberLayout;
    protected TextView numberText;
    protected LinearLayout editionLayout;
    protected TextView editionText;
    protected SwitchMaterial foilSwitch;
    protected LinearLayout priceLayout;
    protected LinearLayout priceAcquiredLayout;
    protected TextView priceText;
    protected TextView priceAcquiredText;
    protected LinearLayout quantityLayout;
    protected TextView quantityText;
    protected LinearLayout noteLayout;
    protected TextView noteText;
    protected TextView typeText;
    protected TextView manaText;
    protected TextView rulesText;
    protected ImageView editionImage;
    protected TextView onlinePrice;
    protected LinearLayout listLayout;
    protected ImageButton copyButton;
    protected TextView listText;
    protected TextView rulingsText;
    protected LinearLayout cardInfoLayout;
    protected ImageButton overlayButton;
    protected TextView languageText;
    protected TextView conditionText;
    protected LinearLayout conditionLayout;
    protected LinearLayout languageLayout;
    protected TextView legalityText;
    protected TextView restrictedText;
    protected LinearLayout legalityLayout;
    protected LinearLayout restrictedLayout;
    protected TextView altText;
    protected LinearLayout altLayout;
    protected NestedScrollView scrollView;
    protected RecyclerView locationList;
    protected TextView rarityText;
    protected TextView locationText;
    protected TextView reservedListText;
    protected TextView artistText;
    protected ImageButton flipButton;
    /**
     * Stays hidden until PriceLoadTask sets data on it, and loadCard clears it at the start of
     * every load.
     */
    protected LineChart priceChart;
    protected TextView priceHistoryText;
    /**
     * Shows the printing, name and edition ids as plain numbers, filled in by loadCard.
     */
    protected TextView dataText;

    // Model references
    SQLiteDatabase database;
    /**
     * Replaced by a fresh instance on every online price load, because an AsyncTask can execute
     * only once. The instance made in the constructor only serves the first status check in
     * loadCard.
     */
    PriceLoadTask priceTask;

    // general
    int cardId;
    // ui
    boolean appBarExpanded,hasImage;
    // database card metadata
    int nameId,cardDataId,editionId,altNameId,listCategory;
    /**
     * Set by loadCard: reserved from cards.downloaded_img (column 30), nonFoil from
     * data_cards.foil (column 22), and foil from (cards.foil OR data_cards.foil) (column 6).
     */
    boolean reserved,nonFoil,foil;
    // local card data
    String gathererUrl, shortcutUrl,cardName;
    /**
     * The image put back when the overlay is released. It is decoded from cards.image, or comes
     * from CardExporter when no image is stored, and is null if decoding fails.
     */
    Bitmap cardBitmap;
    /**
     * price is cards.price; a value above 0 is shown directly and no online fetch runs.
     * acquiredPrice above 0 adds a flat line to the chart.
     */
    float price,acquiredPrice;

    String currencyCode;
    /**
     * Created in onCreateView only when an activity is attached; it formats every price text and
     * every chart label.
     */
    PriceManager.PriceFormatter priceFormatter;

    /**
     * Owned by the fragment and handed to LocationAdapter by reference. loadLocations therefore
     * clears and refills this same list instead of assigning a new one, or the adapter would keep
     * showing the old rows.
     */
    List<LocationItem> locations = new ArrayList<>();
    LocationAdapter locationAdapter;

    /**
     * Creates an initial task that is never started, so the first loadCard can read its status
     * without a null check.
     */
    public CardViewFragment() {
        priceTask = new PriceLoadTask();
    }

    /**
     * Stores the card id under the key that onCreateView reads back with getArguments().
     */
    public static CardViewFragment newInstance(int cardId) {
        CardViewFragment fragment = new CardViewFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("quarobex.delverlens.FRAGMENTCARDVIEW_CARDID",cardId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Wires every view callback once, from onCreateView, before the first loadCard. The app bar,
     * overlay, image tap, flip and info listeners are attached whatever the mode. When the host's
     * readOnly flag is set, editing stays off. Otherwise each edit opens a CardListActions dialog
     * with loadCard as its refresh Runnable. If no activity is attached, the method returns before
     * either branch runs.
     */
    private void setupListeners() {
        appBarExpanded = true;

        scrollFab.setOnClickListener(this::toggleAppBar);

        overlayButton.setOnTouchListener(this::onImageTouch);
        cardImage.setOnClickListener(this::openCustomUrl);

        // Raises the flip button above its sibling views so it is drawn and touched on top of the
        // card image.
        flipButton.bringToFront();
        flipButton.setOnClickListener(this::replaceCard);

        cardInfoLayout.setOnClickListener(this::openGatherer);

        // The cast assumes the host is an ActivityCardView; a null result means the fragment is
        // detached.
        ActivityCardView activityCard = (ActivityCardView)getActivity();
        if (activityCard==null) return;
        if (activityCard.readOnly) {
            // Read-only: hide the more options menu and lock the foil switch
            moreButton.setVisibility(View.INVISIBLE);
            foilSwitch.setEnabled(false);
        } else {
            // Every dialog gets this refresh hook, so the fields reload from the database once a
            // change is saved.
            Runnable reloader = this::loadCard;
            // One popup serves both the more button and a long press on the card image.
            final PopupMenu menu = new PopupMenu(activityCard, moreButton);
            menu.getMenuInflater().inflate(R.menu.card_view_menu, menu.getMenu());
            moreButton.setOnClickListener((View v) -> menu.show());
            cardImage.setOnLongClickListener((View v) -> {
                menu.show();
                return true;
            });
            menu.setOnMenuItemClickListener((MenuItem item) -> onMoreMenuItem(reloader,item));

            editionLayout.setOnClickListener((View v) -> editEdition(reloader,v));
            numberLayout.setOnClickListener((View v) -> editNumber(reloader,v));
            foilSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onFoilChanged(reloader,buttonView,isChecked));
            quantityLayout.setOnClickListener((View v) -> editQuantity(reloader,v));
            priceLayout.setOnClickListener((View v) -> editPrice(reloader,v));
            priceAcquiredLayout.setOnClickListener((View v) -> editAcquiredPrice(reloader,v));
            quantityLayout.setOnClickListener((View v) -> editQuantityFromList(reloader,v));
            noteLayout.setOnClickListener((View v) -> editNote(reloader,v));
            listLayout.setOnClickListener((View v) -> showMoveDialog(reloader,v));
            copyButton.setOnClickListener((View v) -> showCopyDialog(reloader,v));
            languageLayout.setOnClickListener((View v) -> editLanguage(reloader,v));
            conditionLayout.setOnClickListener((View v) -> editCondition(reloader,v));
        }
    }

    private void toggleAppBar(View v) {
        if (appBarExpanded)
            collapseAppBar();
        else
            expandAppBar();
    }

    /**
     * Press-and-hold on the overlay. On ACTION_DOWN, a card with a stored image temporarily shows
     * the CardExporter image, and a card without one starts an image fetch that reloads on
     * success. On ACTION_UP or ACTION_CANCEL, cardBitmap is put back, or the placeholder when it
     * is null. Returning true for every event consumes the gesture; this is what makes the later
     * UP and CANCEL events reach this listener.
     */
    private boolean onImageTouch(View v, MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            FragmentActivity activity = getActivity();
            if (activity==null) return true;
            if (hasImage) {
                CardExporter exporter = new CardExporter(activity, 1);
                cardImage.setImageBitmap(exporter.getCardImage(cardId));
            } else {
                CardListActions.fetchCardImage(cardId, activity, database, new CardListActions.ResultCallback() {
                    @Override
                    public void onFinished(boolean succeeded) {
                        if (succeeded) loadCard();
                    }
                });
            }
        } else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
            // The release can arrive after the fragment has detached; the image is then left
            // alone.
            if (!isAdded()) return true;
            if (cardBitmap!=null) {
                cardImage.setImageBitmap(cardBitmap);
            } else {
                if (isAdded()) cardImage.setImageResource(R.drawable.nocardimage);
            }
        }
        return true;
    }

    private void editQuantityFromList(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.setQuantityDialog(cardId,activity,update);
    }

    /**
     * Checks getContext and isAdded rather than getActivity, then opens the price dialog for
     * cardId with update as its refresh hook.
     */
    private void editPrice(Runnable update, View view) {
        Context context = getContext();
        if (context == null || !isAdded()) return;
        CardListActions.setPriceDialog(cardId,context,update);
    }

    private void editAcquiredPrice(Runnable update, View view) {
        Context context = getContext();
        if (context == null || !isAdded()) return;
        CardListActions.setAcquiredPriceDialog(cardId,context,update);
    }

    private void editQuantity(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.setQuantityDialog(cardId,activity,update);
    }

    private void editCondition(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.setConditionDialog(cardId,activity,update);
    }

    private void editLanguage(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.setLanguageDialog(cardId,activity,update);
    }

    private void editNote(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.setNoteDialog(cardId,activity,update);
    }

    /**
     * Passes reserved, which loadCard sets from cards.downloaded_img, as the last argument;
     * editEdition does the same.
     */
    private void editNumber(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.changeCollectorNumberDialog(cardId,activity,update,reserved);
    }

    private void editEdition(Runnable update, View view) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        CardListActions.changeEditionDialog(cardId,activity,update,reserved);
    }

    /**
     * Ignores the change when nonFoil (data_cards.foil) is true. In that case loadCard also makes
     * the switch unclickable, so this check covers changes that do not come from a tap.
     */
    private void onFoilChanged(Runnable update, CompoundButton buttonView, boolean isChecked) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        if (nonFoil) return;
        CardListActions.setFoil(cardId,activity,update,isChecked);
    }

    // Move cards between lists
    private void onMoveSelected(Runnable update, DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        if (activity==null) return;
        switch (which) {
            case 0:
                CardListActions.moveToListDialog(cardId,activity,update,1,0);
                break;
            case 1:
                CardListActions.moveToListDialog(cardId,activity,update,3,0);
                break;
            case 2:
                CardListActions.moveToListDialog(cardId,activity,update,2,0);
                break;
            case 3:
                CardListActions.moveToListDialog(cardId,activity,update,2,1);
                break;
            case 4:
                CardListActions.moveToListDialog(cardId,activity,update,2,2);
                break;
        }
    }

    private void showMoveDialog(Runnable update, View view) {
        final Activity activity = getActivity();
        if (activity == null) return;
        // The order of these labels is what the case numbers in onMoveSelected refer to. Cancel
        // only dismisses the dialog.
        String[] options = new String[] {"Lists", "Want", "Decks - Main", "Decks - Side", "Decks - Maybe"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle("Move to");
        builder.setItems(options,(DialogInterface dialog, int which) -> onMoveSelected(update,dialog,which));
        builder.setNegativeButton(R.string.cancel,null);
        builder.show();
    }

    // Copy cards to other lists
    private void onCopySelected(Runnable update, DialogInterface dialog, int which) {
        final Context context = getActivity();
        if (context == null) return;
        switch (which) {
            case 0:
                CardListActions.showCopyDialogForList(cardDataId,1,0,context, new CardListActions.EditionPickListener() {
                    @Override
                    public void onEditionPicked(int deckID, int nameID, int category) {
                        Toast.makeText(context,"Copied to list.",Toast.LENGTH_SHORT).show();
                        update.run();
                    }
                },cardId);
                break;
            case 1:
                CardListActions.showCopyDialogForList(cardDataId,3,0,context, new CardListActions.EditionPickListener() {
                    @Override
                    public void onEditionPicked(int deckID, int nameID, int category) {
                        Toast.makeText(context,"Copied to want.",Toast.LENGTH_SHORT).show();
                        update.run();
                    }
                },cardId);
                break;
            case 2:
                CardListActions.showCopyDialogForList(cardDataId,2,0,context, new CardListActions.EditionPickListener() {
                    @Override
                    public void onEditionPicked(int deckID, int nameID, int category) {
                        Toast.makeText(context,"Copied to deck.",Toast.LENGTH_SHORT).show();
                        update.run();
                    }
                },cardId);
                break;
            case 3:
                CardListActions.showCopyDialogForList(cardDataId,2,1,context, new CardListActions.EditionPickListener() {
                    @Override
                    public void onEditionPicked(int deckID, int nameID, int category) {
                        Toast.makeText(context,"Copied to side.",Toast.LENGTH_SHORT).show();
                        update.run();
                    }
                },cardId);
                break;
            case 4:
                CardListActions.showCopyDialogForList(cardDataId,2,2,context, new CardListActions.EditionPickListener() {
                    @Override
                    public void onEditionPicked(int deckID, int nameID, int category) {
                        Toast.makeText(context,"Copied to maybe.",Toast.LENGTH_SHORT).show();
                        update.run();
                    }
                },cardId);
                break;
        }
    }

    private void showCopyDialog(Runnable update, View view) {
        final Activity activity = getActivity();
        if (activity == null) return;
        // Same label order as the move dialog; onCopySelected depends on it.
        String[] options = new String[] {"Lists", "Want", "Decks - Main", "Decks - Side", "Decks - Maybe"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle("Copy to");
        builder.setItems(options,(DialogInterface dialog, int which) -> onCopySelected(update,dialog,which));
        builder.setNegativeButton(R.string.cancel,null);
        builder.show();
    }

    /**
     * Handles the popup items. Every branch returns true, so the click counts as consumed even for
     * an unknown id. Web items build an ACTION_VIEW intent and check resolveActivity first,
     * showing the noActivity toast when no app can open the address instead of calling
     * startActivity.
     */
    private boolean onMoreMenuItem(Runnable update, MenuItem item) {
        Context context = getActivity();
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cardViewMoreDelete:
                // Delete is handed to the host activity, which receives only the card id.
                ActivityCardView activityCard = (ActivityCardView)getActivity();
                activityCard.requestDelete(cardId);
                return true;
            case R.id.cardViewMoreEDHRec:
                intent = new Intent(Intent.ACTION_VIEW);
                // Starts at the site root and is replaced by a search address with the card name
                // URL-encoded as UTF-8, so a name such as "Foo Bar" is sent as "Foo+Bar". If
                // encoding throws, the root is opened. The other web items follow the same
                // pattern.
                String edhrecURL = "http://edhrec.com/";
                try {
                    edhrecURL = "http://edhrec.com/route/?cc="+URLEncoder.encode(cardName,"UTF-8");
                } catch (UnsupportedEncodingException e) { }
                intent.setData(Uri.parse(edhrecURL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreGatherer:
                intent = new Intent(Intent.ACTION_VIEW);
                // Uses the multiverse-id address built by loadCard, so it depends on loadCard
                // having run.
                intent.setData(Uri.parse(gathererUrl));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreMKM:
                intent = new Intent(Intent.ACTION_VIEW);
                String mkmURL = "https://www.cardmarket.com/";
                try {
                    mkmURL = "https://www.cardmarket.com/en/Magic/Products/Search?searchString="+URLEncoder.encode(cardName,"UTF-8");
                } catch (UnsupportedEncodingException e) { }
                intent.setData(Uri.parse(mkmURL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreMTGGoldfish:
                intent = new Intent(Intent.ACTION_VIEW);
                String goldfishURL = "http://www.mtggoldfish.com";
                try {
                    goldfishURL = "http://www.mtggoldfish.com/q?utf8=%E2%9C%93&query_string="+URLEncoder.encode(cardName,"UTF-8");
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                intent.setData(Uri.parse(goldfishURL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreScryfall:
                intent = new Intent(Intent.ACTION_VIEW);
                String sfURL = "https://scryfall.com/";
                try {
                    sfURL = "https://scryfall.com/search?q="+URLEncoder.encode(cardName,"UTF-8");
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                intent.setData(Uri.parse(sfURL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreSellCK:
                intent = new Intent(Intent.ACTION_VIEW);
                String ckURL = "http://www.cardkingdom.com/";
                try {
                    // Only the name filter carries the card name; the rest of the query string is
                    // fixed text.
                    ckURL = "http://www.cardkingdom.com/purchasing/mtg_singles/?filter%5Bsort%5D=price_desc&filter%5Bsearch%5D=mtg_advanced&filter%5Bname%5D="+URLEncoder.encode(cardName,"UTF-8")+"&filter%5Bcategory_id%5D=0&filter%5Bfoil%5D=1&filter%5Bnonfoil%5D=1&filter%5Bprice_op%5D=&filter%5Bprice%5D=&utm_source=cardscan&utm_medium=affiliate&utm_campaign=cardscan&partner=cardscan&partner_args=buylist";
                } catch (UnsupportedEncodingException e) { }
                intent.setData(Uri.parse(ckURL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreTop8Decks:
                intent = new Intent(Intent.ACTION_VIEW);
                String top8URL = "http://mtgtop8.com/";
                try {
                    top8URL = "http://mtgtop8.com/search?MD_check=1&SB_check=1&cards="+URLEncoder.encode(cardName,"UTF-8");
                } catch (UnsupportedEncodingException e) { }
                intent.setData(Uri.parse(top8URL));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.cardViewMoreReplaceImage:
                FragmentActivity activity = getActivity();
                if (activity==null) return true;
                // Passes update so that loadCard shows the new photo once it is taken.
                CardListActions.takeCardPhoto(cardId,activity,update);
                return true;
            case R.id.cardViewMoreDownloadImage:
                // A null activity means the fragment is detached, and the item is then ignored.
                Context currentActivity = getActivity();
                if (currentActivity==null) return true;
                // Asks for confirmation first, because the message warns that the current image is
                // deleted permanently. Only the positive button starts downloadImage.
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.DialogTheme);
                builder.setTitle(getString(R.string.activityCaptureActionDownloadImages));
                builder.setMessage(getString(R.string.deletedCurrentImagePermanently));
                builder.setPositiveButton(getString(R.string.ok),(DialogInterface dialog, int which) -> downloadImage(currentActivity,dialog,which));
                builder.setNegativeButton(getString(R.string.cancel),null);
                builder.show();
                return true;
        }
        return true;
    }

    /**
     * Fetches the image for cardId into the database, then reloads on success or shows the
     * cantDownloadImage toast on failure. The dialog and which parameters only make the signature
     * match a dialog click listener; loadCard calls this method directly with null and 0.
     */
    private void downloadImage(final Context context, DialogInterface dialog, int which) {
        CardListActions.fetchCardImage(cardId, context, database, new CardListActions.ResultCallback() {
            @Override
            public void onFinished(boolean succeeded) {
                if (succeeded) {
                    loadCard();
                } else
                    Toast.makeText(context,getString(R.string.cantDownloadImage),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens gathererUrl, the multiverse-id address from loadCard, when the card info block is
     * tapped, and shows a toast when no app resolves it.
     */
    private void openGatherer(View view) {
        Intent intent;

        intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(gathererUrl));
        Context context = getActivity();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Points the collection row at the alternate face. The UPDATE sets cards.card to the
     * data_cards row with altNameId in the same edition, so quantity, list and other per-copy
     * columns stay on the same row. Nothing happens when altNameId is not positive; loadCard sets
     * it to -1 when there is no alternate name.
     */
    private void replaceCard(View view) {
        if (altNameId > 0) {
            String sqlReplace = "UPDATE cards SET card=(SELECT _id FROM data_cards WHERE name="+altNameId+" AND edition="+editionId+") WHERE _id="+cardId;
            try {
                database.execSQL(sqlReplace);
            } catch (SQLiteException se) {
                loadCard();
                return;
            }
            // When both reserved (cards.downloaded_img) and a stored image are set, a new image is
            // fetched for the changed row before the reload. The callback then reloads and
            // notifies the host's adapter whether or not the fetch succeeded.
            if (reserved && hasImage) {
                final FragmentActivity activity = getActivity();
                if (!isAdded() || activity == null) return;
                CardListActions.fetchCardImage(cardId, activity, database, new CardListActions.ResultCallback() {
                    @Override
                    public void onFinished(boolean succeeded) {
                        loadCard();
                        ActivityCardView activityCard = (ActivityCardView)getActivity();
                        if (isAdded() && activityCard != null && activityCard.adapter != null) {
                            activityCard.adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                loadCard();
                ActivityCardView activityCard = (ActivityCardView)getActivity();
                if (isAdded() && activityCard != null) {
                    activityCard.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Opens the shortcut address built in loadCard when the card image is tapped. An empty
     * shortcutUrl, which is what remains if the encoding step throws, means nothing happens.
     */
    private void openCustomUrl(View view) {
        if (shortcutUrl.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(shortcutUrl));
        Context context = getActivity();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(context,context.getString(R.string.noActivity),Toast.LENGTH_SHORT).show();
        }
    }

    public void expandAppBar() {
        appBarLayout.setExpanded(true);
    }

    public void collapseAppBar() {
        appBarLayout.setExpanded(false);
    }

    // Size the toolbar to 7% of the screen height
    protected void sizeToolbar() {
        Point screenhw = new Point();
        Activity activity = getActivity();
        if (activity==null) return;
        activity.getWindowManager().getDefaultDisplay().getSize(screenhw);
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        // Example: a display 1920 pixels tall gives 1920 * 0.07 = 134.4, truncated to 134 pixels.
        params.height = (int) (screenhw.y*0.07);
        toolbar.setLayoutParams(params);
    }

    /**
     * Reloads every displayed field for cardId from the database and is the refresh hook handed to
     * all edit dialogs. It returns quietly when detached and finishes the host activity when the
     * row is gone. It ends by showing the stored price or starting a new PriceLoadTask, then
     * rebuilds the location list.
     */
    public void loadCard() {
        Activity activity = getActivity();
        if (activity==null || !isAdded()) return;
        // Drops the chart from a previous load so an old history is not shown while a new task
        // runs. Only PriceLoadTask.onPostExecute shows the chart again.
        if (priceChart.getData()!=null) {
            priceHistoryText.setVisibility(View.GONE);
            priceChart.setVisibility(View.GONE);
            priceChart.highlightValues(null);
            priceChart.clear();
        }
        SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
        // Converts 15 dp to pixels for the inline mana symbols; on a screen with density 3 this is
        // 45 pixels.
        int symbolsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,activity.getResources().getDisplayMetrics());
        // Column positions matter: 3 is the edition name, 11 the edition code, 14 the card name,
        // 16 the multiverse id, and 21, 27 and 29 the printing, edition and name ids. 22 is the
        // printing's foil flag, 25 the alternate name or '' when data_names.alt is 0, 28 the list
        // category, 30 cards.downloaded_img, 31 the reserved flag and 34 the acquired price.
        // Adding or reordering selected columns shifts every index below.
        String query = "SELECT cards.image,data_editions.tl_abb,data_cards.number,data_editions.name,cards.price,cards.quantity,(cards.foil OR data_cards.foil),cards.note,data_names.type,data_names.mana,data_names.rules,data_editions.tl_abb,data_cards.rarity,lists.name,data_names.name,data_names.rulings,data_cards.multiverseid,data_cards.name,cards.condition,cards.language,cards.publish,data_cards._id,data_cards.foil,data_names.legal,data_names.restricted,(CASE WHEN data_names.alt = 0 THEN '' ELSE (SELECT IFNULL(a.name,'') FROM data_names a WHERE a._id = data_names.alt) END),data_names.alt,data_cards.edition,lists.category,data_names._id,cards.downloaded_img,data_names.reserved,data_cards.artist,cards.uuid,cards.price_acquired FROM cards JOIN lists ON cards.list = lists._id JOIN data_cards ON cards.card = data_cards._id JOIN data_names ON data_cards.name = data_names._id JOIN data_editions ON data_cards.edition = data_editions._id WHERE cards._id = "+cardId;
        Cursor cursor = database.rawQuery(query,null);
        cursor.moveToFirst();
        // No row for cardId, for example after the card was deleted, closes the cursor and ends
        // the host activity.
        if (cursor.getCount() < 1) {
            cursor.close();
            activity.finish();
            return;
        }
        cardName = cursor.getString(14);
        shortcutUrl = "";
        try {
            // Fills the user's template, or the default one, by replacing [NAME], [EDITION] and
            // [EDITION_CODE] with URL-encoded values; the edition code is upper-cased first. For
            // example, "q=[NAME]" with the name "Foo Bar" becomes "q=Foo+Bar". The placeholders do
            // not overlap, so the order of replacement does not matter.
            shortcutUrl = preferences.getString(activity.getString(R.string.prefCustomURLShortcut),"https://www.mtggoldfish.com/q?query_string=[NAME]").replace("[NAME]",URLEncoder.encode(cursor.getString(14),"UTF-8")).replace("[EDITION]",URLEncoder.encode(cursor.getString(3),"UTF-8")).replace("[EDITION_CODE]",URLEncoder.encode(cursor.getString(11).toUpperCase(),"UTF-8"));
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        gathererUrl = "http://gatherer.wizards.com/Pages/Card/Details.aspx?multiverseid="+cursor.getString(16);
        // Because column 6 ORs both flags, a copy whose printing is marked foil counts as foil
        // even when the copy's own flag is 0.
        foil = cursor.getInt(6) == 1;
        nonFoil = cursor.getInt(22) ==1;
        price = cursor.getFloat(4);
        listCategory = cursor.getInt(28);
        nameId = cursor.getInt(29);
        cardDataId = cursor.getInt(21);
        editionId = cursor.getInt(27);

        dataText.setText(String.format("id: %d - name: %d - set: %d",cardDataId,nameId,editionId));

        editionText.setText(cursor.getString(3));
        numberText.setText(cursor.getString(2));
        // A stored price of 0 or less shows the empty-price text instead of a formatted amount.
        if (price > 0) {
            priceText.setText(priceFormatter.format(price));
        } else {
            priceText.setText(activity.getString(R.string.cardViewEmptyPrice));
        }
        acquiredPrice = cursor.getFloat(34);
        if (acquiredPrice > 0) {
            priceAcquiredText.setText(priceFormatter.format(acquiredPrice));
        } else {
            priceAcquiredText.setText("Acquired price not set");
        }
        // Overlays the quantity on the image, for example "3x", with a second line "Foil" for foil
        // cards.
        quantityImageText.setText(cursor.getString(5)+"x"+(foil?"\nFoil":""));
        quantityText.setText(cursor.getString(5));
        // The listener is attached before the first load, so when this call changes the switch
        // state it also runs onFoilChanged.
        foilSwitch.setChecked(foil);
        noteText.setText(cursor.getString(7));
        typeText.setText(cursor.getString(8));
        manaText.setText(cursor.getString(9));
        rulesText.setText(LensUtils.toHtmlWithSymbols(activity,cursor.getString(10),symbolsize));
        listText.setText(cursor.getString(13));
        rulingsText.setText(LensUtils.toHtmlWithSymbols(activity,cursor.getString(15),symbolsize));
        conditionText.setText(cursor.getString(18));
        languageText.setText(cursor.getString(19));
        artistText.setText(cursor.getString(32));

        // reserved takes cards.downloaded_img; the reserved-list label below reads column 31
        // instead.
        reserved = cursor.getInt(30)==1;

        // A printing whose data_cards.foil is set cannot be toggled by tapping.
        foilSwitch.setClickable(!nonFoil);

        // The query yields '' when data_names.alt is 0, which hides the alternate row and the flip
        // button and sets altNameId to -1. Any other value shows the alternate name and keeps the
        // alt id for replaceCard.
        if (cursor.getString(25)!=null && cursor.getString(25).isEmpty()) {
            altNameId = -1;
            altLayout.setVisibility(View.GONE);
            // Hide the flip button since there's no secondary card to flip to
            flipButton.setVisibility(View.GONE);
        } else {
            altLayout.setVisibility(View.VISIBLE);
            altText.setText(cursor.getString(25));
            flipButton.setVisibility(View.VISIBLE);
            altNameId = cursor.getInt(26);
        }
        // Legal and restricted formats are stored as comma lists. A space is added after each
        // comma, so "a,b" shows as "a, b", and an empty string hides the row.
        if (cursor.getString(23).isEmpty()) {
            legalityLayout.setVisibility(View.GONE);
        } else {
            legalityText.setText(cursor.getString(23).replace(",",", "));
            legalityLayout.setVisibility(View.VISIBLE);
        }
        if (cursor.getString(24).isEmpty()) {
            restrictedLayout.setVisibility(View.GONE);
        } else {
            restrictedText.setText(cursor.getString(24).replace(",", ", "));
            restrictedLayout.setVisibility(View.VISIBLE);
        }
        // Show the reserved list label
        if (cursor.getInt(31)==1) {
            reservedListText.setVisibility(View.VISIBLE);
        } else {
            reservedListText.setVisibility(View.GONE);
        }

        // Looks up a drawable named "edition_" plus the lower-cased edition code. getIdentifier
        // returns 0 when no such drawable exists.
        String editionCode = "edition_"+cursor.getString(11);
        int editionRes = activity.getResources().getIdentifier(editionCode.toLowerCase(),"drawable",activity.getPackageName());
        if (editionRes == 0) {
            // The retry drops the first character of the code: "ABC" is tried as edition_abc and
            // then as edition_bc.
            editionCode = "edition_"+cursor.getString(11).substring(1);
            editionRes = activity.getResources().getIdentifier(editionCode.toLowerCase(),"drawable",activity.getPackageName());
        }
        // Falls back to a generic symbol when neither name matches.
        if (editionRes == 0) editionRes = R.drawable.edition_unhcolorless;
        editionImage.setImageResource(editionRes);
        // Rarity letters set both the label and the tint on the edition symbol. "L" is treated as
        // Common and "S" uses the rare color. Any other letter leaves both as they were.
        switch (cursor.getString(12).toUpperCase()) {
            case "C":
            case "L":
                rarityText.setText("Common");
                editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityCommon));
                break;
            case "U":
                rarityText.setText("Uncommon");
                editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityUncommon));
                break;
            case "R":
                rarityText.setText("Rare");
                editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityRare));
                break;
            case "M":
                rarityText.setText("Mythic");
                editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityMythic));
                break;
            case "S":
                rarityText.setText("Special");
                editionImage.setColorFilter(activity.getResources().getColor(R.color.rarityRare));
                break;
            default:
                break;
        }

        // A null blob means no stored image. cardBitmap then comes from CardExporter and hasImage
        // is false, which sends rendering to Glide and lets the overlay trigger a fetch.
        byte[] imgbuffer = cursor.getBlob(0);
        if (imgbuffer==null) {
            CardExporter exporter = new CardExporter(activity, 1);
            cardBitmap = exporter.getCardImage(cardId);
            hasImage = false;
        } else {
            // decodeByteArray returns null for unreadable data, which the rendering step shows as
            // nocardimage.
            cardBitmap = BitmapFactory.decodeByteArray(imgbuffer,0, imgbuffer.length);
            hasImage = true;
        }
        cursor.close();

        // Render the card image
        if (isAdded()) {
            if (hasImage) {
                if (cardBitmap == null) {
                    cardImage.setImageResource(R.drawable.nocardimage);
                } else {
                    cardImage.setImageBitmap(cardBitmap);
                }
            } else {
                // Loads a remote image whose template gets the edition id padded to 4 digits and
                // the printing id padded to 6, so 12 and 345 become 0012 and 000345. Locale.US
                // keeps the digits ASCII. Glide.with(this) ties the request to the fragment's
                // lifecycle.
                Glide.with(this)
                        .load(String.format(Locale.US,LensUtils.getImageUrl(activity,"http://cdn.cardimages.example/img/%04d/%06d.jpg"),editionId,cardDataId))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .transform(new LensUtils.CropBorderTransformation())
                        .error(R.drawable.nocardimage)
                        .placeholder(R.drawable.loadingcard)
                        .into(cardImage);
                // When the host asks for automatic download, fetching stores the image and
                // reloads. The next load then takes the stored-image branch, so this does not
                // repeat once the image is saved.
                if (activity instanceof ActivityCardView && ((ActivityCardView) activity).downloadImage)
                    downloadImage(activity, null, 0);
            }
        }

        // Only a card without a stored price fetches online prices. Otherwise the stored price is
        // shown and the chart stays hidden.
        if (price <= 0) {
            // cancel(false) lets a running fetch finish its background work, but a cancelled
            // AsyncTask does not deliver to onPostExecute.
            if (priceTask.getStatus()==AsyncTask.Status.RUNNING) {
                priceTask.cancel(false);
            }
            priceTask = new PriceLoadTask();
            priceTask.executeOnExecutor(LensUtils.executor);
        } else {
            if (onlinePrice.getVisibility()!=View.VISIBLE) {
                onlinePrice.setVisibility(View.VISIBLE);
            }
            onlinePrice.setText(priceFormatter.format(price));
            priceHistoryText.setVisibility(View.GONE);
            priceChart.setVisibility(View.GONE);
        }

        // Runs last so the location list reflects the state just loaded, including listCategory.
        loadLocations();
    }

    /**
     * Rebuilds locations from the lists of the other category that hold cards with the same name
     * id, summing quantities per list, and then refreshes the adapter. A card in a category 1 list
     * searches category 2; a card in any other category searches category 1. Rows whose sum is 0
     * or less are dropped, while locationText shows whenever the query returned any row.
     */
    public void loadLocations() {
        // Look in the decks when the card is in a list, otherwise in the lists
        int oppositeCategory = 1;
        if (listCategory == 1) oppositeCategory = 2;
        locations.clear();
        // Find all the lists (id/name) holding a card with the same name
        String findingLocations = "SELECT lists._id,lists.name,sum(cards.quantity) FROM cards JOIN data_cards ON cards.card = data_cards._id JOIN lists ON lists._id = cards.list WHERE lists.category = "+oppositeCategory+" AND data_cards.name = "+nameId+" GROUP BY lists._id";
        Cursor cursor = database.rawQuery(findingLocations,null);
        // On an empty result, moveToFirst leaves the cursor past the end, so the loop body never
        // runs.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            locationText.setVisibility(View.GONE);
        } else {
            locationText.setVisibility(View.VISIBLE);
        }
        while (!cursor.isAfterLast()) {
            LocationItem item = new LocationItem();
            item.listId = cursor.getInt(0);
            item.listName = cursor.getString(1);
            item.quantity = cursor.getInt(2);
            item.nameId = nameId;
            if (item.quantity > 0) locations.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        if (locations.isEmpty()) {
            locationList.setVisibility(View.GONE);
        } else {
            locationList.setVisibility(View.VISIBLE);
        }
        // Must run after every clear and refill, because the adapter holds the same list object.
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the layout, binds every view, sets up the price chart, opens the writable database
     * and reads the card id. It then wires the listeners, sizes the toolbar, attaches the location
     * adapter and performs the first load. database, priceFormatter and locationAdapter are
     * assigned before loadCard because the load uses all three.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_card_view, container, false);

        toolbar = view.findViewById(R.id.cardViewToolbar);
        coordinator = view.findViewById(R.id.cardViewCoordinator);
        collapsingLayout = view.findViewById(R.id.cardViewCollapsingLayout);
        appBarLayout = view.findViewById(R.id.cardViewAppBarLayout);
        cardImage = view.findViewById(R.id.cardViewImage);
        expandLayout = view.findViewById(R.id.cardViewExpandLayout);
        scrollFab = view.findViewById(R.id.cardViewScrollFab);
        quantityImageText = view.findViewById(R.id.cardViewQuantityImage);
        moreButton = view.findViewById(R.id.cardViewMoreButton);
        editionLayout = view.findViewById(R.id.cardViewEditionLayout);
        editionText = view.findViewById(R.id.cardViewEditionText);
        numberLayout = view.findViewById(R.id.cardViewNumberLayout);
        numberText = view.findViewById(R.id.cardViewNumberText);
        foilSwitch = view.findViewById(R.id.cardViewFoilSwitch);
        priceLayout = view.findViewById(R.id.cardViewPriceLayout);
        priceAcquiredLayout = view.findViewById(R.id.cardViewPriceAcquiredLayout);
        priceText = view.findViewById(R.id.cardViewPriceText);
        priceAcquiredText = view.findViewById(R.id.cardViewPriceAcquiredText);
        quantityLayout = view.findViewById(R.id.cardViewQuantityLayout);
        quantityText = view.findViewById(R.id.cardViewQuantityText);
        noteLayout = view.findViewById(R.id.cardViewNoteLayout);
        noteText = view.findViewById(R.id.cardViewNoteText);
        typeText = view.findViewById(R.id.cardViewTypeText);
        manaText = view.findViewById(R.id.cardViewCManaText);
        rulesText = view.findViewById(R.id.cardViewRulesText);
        editionImage = view.findViewById(R.id.cardViewEditionImage);
        onlinePrice = view.findViewById(R.id.cardViewOnlinePrice);
        listLayout = view.findViewById(R.id.cardViewListLayout);
        copyButton = view.findViewById(R.id.cardViewCopyButton);
        listText = view.findViewById(R.id.cardViewListText);
        rulingsText = view.findViewById(R.id.cardViewRulingsText);
        cardInfoLayout = view.findViewById(R.id.cardViewCardInfoLayout);
        overlayButton = view.findViewById(R.id.cardViewOverlayButton);
        languageText = view.findViewById(R.id.cardViewLanguageText);
        conditionText = view.findViewById(R.id.cardViewConditionText);
        conditionLayout = view.findViewById(R.id.cardViewConditionLayout);
        languageLayout = view.findViewById(R.id.cardViewLanguageLayout);
        legalityText = view.findViewById(R.id.cardViewLegalityText);
        restrictedText = view.findViewById(R.id.cardViewRestrictedText);
        legalityLayout = view.findViewById(R.id.cardViewLegalityLayout);
        restrictedLayout = view.findViewById(R.id.cardViewRestrictedLayout);
        altText = view.findViewById(R.id.cardAltText);
        altLayout = view.findViewById(R.id.cardAltLayout);
        scrollView = view.findViewById(R.id.cardViewNestedScrollView);
        locationList = view.findViewById(R.id.cardViewLocationListView);
        rarityText = view.findViewById(R.id.cardViewRarityText);
        locationText = view.findViewById(R.id.cardViewLocationText);
        reservedListText = view.findViewById(R.id.cardViewReservedListText);
        artistText = view.findViewById(R.id.cardArtistText);
        flipButton = view.findViewById(R.id.cardViewFlipCardButton);
        priceChart = view.findViewById(R.id.statsPrice);
        priceHistoryText = view.findViewById(R.id.cardViewPriceHistoryText);
        dataText = view.findViewById(R.id.cardViewData);
        
        Resources r = requireContext().getResources();
        // Touch starts off; PriceLoadTask turns it on only when it sets chart data.
        priceChart.setTouchEnabled(false);
        priceChart.setMarker(new ActivityStats.ChartMarkerView(getContext()));
        priceChart.setPinchZoom(false);
        priceChart.setDoubleTapToZoomEnabled(false);
        priceChart.getDescription().setText("");
        priceChart.setDrawGridBackground(false);
        priceChart.setBackgroundColor(r.getColor(R.color.colorBackground));
        priceChart.getXAxis().setTextColor(r.getColor(R.color.textColor));
        priceChart.getAxisLeft().setTextColor(r.getColor(R.color.textColor));
        priceChart.getLegend().setTextColor(r.getColor(R.color.textColor));
        priceChart.getAxisRight().setEnabled(false);
        priceChart.getAxisLeft().setDrawLabels(true);
        priceChart.getXAxis().setDrawGridLines(true);
        // The X axis runs from -2 to 47, so the points at 0 and 45 sit inside the edges. The
        // positions 0, 10, 20, 30, 40 and 45 match the entries that PriceLoadTask creates.
        priceChart.getXAxis().setAxisMaximum(47f);
        priceChart.getXAxis().setAxisMinimum(-2f);
        priceChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Maps those positions to period labels. Any other value, such as a grid line at 5, is
        // printed as its float text, "5.0".
        priceChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                switch ((int)value) {
                    case 0: return "Last year";
                    case 10: return "90 days";
                    case 20: return "30 days";
                    case 30: return "7 days";
                    case 40: return "Yesterday";
                    case 45: return "Today";
                }
                return value+"";
            }
        });

        Context context = getActivity();
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        // When not attached, database and priceFormatter stay null; loadCard then returns early
        // because it checks getActivity first.
        if (context!=null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            database = databaseHelper.getWritableDatabase();

            priceFormatter = new PriceManager.PriceFormatter(context);
            currencyCode = preferences.getString(context.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        }
        // Reads the key written by newInstance.
        cardId = getArguments().getInt("quarobex.delverlens.FRAGMENTCARDVIEW_CARDID");
        scrollFab.bringToFront();
        setupListeners();
        sizeToolbar();

        // Built while attached, so the adapter can take its LayoutInflater from the activity.
        locationAdapter = new LocationAdapter(this,locations);
        locationList.setAdapter(locationAdapter);
        // A one-column vertical staggered grid lays the location rows out as a simple list.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        locationList.setLayoutManager(manager);

        loadCard();
        return view;
    }

    /**
     * Loads online prices off the main thread. Back on the main thread, it writes the price
     * summary into onlinePrice and builds up to three chart lines: foil, regular, and a flat
     * acquired-price line. It reads the fragment's cardId, foil, acquiredPrice and priceFormatter
     * at the time it runs and finishes.
     */
    class PriceLoadTask extends AsyncTask<Void,Void,PriceManager.CardPrices> {

        @Override
        protected PriceManager.CardPrices doInBackground(Void... params) {
            FragmentActivity activity = getActivity();
            if (activity == null) return null;
            return new PriceManager.CardPrices(activity,cardId,database);
        }

        @Override
        protected void onPostExecute(PriceManager.CardPrices prices) {
            super.onPostExecute(prices);
            if (prices == null) return;
            if (isCancelled()) {
                onlinePrice.setText("");
                onlinePrice.setVisibility(View.GONE);
            } else {
                // The fragment may have detached during the fetch; the views are then left
                // untouched.
                if (getContext()==null || !isAdded()) return;
                String priceText = "";
                // The summary uses foil prices for a foil card and regular prices otherwise. The
                // current price goes on the first line when above 0. The 7-day value follows with
                // ↑ when positive, or with ↓ and its magnitude when negative, so -1.5 is written
                // as the formatted 1.5 after ↓; a value of 0 adds nothing.
                if (foil) {
                    if (prices.priceFoil > 0) {
                        priceText += "" + priceFormatter.format(prices.priceFoil);
                    }
                    if (prices.priceFoil7d > 0) {
                        priceText += String.format("\n↑ %s (week)",priceFormatter.format(prices.priceFoil7d));
                    } else if (prices.priceFoil7d < 0) {
                        priceText += String.format("\n↓ %s (week)",priceFormatter.format(-prices.priceFoil7d));
                    }
                } else {
                    if (prices.price > 0) {
                        priceText += "" + priceFormatter.format(prices.price);
                    }
                    if (prices.price7d > 0) {
                        priceText += String.format("\n↑ %s (week)",priceFormatter.format(prices.price7d));
                    } else if (prices.price7d < 0) {
                        priceText += String.format("\n↓ %s (week)",priceFormatter.format(-prices.price7d));
                    }

                }
                List<ILineDataSet> dataSets = new ArrayList<>();
                List<Entry> historicalEntries;
                LineDataSet dataSet;
                float difference;
                boolean showFoil = false;

                // Foil price points
                historicalEntries = new ArrayList<>();
                // X 45 holds the current foil price itself, while the other points hold the
                // current price minus an older one. A period whose price is 0 reuses the last
                // difference. For example, current 10, 1-day 9, 7-day 0 and 30-day 8 give 1 at X
                // 40, 1 at X 30 and 2 at X 20.
                historicalEntries.add(new Entry(45f,prices.priceFoil));
                difference = prices.priceFoil-prices.priceFoil1d;
                historicalEntries.add(new Entry(40f,difference));
                if (prices.priceFoil7d!=0) {
                    difference = prices.priceFoil-prices.priceFoil7d;
                    // showFoil becomes true as soon as any of the 7, 30, 90 or 365 day foil prices
                    // is non-zero.
                    showFoil = true;
                }
                historicalEntries.add(new Entry(30f,difference));
                if (prices.priceFoil30d!=0) {
                    difference = prices.priceFoil-prices.priceFoil30d;
                    showFoil = true;
                }
                historicalEntries.add(new Entry(20f,difference));
                if (prices.priceFoil90d!=0) {
                    difference = prices.priceFoil-prices.priceFoil90d;
                    showFoil = true;
                }
                historicalEntries.add(new Entry(10f,difference));
                if (prices.priceFoil365d!=0) {
                    difference = prices.priceFoil-prices.priceFoil365d;
                    showFoil = true;
                }
                // Draw the foil line when older prices exist, it differs from the regular price or the card is foil
                if (showFoil || prices.priceFoil != prices.price || foil) {
                    // The X 0 point is added only inside this check. The other five entries are
                    // built either way but discarded when the line is not drawn.
                    historicalEntries.add(new Entry(0f,difference));
                    // Entries were added from X 45 downwards, and the line chart expects them in
                    // ascending X order.
                    Collections.sort(historicalEntries,(Entry lhs, Entry rhs) -> (int)lhs.getX()-(int)rhs.getX());
                    dataSet = new LineDataSet(historicalEntries,"Foil");
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSet.setColor(Color.parseColor("#D50000"));
                    dataSet.setCircleColor(Color.parseColor("#D50000"));
                    dataSet.setCircleRadius(6f);
                    dataSet.setValueTextSize(10f);
                    dataSet.setDrawCircleHole(false);
                    // Labels each point with a formatted price; priceFormatter is read when the
                    // chart draws.
                    dataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return priceFormatter.format(value);
                        }
                    });
                    dataSets.add(dataSet);
                }

                // Regular price points
                showFoil = false;
                historicalEntries = new ArrayList<>();
                historicalEntries.add(new Entry(45f,prices.price));
                difference = prices.price-prices.price1d;
                historicalEntries.add(new Entry(40f,difference));
                if (prices.price7d!=0) {
                    difference = prices.price-prices.price7d;
                    showFoil = true;
                }
                historicalEntries.add(new Entry(30f,difference));
                if (prices.price30d!=0) {
                    difference = prices.price-prices.price30d;
                    showFoil = true;
                }
                historicalEntries.add(new Entry(20f,difference));
                if (prices.price90d!=0) {
                    difference = prices.price-prices.price90d;
                    showFoil = true;
                }
                historicalEntries.add(new Entry(10f,difference));
                if (prices.price365d!=0) {
                    difference = prices.price-prices.price365d;
                    showFoil = true;
                }
                // Draws the regular line when older regular prices exist, when the current foil
                // and regular prices differ, or when the card is not foil; a non-foil card
                // therefore always gets this line.
                if (showFoil || prices.priceFoil != prices.price || !foil) {
                    historicalEntries.add(new Entry(0f,difference));
                    Collections.sort(historicalEntries,(Entry lhs, Entry rhs) -> (int)lhs.getX()-(int)rhs.getX());
                    dataSet = new LineDataSet(historicalEntries,"Regular");
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSet.setColor(Color.parseColor("#1565C0"));
                    dataSet.setCircleColor(Color.parseColor("#1565C0"));
                    dataSet.setCircleRadius(6f);
                    dataSet.setValueTextSize(10f);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return priceFormatter.format(value);
                        }
                    });
                    dataSets.add(dataSet);
                }

                // A positive acquired price becomes a flat line between X 0 and X 45 for
                // comparison with both price lines.
                if (acquiredPrice > 0) {
                    historicalEntries = new ArrayList<>();
                    historicalEntries.add(new Entry(0f,acquiredPrice));
                    historicalEntries.add(new Entry(45f,acquiredPrice));
                    dataSet = new LineDataSet(historicalEntries,"Acquired Price");
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSet.setColor(Color.parseColor("#1B5E20"));
                    dataSet.setCircleColor(Color.parseColor("#1B5E20"));
                    dataSet.setCircleRadius(6f);
                    dataSet.setValueTextSize(10f);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return priceFormatter.format(value);
                        }
                    });
                    dataSets.add(dataSet);
                }

                // Check if showing historical price data was possible
                if (prices.priceFoil == 0 && prices.price == 0) {
                    // When both current prices are 0, the chart and its heading stay hidden even
                    // if an acquired-price line was built.
                    priceHistoryText.setVisibility(View.GONE);
                    priceChart.setVisibility(View.GONE);
                } else {
                    priceHistoryText.setVisibility(View.VISIBLE);
                    priceChart.setVisibility(View.VISIBLE);
                    priceChart.setTouchEnabled(true);
                    // setData replaces any earlier data, and invalidate forces the chart to redraw
                    // with it.
                    priceChart.setData(new LineData(dataSets));
                    priceChart.invalidate();
                }

                // Written last; it stays empty when there is no positive price and no weekly
                // change.
                onlinePrice.setText(priceText);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onlinePrice.getVisibility()!=View.VISIBLE)
                onlinePrice.setVisibility(View.VISIBLE);
            Context context = getActivity();
            if (context!=null)
                onlinePrice.setText(context.getString(R.string.loading));
        }
    }

    /**
     * One row from loadLocations: a list id and name, the summed quantity of same-name cards in
     * that list, and the name id used by the click filter.
     */
    static class LocationItem {
        public int listId;
        public int nameId;
        public String listName;
        public int quantity;
    }

    /**
     * Renders the fragment's locations list. It never copies the list, so any change made by
     * loadLocations appears after notifyDataSetChanged.
     */
    static class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {
        CardViewFragment fragment;
        private List<LocationItem> locations;
        LayoutInflater inflater;

        public LocationAdapter(CardViewFragment fragment, List<LocationItem> locations) {
            this.locations = locations;
            this.fragment = fragment;
            // The inflater stays null when the fragment is detached at construction, and
            // onCreateViewHolder depends on it.
            Activity activity = fragment.getActivity();
            if (activity==null || !fragment.isAdded()) return;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * listId and nameId are rewritten on every bind, so a click opens whichever row is
         * currently bound to this recycled holder.
         */
        class LocationHolder extends RecyclerView.ViewHolder {
            int listId = -1;
            int nameId;
            TextView countText;

            public LocationHolder(View view) {
                super(view);
                countText = view.findViewById(R.id.cardViewLocationText);
                FragmentActivity activity = fragment.getActivity();
                // Rows are clickable only when the host is an ActivityCardView that is not
                // read-only.
                if (activity instanceof ActivityCardView && !((ActivityCardView) activity).readOnly) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = fragment.getActivity();
                            if (activity==null || !fragment.isAdded()) return;
                            Intent intent = new Intent(activity, ActivityList.class);
                            // Opens the same category that loadLocations searched: listCategory 1
                            // gives 2, anything else gives 1. The activity is filtered by an SQL
                            // fragment on the name id and focused on the tapped list, and request
                            // code 10 delivers the result to the host activity.
                            intent.putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY",fragment.listCategory==1?2:1);
                            intent.putExtra("quarobex.delverlens.ACTIVITYLIST_FILTER","AND data_cards.name = "+nameId);
                            intent.putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID",listId);
                            activity.startActivityForResult(intent,10);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        @Override
        public void onBindViewHolder(LocationHolder holder, int position) {
            // Ignores positions outside the list.
            if (position < 0 || position >= locations.size()) return;
            LocationItem item = locations.get(position);
            holder.listId = item.listId;
            holder.nameId = item.nameId;
            String info;
            // Singular or plural by quantity, for example "1 copy in Trades" or "3 copies in
            // Trades".
            if (item.quantity==1) info = String.format("%d copy in %s",item.quantity,item.listName); else info = String.format("%d copies in %s",item.quantity,item.listName);
            holder.countText.setText(info);
        }

        @Override
        public LocationHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Uses the inflater captured in the constructor, so the adapter has to be built while
            // the fragment is attached.
            View view = inflater.inflate(R.layout.listitem_cardview, null);
            return new LocationHolder(view);
        }
    }

}
