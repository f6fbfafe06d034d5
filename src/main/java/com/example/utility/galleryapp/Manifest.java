/*
 * Holds one constant string naming this app's C2D_MESSAGE permission.
 */
package com.example.utility.galleryapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallery.lock.securephotos.permission.C2D_MESSAGE";
    }
}
