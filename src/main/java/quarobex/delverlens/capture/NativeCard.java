/*
 * Plain data holder for one card reported by the native detector: its ids, name, centroid, image,
 * hit count, response, time and bounding box.
 */
package quarobex.delverlens.capture;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class NativeCard {

    public int id;
    public int nameID;
    public int number;
    public String name;
    public Point centroid = new Point();
    public Mat image = new Mat();
    public int hits;
    public double response;
    public long time;
    public ArrayList<Point> bbox;
    public boolean storedAndDrawn = false;

}
