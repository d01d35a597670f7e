package d0;

import J.Y_2;

import y1.D_2;
import y1.G_2;
import y1.W_2;

public final class d_2 implements m_2 {
    public final p_2 h;
    public final j_2 i;
    public final boolean j;
    public final int[] k;

    public d_2(p_2 owner, j_2 config, boolean enabled, int[] values) {
        this.h = owner;
        this.i = config;
        this.j = enabled;
        this.k = values;
    }

    /**
     * Builds one f_2 per track index. All of them share one predicate, config and enabled flag,
     * plus this group's entry from k.
     */
    @Override
    public final W_2 d(
            int groupIndex,
            Y_2 trackGroup,
            int[] tracks) {
        p_2 owner = this.h;
        owner.getClass();
        e_2 predicate = new e_2(owner);
        int value = k[groupIndex];
        D_2 builder = G_2.h();
        // The loop runs to trackGroup.a. tracks must hold at least that many entries, or the read
        // throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < trackGroup.a; index++) {
            int track = tracks[index];
            j_2 config = this.i;
            boolean enabled = j;
            Y_2 group = trackGroup;
            builder.a(new f_2(
                    groupIndex,
                    group,
                    index,
                    config,
                    track,
                    enabled,
                    predicate,
                    value));
            trackGroup = group;
        }
        return builder.f();
    }
}
