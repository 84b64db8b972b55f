package quarobex.delverlens.capture;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import quarobex.delverlens.R;
import quarobex.delverlens.lists.ActivityListMenu;
import quarobex.delverlens.lists.FragmentList;
import quarobex.delverlens.lists.TradeListFragment;

import java.util.List;

/**
 * The capture screen: FragmentCapture (camera, filters and the last-card strip) above the list
 * panel, a FragmentList of the list the scanned cards go to. Started with request code 1 and the
 * extras ACTIVITYCAPTURE_LISTID, _CATEGORY, _AUTOWANT, _FILTER (SQL continuing a WHERE clause)
 * and _STARTCAPTURING (scan at once, or open paused). Its menu is the list panel's list menu.
 */
public class ActivityCapture extends ActivityListMenu {

    public FragmentList listPanel;
    /** FragmentCapture scans only while this is true. */
    public boolean panelOpen = true;
    FragmentCapture fragmentCapture;
    boolean startCapturing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // The quick-capture route of ActivitySplash opens the main screen on RESULT_OK.
        setResult(RESULT_OK);

        Intent intent = getIntent();
        int listId = intent.getIntExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", -1);
        startCapturing = intent.getBooleanExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", false);

        listPanel = (FragmentList) getSupportFragmentManager().findFragmentById(R.id.activityCaptureList);
        listPanel.setList(listId, intent.getIntExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", 1),
                intent.getBooleanExtra("quarobex.delverlens.ACTIVITYCAPTURE_AUTOWANT", false));
        listPanel.setFilters(intent.getStringExtra("quarobex.delverlens.ACTIVITYCAPTURE_FILTER"), null);
        // the list panel's toolbar shows the list name
        setSupportActionBar(listPanel.getToolbar());
        listPanel.setListName(listPanel.listName);

        fragmentCapture = (FragmentCapture) getSupportFragmentManager().findFragmentById(R.id.activityCaptureCamera);
        fragmentCapture.setListConfig(listId, new FragmentCapture.CardListener() {
            @Override
            public void onCardsFound(List<Integer> cardIds) {
                listPanel.loadRecentlyScanned(cardIds);
            }

            @Override
            public void onCardsRemoved(List<Integer> cardIds) {
                listPanel.refreshList();
            }
        });
        // From here on a new camera surface opens the camera by itself.
        fragmentCapture.surfaceReady = true;
        if (savedInstanceState == null) {
            // Asks for the camera permission, or opens the camera once the surface exists.
            if (startCapturing)
                fragmentCapture.resumeScanning();
            else
                fragmentCapture.pauseScanning();
        }
    }

    @Override
    protected FragmentList list() {
        return listPanel;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (startCapturing)
                fragmentCapture.resumeScanning();
            else
                fragmentCapture.pauseScanning();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentCapture.handleBackPress() && listPanel.onBackPressed()) {
            // A trade list (category -1 in the database, whatever tab opened it) is reviewed before leaving.
            if (listPanel.isTradeList)
                TradeListFragment.newInstance().show(getSupportFragmentManager(), "trade");
            else
                super.onBackPressed();
        }
    }
}
