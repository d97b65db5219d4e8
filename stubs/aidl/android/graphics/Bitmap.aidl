// Declares the platform's Bitmap as a parcelable for aidl, which has no framework imports here.
package android.graphics;

parcelable Bitmap;
