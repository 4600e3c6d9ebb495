/*
 * Permission groups passed to Utils.checkPermession; the storage group asks for write and read
 * together in one request.
 */
package com.app.devlib.util;

import android.Manifest;

public class ConstData {
    public static final String[] PERMESSION_WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] PERMESSION_CAMERA = {Manifest.permission.CAMERA};
}
