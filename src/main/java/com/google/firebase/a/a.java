/*
 * Holds one final gh instance, which the constructor passes to c.a before storing it; the three
 * nested classes are empty.
 */
package com.google.firebase.a;

import com.google.android.gms.internal.gh;

public final class a {
    public final gh a;

    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }

    public a(gh client){
        com.google.android.gms.common.internal.c.a(client);
        this.a = client;
    }
}
