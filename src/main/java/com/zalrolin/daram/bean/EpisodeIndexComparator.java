/*
 * Orders EpisodeData by ascending index, using Integer.compare, which does not overflow on extreme
 * values.
 */
package com.zalrolin.daram.bean;

import java.util.Comparator;

public final class EpisodeIndexComparator implements Comparator<EpisodeData> {
    @Override
    public final int compare(EpisodeData o1, EpisodeData o2) {
        return Integer.compare(o1.getIndex(), o2.getIndex());
    }
}
