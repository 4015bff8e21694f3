package com.ixrira;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/** The host's image decoder lacks SDK 35's file-descriptor entry (MediaStore.Images.Media.insertImage uses it): read the file as a stream. */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class DecodeurImage extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long longueur, boolean animation, ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
    }
}
