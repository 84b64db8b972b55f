package quarobex.delverlens.sample;

/**
 * One card of the sample hand: the cards._id it was drawn from, the sort fields and the text
 * shown when no image loads.
 */
public class SampleCard {

    public int cardId;
    public int typeCode;
    public int color;
    public int cmc;
    public int edition;
    public int printId;

    public String title;
    public String type;
}
