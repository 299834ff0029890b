/*
 * Pairs a placement id with a cached flag as a value object. equals, hashCode and toString all use
 * both fields, so two items match only when both agree. placementId must not be null, because
 * equals and hashCode dereference it.
 */
package app.ads;

/**
 * 広告の報酬を示すクラス。
 */
public class AdRewardItem  {

    public String placementId;
    public boolean hasCached;

    public AdRewardItem(String placementId, boolean hasCached) {
        this.placementId = placementId;
        this.hasCached = hasCached;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AdRewardItem))
            return false;
        AdRewardItem that = (AdRewardItem) o;
        if (!placementId.equals(that.placementId))
            return false;
        return hasCached == that.hasCached;
    }

    @Override
    public int hashCode() {
        // For a placement id whose hash is h, a cached item hashes to 31h+1 and an uncached one to
        // 31h.
        return placementId.hashCode() * 31 + (hasCached ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AdRewardItem{" +
                "placementId='" + placementId + '\'' +
                "hasCached='" + hasCached + '\'' +
                '}';
    }
}
