// Stand-in: the trade service app (another package's Service for action
// com.lenovo.lsf.trade.tradeservice): pays the order of trade_data from the balance of the user
// whose token the IAuthenCallback gives, and answers the ITradeObserver with the trade result.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.trade.ITradeObserver;
import com.lenovo.lsf.trade.ITradeService;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeService extends Service {

    private final ITradeService.Stub binder = new ITradeService.Stub() {
        @Override
        public void trade(String trade_type, int partner_type, String trade_data,
                ITradeObserver observer, IAuthenCallback authenCB) throws RemoteException {
            String id;
            long amount;
            try {
                JSONObject d = new JSONObject(trade_data);
                id = d.getString("orderId");
                amount = d.getLong("amount");
            } catch (JSONException e) {
                throw new IllegalArgumentException("trade_data: " + e.getMessage());
            }
            Accounts.Account a = Accounts.byToken(authenCB.getUstData("pay.lps.lenovo.com", false));
            boolean paid = id.matches("[\\w-]+") && UnionPayServer.balancePaid(id, a, amount);
            observer.tradeResult(trade_type, "<Trade><OrderId>" + id + "</OrderId><Status>"
                    + (paid ? "T" : "F") + "</Status></Trade>");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
