/*
 * Supplies one CardViewFragment per card row id for the card view pager and builds each page title
 * from a database join. The id list is the activity's own list, so the page count follows its
 * removals and reinsertions. Every page is rebuilt on each data change, and fragment states are
 * left out of the saved state.
 */
package quarobex.delverlens.cardview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.database.DatabaseHelper;

import java.util.ArrayList;

public class CardPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Shared with ActivityCardView, which mutates it and then calls notifyDataSetChanged.
     */
    protected final ArrayList<Integer> cardIds;
    protected final SQLiteDatabase database;

    public CardPagerAdapter(FragmentManager fm, ArrayList<Integer> cardIds, Context context)
    {
        super(fm);
        this.cardIds = cardIds;
        database = DatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @Override
    public int getCount()
    {
        return cardIds.size();
    }

    @Override
    public CharSequence getPageTitle(int pos)
    {
        // Joins the saved card to its data_cards entry and then its name; e.g. position 1 of 5
        // yields "<name> 2/5".
        String query = "SELECT data_names.name FROM cards "
                + "JOIN data_cards ON cards.card = data_cards._id "
                + "JOIN data_names ON data_cards.name = data_names._id "
                + "WHERE cards._id = " + String.valueOf(cardIds.get(pos));
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        // A row missing from the join gives an empty title rather than a failure.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return "";
        }

        String title = cursor.getString(0) + " " + (pos + 1) + "/" + cardIds.size();
        cursor.close();
        return title;
    }

    @Override
    public Parcelable saveState()
    {
        // Keeps the parent's state but sets the saved fragment states under "states" to null, so
        // pages are rebuilt fresh instead of restored.
        Bundle bundle = (Bundle)super.saveState();
        if (bundle != null)
            bundle.putParcelableArray("states", null);
        return bundle;
    }

    @Override
    public Fragment getItem(int pos)
    {
        return CardViewFragment.newInstance(cardIds.get(pos));
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone forces all of them to be recreated on notifyDataSetChanged,
        // which keeps pages in step with ids removed from or reinserted into the middle of the
        // list.
        return POSITION_NONE;
    }

}
