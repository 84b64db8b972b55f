/*
 * Binds each card of the sample hand to a grid cell, showing a locally stored bitmap when one
 * exists and otherwise loading the card's image with Glide, with a text fallback when that load
 * fails. The adapter holds the same list the activity changes and reads items by position at bind
 * time. Tapping a cell opens the card viewer for that single card in read-only mode.
 */
package quarobex.delverlens.sample;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.SampleViewHolder> {

    protected final List<SampleCard> items;
    protected final SQLiteDatabase database;
    protected final LayoutInflater inflater;
    protected final Activity activity;

    /**
     * Holds one cell's image view and the text layout that is shown when no image can be loaded.
     */
    class SampleViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        protected final LinearLayout noImageLayout;
        protected final ImageView cardImage;
        protected final TextView nameText;
        protected final TextView typeText;

        public SampleViewHolder(View view) {

            super(view);

            rootView = view;

            noImageLayout = (LinearLayout) view.findViewById(R.id.cardDisplayNoImageLayout);
            cardImage = (ImageView) view.findViewById(R.id.cardDisplayImage);
            nameText = (TextView) view.findViewById(R.id.cardDisplayNameText);
            typeText = (TextView) view.findViewById(R.id.cardDisplayTypeText);
        }
    }

    /**
     * Sends a one-element id list so that the viewer shows only this card; because
     * startActivityForResult is used, any result returns to the hosting activity.
     */
    private void openCardView(final SampleCard card, View view) {

        final ArrayList<Integer> cardIds = new ArrayList<>();

        cardIds.add(card.cardId);

        final Intent intent = new Intent(activity, ActivityCardView.class);

        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_READONLY", true);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 3);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /* RecyclerView.Adapter */

    public SampleAdapter(Activity activity, List<SampleCard> items) {

        this.items = items;
        this.activity = activity;
        // The database handle is opened once here and reused for every bitmap lookup during
        // binding.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        database = DatabaseHelper.getInstance(activity).getReadableDatabase();
    }

    @Override
    public void onBindViewHolder(final SampleViewHolder holder, int position) {

        final SampleCard card = items.get(position);

        // A local bitmap, when one is found, takes priority over the remote image.
        Bitmap cardBitmap = CardListActions.getCardBitmapOrNull(card.cardId, database);

        if (cardBitmap != null) {

            // Clearing any Glide request still pending on this recycled view keeps a late download
            // from replacing the local bitmap.
            Glide.with(activity).clear(holder.cardImage);
            holder.cardImage.setImageBitmap(cardBitmap);

            if (holder.noImageLayout.getVisibility() == View.VISIBLE)
                holder.noImageLayout.setVisibility(View.GONE);
        }
        else {

            // The template passed here zero-pads edition to four digits and printId to six, so
            // edition 12 and printId 345 become 0012 and 000345; Locale.US keeps the digits ASCII.
            String imageUrl = String.format(Locale.US,
                    LensUtils.getImageUrl(activity, "http://images.example/img/%04d/%06d.jpg"), card.edition, card.printId);

            Glide.with(activity)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new LensUtils.CropBorderTransformation())
                    .placeholder(R.drawable.loadingcard)
                    .error(R.drawable.nocardimage)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {

                            if (holder.noImageLayout.getVisibility() != View.VISIBLE)
                                holder.noImageLayout.setVisibility(View.VISIBLE);

                            // On failure the title and type are written as text and the image
                            // resource is cleared; returning false lets Glide still place the
                            // error drawable in the view.
                            holder.nameText.setText(card.title);
                            holder.typeText.setText(card.type);
                            holder.cardImage.setImageResource(0);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {

                            // A successful load hides any fallback that a previous card's failure
                            // left visible in this recycled holder.
                            if (holder.noImageLayout.getVisibility() == View.VISIBLE)
                                holder.noImageLayout.setVisibility(View.GONE);

                            return false;
                        }
                    })
                    .into(holder.cardImage);

        }

        // The listener is attached again on each bind so that it captures the card now at this
        // position.
        holder.rootView.setOnClickListener(view -> openCardView(card, view));
    }
    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

        final View view = inflater.inflate(R.layout.listitem_sample, null);

        return new SampleViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public long getItemId(int position) {

        // The item id is the card's database id rather than its position.
        final SampleCard sampleCard = items.get(position);

        return sampleCard.cardId;
    }
}
