package mobi.dallario.samsungpay.adapter;

import android.content.Context;
import android.widget.Toast;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.samsungpay.activity.SamsungInAppPaymentActivity;

/**
 * Answer of a Samsung payment. A paid item is consumed and then uploaded by the plan screen
 * (SamsungInAppPaymentActivity.uploadPurchases), which registers the voucher the server returns;
 * a failed or cancelled payment only shows the store's message.
 */
public class PaymentAdapter implements OnPaymentListener {
    private final Context context;
    private final IapHelper iapHelper;
    private String passThroughParam = "";

    public PaymentAdapter(Context context, IapHelper iapHelper) {
        this.context = context;
        this.iapHelper = iapHelper;
    }

    public void setPassThroughParam(String passThroughParam) {
        this.passThroughParam = passThroughParam;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        if (errorVo != null && errorVo.getErrorCode() == HelperDefine.IAP_ERROR_NONE && purchaseVo != null) {
            InsertQueries.setSetting(context, Settings.AMOUNT_CONSUMED, "pending");
            consumeAndUpload(context, iapHelper, purchaseVo);
        } else if (errorVo != null) {
            Toast.makeText(context, errorVo.getErrorString(), Toast.LENGTH_LONG).show();
        }
    }

    /** Consumes the purchase, then hands it with the consume result to the plan screen. */
    static void consumeAndUpload(final Context context, IapHelper iapHelper, final PurchaseVo purchaseVo) {
        iapHelper.consumePurchasedItems(purchaseVo.getPurchaseId(), new OnConsumePurchasedItemsListener() {
            @Override
            public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList) {
                if (context instanceof SamsungInAppPaymentActivity) {
                    ((SamsungInAppPaymentActivity) context).uploadPurchases(consumeList, purchaseVo);
                }
            }
        });
    }
}
