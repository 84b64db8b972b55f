/*
 * Walks a list of collection card row ids one at a time and, for each one, loads an eBay selling
 * page prefilled with the card's name and edition. A text line above the page shows the position,
 * quantity, price, edition and foil state. The field index holds the position of the card on
 * screen. The buttons, the back key and state restore adjust index before calling showCard, which
 * increments it before displaying. When the page asks for a file, the chrome client writes a
 * resized JPEG of the current card and returns it as the upload. After the last card, showCard
 * opens the My eBay overview instead.
 */
package ebay.sell;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

// Steps through the given cards one by one on the eBay listing page
public class BuylistDialogFragment extends DialogFragment {
    /**
     * Row ids of the cards table to step through; an empty list dismisses the dialog in onCreate.
     */
    protected ArrayList<Integer> cardIds = new ArrayList<>();
    /**
     * Position in cardIds of the card on screen, or -1 before the first one; because showCard
     * increments before showing, callers set it one below the card they want.
     */
    protected int index;

    protected WebView webView;
    protected ImageButton nextButton;
    protected ImageButton prevButton;
    protected ImageButton refreshButton;
    protected ImageButton cancelButton;
    protected TextView cardText;
    protected ProgressBar progressBar;

    private String imageUrl;

    protected SQLiteDatabase database;
    protected String currency;
    protected PriceManager.PriceFormatter priceFormatter;

    // Create a new instance of the Buylist Dialog Fragment
    public static BuylistDialogFragment newInstance(ArrayList<Integer> cardIds) {
        Bundle args = new Bundle();

        BuylistDialogFragment fragment = new BuylistDialogFragment();
        args.putIntegerArrayList("quarobex.delverlens.EBAY_CARDS", cardIds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (index > 0) {
                    // Same step as the previous button: from index 3 this sets 1, and showCard's
                    // increment shows card 2; at index 0 the back key dismisses the dialog
                    // instead.
                    index = Math.max(-1, index - 2);
                    showCard();
                }
                else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            // Setup some styling for the fragment
            setStyle(STYLE_NO_TITLE, R.style.AppTheme);

            priceFormatter = new PriceManager.PriceFormatter(activity);

            // If there was an existing state, recover the values
            if (savedInstanceState == null) {
                // The saved list takes precedence after recreation.
                cardIds = getArguments().getIntegerArrayList("quarobex.delverlens.EBAY_CARDS");
            }
            else {
                // After recreation the list saved in onSaveInstanceState is used instead of the
                // fragment arguments.
                cardIds = savedInstanceState.getIntegerArrayList("quarobex.delverlens.EBAY_CARDS");
            }

            // Dismissing here does not stop the rest of onCreate, so the currency is still read.
            if (cardIds.isEmpty()) {
                Toast.makeText(activity, "There are no cards to sell.", Toast.LENGTH_SHORT).show();
                dismiss();
            }

            // Falls back to the currency code of the default locale when no currency preference is
            // stored.
            currency = PreferenceHelper.getPreferences(activity).getString(getString(R.string.prefCurrency),
                    Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_buylist, container, false);

        final FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            // Find the views of this fragment
            webView = view.findViewById(R.id.buylistWebView);
            nextButton = view.findViewById(R.id.buylistNextButtom);
            prevButton = view.findViewById(R.id.buylistPrevButtom);
            refreshButton = view.findViewById(R.id.buylistRefreshButtom);
            cancelButton = view.findViewById(R.id.buylistCancelButtom);
            cardText = view.findViewById(R.id.buylistCardText);
            progressBar = view.findViewById(R.id.buylistProgressBar);

            prevButton.setOnClickListener((View v) -> {
                // Going back two and letting showCard add one shows the previous card; at index 0
                // this gives -1, and card 0 is shown again.
                index = Math.max(-1, index - 2);
                showCard();
            });
            nextButton.setOnClickListener((View v) -> {
                // Advances to the next card, or loads the My eBay overview without moving index
                // once the last card is on screen.
                showCard();
            });
            refreshButton.setOnClickListener((View v) -> {
                // Stepping back one cancels showCard's increment, so the same card's page is
                // reloaded.
                index = index - 1;
                showCard();
            });
            cancelButton.setOnClickListener((View v) -> {
                dismiss();
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Hides the spinner that showCard shows before each load.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    final FragmentActivity activity = getActivity();
                    // Only failures of the page itself are reported; errors loading resources
                    // inside the page are ignored.
                    if (activity != null && isAdded() && request.isForMainFrame()) {
                        Toast.makeText(activity, error.getDescription().toString(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    final Activity activity = getActivity();
                    if (activity != null && isAdded()) {
                        // Load the image for the card
                        try {
                            // index points at the card on screen, so the upload is that card's
                            // image.
                            Bitmap image = CardListActions.getCardBitmapOrNull(cardIds.get(index), database);
                            if (image != null) {
                                // Resize the card image to a fixed size
                                Mat mat = new Mat();
                                Utils.bitmapToMat(image, mat);
                                // Each uploaded image is scaled to 745 by 1040 pixels, whatever
                                // the source size or aspect ratio.
                                Imgproc.resize(mat, mat, new Size(745, 1040));

                                // Create a bitmap for eBay to retrieve
                                image = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
                                Utils.matToBitmap(mat, image);

                                // The same cache file is overwritten on each upload, so only the
                                // latest card image is kept.
                                File file = new File(activity.getCacheDir(), "temp.jpg");
                                FileOutputStream fileoutputstream = new FileOutputStream(file);
                                try {
                                    image.compress(Bitmap.CompressFormat.JPEG, 95, fileoutputstream);
                                    fileoutputstream.flush();
                                }
                                finally {
                                    fileoutputstream.close();
                                }

                                // Answering the callback with the file URI completes the page's
                                // file request without a system chooser.
                                filePathCallback.onReceiveValue(new Uri[] { Uri.fromFile(file) });
                            }
                            else {
                                Toast.makeText(activity, "Card doesn't have an image", Toast.LENGTH_LONG).show();
                                // Passing null cancels the page's file request so that it is not
                                // left waiting.
                                filePathCallback.onReceiveValue(null);
                            }

                            // Returning true tells the WebView that the callback has been
                            // answered.
                            return true;
                        }
                        catch (IOException ex) {
                            // On a write failure the callback is never called, and false leaves
                            // the request to the WebView's default handling.
                            return false;
                        }
                    }

                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);

            // Get access to the database
            database = DatabaseHelper.getInstance(activity).getReadableDatabase();

            // Initialize the buylist
            index = savedInstanceState == null ? -1 : savedInstanceState.getInt("quarobex.delverlens.EBAY_INDEX", 0) - 1;
            // The database must be set before this call because showCard queries it. On restore,
            // one is subtracted from the saved index so the increment redisplays the saved card:
            // saved 4 gives 3 and shows 4, while a fresh start gives -1 and shows card 0.
            showCard();
        }
        else {
            // When not attached, no listeners, web clients or database are set up.
            return null;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the card ids
        outState.putIntegerArrayList("quarobex.delverlens.EBAY_CARDS", cardIds);
        // Stored as the position on screen; onCreateView subtracts one when restoring it.
        outState.putInt("quarobex.delverlens.EBAY_INDEX", index);
    }

    // Show the next card in the buylist
    public void showCard() {
        final FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            // Past the last card, index stays unchanged and the else branch loads the overview.
            if (index + 1 < cardIds.size()) {
                ++index;

                // Query the items in the card
                String query = "SELECT data_names.name,cards.quantity,(cards.foil OR data_cards.foil),(CASE WHEN cards.price > 0 THEN cards.price ELSE (CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN prices.price.price_foil ELSE prices.price.price END)*" + PriceManager.exchangeRate + " END),data_editions.name,(CASE WHEN (SELECT count(*) FROM data_cards AS c WHERE c.name = data_cards.name AND c.edition = data_cards.edition) > 1 THEN 1 ELSE 0 END),data_cards.number,cards._id,data_editions._id FROM cards JOIN data_cards ON cards.card = data_cards._id JOIN data_names ON data_cards.name = data_names._id LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_editions ON data_cards.edition = data_editions._id WHERE cards._id = "
                        + String.valueOf(cardIds.get(index));

                // Columns by index are 0 name, 1 quantity, 2 foil, 3 price, 4 edition name, 5 name
                // repeated in edition, 6 collector number, 7 card row id and 8 edition id. The
                // getters below depend on this order. A card's own price wins when above zero;
                // otherwise the foil or regular price from the table price in schema prices is
                // used, in the user's currency. The left join keeps cards that have no price row.
                Cursor cardCursor = database.rawQuery(query, null);
                // With no matching row the method returns after index has already advanced,
                // leaving the previous card's text and page on screen.
                if (cardCursor.getCount() == 0) {
                    cardCursor.close();
                    return;
                }
                cardCursor.moveToFirst();

                // Display general card information
                StringBuilder cardTextString = new StringBuilder();

                imageUrl = String.format(Locale.US, "http://images.example/img/%04d/%06d.jpg",
                        cardCursor.getInt(8), cardCursor.getInt(7));

                // For the third of ten cards with quantity 2, the text starts as (3/10) - 2x
                // followed by the name.
                cardTextString.append("(")
                        .append(index + 1)
                        .append("/")
                        .append(cardIds.size())
                        .append(") - ")
                        .append(cardCursor.getString(1)).append("x ");

                if (cardCursor.getInt(5) == 1) {
                    // Name isn't unique within its edition, so show the collector number
                    cardTextString.append(" (").append(cardCursor.getString(6)).append(") ");
                }

                cardTextString.append(cardCursor.getString(0)).append("\n");

                // The second line holds the formatted price, the edition name and a foil marker
                // when column 2 is 1.
                cardTextString.append(priceFormatter.format(cardCursor.getFloat(3)))
                        .append(" - ")
                        .append(cardCursor.getString(4))
                        .append((cardCursor.getInt(2) == 1) ? " - Foil" : "");

                cardText.setText(cardTextString.toString());
                try {
                    // The listing title is the name and edition joined by a space and
                    // form-encoded, so the name Bolt with the edition Alpha gives
                    // title=Bolt+Alpha.
                    final String url = String.format("https://www.ebay.com/sl/node?title=%s&caty=38292", URLEncoder.encode(String.format("%s %s", cardCursor.getString(0), cardCursor.getString(4)), "UTF-8"));

                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(activity, "Error parsing name", Toast.LENGTH_SHORT).show();
                }


                // Close the card cursor
                cardCursor.close();
            }
            else {
                // Reached from next on the last card, so repeated presses reload the overview
                // while index stays on the last card.
                progressBar.setVisibility(View.VISIBLE);

                // Load the URL for viewing the My eBay overview screen
                final String url = String.format("https://www.ebay.com/mys/overview");
                webView.loadUrl(url);
            }
        }
    }
}
