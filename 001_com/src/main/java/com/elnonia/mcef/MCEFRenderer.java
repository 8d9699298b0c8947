/*
 * Carries browser frames from the bridge's network thread to a game texture. acceptFrame only
 * stores the newest valid frame in an atomic slot, replacing any frame not yet taken.
 * getTextureIdentifier takes that frame and uploads it, so pixels reach the texture only on the
 * thread that asks for the identifier. The upload builds a NativeImage and a DynamicTexture
 * through reflection, registers them with the texture manager, rebuilds both when the frame size
 * changes and copies pixels in each time.
 */
package com.elnonia.mcef;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** Dynamic-texture sink for browser frames received from the Android WebView host. */
public final class MCEFRenderer {
    private record Frame(int width, int height, byte[] pixels) {}

    private final AtomicReference<Frame> pending = new AtomicReference<>();
    /**
     * Texture state is created on the first upload and replaced on a size change. imageWidth and
     * imageHeight record the size it was built for.
     */
    private Identifier identifier;
    private Object nativeImage;
    private Object dynamicTexture;
    private Object textureManager;
    private int imageWidth;
    private int imageHeight;
    private boolean disposed;
    /**
     * Limits upload failure logging to the first failure.
     */
    private boolean loggedFailure;

    public void acceptFrame(int width, int height, byte[] pixels) {
        // Uses the same size rule as the bridge: a 2 × 2 frame needs exactly 16 bytes, and
        // anything else is ignored.
        if (disposed || width <= 0 || height <= 0 || pixels == null
                || (long) width * height * 4L != pixels.length) {
            return;
        }
        pending.set(new Frame(width, height, pixels));
    }

    /**
     * Also takes and uploads any pending frame, because it goes through getTextureIdentifier.
     */
    public boolean isTextureReady() { return getTextureIdentifier() != null; }

    public Identifier getTextureIdentifier() {
        if (disposed) {
            return null;
        }
        // getAndSet(null) hands each frame to one upload. On failure the frame is lost, and the
        // call returns the previous identifier, or null if none was ever registered.
        Frame frame = pending.getAndSet(null);
        if (frame != null) {
            try {
                upload(frame);
            } catch (Throwable ex) {
                if (!loggedFailure) {
                    loggedFailure = true;
                    System.err.println("[Web Droid Fabric 26.2] GPU texture upload unavailable: " + ex);
                    ex.printStackTrace(System.err);
                }
            }
        }
        return identifier;
    }

    /** Uploads any pending frame; there is no raw texture id, so this always returns 0. */
    public int getTextureID() { getTextureIdentifier(); return 0; }

    public void release() {
        // Later frames are refused and getTextureIdentifier returns null from now on. The texture
        // manager unregisters the texture and closes it, with its native image.
        disposed = true;
        pending.set(null);
        if (textureManager != null) {
            try {
                // textureManager is set only once an upload has registered a texture, so a
                // renderer that never showed a frame has nothing to release.
                lookup(textureManager.getClass(), "release", 1).invoke(textureManager, identifier);
            } catch (Throwable ex) {
                System.err.println("[Web Droid Fabric 26.2] GPU texture release failed: " + ex);
            }
        }
    }

    /**
     * Matches by name and parameter count only, among public methods including inherited ones. It
     * throws IllegalStateException when none match, which the callers' catch blocks log.
     */
    private static Method lookup(Class<?> type, String name, int parameters) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        throw new IllegalStateException("Missing " + type.getName() + "." + name + "/" + parameters);
    }

    private static Object newImage(int width, int height) throws Exception {
        Class<?> imageClass = Class.forName("com.mojang.blaze3d.platform.NativeImage");
        for (Constructor<?> constructor : imageClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 3 && types[0] == int.class && types[1] == int.class
                    && types[2] == boolean.class) {
                return constructor.newInstance(width, height, false);
            }
        }
        throw new IllegalStateException("No supported NativeImage(width,height,boolean) ctor");
    }

    private static Object makeDynamicTexture(Object image) throws Exception {
        Class<?> textureClass = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture");
        for (Constructor<?> constructor : textureClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            // Accepts either a constructor taking a label supplier plus the image or one taking
            // only the image, whichever getConstructors lists first.
            if (types.length == 2 && Supplier.class.isAssignableFrom(types[0])
                    && types[1].isAssignableFrom(image.getClass())) {
                return constructor.newInstance((Supplier<String>) () -> "Web Droid Android Browser", image);
            }
            if (types.length == 1 && types[0].isAssignableFrom(image.getClass())) {
                return constructor.newInstance(image);
            }
        }
        throw new IllegalStateException("No supported DynamicTexture(NativeImage) ctor");
    }

    private void upload(Frame frame) throws Exception {
        // Rebuilds on the first frame or when the size changes, while same-size frames reuse the
        // image and texture.
        boolean resized = identifier == null || frame.width() != imageWidth
                || frame.height() != imageHeight;
        if (resized) {
            nativeImage = newImage(frame.width(), frame.height());
            dynamicTexture = makeDynamicTexture(nativeImage);
            // The path comes from this renderer's identity hash, so it is the same each time this
            // renderer rebuilds its texture.
            identifier = Identifier.fromNamespaceAndPath("webdroid",
                    "browser_" + Integer.toHexString(System.identityHashCode(this)));
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            Object client = minecraft.getMethod("getInstance").invoke(null);
            textureManager = lookup(client.getClass(), "getTextureManager", 0).invoke(client);
            lookup(textureManager.getClass(), "register", 2).invoke(textureManager, identifier, dynamicTexture);
            imageWidth = frame.width();
            imageHeight = frame.height();
        }

        Method setPixel = lookup(nativeImage.getClass(), "setPixel", 3);
        byte[] rgba = frame.pixels();
        int offset = 0;
        for (int y = 0; y < frame.height(); ++y) {
            for (int x = 0; x < frame.width(); ++x) {
                // Host bytes arrive as RGBA per pixel, row by row, and are packed into ARGB ints,
                // so bytes 0x10 0x20 0x30 0xFF become 0xFF102030.
                int red = rgba[offset++] & 0xff;
                int green = rgba[offset++] & 0xff;
                int blue = rgba[offset++] & 0xff;
                int alpha = rgba[offset++] & 0xff;
                int argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
                setPixel.invoke(nativeImage, x, y, argb);
            }
        }
        // Pushes the updated image to the texture once every pixel of the frame has been set.
        lookup(dynamicTexture.getClass(), "upload", 0).invoke(dynamicTexture);
    }
}
