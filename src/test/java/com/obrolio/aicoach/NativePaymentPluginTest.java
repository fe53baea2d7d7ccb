/*
 * Drives the NativePayment plugin through the bridge with WeChat and Alipay orders. It checks
 * which orders are refused and with which error code. Without an installed payment app, valid
 * orders end with not-installed codes. One test installs Alipay and holds the plugin's worker to
 * show that a second payment is refused while the first is running.
 */
package com.obrolio.aicoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativePaymentPluginTest extends BridgeHarness {
  /**
   * Builds a complete WeChat order; the tests below break one field at a time. It is a new object
   * on each call, so callers may change it freely, and it is public so the WeChat entry activity
   * test can reuse it.
   */
  public static JSONObject wechatOrder(String orderId) throws Exception {
    return new JSONObject().put("provider", "wechat").put("orderId", orderId).put("params",
      new JSONObject().put("appId", "wx0123456789").put("partnerId", "1900000109")
        .put("prepayId", "wx201410272009395522657a690389285100").put("nonceStr", "n0nce")
        .put("timeStamp", "1412000000").put("sign", "C380BEC2BFD727A4B6845133519F3AD6")
        .put("packageValue", "Sign=WXPay"));
  }

  /**
   * An Alipay order carries only an orderString in params.
   */
  private static JSONObject alipayOrder(String orderId) throws Exception {
    return new JSONObject().put("provider", "alipay").put("orderId", orderId).put("params",
      new JSONObject().put("orderString", "app_id=2021000000000000&biz_content=%7B%7D&sign=abc"));
  }

  /**
   * Makes a synchronous call and asserts that it failed, with the whole answer as the message,
   * then returns error.code.
   */
  private String errorCode(JSONObject order) throws Exception {
    JSONObject answer = call("NativePayment", "pay", order);
    assertEquals(answer.toString(), false, answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("code");
  }

  @Test
  public void ordersGoToTheRealSdksWhichAnswerNotInstalledHere() throws Exception {
    assertEquals("WECHAT_NOT_INSTALLED", errorCode(wechatOrder("W1")));
    assertEquals("ALIPAY_NOT_INSTALLED", errorCode(alipayOrder("A1")));
  }

  @Test
  public void incompleteOrdersAndUnknownProvidersAreRefused() throws Exception {
    // put with a null value removes the key, so the second case sends an order with no params at
    // all.
    assertEquals("INVALID_PAYMENT", errorCode(wechatOrder("W1").put("orderId", "")));
    assertEquals("INVALID_PAYMENT", errorCode(wechatOrder("W1").put("params", null)));
    JSONObject noSign = wechatOrder("W1");
    noSign.getJSONObject("params").remove("sign");
    assertEquals("INVALID_PAYMENT", errorCode(noSign));
    JSONObject wrongPackage = wechatOrder("W1");
    // Any packageValue other than Sign=WXPay is refused.
    wrongPackage.getJSONObject("params").put("packageValue", "prepay_id=1");
    assertEquals("INVALID_PAYMENT", errorCode(wrongPackage));
    assertEquals("INVALID_PAYMENT",
      errorCode(alipayOrder("A1").put("params", new JSONObject().put("orderString", ""))));
    // The order is otherwise well formed, so only the unknown provider causes this distinct code.
    assertEquals("UNSUPPORTED_PROVIDER", errorCode(wechatOrder("W1").put("provider", "paypal")));
  }

  @Test
  public void alipayPassesTheSdkResultThroughAndRunsOnePaymentAtATime() throws Exception {
    PackageInfo alipay = new PackageInfo();
    // With a package under Alipay's name installed, this order is not refused as not installed.
    alipay.packageName = "com.eg.android.AlipayGphone";
    alipay.versionName = "10.6.0";
    shadowOf(activity.getPackageManager()).installPackage(alipay);
    // Holds the plugin's payment worker, so the first payment is still running at the second.
    ExecutorService worker = ReflectionHelpers.getField(bridge().getPlugin("NativePayment")
      .getInstance(), "worker");
    CountDownLatch held = new CountDownLatch(1);
    // InterruptedException is swallowed so that an interrupt just ends the blocking task.
    worker.execute(() -> {
      try {
        held.await();
      } catch (InterruptedException ignored) {}
    });
    // post returns without waiting for the answer; answer reads it later.
    String first = post("NativePayment", "pay", alipayOrder("A1"));
    // A2 is refused while A1 is still in progress, not queued behind it.
    assertEquals("PAYMENT_BUSY", errorCode(alipayOrder("A2")));
    held.countDown();

    JSONObject paid = answer(first).getJSONObject("data");
    assertEquals("A1", paid.getString("orderId"));
    assertTrue(paid.has("resultCode"));
    // Any resultCode is accepted here except 9000.
    assertNotEquals("9000", paid.getString("resultCode"));
    // A3 succeeds once A1 has answered, so the busy state was released.
    assertTrue(call("NativePayment", "pay", alipayOrder("A3")).getBoolean("success"));
  }
}
