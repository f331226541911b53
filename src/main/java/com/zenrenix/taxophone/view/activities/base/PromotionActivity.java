/*
 * Applies promotion and referral links to the current activity. o4 copies the addresses and crew
 * type from the compare-taxi link held by PromoCodeManager into the order being built. r4 turns
 * the referral status into a yes/no answer and shows a warning dialog in the failure cases; q4
 * builds that dialog. The need-auth warning gets an extra button that calls p4, which starts
 * AuthActivity.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.ui.auth.AuthActivity;

import crewtypes.CrewTypeManager;
import dialogs.AlertDialogs;
import orders.OrderManager2;
import promo.PromoCodeManager;

public class PromotionActivity extends AppCompatActivity {

    private void p4(){
        AuthActivity.start(this);
    }

    /**
     * Each address is applied only when it has coordinates, then cleared from the link, so a later
     * call finds null and skips it. The destination goes into address position 1. The crew type is
     * selected even when neither address was usable.
     */
    protected void o4(){
        CompareTaxiLink promotionLink = PromoCodeManager.getInstance().getCompareTaxiLink();

        AddressBeforeCreating addressFrom = promotionLink.getAddressFrom();
        if (addressFrom != null && addressFrom.withCoordinates()) {
            OrderManager2.getInstance().setDepartureAddress(addressFrom);
            OrderManager2.getInstance().setDepartureAddress(addressFrom);
            promotionLink.setAddressFrom(null);
        }

        AddressBeforeCreating addressTo = promotionLink.getAddressTo();
        if (addressTo != null && addressTo.withCoordinates()) {
            OrderManager2.getInstance().setAddressAt(1, addressTo);
            promotionLink.setAddressTo(null);
        }

        CrewTypeManager.getInstance().selectCrewType(promotionLink.getCrewTypeId());
    }

    /**
     * The extra neutral button depends on the text exactly equalling the need-auth string; any
     * other message gets only the OK button.
     */
    protected void q4(String msg){
        AlertDialogs.Builder builder = new AlertDialogs.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.app_ok,null);

        if(msg.equals(getString(R.string.activity_referral_link_warning_need_auth)))
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, () -> p4());

        builder.setCancelable(true);
        builder.show(null);
    }

    /**
     * Maps the status string to a code, then the code to the answer. REF_OKAY gives true, and
     * REF_NOT_OPENED_FROM_LINK gives false with no dialog. REF_WRONG_VTM, REF_NOT_AUTH and
     * REF_ALREADY_USED each show a warning and give false.
     */
    protected boolean r4() {
        int result = -1;
        switch (PromoCodeManager.getInstance().getReferralStatus()) {
            case "REF_NOT_OPENED_FROM_LINK": {
                result = 0;
                break;
            }
            case "REF_WRONG_VTM": {
                result = 1;
                break;
            }
            case "REF_NOT_AUTH": {
                result = 2;
                break;
            }
            case "REF_ALREADY_USED": {
                result = 3;
                break;
            }
            case "REF_OKAY": {
                result = 4;
                break;
            }
        }

        // A status not listed above leaves result at -1. That matches no case and falls through to
        // return true, the same answer as REF_OKAY.
        switch (result) {
            case 0: {
                return false;
            }
            case 1: {
                q4(PromoCodeManager.getInstance().getWrongVtmMessage(this));
                return false;
            }
            case 2:{
                q4(getString(R.string.activity_referral_link_warning_need_auth));
                return false;
            }
            case 3: {
                // The already-used warning is formatted with an argument supplied by
                // PromoCodeManager.
                q4(getString(R.string.activity_referral_link_warning_already_used, PromoCodeManager.getInstance().getAlreadyUsedWarningArg()));
                return false;
            }
            case 4: {
                return true;
            }
        }
        return true;
    }
}
