// Stand-in: the union-pay plugin the host app embeds (an Activity for action
// com.unionpay.upomp.lthj.android.appstock.plugin.test): answers the order in the "xml" extra unpaid
// (9999) unless a test sets userPays, then pays it by card; returns to the merchant activity named in
// the extras with the result.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class UnionPayPlugin extends Activity {

    /** Whether the user pays by card on the plugin's screen; false, going back unpaid, unless a test sets it. */
    public static volatile boolean userPays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub shows no screen and answers at once, unlike the real plugin, which waits for
        // the user to enter a card.
        Bundle in = getIntent().getExtras();
        String id = UnionPayServer.orderId(new String(in.getByteArray("xml"), StandardCharsets.UTF_8));
        boolean paid = "cmd_pay_plugin".equals(in.getString("action_cmd")) && userPays
                && UnionPayServer.cardPaid(id);
        Intent back = new Intent().setClassName(in.getString("merchantPackageName"),
                in.getString("merchantActivityName"));
        back.putExtra("xml", ("<UnionPay><OrderId>" + id + "</OrderId><RespCode>"
                + (paid ? "0000" : "9999") + "</RespCode></UnionPay>").getBytes(StandardCharsets.UTF_8));
        startActivity(back);
        finish();
    }
}
