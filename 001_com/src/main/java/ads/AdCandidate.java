package ads;

/** An ad picked for a position: the ad and the slot of that position. */
public class AdCandidate implements Comparable<AdCandidate> {
    private AdConfig adInfo;
    private AdSlot2 slot;

    public AdCandidate(AdConfig adInfo, AdSlot2 slot) {
        this.adInfo = adInfo;
        this.slot = slot;
    }

    public AdConfig getAdInfo() {
        return adInfo;
    }

    public AdSlot2 getSlot() {
        return slot;
    }

    @Override
    public int compareTo(AdCandidate another) {
        return slot.comparePriority(another.slot);
    }
}
