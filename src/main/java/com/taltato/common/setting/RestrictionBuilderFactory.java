/*
 * Chooses a restriction builder for the current product: ProductPongRestrictionBuilder when
 * ProductConfig reports P22111, otherwise GenericProductRestrictionBuilder, with a new instance on
 * every call.
 */
package com.taltato.common.setting;

import com.taltato.common.utils.ProductConfig;

public class RestrictionBuilderFactory {

    public static BaseRestrictionBuilder getRestrictionBuilder() {
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P22111)) {
            return new ProductPongRestrictionBuilder();
        } else {
            return new GenericProductRestrictionBuilder();
        }
    }
}
