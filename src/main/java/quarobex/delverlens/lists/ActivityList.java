package quarobex.delverlens.lists;

import android.content.Intent;
import android.os.Bundle;

import quarobex.delverlens.R;

/**
 * Hosts one FragmentList: a single list (ACTIVITYLIST_LISTID) or, with the default -1, every card
 * of ACTIVITYLIST_CATEGORY limited by the SQL fragment ACTIVITYLIST_FILTER, with the list menu.
 */
public class ActivityList extends ActivityListMenu {

    protected FragmentList fragmentList;
    protected boolean listReady = false;
    protected Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        savedState = savedInstanceState;

        fragmentList = (FragmentList) getSupportFragmentManager().findFragmentByTag("FragmentList");
        if (fragmentList == null) {
            fragmentList = new FragmentList();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activityListFrame, fragmentList, "FragmentList").commitNow();
        }
    }

    /**
     * The fragment's views exist from onStart on; its pages are created later, at the first
     * layout, and load the list set here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (listReady) {
            return;
        }
        listReady = true;
        Intent intent = getIntent();
        setSupportActionBar(fragmentList.getToolbar());
        fragmentList.setFilters(intent.getStringExtra("quarobex.delverlens.ACTIVITYLIST_FILTER"), "");
        // A restored fragment sets its own list in onActivityCreated.
        if (savedState == null) {
            fragmentList.setList(intent.getIntExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", -1),
                    intent.getIntExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1),
                    intent.getBooleanExtra("quarobex.delverlens.ACTIVITYLIST_AUTOWANT", false));
        }
        fragmentList.setListName(fragmentList.listName);
    }

    @Override
    protected FragmentList list() {
        return fragmentList;
    }

    @Override
    public void onBackPressed() {
        if (fragmentList.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
