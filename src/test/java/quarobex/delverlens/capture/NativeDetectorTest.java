package quarobex.delverlens.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;

/** Frames as the camera gives them (NV21, turned into RGB as CardScanner does) go to the recogniser. */
@RunWith(RobolectricTestRunner.class)
public class NativeDetectorTest {

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java3");
    }

    /** An NV21 preview frame (640x480) of one colour, as the camera hands it over. */
    static byte[] nv21(int r, int g, int b) {
        int w = 640, h = 480;
        Mat i420 = new Mat();
        Imgproc.cvtColor(new Mat(h, w, CvType.CV_8UC3, new Scalar(r, g, b)), i420, Imgproc.COLOR_RGB2YUV_I420);
        byte[] planes = new byte[w * h * 3 / 2];
        i420.get(0, 0, planes);
        byte[] nv21 = new byte[w * h * 3 / 2];
        System.arraycopy(planes, 0, nv21, 0, w * h);
        for (int i = w * h; i < nv21.length; i += 2) {
            nv21[i] = planes[w * h + w * h / 4];   // V
            nv21[i + 1] = planes[w * h];          // U
        }
        return nv21;
    }

    /** That frame turned into RGB the way CardScanner's DetectionTask does. */
    static Mat frame(int r, int g, int b) {
        Mat yuv = new Mat(480 * 3 / 2, 640, CvType.CV_8UC1);
        yuv.put(0, 0, nv21(r, g, b));
        Mat rgb = new Mat();
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV420sp2RGB, 3);
        return rgb;
    }

    @Test
    public void recognisesACardsColourAndNothingInGrey() {
        Context context = RuntimeEnvironment.getApplication();
        // writes the model the app ships to databases/model.dat
        DatabaseHelper.initDatabase(context);
        NativeDetector detector = NativeDetector.getInstance(context);
        detector.setFilter(new int[0]);

        // card 12 is pure red in res/raw/model
        ArrayList<NativeCard> cards = detector.detect(frame(255, 0, 0), 1);
        assertEquals(1, cards.size());
        assertEquals(12, cards.get(0).id);
        assertTrue(cards.get(0).response > 0.3);
        assertEquals(1, detector.detectManual(frame(255, 0, 0), 1).size());

        assertTrue(detector.detect(frame(128, 128, 128), 1).isEmpty());
    }
}
