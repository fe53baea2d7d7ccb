/*
 * Takes the result that WeChat's Open SDK sends back after a payment and hands it to
 * NativePaymentPlugin. Every launch or new intent goes to an IWXAPI built from the app id the
 * plugin saved. The SDK then calls onResp on this same object. The activity finishes straight
 * after, so it never stays in front of the user. Only pay responses are forwarded, each with its
 * errCode.
 */
package com.obrolio.aicoach.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.aicoach.NativePaymentPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat hands a payment's result back to this activity, which passes it on and closes. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
  private IWXAPI api;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The app id that NativePaymentPlugin stored when it sent the order.
    String appId = NativePaymentPlugin.store(this).getString("wechat_app_id", "");
    api = WXAPIFactory.createWXAPI(this, appId, true);
    api.handleIntent(getIntent(), this);
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Reuses the api built in onCreate. setIntent runs first so that later getIntent calls return
    // this intent and not the one that started the activity.
    api.handleIntent(intent, this);
    finish();
  }

  @Override
  public void onReq(BaseReq request) {}

  @Override
  public void onResp(BaseResp response) {
    if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      NativePaymentPlugin.receivedWechat(this, response.errCode);
    }
  }
}
