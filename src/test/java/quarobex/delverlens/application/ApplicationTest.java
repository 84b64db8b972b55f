/*
 * Starts the application under Robolectric and checks two effects of its start-up: the auth and
 * storage plugins are registered with Amplify, and two unique works are left ENQUEUED in
 * WorkManager.
 */
package quarobex.delverlens.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.amplifyframework.core.Amplify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * True once any entry under that unique name is ENQUEUED; an empty list, or only running,
     * finished or cancelled entries, gives false. get() blocks on WorkManager's future.
     */
    private static boolean enqueued(WorkManager workManager, String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        for (WorkInfo info : infos) if (info.getState() == WorkInfo.State.ENQUEUED) return true;
        return false;
    }

    @Test
    public void startConfiguresAmplifyAndSchedulesBothBackups() throws Exception {
        assertTrue(Amplify.Auth.getPlugin("awsCognitoAuthPlugin") != null);
        assertTrue(Amplify.Storage.getPlugin("awsS3StoragePlugin") != null);

        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Scheduling finishes asynchronously, so each round drains the main looper and sleeps 10
        // ms, for at most 500 rounds (about five seconds), stopping once both works are queued.
        for (int i = 0; i < 500 && !(enqueued(workManager, "uploadDBWorker") && enqueued(workManager, "uploadDropboxWorker")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(enqueued(workManager, "uploadDBWorker"));
        assertTrue(enqueued(workManager, "uploadDropboxWorker"));
    }
}
