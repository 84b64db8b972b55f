/*
 * Java side of the stand-in for the native library "delverlens" (delverlens.c hands each native
 * method of quarobex.delverlens.capture.NativeDetector over to this class). It recognises plainly:
 * the model file (model.dat, written from R.raw.model) is text, one line per card,
 * "<data_cards._id> <r> <g> <b>"; an image is the card whose colour lies nearest to the image's
 * mean colour, within THRESHOLD, and no card otherwise.
 */
package libdelverlens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

import quarobex.delverlens.capture.NativeCard;

public class Recogniser {

    /** Largest distance between two RGB colours (0-255 a channel) that still is a match. */
    static final double THRESHOLD = 60;

    private static final Map<Long, Recogniser> models = new ConcurrentHashMap<>();
    private static long lastHandle = 0;

    private final Map<Integer, double[]> colours = new LinkedHashMap<>();
    private volatile Set<Integer> filter = new HashSet<>();

    public static synchronized long create(String path) throws IOException {
        Recogniser model = new Recogniser();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4) {
                model.colours.put(Integer.parseInt(fields[0]), new double[]{
                        Double.parseDouble(fields[1]), Double.parseDouble(fields[2]), Double.parseDouble(fields[3])});
            }
        }
        models.put(++lastHandle, model);
        return lastHandle;
    }

    public static long free(long handle) {
        models.remove(handle);
        return 0;
    }

    /** Limits recognition to these data_cards ids; an empty filter means all cards. */
    public static void filter(long handle, int[] ids) {
        Set<Integer> filter = new HashSet<>();
        for (int id : ids) filter.add(id);
        models.get(handle).filter = filter;
    }

    /**
     * Recognises the RGB or RGBA image at the address of a native Mat. Returns the nearest card,
     * with the image's centre as centroid, a copy of the image, its corners as bbox and the
     * closeness (1 for the very colour, 0 at THRESHOLD) as response; or an empty list.
     */
    public static ArrayList<NativeCard> recognise(long handle, long address) {
        Recogniser model = models.get(handle);
        Mat image = new BorrowedMat(address);
        Scalar mean = Core.mean(image);
        Integer found = null;
        double nearest = THRESHOLD;
        for (Map.Entry<Integer, double[]> entry : model.colours.entrySet()) {
            if (!model.filter.isEmpty() && !model.filter.contains(entry.getKey())) continue;
            double[] colour = entry.getValue();
            double distance = Math.sqrt(Math.pow(mean.val[0] - colour[0], 2)
                    + Math.pow(mean.val[1] - colour[1], 2) + Math.pow(mean.val[2] - colour[2], 2));
            if (distance < nearest) {
                found = entry.getKey();
                nearest = distance;
            }
        }
        ArrayList<NativeCard> cards = new ArrayList<>();
        if (found != null) {
            NativeCard card = new NativeCard();
            card.id = found;
            card.response = 1 - nearest / THRESHOLD;
            card.centroid = new Point(image.cols() / 2.0, image.rows() / 2.0);
            card.image = image.clone();
            card.bbox = new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(image.cols(), 0),
                    new Point(image.cols(), image.rows()), new Point(0, image.rows())));
            cards.add(card);
        }
        return cards;
    }

    /** A Mat over a native Mat that belongs to a Java Mat of the caller: it frees nothing. */
    private static class BorrowedMat extends Mat {
        BorrowedMat(long address) {
            super(address);
        }

        @Override
        protected void finalize() {
        }
    }
}
