package com.example.syncdatacli_smarteyes;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Host-side storage for the launcher and the tests: Robolectric's getExternalStoragePublicDirectory
 * creates a directory at the path it is given, where Android only returns that path under external
 * storage. Registered in robolectric.properties.
 */
@Implements(Environment.class)
public class ShadowEnvironmentPublicDirectory extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(Environment.getExternalStorageDirectory(), type);
    }
}
