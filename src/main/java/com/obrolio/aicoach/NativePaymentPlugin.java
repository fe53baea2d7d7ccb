/*
 * Starts WeChat and Alipay payments from the web layer through their SDKs. pay checks the order id
 * and params, then routes by provider. A WeChat payment is launched on the UI thread, and its
 * outcome arrives later through the static receivedWechat, which records the code in preferences
 * and emits a paymentResult event if a plugin instance is alive. An Alipay payment runs payV2 on a
 * single background thread and resolves the call with its status. The last WeChat order id and
 * result code stay in preferences, where getPendingPayment reads them back.
 */
package com.obrolio.aicoach;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NativePayment")
public class NativePaymentPlugin extends Plugin {
  /**
   * A static weak reference lets receivedWechat, which has no plugin instance of its own, reach
   * the live plugin without keeping it from being collected. It is set in load and cleared on
   * destroy.
   */
  private static WeakReference<NativePaymentPlugin> instance =
    new WeakReference<>(null);
  /**
   * A single thread, so Alipay payments run one at a time and off the UI thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set on the calling thread and cleared in the worker's finally block, so it is reset even when
   * payV2 throws. It is volatile because both threads read it.
   */
  private volatile boolean alipayBusy = false;

  @Override
  public void load() {
    instance = new WeakReference<>(this);
  }

  public static SharedPreferences store(Context context) {
    return context.getSharedPreferences("native_payment", Context.MODE_PRIVATE);
  }

  /**
   * The result code is stored before anyone is notified, so getPendingPayment can still read it
   * when no plugin instance is alive. The true flag keeps the event for listeners that register
   * later.
   */
  public static void receivedWechat(Context context, int errorCode) {
    SharedPreferences prefs = store(context);
    // This is the order id that wechat saved just before launching, so the result is paired with
    // the latest WeChat order.
    String orderId = prefs.getString("wechat_order_id", "");
    prefs.edit().putString("wechat_result_code", String.valueOf(errorCode)).apply();

    NativePaymentPlugin plugin = instance.get();
    if (plugin != null) {
      JSObject payload = new JSObject();
      payload.put("provider", "wechat");
      payload.put("orderId", orderId);
      payload.put("resultCode", String.valueOf(errorCode));
      plugin.notifyListeners("paymentResult", payload, true);
    }
  }

  @PluginMethod
  public void getPendingPayment(PluginCall call) {
    SharedPreferences prefs = store(getContext());
    JSObject result = new JSObject();
    result.put("provider", "wechat");
    result.put("orderId", prefs.getString("wechat_order_id", ""));
    // unknown means no code has been recorded for the stored order, because launching removes the
    // previous code.
    result.put("resultCode", prefs.getString("wechat_result_code", "unknown"));
    call.resolve(result);
  }

  @PluginMethod
  public void pay(PluginCall call) {
    String provider = call.getString("provider", "");
    String orderId = call.getString("orderId", "");
    JSObject params = call.getObject("params");
    // An empty provider passes this check and is rejected below as unsupported.
    if (orderId.isEmpty() || params == null) {
      call.reject("\u7f3a\u5c11\u652f\u4ed8\u8ba2\u5355\u53c2\u6570", "INVALID_PAYMENT");
      return;
    }
    if ("wechat".equals(provider)) {
      wechat(call, orderId, params);
    } else if ("alipay".equals(provider)) {
      alipay(call, orderId, params);
    } else {
      call.reject("\u4e0d\u652f\u6301\u7684\u652f\u4ed8\u6e20\u9053", "UNSUPPORTED_PROVIDER");
    }
  }

  private void wechat(PluginCall call, String orderId, JSObject params) {
    String[] required = {
      "appId", "partnerId", "prepayId", "nonceStr",
      "timeStamp", "sign", "packageValue"
    };
    // Every field must be present and non-empty. The first missing one rejects the whole call.
    for (String key : required) {
      if (params.optString(key, "").isEmpty()) {
        call.reject("\u5fae\u4fe1\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574", "INVALID_PAYMENT");
        return;
      }
    }
    // packageValue must be exactly Sign=WXPay, which is also the constant placed on the request.
    if (!"Sign=WXPay".equals(params.optString("packageValue"))) {
      call.reject("\u5fae\u4fe1\u652f\u4ed8package\u53c2\u6570\u9519\u8bef", "INVALID_PAYMENT");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        String appId = params.optString("appId");
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        if (!api.isWXAppInstalled()) {
          call.reject("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1", "WECHAT_NOT_INSTALLED");
          return;
        }
        if (!api.registerApp(appId)) {
          call.reject("\u5fae\u4fe1\u5e94\u7528\u6ce8\u518c\u5931\u8d25\uff0c\u8bf7\u6838\u5bf9\u5f00\u653e\u5e73\u53f0\u914d\u7f6e", "WECHAT_REGISTER_FAILED");
          return;
        }
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = params.optString("partnerId");
        request.prepayId = params.optString("prepayId");
        request.nonceStr = params.optString("nonceStr");
        request.timeStamp = params.optString("timeStamp");
        request.sign = params.optString("sign");
        request.packageValue = "Sign=WXPay";

        // The order is saved synchronously with commit before sendReq, so a result that arrives
        // afterwards finds this order id. Removing the old code makes getPendingPayment report
        // unknown until then.
        store(getContext()).edit()
          .putString("wechat_app_id", appId)
          .putString("wechat_order_id", orderId)
          .remove("wechat_result_code")
          .commit();
        // A true result only means the app was launched. The call resolves with launched, and the
        // real outcome comes later through receivedWechat.
        if (!api.sendReq(request)) {
          call.reject("\u65e0\u6cd5\u8c03\u8d77\u5fae\u4fe1\u652f\u4ed8\uff0c\u8bf7\u6838\u5bf9\u5e94\u7528\u7b7e\u540d\u4e0e\u5305\u540d", "WECHAT_LAUNCH_FAILED");
          return;
        }
        JSObject result = new JSObject();
        result.put("provider", "wechat");
        result.put("orderId", orderId);
        result.put("resultCode", "launched");
        call.resolve(result);
      } catch (Exception error) {
        call.reject("\u5fae\u4fe1\u652f\u4ed8\u8c03\u8d77\u5931\u8d25", "WECHAT_LAUNCH_FAILED", error);
      }
    });
  }

  private void alipay(PluginCall call, String orderId, JSObject params) {
    String orderString = params.optString("orderString", "");
    if (orderString.isEmpty()) {
      call.reject("\u7f3a\u5c11\u652f\u4ed8\u5b9d\u8ba2\u5355\u7b7e\u540d\u4e32", "INVALID_PAYMENT");
      return;
    }
    // Installation is detected by looking up the app's package, and any lookup failure counts as
    // not installed.
    try {
      getContext()
        .getPackageManager()
        .getPackageInfo("com.eg.android.AlipayGphone", 0);
    } catch (Exception ignored) {
      call.reject("\u8bf7\u5148\u5b89\u88c5\u652f\u4ed8\u5b9d", "ALIPAY_NOT_INSTALLED");
      return;
    }
    // A second Alipay request made while one is running is rejected, not queued.
    if (alipayBusy) {
      call.reject("\u652f\u4ed8\u5b9d\u652f\u4ed8\u6b63\u5728\u5904\u7406\u4e2d", "PAYMENT_BUSY");
      return;
    }
    alipayBusy = true;
    worker.execute(() -> {
      try {
        PayTask task = new PayTask(getActivity());
        // payV2 returns an outcome map, and only resultStatus is passed back. The call resolves
        // whatever that status is, leaving the check for success to the web side.
        Map<String, String> result = task.payV2(orderString, true);
        JSObject payload = new JSObject();
        payload.put("provider", "alipay");
        payload.put("orderId", orderId);
        payload.put("resultCode", result.get("resultStatus"));
        call.resolve(payload);
      } catch (Exception error) {
        call.reject("\u652f\u4ed8\u5b9d\u8c03\u8d77\u5931\u8d25", "ALIPAY_LAUNCH_FAILED", error);
      } finally {
        alipayBusy = false;
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing the reference stops receivedWechat from notifying a destroyed plugin. shutdown lets
    // a running Alipay task finish but accepts no new ones.
    instance.clear();
    worker.shutdown();
    super.handleOnDestroy();
  }
}
