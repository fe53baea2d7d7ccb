/*
 * Follows a WeChat payment from order to result. It installs a package the WeChat SDK accepts,
 * places an order so the plugin records it as pending, and registers a paymentResult listener. It
 * then sends a cancelled PayResp through the SDK's message channel and starts WXPayEntryActivity
 * with the intent that channel produced. The test checks that the activity finishes, that the
 * listener gets the order id with the SDK's error code, and that the pending payment now holds
 * that code.
 */
package com.obrolio.aicoach.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.obrolio.aicoach.BridgeHarness;
import com.obrolio.aicoach.NativePaymentPluginTest;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest extends BridgeHarness {
  /** Installs a package named as WeChat, signed with the certificate that the SDK checks for. */
  private void installWechat() throws Exception {
    String sdkClass;
    try (InputStream in = PayResp.class.getResourceAsStream(
        "/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
      // Latin-1 maps each byte to one char, so the regex can scan the class file's raw bytes.
      sdkClass = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
    // Takes the first run of at least 206 lowercase hex digits with this prefix. find() is not
    // checked, so group() throws IllegalStateException if nothing matches.
    Matcher certificate = Pattern.compile("308202[0-9a-f]{200,}").matcher(sdkClass);
    certificate.find();
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    // Signature's String constructor takes the certificate as hex text.
    wechat.signatures = new Signature[] {new Signature(certificate.group())};
    shadowOf(activity.getPackageManager()).installPackage(wechat);
  }

  @Test
  public void aWechatPayResultIsStoredForTheOrderAndReachesListeners() throws Exception {
    installWechat();
    // The pay answer is not checked; what matters is that W-77 becomes pending, with resultCode
    // unknown until WeChat answers.
    call("NativePayment", "pay", NativePaymentPluginTest.wechatOrder("W-77"));
    JSONObject pending = call("NativePayment", "getPendingPayment", new JSONObject());
    assertEquals("W-77", pending.getJSONObject("data").getString("orderId"));
    assertEquals("unknown", pending.getJSONObject("data").getString("resultCode"));
    // The listener stays registered, and answer later reads the event it receives.
    String listener = post("NativePayment", "addListener",
      new JSONObject().put("eventName", "paymentResult"));

    // WeChat answers through the SDK's own channel: a cancelled payment.
    PayResp response = new PayResp();
    response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    Bundle extras = new Bundle();
    // toBundle writes the response's fields into extras, which the message carries to the target
    // activity.
    response.toBundle(extras);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = activity.getPackageName();
    args.targetClassName = WXPayEntryActivity.class.getName();
    // The appid matches the one in wechatOrder.
    args.content = "weixin://sendresp?appid=wx0123456789";
    args.bundle = extras;
    MMessageActV2.send(activity, args);
    // Robolectric records the started activity's intent instead of launching it, so the test takes
    // that intent and builds the activity itself.
    Intent delivered = shadowOf(activity).getNextStartedActivity();
    delivered.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    WXPayEntryActivity entry =
      Robolectric.buildActivity(WXPayEntryActivity.class, delivered).setup().get();

    assertEquals(true, entry.isFinishing());
    JSONObject event = answer(listener).getJSONObject("data");
    assertEquals("W-77", event.getString("orderId"));
    // resultCode is the SDK's errCode, -2 for a cancel, reported as a string.
    assertEquals("-2", event.getString("resultCode"));
    pending = call("NativePayment", "getPendingPayment", new JSONObject()).getJSONObject("data");
    assertEquals("W-77", pending.getString("orderId"));
    // The pending payment keeps the order and takes the new code rather than being cleared.
    assertEquals("-2", pending.getString("resultCode"));
  }
}
