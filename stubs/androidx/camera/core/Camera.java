// Stand-in for CameraX's androidx.camera.core.Camera (an interface there): the device's back
// camera. What it sees are the image files named by the system property camera.frames (separated
// by the path separator; unset: nothing), one after another: each picture goes to the bound
// preview as a Bitmap, then to the bound analyzer as an upright YUV_420_888 frame whose Y plane
// holds the picture's luminance; the next picture comes once the analyzer has closed the frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class Camera {

    public static final String FRAMES_PROPERTY = "camera.frames";

    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraControl cameraControl = new CameraControl(cameraInfo);
    private final List<UseCase> useCases;
    private volatile boolean open = true;

    /** Stand-in only: opened by ProcessCameraProvider.bindToLifecycle. */
    public Camera(UseCaseGroup group) {
        this.useCases = group.getUseCases();
        String frames = System.getProperty(FRAMES_PROPERTY);
        if (frames != null && !frames.isEmpty()) {
            // Unlike CameraX, which streams only while the bound lifecycle is started, this stub
            // starts sending frames as soon as it is constructed.
            Thread thread = new Thread(() -> stream(frames.split(File.pathSeparator)), "camera");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** Stand-in only: the camera is unbound and sends no more frames. */
    public void close() {
        open = false;
    }

    private void stream(String[] paths) {
        try {
            for (String path : paths) {
                BufferedImage picture = ImageIO.read(new File(path));
                if (picture == null) {
                    throw new IOException("Not an image: " + path);
                }
                int width = picture.getWidth();
                int height = picture.getHeight();
                int[] argb = picture.getRGB(0, 0, width, height, null, 0, width);
                for (UseCase useCase : useCases) {
                    if (!open) {
                        return;
                    }
                    if (useCase instanceof Preview) {
                        Preview.SurfaceProvider provider = ((Preview) useCase).surfaceProvider;
                        if (provider != null) {
                            provider.onFrame(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
                        }
                    } else if (useCase instanceof ImageAnalysis) {
                        analyze((ImageAnalysis) useCase, new Frame(argb, width, height));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void analyze(ImageAnalysis analysis, Frame frame) throws InterruptedException {
        ImageAnalysis.Analyzer analyzer = analysis.analyzer;
        if (analyzer == null) {
            return;
        }
        analysis.executor.execute(() -> {
            if (open) {
                analyzer.analyze(frame);
            } else {
                frame.close();
            }
        });
        // Unlike CameraX with STRATEGY_KEEP_ONLY_LATEST, which drops frames that arrive while the
        // analyzer holds one, this stub blocks the stream until the frame is closed, so no picture
        // is ever skipped.
        while (open && !frame.closed.await(20, TimeUnit.MILLISECONDS)) {
            // waits for the analyzer to close the frame
        }
    }

    private static final class Frame implements ImageProxy {
        final CountDownLatch closed = new CountDownLatch(1);
        private final YuvImage image;

        Frame(int[] argb, int width, int height) {
            this.image = new YuvImage(argb, width, height);
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public void close() {
            image.close();
            closed.countDown();
        }
    }

    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        YuvImage(int[] argb, int width, int height) {
            this.width = width;
            this.height = height;
            byte[] luminance = new byte[width * height];
            for (int i = 0; i < luminance.length; i++) {
                int pixel = argb[i];
                luminance[i] = (byte) ((77 * ((pixel >> 16) & 0xff) + 150 * ((pixel >> 8) & 0xff)
                        + 29 * (pixel & 0xff)) >> 8);
            }
            int chromaWidth = (width + 1) / 2;
            byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            this.planes = new Plane[] {new YuvPlane(luminance, width), new YuvPlane(chroma, chromaWidth),
                    new YuvPlane(chroma.clone(), chromaWidth)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
