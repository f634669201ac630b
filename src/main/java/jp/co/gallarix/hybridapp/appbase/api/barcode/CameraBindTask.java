/*
 * Completes camera startup once the camera provider is available. It builds a back-camera preview
 * and a frame analysis use case, binds both to the context's lifecycle, focuses on the center and
 * installs touch gestures on the preview. The provider and the bound camera are stored on the
 * shared Barcode, and the BarcodeAnalyzer set here runs on the given executor. Success is reported
 * for callbackId only after all of this. If the provider future fails or the wait is interrupted,
 * resources are released and an error is reported instead.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.content.Context;
import android.graphics.PointF;
import android.util.Size;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class CameraBindTask implements Runnable {

    /**
     * Shared owner of previewView, overlay, cameraProvider and camera, which this task fills in or
     * reads.
     */
    public final Barcode barcode;

    public final ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    public final Executor executor;

    public final Context context;

    /**
     * Adds pinch-to-zoom handling when true.
     */
    public final boolean scaleGestureEnabled;

    /**
     * Adds tap-to-focus handling when true.
     */
    public final boolean tapGestureEnabled;

    /**
     * Identifies the call whose success or error is reported at the end.
     */
    public final String callbackId;

    public CameraBindTask(Barcode barcode, ListenableFuture<ProcessCameraProvider> cameraProviderFuture, Executor executor, Context context, boolean scaleGestureEnabled, boolean tapGestureEnabled, String callbackId) {
        this.barcode = barcode;
        this.cameraProviderFuture = cameraProviderFuture;
        this.executor = executor;
        this.context = context;
        this.scaleGestureEnabled = scaleGestureEnabled;
        this.tapGestureEnabled = tapGestureEnabled;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = this.cameraProviderFuture;
        Executor executor = this.executor;
        Context context = this.context;
        String callbackId = this.callbackId;
        Barcode barcode = this.barcode;
        try {
            // This runs as the future's listener, so get returns without waiting; a failed future
            // throws ExecutionException, which is caught below.
            barcode.cameraProvider = cameraProviderFuture.get();
            Preview preview = new Preview.Builder().build();
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            preview.setSurfaceProvider(barcode.previewView.getSurfaceProvider());
            preview.setTargetRotation(barcode.previewView.getDisplay().getRotation());
            // Default options; the scanner is owned by the analyzer created below.
            BarcodeScanner barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().build());
            AspectRatioStrategy aspectRatioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
            Size size = new Size(1920, 1920);
            // Targets 1920×1920; if that size is unavailable, the closest higher size is tried,
            // then lower ones.
            ResolutionStrategy resolutionStrategy = new ResolutionStrategy(size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
            ResolutionSelector resolutionSelector = new ResolutionSelector.Builder().setAspectRatioStrategy(aspectRatioStrategy).setResolutionStrategy(resolutionStrategy).build();
            // With keep-only-latest, frames arriving while one is being analyzed are dropped
            // rather than queued.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).setResolutionSelector(resolutionSelector).build();
            // Frames are analyzed on the main executor by an analyzer that holds this scanner.
            imageAnalysis.setAnalyzer(executor, new BarcodeAnalyzer(barcode, barcodeScanner));
            UseCaseGroup.Builder useCaseGroupBuilder = new UseCaseGroup.Builder();
            useCaseGroupBuilder.addUseCase(preview);
            useCaseGroupBuilder.addUseCase(imageAnalysis);
            // A view port makes the bound use cases share the field of view shown by the preview.
            if (barcode.previewView.getViewPort() != null) {
                useCaseGroupBuilder.setViewPort(barcode.previewView.getViewPort());
            }
            // The context must be a LifecycleOwner. A failed cast is not among the caught
            // exceptions.
            barcode.camera = barcode.cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, useCaseGroupBuilder.build());
            // Focus and meter on the center of the preview.
            PointF pointF = new PointF(0.5f, 0.5f);
            float x = pointF.x;
            float y = pointF.y;
            // A 1×1 factory makes coordinates normalized, so (0.5, 0.5) is the center.
            MeteringPoint meteringPoint = new SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(x, y);
            FocusMeteringAction meteringAction = new FocusMeteringAction.Builder(meteringPoint).build();
            // The focus result is not examined; NoOpListener does nothing with it.
            barcode.camera.getCameraControl().startFocusAndMetering(meteringAction).addListener(new NoOpListener(1), executor);
            // A detector left null is skipped by GestureTouchListener.
            ScaleGestureDetector scaleDetector = null;
            if (this.scaleGestureEnabled) {
                scaleDetector = new ScaleGestureDetector(context, new Barcode.PinchZoomListener(barcode, executor));
            }
            GestureDetector gestureDetector = null;
            if (this.tapGestureEnabled) {
                gestureDetector = new GestureDetector(context, new Barcode.TapFocusListener(barcode, executor));
            }
            // Installed even when both detectors are null; touches then only trigger performClick.
            barcode.previewView.setOnTouchListener(new GestureTouchListener(scaleDetector, gestureDetector));
            barcode.invokeSuccess(callbackId);
        } catch (ExecutionException | InterruptedException unused) {
            // Resources are released before the error is reported.
            barcode.releaseResources();
            barcode.reportError(callbackId, null);
        }
    }
}
