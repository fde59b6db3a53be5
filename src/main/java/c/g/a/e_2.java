package c.g.a;

import com.squareup.okhttp.internal.Util;

public final class e_2 {
    public final String a;
    public final String b;

    public e_2(String a, String b) {
        this.a = a;
        this.b = b;
    }

    @Override public boolean equals(Object o) {
        return o instanceof e_2
                && Util.equal(a, ((e_2) o).a)
                && Util.equal(b, ((e_2) o).b);
    }

    @Override public int hashCode() {
        // 899 is 31 * 29, the seed. A null field adds 0, so two instances with both fields null
        // hash alike.
        int result = 899 + (b != null ? b.hashCode() : 0);
        return 31 * result + (a != null ? a.hashCode() : 0);
    }

    @Override public String toString() {
        // A null field prints as the text null.
        return a + " realm=\"" + b + "\"";
    }
}
