package d0;

import M.A_2;

import android.media.Spatializer;

public final class e_2 implements x1.f_2 {
    public final p_2 h;

    public e_2(p_2 owner) {
        this.h = owner;
    }

    @Override
    public final boolean apply(Object object) {
        J.s_2 format = (J.s_2) object;
        p_2 owner = this.h;
        // All owner state is read under the owner.c lock, so the checks below see one consistent
        // snapshot.
        synchronized (owner.c) {
            // Passes at once when owner.g.w is off, when owner.f is set, or when format.A is 2 or
            // less.
            if (!owner.g.w || owner.f || format.A <= 2) {
                return true;
            }
            boolean codecCompatible = false;
            String mimeType = format.m;
            if (mimeType != null) {
                switch (mimeType) {
                    case "audio/eac3-joc":
                    case "audio/ac3":
                    case "audio/ac4":
                    case "audio/eac3":
                        codecCompatible = true;
                        break;
                    default:
                        break;
                }
            }
            // The listed Dolby MIME types pass below API 32, or when the holder is absent or its
            // flag is off.
            if (codecCompatible) {
                Y0.c_2 holder = owner.h;
                if (A_2.a < 32 || holder == null || !holder.a) {
                    return true;
                }
            }
            // On API 32 and up, anything else needs an available, enabled Spatializer that accepts
            // the format. Below 32, such formats are rejected.
            if (A_2.a >= 32) {
                Y0.c_2 spatializerHolder = owner.h;
                return spatializerHolder != null
                        && spatializerHolder.a
                        && ((Spatializer) spatializerHolder.b).isAvailable()
                        && ((Spatializer) owner.h.b).isEnabled()
                        && owner.h.b(owner.i, format);
            }
            return false;
        }
    }
}
