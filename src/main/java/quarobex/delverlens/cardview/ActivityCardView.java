/*
 * Shows a full-screen, swipeable pager of saved cards whose row ids come from the launching intent
 * or from saved state, with the shown page tracked in currentPos. The same id list is shared with
 * CardPagerAdapter, so every removal or reinsertion here is followed by notifyDataSetChanged to
 * rebuild the pages. requestDelete either asks in a dialog and deletes at once, or removes the id
 * from the pager and deletes the database row only when the undo snackbar closes. Taking a photo
 * of the current card returns through the permission and activity-result callbacks, which refresh
 * the pager.
 */
package quarobex.delverlens.cardview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerTabStrip;

import com.google.android.material.snackbar.Snackbar;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityCardView extends AppCompatActivity {

    /**
     * Index into cardIds of the page shown; saved in onSaveInstanceState and used to pick the card
     * to photograph.
     */
    protected int currentPos;
    /**
     * Same list instance the adapter reads, so changes here show up after notifyDataSetChanged.
     */
    protected ArrayList<Integer> cardIds;

    protected Snackbar sb;
    protected ViewPager viewPager;
    protected CardPagerAdapter adapter;
    protected PagerTabStrip tabStrip;

    protected SQLiteDatabase database;

    /**
     * Row id waiting for the undo snackbar to close; -1 means none, and deleteCard ignores -1.
     */
    protected int pendingDeleteId;

    /**
     * When set, requestDelete refuses to delete.
     */
    public boolean readOnly;
    /** Pages whose card has no stored image download it (quick-info cards). */
    boolean downloadImage;

    private View decorView;

    /**
     * When true, onDestroy wipes every stored card image, not just those of the shown cards.
     */
    boolean clearImagesOnDestroy = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 is the photo capture result; code 10 only refreshes the pages.
        if (requestCode == 4 && resultCode == RESULT_OK)
            CardListActions.onCardPhotoTaken(this);
        if (requestCode == 10)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // Leaving the screen commits a pending delete at once instead of waiting for the snackbar
        // to time out.
        if (sb != null)
        {
            deleteCard(pendingDeleteId);
            pendingDeleteId = -1;
            sb.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_card_view);

        viewPager = (ViewPager)findViewById(R.id.cardViewPager);
        tabStrip = (PagerTabStrip)findViewById(R.id.cardViewTabStrip);
        // Marking the tab strip as decor keeps ViewPager from treating it as a page.
        ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams)tabStrip.getLayoutParams();
        layoutParams.isDecor = true;

        database = DatabaseHelper.getInstance(this).getWritableDatabase();

        // The ids and position from saved state take priority on recreation, so swipes and deletes
        // survive it.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            cardIds = intent.getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS");
            currentPos = intent.getIntExtra("quarobex.delverlens.ACTIVITYCARDVIEW_STARTPOS", 0);
        } else {
            cardIds = savedInstanceState.getIntegerArrayList("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS");
            currentPos = savedInstanceState.getInt("quarobex.delverlens.ACTIVITYCARDVIEW_STARTPOS", 0);
        }

        // The intent is kept on recreation, so these flags are read from it either way.
        readOnly = getIntent().getBooleanExtra("quarobex.delverlens.ACTIVITYCARDVIEW_READONLY", false);
        downloadImage = getIntent().getBooleanExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", false);

        // finish only schedules closing; the rest of onCreate still runs with the empty list.
        if (cardIds.isEmpty())
            finish();

        adapter = new CardPagerAdapter(getSupportFragmentManager(), cardIds, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPos);

        // Reads back the page actually shown, since ViewPager clamps an out-of-range start
        // position.
        currentPos = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int pos, float posOffset, int offsetPixels) { }
            @Override
            public void onPageSelected(int pos)
            {
                if (currentPos != pos)
                    currentPos = pos;
            }
        });

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clear stored card images from the database.
        if (clearImagesOnDestroy)
            database.execSQL("UPDATE cards SET image=NULL WHERE image IS NOT NULL");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 is the camera permission request; once granted, the photo is taken for the
        // current card and the pager refreshes when it is saved.
        if (requestCode == 1 &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            CardListActions.takeCardPhoto(cardIds.get(currentPos), this, new Runnable() {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the list after any deletes, so removed ids stay removed on recreation.
        outState.putIntegerArrayList("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
        outState.putInt("quarobex.delverlens.ACTIVITYCARDVIEW_STARTPOS", currentPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags, which the system may clear while the window has lost
        // focus.
        if (hasFocus)
        {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void requestDelete(final int cardId)
    {
        if (readOnly)
        {
            Toast.makeText(this, "Sorry, you can't change cards while sampling.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The preference defaults to false, so without it deletes go through the undo snackbar.
        boolean deleteConfirmation = PreferenceHelper.getPreferences(this)
                .getBoolean(getString(R.string.prefDeleteConfirmation), false);
        if (deleteConfirmation)
            confirmDelete(cardId);
        else
            deleteWithUndo(cardId);
    }

    /**
     * Removes the row from the cards table by id; -1 is a no-op, which lets callers commit
     * pendingDeleteId without checking it.
     */
    void deleteCard(int cardId)
    {
        if (cardId != -1)
        {
            String selection = "_id = ?";
            String[] selectionArgs = { String.valueOf(cardId) };
            database.delete("cards", selection, selectionArgs);
        }
    }

    void confirmDelete(final int cardId)
    {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int dp10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());

        ll.setPadding(dp10, dp10, dp10, dp10);

        CheckBox neverShowAgain = new CheckBox(this);
        neverShowAgain.setText(getString(R.string.neverShowAgain));
        // The checkbox stores the inverse: checking "never show again" sets the confirmation
        // preference to false.
        neverShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(
                        ActivityCardView.this).edit();
                editor.putBoolean(getString(R.string.prefDeleteConfirmation), !isChecked);
                editor.apply();
            }
        });

        ll.addView(neverShowAgain);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.areYouSure));
        alertDialogBuilder.setMessage(getString(R.string.deletedPermanently));
        alertDialogBuilder.setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Deletes right away, then removes the first matching id so the adapter no
                        // longer shows the page.
                        deleteCard(cardId);
                        Iterator<Integer> iter = cardIds.iterator();
                        while (iter.hasNext())
                        {
                            Integer i = iter.next();
                            if (i == cardId)
                            {
                                iter.remove();
                                break;
                            }
                        }
                        if (cardIds.isEmpty())
                            finish();
                        adapter.notifyDataSetChanged();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertDialogBuilder.setView(ll);
        alertDialogBuilder.show();
    }

    /**
     * The row is not deleted yet; the id leaves the pager now, and the row is deleted when the
     * snackbar closes unless undo was pressed.
     */
    void deleteWithUndo(final int cardId)
    {
        // A snackbar still pending from an earlier delete is committed first, so only one delete
        // waits at a time.
        if (sb != null)
        {
            deleteCard(pendingDeleteId);
            pendingDeleteId = -1;
            sb.dismiss();
        }

        // Finds the position of cardId in the list, which is also the page whose title the
        // snackbar shows.
        int i = 0;
        for (Integer id : cardIds)
            if (id == cardId) { break; } else { i++; }
        pendingDeleteId = cardIds.get(i);

        sb = Snackbar
                .make(viewPager,
                        getString(R.string.deleting) + " \"" + adapter.getPageTitle(i) + "\"",
                        Snackbar.LENGTH_LONG);
        sb.setActionTextColor(getResources().getColor(R.color.colorAccent));
        sb.getView().setBackgroundColor(getResources().getColor(R.color.colorBackground));

        // The index is captured so that undo puts the id back at its old position, if it was taken
        // out (the last card never is).
        final int index = i;
        // With one card left the id stays in the list, so the page remains until the snackbar
        // closes; e.g. with [5, 8, 9] deleting 8 gives index 1 and [5, 9], and undo restores [5,
        // 8, 9].
        final boolean removed = cardIds.size() > 1;
        final Snackbar.Callback callback = new Snackbar.Callback()
        {
            @Override
            public void onDismissed(Snackbar snackbar, int event)
            {
                super.onDismissed(snackbar, event);
                // A snackbar replaced by a newer one was already committed when it was replaced.
                if (snackbar != sb)
                    return;
                deleteCard(pendingDeleteId);
                // With a single card left, its commit also closes the screen, since no page would
                // remain.
                if (cardIds.size() == 1 && pendingDeleteId == cardIds.get(0))
                    finish();
                pendingDeleteId = -1;
            }
        };
        sb.addCallback(callback);
        sb.setAction(getString(R.string.undo), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Detaching the callback first keeps the dismissal that follows undo from deleting
                // the row.
                sb.removeCallback(callback);
                if (removed)
                    cardIds.add(index, pendingDeleteId);
                pendingDeleteId = -1;
                adapter.notifyDataSetChanged();
            }
        });
        sb.show();
        // The title was read above while the id was still in the list; removal happens only after
        // that.
        if (cardIds.size() > 1)
        {
            cardIds.remove(i);
            adapter.notifyDataSetChanged();
        }
    }

}
