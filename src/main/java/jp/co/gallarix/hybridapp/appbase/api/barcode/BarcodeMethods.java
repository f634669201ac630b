/*
 * Handlers behind the barcode API: the no-arg form stops a running scan and the object form starts
 * one. Starting requests the camera permission and refuses when a camera already exists. It then
 * reads the preview rectangle, the box style, the gesture flags and the page's client size from
 * the arguments, scales the rectangle from page units to web-view pixels and posts a
 * PreviewStartTask to the UI thread. Stopping posts a StopScanTask, and failures are reported
 * through the Barcode executor with codes 1 to 3.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeMethods implements
    ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod
{
    public final Barcode barcode;

    public BarcodeMethods(Barcode barcode){
        this.barcode = barcode;
    }

    // スキャンの停止
    @Override
    public void invoke(String callbackId) {

        Barcode barcode = this.barcode;
        // A null camera means no scan is running, which is reported as code 3, the same code used
        // when starting twice.
        if (barcode.camera == null) {

            barcode.reportErrorCode(callbackId, 3);

        } else {
            barcode.runOnUiThread(new StopScanTask(barcode,callbackId));
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {

        // ◇ 権限の要求 ◇　[android.permission.CAMERA]
        String[] cameraPermissions = Barcode.CAMERA_PERMISSIONS;

        Barcode barcode=this.barcode;

        // 権限の要求に失敗
        if (!barcode.requestPermissions(cameraPermissions)) {
            // False from the bridge, or a bridge already collected, gives code 2.
            barcode.reportErrorCode(callbackId, 2);
        } else if (barcode.camera != null) {
            // A camera that is already bound means a scan is running.
            barcode.reportErrorCode(callbackId, 3);
        } else {

            // 引数の(今回はJSONObject型)から変数に読み込んでいく
            int rectX;
            int rectY;
            int rectWidth;
            int rectHeight;
            String barcodeColor;
            double round;
            boolean isTouchLegal;
            boolean isPinchLegal;
            int clientWidth;
            int clientHeight;

            try {

                //previewRect
                JSONObject previewRect = JSONUtilities.getObject("previewRect",args).get();

                // previewRect with its four integers, and later clientWidth and clientHeight, are
                // read with get(). Any missing or invalid one ends in the catch with code 1.
                rectX = JSONUtilities.getInt("x", previewRect).get();
                rectY = JSONUtilities.getInt("y", previewRect).get();
                rectWidth = JSONUtilities.getInt("width", previewRect).get();
                rectHeight = JSONUtilities.getInt("height", previewRect).get();

                //barcodeRectの色指定
                String color = null;
                round = 0.0;
                // barcodeRect is optional; without it the colour stays null, which becomes white
                // later, and round stays 0.0.
                JSONObject barcodeRect = JSONUtilities.getObject("barcodeRect",args).orNull();

                if (barcodeRect != null) {

                    color = JSONUtilities.getString("color", barcodeRect).orNull();
                    round = JSONUtilities.getDouble(barcodeRect, "round", 0.0).get();
                }

                barcodeColor = color;



                // Both gesture flags default to false when absent.
                isTouchLegal = JSONUtilities.getBoolean(args, "tapToFocus", false).get();
                isPinchLegal = JSONUtilities.getBoolean(args, "pinchToZoom", false).get();

                clientWidth = JSONUtilities.getInt("clientWidth", args).get();
                clientHeight = JSONUtilities.getInt("clientHeight", args).get();



            } catch (JSONException | NoSuchElementException e) {
                barcode.reportErrorCode(callbackId, 1);
                return;
            }

            //カラーの指定をColorの値に変換
            int color = 0;
            try {
                // No colour means white; a string Color.parseColor cannot read, such as an unknown
                // name, ends with code 1.
                color = barcodeColor != null ? Color.parseColor(barcodeColor) : Color.WHITE;
            } catch (IllegalArgumentException e) {
                barcode.reportErrorCode(callbackId, 1);
                return;
            }



            View webView = barcode.getWebView();

            // webViewがnullになることは考えにくいが...
            if (webView == null) {
                barcode.reportErrorCode(callbackId, 1);
            } else {

                // android_WebViewのサイズと読み込まれたHTMLファイルのサイズの相違の解消.
                int viewWidth = webView.getWidth();
                int viewHeight = webView.getHeight();

                // Ratio of web-view pixels to page units, taking the larger of the two axes.
                // Example: a 1080×1920 view showing a 360×640 page gives max(3, 3) = 3, so a
                // previewRect of x 10 and width 300 becomes x 30 and width 900.
                double scale = Math.max(
                        (double) viewWidth / clientWidth, (double) viewHeight / clientHeight);

                int x = (int) Math.floor((rectX * scale));
                int y = (int) Math.floor((rectY * scale));
                int width = (int) Math.floor(rectWidth * scale);
                int height = (int) Math.floor(rectHeight * scale);


                // ApiBridge検出
                RelativeLayout view = null;
               // The preview goes into the host's root layout; with no live bridge or no layout
               // the call fails with code 1.
               ApiBridge bridge = (ApiBridge) barcode.bridgeRef.get();
               if (bridge != null) {
                   view = bridge.host.rootLayout;
               }


                if (view == null) {
                    barcode.reportErrorCode(callbackId, 1);
                } else {
                    // Camera setup and view insertion run on the UI thread, and the callback id is
                    // passed along with the scaled rectangle and options.
                    barcode.runOnUiThread(new PreviewStartTask(
                            barcode, x, y, viewWidth, width,
                            viewHeight, height, view,
                            barcodeColor, color, round, scale, isPinchLegal, isTouchLegal, callbackId));
                }
            }

        }
    }
}
