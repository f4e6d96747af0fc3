/*
 * Bridges an external payment plugin. When started with XML payment data, it forwards the data to
 * the plugin's activity and finishes at once. When started without that data and without merchant
 * extras, it re-broadcasts the intent's extras to the pay or recharge flow, with
 * Payment.query_flag choosing between them. The intents and broadcasts it sends are all limited to
 * this app's own package.
 */
package com.lenovo.lsf.payment;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lenovo.lsf.payment.util.Log;

import java.io.UnsupportedEncodingException;

public class PaymentUnionPay extends ActivityGroup {

    private final static String TAG = "PK_PAYMENT";
    /**
     * Extra key under which onCreate expects the XML request string.
     */
    static String UnionPayData ="union_pay_data";
    /**
     * Broadcast action for the pay path; the recharge path uses its own action string.
     */
    static String UnionPayBroadcast ="com.lenovo.leos.payment.unionpay.broadcast";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "PaymentProxy CLASS onCreate!!");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //去掉程序标题栏

        String  data = intent.getStringExtra(UnionPayData);
        if (data != null) {
            Intent mIntent = new Intent("com.unionpay.upomp.lthj.android.appstock.plugin.test");
            mIntent.putExtra("action_cmd", "cmd_pay_plugin");
            mIntent.setPackage(getPackageName());
            Bundle bundle = new Bundle();
            try {
                // The plugin receives the XML as UTF-8 bytes under "xml", together with this
                // package's name and this activity's class name.
                bundle.putByteArray("xml", data.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
            // 设置该apk包名
            bundle.putString("merchantPackageName", getPackageName());
            // 设置该apk的activity路径
            bundle.putString("merchantActivityName", "com.lenovo.lsf.payment.PaymentUnionPay");
            mIntent.putExtras(bundle);
            startActivity(mIntent);
            // Calling finish() inside onCreate sends the activity straight to onDestroy. So
            // onResume runs only for intents without union_pay_data.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "PaymentProxy onResume");
        Bundle bundle = getIntent().getExtras();
        String merchantPackageName =bundle.getString("merchantPackageName");
        // Only an intent without merchantPackageName triggers a broadcast. A query_flag of "1"
        // selects the pay action; any other value, including null, selects the recharge action.
        if(merchantPackageName == null){
            //判断是支付还是充值，发送不同的广播
            if("1".equals(Payment.query_flag)){
                sendBroadCast(PaymentUnionPay.UnionPayBroadcast);
                Log.i(TAG, "PaymentProxy sendPayBroadcast packagename:"+getApplicationContext().getApplicationInfo().packageName);
            }else{
                sendBroadCast("com.lenovo.leos.payment.recharge.broadcast");
                Log.i(TAG, "PaymentProxy sendRechargeBroadcast packagename:"+getApplicationContext().getApplicationInfo().packageName);
            }

        }
    }
    void sendBroadCast(String actionName){
        Intent intent = new Intent(actionName);
        // All extras of the intent that started this activity are copied into the broadcast, and
        // the activity then finishes.
        intent.putExtras(this.getIntent().getExtras());
        intent.setPackage(this.getApplicationContext().getApplicationInfo().packageName);
        sendBroadcast(intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "PaymentProxy onDestroy");
    }
}
