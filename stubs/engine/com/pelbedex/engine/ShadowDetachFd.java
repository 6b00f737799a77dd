/*
 * Stand-in for ParcelFileDescriptor.detachFd(), which Robolectric lacks on SDK 35 and which
 * OvenMediaPlayer.setDataSource needs for a content:// source: it hands the raw fd over and leaves
 * the descriptor without it, so that closing it keeps the fd open.
 */
package com.pelbedex.engine;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor descriptor = getFileDescriptor();
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        int raw = fd.getInt(descriptor);
        Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregisterCleanup.setAccessible(true);
        unregisterCleanup.invoke(descriptor);
        fd.setInt(descriptor, -1);
        return raw;
    }
}
