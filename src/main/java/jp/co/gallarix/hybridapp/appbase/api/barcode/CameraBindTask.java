package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.C_2;
import A.I_2;
import A.f0_2;
import A.j0_2;
import A.r_2;
import A.y0_2;

import C.L_2;
import C.M_2;
import C.P_2;
import C.U_2;
import C.X_2;
import C.Z_2;

import F.b_2;

import android.content.Context;
import android.graphics.PointF;
import android.util.Size;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

import androidx.lifecycle.s_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import s1.F0_2;

/**
 * Binds preview and image analysis to the camera, focuses on the center, installs optional
 * gestures, and then reports success. If the provider future fails or is interrupted, resources
 * are released and an error is reported.
 */
public final class CameraBindTask implements Runnable {

    public final Barcode barcode;

    public final b_2 scannerFuture;

    public final Executor executor;

    public final Context context;

    public final boolean scaleGestureEnabled;

    public final boolean tapGestureEnabled;

    public final String callbackId;

    public CameraBindTask(Barcode barcode, b_2 scannerFuture, Executor executor, Context context, boolean scaleGestureEnabled, boolean tapGestureEnabled, String callbackId) {
        this.barcode = barcode;
        this.scannerFuture = scannerFuture;
        this.executor = executor;
        this.context = context;
        this.scaleGestureEnabled = scaleGestureEnabled;
        this.tapGestureEnabled = tapGestureEnabled;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        b_2 scannerFuture = this.scannerFuture;
        Executor executor = this.executor;
        Context context = this.context;
        String callbackId = this.callbackId;
        Barcode barcode = this.barcode;
        try {
            // A failed or interrupted provider surfaces here as one of the exceptions caught
            // below.
            barcode.scanner = (O.d_2) scannerFuture.get();
            I_2 previewBuilder = new I_2(2);
            Z_2 previewConfig = new Z_2(X_2.a(previewBuilder.b));
            L_2.e(previewConfig);
            j0_2 preview = new j0_2(previewConfig);
            preview.n = j0_2.t;
            LinkedHashSet cameraFilters = new LinkedHashSet<>();
            cameraFilters.add(new P_2(1));
            r_2 cameraSelector = new r_2();
            cameraSelector.a = cameraFilters;
            preview.E(barcode.previewView.getSurfaceProvider());
            // The preview view must be attached to a window at this point, because
            // View.getDisplay() returns null otherwise.
            preview.F(barcode.previewView.getDisplay().getRotation());
            m2.d_2 barcodeScanner = F0_2.a(new i2.b_2());
            L.a_2 aspectRatioStrategy = L.a_2.a;
            // Analysis frames target a square 1920×1920 size.
            Size size = new Size(1920, 1920);
            L.c_2 resolutionStrategy = new L.c_2(size);
            L.b_2 resolutionSelector = new L.b_2(aspectRatioStrategy, resolutionStrategy, null);
            U_2 analysisOptions = new I_2(0).b;
            analysisOptions.e(C.I_2.H, 0);
            analysisOptions.e(M_2.o, resolutionSelector);
            X_2 analysisConfigSource = X_2.a(analysisOptions);
            C.I_2 analysisConfig = new C.I_2(analysisConfigSource);
            L_2.e(analysisConfig);
            A.L_2 imageAnalysis = new A.L_2(analysisConfig);
            // Frames are analyzed on the barcode's executor by an analyzer that holds this
            // scanner.
            imageAnalysis.D(executor, new BarcodeAnalyzer(barcode, barcodeScanner));
            y0_2 useCaseGroupBuilder = new y0_2();
            ArrayList useCases = useCaseGroupBuilder.b;
            useCases.add(preview);
            useCases.add(imageAnalysis);
            // The view port is applied only when the preview view provides one.
            if (barcode.previewView.getViewPort() != null) {
                useCaseGroupBuilder.a = barcode.previewView.getViewPort();
            }
            // The context must be an instance of s_2. A failed cast is not among the caught
            // exceptions.
            barcode.camera = barcode.scanner.a((s_2) context, cameraSelector, useCaseGroupBuilder.a());
            // Focus and meter on the center of the preview.
            PointF pointF = new PointF(0.5f, 0.5f);
            float x = pointF.x;
            float y = pointF.y;
            f0_2 meteringPoint = new f0_2();
            meteringPoint.a = x;
            meteringPoint.b = y;
            meteringPoint.c = 0.15f;
            C_2 actionBuilder = new C_2(meteringPoint);
            C_2 meteringAction = new C_2(actionBuilder);
            barcode.camera.I.V.g(meteringAction).a(new S0.a_2(1), executor);
            ScaleGestureDetector scaleDetector = null;
            if (this.scaleGestureEnabled) {
                scaleDetector = new ScaleGestureDetector(context, new Barcode$1(barcode, executor));
            }
            GestureDetector gestureDetector = null;
            if (this.tapGestureEnabled) {
                gestureDetector = new GestureDetector(context, new Barcode$2(barcode, executor));
            }
            // The listener is installed even when both gestures are off, because it accepts null
            // detectors.
            barcode.previewView.setOnTouchListener(new GestureTouchListener(scaleDetector, gestureDetector));
            // Success is reported only after the camera is bound and touch handling is set.
            barcode.invokeSuccess(callbackId);
        } catch (ExecutionException | InterruptedException unused) {
            barcode.releaseResources();
            barcode.reportError(callbackId, null);
        }
    }
}
