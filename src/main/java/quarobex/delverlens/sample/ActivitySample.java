/*
 * Deals sample hands from a pool of card ids passed in the launching intent, shows them in a grid
 * and lets the user rate each hand, redeal, mulligan, draw extra cards or share a screenshot.
 * cardIds is the undrawn pool and cards is the current hand; refillHand and drawCard move ids
 * between them and read display and sort fields from the database. The adapter is built on the
 * same cards list, so it must exist before any drawing. When the activity is recreated, the pool
 * and the hand's ids are restored from the bundle.
 */
package quarobex.delverlens.sample;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("ConstantConditions")
public class ActivitySample extends AppCompatActivity {

    SQLiteDatabase database;

    /**
     * Current hand, shared by reference with the adapter, which is notified after each change.
     */
    protected ArrayList<SampleCard> cards;
    protected ArrayList<Integer> cardIds;
    /**
     * Ids of the hand at save time, used only to rebuild the hand after recreation.
     */
    protected ArrayList<Integer> tempIds;

    protected SampleAdapter adapter;

    protected ImageButton shareButton;
    protected ImageButton resampleButton;
    protected ImageButton addButton;
    protected ImageButton mulliganButton;
    protected ImageButton likeButton;
    protected ImageButton dislikeButton;
    protected TextView likeText;
    protected TextView dislikeText;
    protected TextView countText;

    protected int likeCount = 0;
    protected int dislikeCount = 0;
    protected int handSize = 0;

    protected RecyclerView recyclerView;

    /**
     * Recording a verdict also restores the seven-card size and deals a new hand, the same as
     * onLikeClick.
     */
    private void onDislikeClick(View view) {

        dislikeCount++;
        handSize = 7;
        updateCounts();
        refillHand(handSize);
    }
    /**
     * Redeals at the current handSize, which every assignment in this class sets to seven.
     */
    private void onMulliganClick(View view) {

        refillHand(handSize);
    }
    private void onShareClick(View view) {

        shareSampleImage();
    }
    /**
     * Starts a new rating series: both counters and their labels are cleared before the fresh
     * deal.
     */
    private void onResampleClick(View view) {

        likeCount = 0;
        dislikeCount = 0;
        handSize = 7;
        likeText.setText("");
        dislikeText.setText("");
        countText.setText("");
        refillHand(handSize);
    }
    /**
     * Draws one extra card onto the end of the hand without re-sorting it.
     */
    private void onAddClick(View view) {

        drawCard();
    }
    private void onLikeClick(View view) {

        likeCount++;
        handSize = 7;
        updateCounts();
        refillHand(handSize);
    }

    /**
     * Returns every card in the hand to the pool, shuffles, then draws until the hand has handSize
     * cards or the pool is empty. Example: 53 ids in the pool and 7 in hand go back to 60, then
     * the draw leaves 53 and 7 again.
     */
    protected void refillHand(int handSize) {

        for (SampleCard card : cards)
            cardIds.add(card.cardId);

        cards.clear();
        Collections.shuffle(cardIds);

        while (cards.size() < handSize && !cardIds.isEmpty())
            drawCard();

        // Orders the hand by converted cost, then type code, then color, then edition, all
        // ascending; Collections.sort is stable, so full ties keep their shuffled draw order.
        Collections.sort(cards, (a, b) -> {

            if (a.cmc != b.cmc)
                return a.cmc - b.cmc;

            if (a.typeCode != b.typeCode)
                return a.typeCode - b.typeCode;

            if (a.color != b.color)
                return a.color - b.color;

            return a.edition - b.edition;
        });

        adapter.notifyDataSetChanged();
    }
    /**
     * Rebuilds the saved hand in saved order, reading only title and type, so the sort fields keep
     * their defaults and no sort is applied; the first id without a database row ends the loop.
     */
    protected void loadTempCards() {

        for (int id: tempIds) {

            SampleCard card = new SampleCard();

            card.cardId = id;

            String query = "SELECT data_names.name,data_names.type,data_names.mana FROM cards" +
                    " JOIN data_cards ON cards.card = data_cards._id" +
                    " JOIN data_names ON data_cards.name = data_names._id" +
                    " WHERE cards._id = " + id;

            Cursor cursor = database.rawQuery(query, null);

            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }

            cursor.moveToFirst();

            // The title is two lines: the mana field above the name.
            card.title = cursor.getString(2) + "\n" + cursor.getString(0);
            card.type = cursor.getString(1);

            cursor.close();

            cards.add(card);
            adapter.notifyDataSetChanged();
        }
    }
    protected void bindListeners() {

        shareButton.setOnClickListener(this::onShareClick);
        resampleButton.setOnClickListener(this::onResampleClick);
        addButton.setOnClickListener(this::onAddClick);
        likeButton.setOnClickListener(this::onLikeClick);
        dislikeButton.setOnClickListener(this::onDislikeClick);
        mulliganButton.setOnClickListener(this::onMulliganClick);
    }
    @SuppressLint("SetTextI18n")
    protected void updateCounts() {

        // Percentages are truncated, not rounded, so they may not total 100: 1 like and 2 dislikes
        // show 33% and 66%. With no verdicts yet the labels are left as they are.
        if (likeCount + dislikeCount > 0) {

            float likePercent = (float)100 * likeCount / (likeCount + dislikeCount);
            float dislikePercent = (float)100 * dislikeCount / (likeCount + dislikeCount);

            likePercent = (int)likePercent;
            dislikePercent = (int)dislikePercent;

            likeText.setText("" + (int)likePercent + "%");
            dislikeText.setText("" + (int)dislikePercent + "%");
            countText.setText("" + (likeCount + dislikeCount));
        }
    }
    protected void setupRecyclerView() {

        adapter = new SampleAdapter(ActivitySample.this, cards);
        recyclerView.setAdapter(adapter);

        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        int cardWidth = resources.getDimensionPixelSize(R.dimen.dlens_cardsample_width);

        recyclerView.setHasFixedSize(true);

        int minColumns = 3;
        int screenWidth = metrics.widthPixels;

        // Columns are the screen width divided by the card width rounded up, at least three: a
        // 1080-pixel screen with 300-pixel cards gives (1080 + 299) / 300 = 4.
        int columns = Math.max(minColumns, (screenWidth + cardWidth - 1) / cardWidth);

        final StaggeredGridLayoutManager layoutManager;
        layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }
    /**
     * Captures the whole window as a bitmap, writes it as a JPEG to a fixed file in the cache's
     * images folder and offers it through a FileProvider content URI in a send intent.
     */
    protected void shareSampleImage() {

        Bitmap bitmap;

        View rootView = getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

        rootView.setDrawingCacheEnabled(true);
        // The bitmap is copied before the drawing cache is disabled, because disabling it destroys
        // the cached bitmap.
        bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        String dir = getCacheDir().getAbsolutePath() + "/images";
        File folder = new File(dir);
        if(!folder.exists())
            folder.mkdirs();

        // The same file name is reused, so each share overwrites the previous image.
        File file = new File(dir, "hand_sample.jpg");

        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } catch(Exception e){
            e.printStackTrace();
            return;
        }

        Uri uri = FileProvider.getUriForFile(ActivitySample.this, "quarobex.delverlens.fileprovider", file);

        Intent i = new Intent();

        i.setAction(Intent.ACTION_SEND);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT, "");
        i.putExtra(Intent.EXTRA_STREAM, uri);

        // When no app can receive the image, a toast is shown instead.
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);

        // cards must exist before setupRecyclerView hands this list to the adapter, and the
        // adapter must exist before refillHand draws.
        cards = new ArrayList<>();
        database = DatabaseHelper.getInstance(this).getReadableDatabase();

        recyclerView = (RecyclerView) findViewById(R.id.sampleListView);
        resampleButton = (ImageButton) findViewById(R.id.sampleResampleButton);
        shareButton = (ImageButton) findViewById(R.id.sampleShareButton);
        addButton = (ImageButton) findViewById(R.id.sampleAddButton);
        mulliganButton = (ImageButton) findViewById(R.id.sampleMulliganButton);
        likeButton = (ImageButton) findViewById(R.id.sampleLikeButton);
        dislikeButton = (ImageButton) findViewById(R.id.sampleDislikeButton);
        dislikeText = (TextView) findViewById(R.id.sampleDislikeText);
        likeText = (TextView) findViewById(R.id.sampleLikeText);
        countText = (TextView) findViewById(R.id.sampleCountText);

        setupRecyclerView();
        bindListeners();
        // The counts start at zero here and are not saved in the bundle, so the rating labels are
        // blank after both a fresh launch and a recreation.
        updateCounts();

        handSize = 7;

        if (savedInstanceState == null) {

            cardIds = getIntent().getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS");

            // An empty pool closes the activity at once; more than 200 ids closes it after a
            // toast.
            if (cardIds != null && cardIds.isEmpty()) {
                finish();
            }
            else if (cardIds != null && cardIds.size() > 200) {
                Toast.makeText(this, "200 cards maximum", Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                refillHand(handSize);
            }
        }
        else {

            // On recreation the saved pool and hand are restored instead of dealing anew; the
            // activity closes only when both are empty.
            cardIds = savedInstanceState.getIntegerArrayList("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS");
            tempIds = savedInstanceState.getIntegerArrayList("quarobex.delverlens.ACTIVITYSAMPLE_TEMPIDS");

            if (cardIds.isEmpty() && tempIds.isEmpty()) {
                finish();
            }
            else if (cardIds.size() > 200) {
                Toast.makeText(this, "200 cards maximum", Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                loadTempCards();
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // tempIds is rebuilt from the current hand at each save, while cardIds is saved as it
        // stands, so hand and pool come back as separate lists.
        tempIds = new ArrayList<>();

        for (SampleCard card : cards)
            tempIds.add(card.cardId);

        bundle.putIntegerArrayList("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS", cardIds);
        bundle.putIntegerArrayList("quarobex.delverlens.ACTIVITYSAMPLE_TEMPIDS", tempIds);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Takes the last id of the pool, which is random after the shuffle in refillHand, and looks up
     * its display and sort fields. The id is removed before the lookup, so when no row matches it
     * leaves the pool without joining the hand.
     */
    protected void drawCard() {

        if (cardIds.isEmpty())
            return;

        final SampleCard card = new SampleCard();
        card.cardId = cardIds.remove(cardIds.size() - 1);

        String query = "SELECT data_names.name,data_names.type,data_names.mana,data_names.type_code,data_names.color,data_names.cmana,data_cards.edition,data_cards._id FROM cards" +
                " JOIN data_cards ON cards.card = data_cards._id"+
                " JOIN data_names ON data_cards.name = data_names._id"+
                " WHERE cards._id = " + card.cardId;

        final Cursor cursor = database.rawQuery(query, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();

        card.title = cursor.getString(2) + "\n" + cursor.getString(0);
        card.type = cursor.getString(1);
        card.typeCode = cursor.getInt(3);
        card.color = cursor.getInt(4);
        card.cmc = cursor.getInt(5);
        card.edition = cursor.getInt(6);
        card.printId = cursor.getInt(7);

        cursor.close();

        cards.add(card);
        // Only the new position is reported and the grid scrolls to it, so an extra draw appears
        // at the end without rebinding the other items.
        adapter.notifyItemInserted(cards.size() - 1);
        recyclerView.scrollToPosition(cards.size() - 1);
    }
}
