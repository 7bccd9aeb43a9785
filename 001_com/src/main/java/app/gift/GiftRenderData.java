/*
 * Groups the author, the optional received gift and the fallback text that GiftHelper renders into
 * one chapter patch.
 */
package app.gift;

public class GiftRenderData {
    public GiftResponse.GiftAuthor author;
    public GiftResponse.ReceivedGift gift;
    public String defaultDesc;

    public GiftRenderData(String defaultDesc, GiftResponse.GiftAuthor author, GiftResponse.ReceivedGift gift) {
        this.defaultDesc = defaultDesc;
        this.author = author;
        this.gift = gift;
    }
}
