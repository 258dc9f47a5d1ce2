package com.taltato.common.utils.config;

/**
 * Base name of the per-product configuration classes: FeatureConfigParser loads
 * {@code ConfigMap<ro.product.device>} (e.g. ConfigMapTetris), whose static block fills
 * FeatureConfigParser.sConfigMap.
 */
public class ConfigMap {
}
