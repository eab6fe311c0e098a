/*
 * An empty abstract class with no members, usable only as a supertype or type name.
 */
package com.google.android.gms.internal.oss_licenses;

public abstract class zzd {
}
