package mobi.dallario.samsungpay.adapter;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

/**
 * Answer of the Samsung owned-items query made when the plan screen opens: an item bought but not
 * yet consumed (e.g. the app stopped before its upload) is consumed and uploaded now, as after a
 * payment.
 */
public class OwnedListAdapter implements OnGetOwnedListListener {
    private final Context context;
    private final IapHelper iapHelper;

    public OwnedListAdapter(Context context, IapHelper iapHelper) {
        this.context = context;
        this.iapHelper = iapHelper;
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<PurchaseVo> ownedList) {
        if (errorVo == null || errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE || ownedList == null) {
            return;
        }
        for (PurchaseVo purchaseVo : ownedList) {
            PaymentAdapter.consumeAndUpload(context, iapHelper, purchaseVo);
        }
    }
}
