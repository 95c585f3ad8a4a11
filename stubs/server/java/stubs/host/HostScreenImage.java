/*
 * Stand-in for the pixels of an Image of an ImageReader under Robolectric (its planes are native
 * and absent): an image of a reader that the host's screen mirror (HostScreen) feeds has one
 * plane, the mirrored RGBA_8888 picture (4 bytes a pixel, rows tight). Images of other readers
 * keep Robolectric's behaviour. Registered for every test and the launcher in
 * src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class HostScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        ByteBuffer picture = HostScreen.pictures.get(reader);
        if (picture == null) {
            return reflector(SurfaceImageReflector.class, image).getPlanes();
        }
        final ByteBuffer buffer = picture.duplicate();
        final int rowStride = reader.getWidth() * 4;
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }};
    }

    @ForType(className = "android.media.ImageReader$SurfaceImage")
    interface SurfaceImageReflector {
        @Direct
        Image.Plane[] getPlanes();
    }
}
