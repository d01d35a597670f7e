package d0;

import J.Y_2;

import M.A_2;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the chosen tracks of one group, sorted by the F0.d_2 comparator. c holds each sorted
 * format's index in the group, and e holds per-index exclusion deadlines in elapsedRealtime
 * milliseconds.
 */
public abstract class c_2 implements r_2 {
    public int f;
    public final Y_2 a;
    public final int b;
    public final J.s_2[] d;
    public final int[] c;
    public final long[] e;

    public c_2(Y_2 trackGroup, int[] tracks) {
        // At least one track is required, since g() indexes into these arrays.
        M.a_2.j(tracks.length > 0);
        trackGroup.getClass();
        this.a = trackGroup;
        this.b = tracks.length;
        this.d = new J.s_2[this.b];
        for (int i = 0; i < tracks.length; i++) {
            this.d[i] = trackGroup.d[tracks[i]];
        }
        // Sorting reorders the formats, so c is rebuilt from the sorted d and does not follow the
        // order of tracks.
        Arrays.sort(this.d, new F0.d_2(5));
        this.c = new int[this.b];
        for (int i = 0; i < this.b; i++) {
            this.c[i] = trackGroup.a(this.d[i]);
        }
        this.e = new long[this.b];
    }

    @Override
    public final int a() {
        return this.c[g()];
    }

    @Override
    public final Y_2 b() {
        return this.a;
    }

    @Override
    public final J.s_2 d() {
        return this.d[g()];
    }

    @Override
    public final boolean e(int index, long now) {
        // An index counts as excluded while its deadline is still in the future.
        return this.e[index] > now;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            c_2 other = (c_2) obj;
            if (this.a.equals(other.a) && Arrays.equals(this.c, other.c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final J.s_2 h(int index) {
        return this.d[index];
    }

    @Override
    public final int hashCode() {
        // The hash is computed lazily and cached. A result of exactly 0 is recomputed on every
        // call.
        if (this.f == 0) {
            this.f = Arrays.hashCode(this.c) + (System.identityHashCode(this.a) * 31);
        }
        return this.f;
    }

    @Override
    public final boolean i(int index, long duration) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean allowed = e(index, elapsedRealtime);
        // An exclusion is refused if it would leave nothing available. It is allowed only when
        // this index is already excluded or some other index is still free.
        for (int other = 0; other < this.b && !allowed; other++) {
            allowed = other != index && !e(other, elapsedRealtime);
        }
        if (!allowed) {
            return false;
        }
        long[] until = this.e;
        long previous = until[index];
        int apiLevel = A_2.a;
        long sum = elapsedRealtime + duration;
        // Saturate to Long.MAX_VALUE when the addition overflows
        until[index] = Math.max(previous, ((duration ^ sum) & (elapsedRealtime ^ sum)) < 0L ? Long.MAX_VALUE : sum);
        return true;
    }

    @Override
    public void j() {
    }

    @Override
    public void k(float speed) {
    }

    @Override
    public final int l(int index) {
        return this.c[index];
    }

    @Override
    public final int length() {
        return this.c.length;
    }

    @Override
    public int o(long position, List list) {
        return list.size();
    }

    @Override
    public void r() {
    }

    @Override
    public final int t(int value) {
        for (int i = 0; i < this.b; i++) {
            if (this.c[i] == value) {
                return i;
            }
        }
        // Returns -1 when the value is not among the selected indices.
        return -1;
    }
}
