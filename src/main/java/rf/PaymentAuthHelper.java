package rf;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import company.cache.TaxiCompanyCache;

/**
 * Finds the taxi company's support contacts for the service group the client signs in to, from
 * the cached company info.
 */
public class PaymentAuthHelper {

    /** The company's email, or null when none is known for vtmInfo. */
    public String getSupportEmail(VtmInfo vtmInfo) {
        return TaxiCompanyCache.getInstance().getCompanyEmail(vtmInfo);
    }

    /** The company's office phone, or null when none is known for vtmInfo. */
    public String getSupportPhone(VtmInfo vtmInfo) {
        return TaxiCompanyCache.getInstance().getPhone(vtmInfo);
    }
}
