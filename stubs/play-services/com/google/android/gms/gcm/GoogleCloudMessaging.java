/*
 * Stand-in for Google's GoogleCloudMessaging (no registry here serves GCM): the token scope that the
 * app asks InstanceID for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
