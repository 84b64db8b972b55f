/*
 * Steps through a list of collection card ids one at a time. For each card it shows the name,
 * quantity, price, edition and foil state in a text line and loads a buylist search for that name
 * in an embedded WebView. The ids come from newInstance arguments or saved state, and cardIndex
 * tracks the card on screen. Every navigation control adjusts cardIndex and then calls
 * showCurrentCard, which advances it by one before loading. Past the last card the view switches
 * to the sell cart page, and tapping the card text opens a read-only card view.
 */
package app.buylist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class BuylistDialogFragment extends DialogFragment {

    protected WebView webView;
    protected ImageButton nextButton;
    protected ImageButton prevButton;
    protected ImageButton refreshButton;
    protected ImageButton cancelButton;
    protected TextView cardText;
    protected ProgressBar progressBar;

    protected SQLiteDatabase database;

    protected PriceManager.PriceFormatter priceFormatter;

    /**
     * Row ids from the cards table, in display order; kept across recreation through the saved
     * bundle.
     */
    protected ArrayList<Integer> cardIds = new ArrayList<>();
    protected String currency;
    /**
     * Position of the card on screen, with -1 meaning none shown yet. showCurrentCard increments
     * before reading, so callers set it one below the card they want.
     */
    protected int cardIndex;

    /**
     * Opens the card detail screen for only the current card, in read-only mode, by passing a
     * one-element id list.
     */
    private void openCardView(Activity activity, View view) {
        if (cardIndex < cardIds.size()) {
            ArrayList<Integer> cardIds = new ArrayList<>();
            cardIds.add(this.cardIds.get(cardIndex));

            Intent cardIntent = new Intent(activity, ActivityCardView.class);
            cardIntent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
            cardIntent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_READONLY", true);
            activity.startActivity(cardIntent);
        }
    }

    /**
     * The ids go into the fragment arguments so they survive when the framework re-creates the
     * fragment.
     */
    public static BuylistDialogFragment newInstance(ArrayList<Integer> cardIds) {
        Bundle arguments = new Bundle();
        BuylistDialogFragment instance = new BuylistDialogFragment();
        arguments.putIntegerArrayList("quarobex.delverlens.BUYLIST_CARDS", cardIds);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back steps to the previous card instead of closing; on the first card (index 0) it falls
        // through to the normal close.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (cardIndex > 0) {
                    // Same minus-two arithmetic as the previous button, so the next increment
                    // lands one card back.
                    cardIndex = Math.max(-1, cardIndex - 2);
                    showCurrentCard();
                } else
                    super.onBackPressed();
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded())
            return;

        setStyle(STYLE_NO_TITLE, R.style.AppTheme);

        priceFormatter = new PriceManager.PriceFormatter(activity);

        // A fresh dialog reads the ids from its arguments; a recreated one reads the copy written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            cardIds = arguments.getIntegerArrayList("quarobex.delverlens.BUYLIST_CARDS");
        } else {
            cardIds = savedInstanceState.getIntegerArrayList("quarobex.delverlens.BUYLIST_CARDS");
        }

        // An empty list dismisses the dialog at once with a toast.
        if (cardIds.isEmpty()) {
            Toast.makeText(activity, "There are no cards to sell.", Toast.LENGTH_SHORT).show();
            dismiss();
        }

        // The currency preference falls back to the currency code of the default locale.
        this.currency = PreferenceHelper.getPreferences(activity)
                .getString(this.getString(R.string.prefCurrency),
                        Currency.getInstance(Locale.getDefault()).getCurrencyCode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_buylist, container, false);

        Activity activity = getActivity();
        if (activity == null || !isAdded())
            return null;

        webView = rootView.findViewById(R.id.buylistWebView);
        nextButton = rootView.findViewById(R.id.buylistNextButtom);
        prevButton = rootView.findViewById(R.id.buylistPrevButtom);
        refreshButton = rootView.findViewById(R.id.buylistRefreshButtom);
        cancelButton = rootView.findViewById(R.id.buylistCancelButtom);

        cardText = rootView.findViewById(R.id.buylistCardText);

        progressBar = rootView.findViewById(R.id.buylistProgressBar);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back two, then letting showCurrentCard add one, lands on the previous
                // card. From index 3 this sets 1 and shows 2; from 0 it sets -1 and shows 0 again.
                cardIndex = Math.max(-1, cardIndex - 2);
                showCurrentCard();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next relies on showCurrentCard's own increment; on the last card it loads the
                // sell cart instead.
                showCurrentCard();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The decrement cancels showCurrentCard's increment, so the same card and page
                // reload.
                cardIndex--;
                showCurrentCard();
            }
        });

        cardText.setOnClickListener(view -> openCardView(activity, view));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                FragmentActivity activity = getActivity();
                if (activity == null || !isAdded() || !request.isForMainFrame())
                    return;

                // Only main-frame failures are reported, so errors for images or scripts inside
                // the page do not raise toasts.
                Toast.makeText(activity, error.getDescription().toString(), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded here with the spinner shown, and returning true tells the
                // WebView the load is already handled.
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Read access is enough, because showCurrentCard only queries.
        database = DatabaseHelper.getInstance(activity).getReadableDatabase();

        // The saved index is reduced by one so the showCurrentCard call below increments it back
        // and redisplays the same card. A missing key gives 0, which becomes -1 and shows the
        // first card.
        cardIndex = savedInstanceState == null ? -1 : savedInstanceState.getInt("quarobex.delverlens.BUYLIST_INDEX", 0) - 1;

        showCurrentCard();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("quarobex.delverlens.BUYLIST_CARDS", cardIds);
        // Saves the index of the card on screen, which onCreateView decrements before
        // redisplaying.
        outState.putInt("quarobex.delverlens.BUYLIST_INDEX", cardIndex);
    }

    public void showCurrentCard() {

        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded())
            return;

        // Advances only while another card exists. Once the last card is reached, further calls
        // load the sell cart and leave the index unchanged.
        if (cardIndex + 1 < cardIds.size()) {

            cardIndex++;

            // Load name, quantity, foil, price and edition of the current card
            String query = "SELECT data_names.name,cards.quantity,(cards.foil OR data_cards.foil),(CASE WHEN cards.price > 0 THEN cards.price ELSE (CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN prices.price.price_foil ELSE prices.price.price END)*"+ PriceManager.exchangeRate+" END),data_editions.name,(CASE WHEN (SELECT count(*) FROM data_cards AS c WHERE c.name = data_cards.name AND c.edition = data_cards.edition) > 1 THEN 1 ELSE 0 END),data_cards.number FROM cards JOIN data_cards ON cards.card = data_cards._id LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_names ON data_cards.name = data_names._id JOIN data_editions ON data_cards.edition = data_editions._id WHERE cards._id = " + String.valueOf(cardIds.get(cardIndex));
            // The price column takes the stored price when it is above zero. Otherwise it takes
            // the market price, foil or regular by effective foil, times the current exchange
            // rate: a stored 0 on a foil card with a market foil price of 2.00 and a rate of 1.10
            // gives 2.20. Column 5 is 1 when several printings share the name and edition, which
            // adds the collector number to the label.
            Cursor cardCursor = database.rawQuery(query, null);

            // An id with no matching row leaves the label and page unchanged, though the index has
            // already advanced.
            if (cardCursor.getCount() == 0) {
                cardCursor.close();
                return;
            }
            cardCursor.moveToFirst();
            // Foil when either the owned copy or the printing itself is foil.
            int foil = (cardCursor.getInt(2) == 1) ? 1 : 0; // Effective foil

            // For the second of five cards, with three copies and sharing its edition with another
            // printing, the label reads "(2/5) - 3x  (123) Name". A second line follows with the
            // formatted price, the edition and " - Foil" when foil.
            cardText.setText(
                    "(" + String.valueOf(cardIndex + 1) + "/" + String.valueOf(cardIds.size()) + ") - "
                            + cardCursor.getString(1) + "x "
                            + (cardCursor.getInt(5) == 1 ? " (" + cardCursor.getString(6) + ") " : "") + cardCursor.getString(0) + "\n"
                            + priceFormatter.format(cardCursor.getFloat(3)) + " - "
                            + cardCursor.getString(4)
                            + (foil != 0 ? " - Foil" : "")
            );

            try {
                // The name is URL-encoded as UTF-8 and results are sorted by price, highest first.
                // The foil filter is always on and the non-foil filter is added only for non-foil
                // cards, so foil cards search foil listings only.
                String url = "http://www.cardkingdom.com/purchasing/mtg_singles/?" +
                        "filter%5Bsort%5D=price_desc" +
                        "&filter%5Bsearch%5D=mtg_advanced" +
                        "&filter%5Bname%5D=" +
                        URLEncoder.encode(cardCursor.getString(0), "UTF-8") +
                        "&filter%5Bcategory_id%5D=0" +
                        "&filter%5Bfoil%5D=1" +
                        (foil == 0 ? "&filter%5Bnonfoil%5D=1" : "") +
                        "&filter%5Bprice_op%5D=&filter%5Bprice%5D=" +
                        "&utm_source=cardapp&utm_medium=affiliate&utm_campaign=cardapp&partner=cardapp&partner_args=buylist";
                // The spinner stays until onPageFinished or a main-frame error hides it.
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(activity, "Error parsing name", Toast.LENGTH_SHORT).show();
            }

            cardCursor.close();
        } else {
            // Past the last card, the spinner shows and the sell cart page loads.
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl("http://www.cardkingdom.com/sellcart");
        }
    }
}
